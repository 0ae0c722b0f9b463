/*
 * Robolectric tests that call CGarleLin's connection, DNS, web, mail, network and storage methods
 * directly, each with a reference number, and check what comes back. Results are found in the
 * shared ShadowConnections.answers list, which await polls under its lock for the first answer of
 * a given name whose first argument equals the reference, idling the main looper between polls.
 * Network peers are real loopback sockets or a JDK HttpServer on a free port, served from their
 * own threads, so the app does real I/O. The storage tests read values back through
 * ShadowCGarleLin's static fields and the app's shared preferences.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import GarleLin.CGarleLin;
import core.ShadowCGarleLin;
import core.ShadowConnections;
import core.ShadowKeyValueDataMessageBuilder;
import shared.MobileVoip.EConnectionType;
import shared.MobileVoip.MobileApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The jobs the core hands to the app: connections, DNS, web requests and settings storage, called as the core calls them. */
public class CoreServicesTest extends AppRun
{
   /**
    * Four bytes each; the peers answer only to an exact ping.
    */
   private static final byte[] PING = "ping".getBytes(StandardCharsets.US_ASCII);
   private static final byte[] PONG = "pong".getBytes(StandardCharsets.US_ASCII);

   private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

   /**
    * Every test calls the same core instance.
    */
   private final CGarleLin core = CGarleLin.getInstance();

   @Test
   public void tcpExchangeReachesTheCoreAndTheServersCloseIsReported() throws Exception
   {
      startFirstTime();
      // Port 0 lets the system pick a free port; backlog 1 on the loopback address.
      try (ServerSocket server = new ServerSocket(0, 1, LOCAL))
      {
         Thread peer = new Thread(() -> {
            try (Socket s = server.accept())
            {
               // readNBytes(4) blocks until four bytes arrive or the stream ends; closing the
               // socket at the end of the try is what produces the close answer.
               if (Arrays.equals(PING, s.getInputStream().readNBytes(4)))
               {
                  s.getOutputStream().write(PONG);
               }
            }
            catch (Exception ignored)
            {
            }
         });
         peer.start();
         // Reference 7 tags every answer for this connection; index 2 of the connected answer is
         // the port reached.
         assertTrue(core.ConnectionsStartTcpConnection(7, "127.0.0.1", server.getLocalPort()));
         assertEquals(server.getLocalPort(), await("ConnectionResultTcpSslConnectionConnected", 7).get(2));
         core.ConnectionsSendData(7, PING, PING.length);
         assertArrayEquals(PONG, (byte[]) await("ConnectionResultTcpSslConnectionData", 7).get(1));
         // After the peer closes, index 1 of the closed answer is 0.
         assertEquals(0, await("ConnectionResultTcpSslConnectionClosed", 7).get(1));
      }
   }

   @Test
   public void udpExchangeReachesTheCore() throws Exception
   {
      startFirstTime();
      try (DatagramSocket server = new DatagramSocket(0, LOCAL))
      {
         Thread peer = new Thread(() -> {
            try
            {
               // The buffer is 16 bytes, and only the received length is compared.
               DatagramPacket packet = new DatagramPacket(new byte[16], 16);
               server.receive(packet);
               if (Arrays.equals(PING, Arrays.copyOf(packet.getData(), packet.getLength())))
               {
                  // The reply goes to the sender's address, which is the app's socket.
                  server.send(new DatagramPacket(PONG, PONG.length, packet.getSocketAddress()));
               }
            }
            catch (Exception ignored)
            {
            }
         });
         peer.start();
         // Reference 8 tags this connection's answers.
         assertTrue(core.ConnectionsStartUdpConnection(8, "127.0.0.1", server.getLocalPort(), true));
         core.ConnectionsSendData(8, PING, PING.length);
         assertArrayEquals(PONG, (byte[]) await("ConnectionResultUdpConnectionData", 8).get(1));
         // The reason passed here is the value looked for in the statistics messages.
         assertTrue(core.ConnectionsCancelConnection(8, "call ended"));
         // the app reports a cancelled media connection to the core's statistics
         until(() -> statisticsHold("call ended"));
      }
   }

   @Test
   public void refusedTcpAndSslConnectionsComeBackAsErrors() throws Exception
   {
      startFirstTime();
      int port;
      // The socket is opened and closed again only to learn a port with no listener, so both
      // connections below are refused.
      try (ServerSocket closed = new ServerSocket(0, 1, LOCAL))
      {
         port = closed.getLocalPort();
      }
      assertTrue(core.ConnectionsStartTcpConnection(3, "127.0.0.1", port));
      assertTrue(core.ConnectionsStartSslConnection(4, "127.0.0.1", port, "vtp.example"));
      // A refused TCP connection comes back as an error with its message at index 3.
      List<Object> tcp = await("ConnectionResultTcpSslConnectionError", 3);
      assertTrue(String.valueOf(tcp.get(3)), String.valueOf(tcp.get(3)).contains("refused"));
      // A refused SSL connection comes back as closed, with its message at index 2.
      List<Object> ssl = await("ConnectionResultTcpSslConnectionClosed", 4);
      assertTrue(String.valueOf(ssl.get(2)), String.valueOf(ssl.get(2)).contains("refused"));
      // No connected answer may exist for any reference.
      assertFalse(named("ConnectionResultTcpSslConnectionConnected"));
   }

   @Test
   public void dnsQueryOfLocalhostAnswersItsAddresses()
   {
      startFirstTime();
      assertTrue(core.ConnectionsDnsQuery(5, "localhost"));
      // Index 1 is the host name and index 2 a String array of its addresses.
      List<Object> ok = await("DnsQueryResultOk", 5);
      assertEquals("localhost", ok.get(1));
      assertTrue(Arrays.asList((String[]) ok.get(2)).contains("127.0.0.1"));
      // Even a malformed name returns true here; the failure arrives later as DnsQueryResultError
      // naming the host at index 1.
      assertTrue(core.ConnectionsDnsQuery(6, "[not a host"));
      assertEquals("[not a host", await("DnsQueryResultError", 6).get(1));
   }

   @Test
   public void webGetAndPostReturnStatusAndBody() throws Exception
   {
      startFirstTime();
      HttpServer server = HttpServer.create(new InetSocketAddress(LOCAL, 0), 0);
      // POST answers 201 with "got " plus the body, e.g. body "ping" gives "got ping"; any other
      // method answers 200 with pong.
      server.createContext("/", exchange -> {
         byte[] body;
         try (InputStream in = exchange.getRequestBody())
         {
            body = in.readAllBytes();
         }
         boolean post = "POST".equals(exchange.getRequestMethod());
         byte[] answer = post ? ("got " + new String(body, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII) : PONG;
         // The exact body length is sent as content length.
         exchange.sendResponseHeaders(post ? 201 : 200, answer.length);
         try (OutputStream out = exchange.getResponseBody())
         {
            out.write(answer);
         }
      });
      server.start();
      try
      {
         String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vccb?x=1";
         // Both requests are in flight together and are matched by reference, so their order does
         // not matter.
         assertTrue(core.ConnectionsStartWebRequest(11, url));
         assertTrue(core.ConnectionsStartWebRequestPost(12, url, PING));
         List<Object> get = await("ConnectionResultWebResponseData", 11);
         // Index 1 is the HTTP status and index 2 the body bytes.
         assertEquals(200, get.get(1));
         assertArrayEquals(PONG, (byte[]) get.get(2));
         List<Object> post = await("ConnectionResultWebResponseData", 12);
         assertEquals(201, post.get(1));
         assertEquals("got ping", new String((byte[]) post.get(2), StandardCharsets.US_ASCII));
      }
      finally
      {
         // stop(0) runs even when an assertion fails.
         server.stop(0);
      }
   }

   @Test
   public void mailGoesToTheMailAppsChooserAndIsReportedSent()
   {
      startFirstTime();
      assertTrue(core.ConnectionsStartMail(13, "support@example.com", "Diagnose", "trace"));
      await("ConnectionMailResultOk", 13);
      // The started activity is a chooser, and its EXTRA_INTENT holds the send intent built by the
      // app.
      Intent chooser = shadowOf(MobileApplication.instance).getNextStartedActivity();
      Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, mail.getAction());
      assertArrayEquals(new String[] { "support@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
      assertEquals("Diagnose", mail.getStringExtra(Intent.EXTRA_SUBJECT));
   }

   @Test
   public void networkGettersFollowThePhonesConnection()
   {
      startFirstTime();
      ShadowConnectivityManager phone = shadowOf((ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE));
      phone.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED));
      // A connected Wi-Fi network gives data available and the Wi-Fi type.
      assertTrue(core.ConnectionsIsDataConnectionAvailable());
      assertEquals(EConnectionType.connectionTypeWiFi.toInt(), core.ConnectionsGetCurrentInternetConnectionType());
      // A disconnected mobile network gives no data and the no-internet type.
      phone.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.DISCONNECTED));
      assertFalse(core.ConnectionsIsDataConnectionAvailable());
      assertEquals(EConnectionType.connectionTypeNoInternet.toInt(), core.ConnectionsGetCurrentInternetConnectionType());
   }

   @Test
   public void settingAndAccountStoredEncryptedReadBack()
   {
      startFirstTime();
      byte[] key = "core-key".getBytes(StandardCharsets.US_ASCII);
      core.ConfigurationStorageSettingSet(key, "LastProxy", "10.0.0.7");
      assertTrue(core.ConfigurationStorageSettingGet(key, "LastProxy"));
      // The get call returns true and hands the value over through ShadowCGarleLin.settingValue.
      assertEquals("10.0.0.7", ShadowCGarleLin.settingValue);
      assertTrue(core.ConfigurationStorageStoreUserAccount(key, "alice", "secret"));
      assertTrue(core.ConfigurationStorageGetUserAccount(key));
      assertEquals("alice", ShadowCGarleLin.storedUserName);
      assertEquals("secret", ShadowCGarleLin.storedPassword);
      // The stored "pwd" entry must exist and must not contain the password as plain text.
      String stored = MobileApplication.instance.getSharedPreferences("MobileVoipAccount", Context.MODE_PRIVATE).getString("pwd", null);
      assertTrue(stored, stored != null && !stored.contains("secret"));
   }

   @Test
   public void storingShorterProxyAndWellKnownListsReplacesTheOldOnes()
   {
      startFirstTime();
      byte[] key = new byte[0];
      core.ConfigurationStorageStoreProxyIpAddressArray(key, new String[] { "10.0.0.1", "10.0.0.2" }, new String[] { "a.example", "b.example" }, new int[] { 443, 8443 }, 2);
      // The second store holds fewer entries; loading must give only those, with no old second
      // entry left over.
      core.ConfigurationStorageStoreProxyIpAddressArray(key, new String[] { "10.0.0.3" }, new String[] { "c.example" }, new int[] { 5061 }, 1);
      assertTrue(core.ConfigurationStorageLoadProxyIpAddressArray(key));
      assertArrayEquals(new String[] { "10.0.0.3" }, ShadowCGarleLin.proxyIpAddresses);
      assertArrayEquals(new String[] { "c.example" }, ShadowCGarleLin.proxySslServiceNames);
      assertArrayEquals(new int[] { 5061 }, ShadowCGarleLin.proxyPorts);
      core.ConfigurationStorageStoreWellKnownIpAddressArray(key, "vccb", new String[] { "10.0.1.1", "10.0.1.2" }, new int[] { 80, 81 }, 2);
      // The same check for the well-known list under the "vccb" name.
      core.ConfigurationStorageStoreWellKnownIpAddressArray(key, "vccb", new String[] { "10.0.1.3" }, new int[] { 82 }, 1);
      assertTrue(core.ConfigurationStorageLoadWellKnownIpAddressArray(key, "vccb"));
      assertArrayEquals(new String[] { "10.0.1.3" }, ShadowCGarleLin.wellKnownIpAddresses);
   }

   private static NetworkInfo network(int type, String name, NetworkInfo.DetailedState state)
   {
      // Arguments: state, type, subtype 0, available, and connected only when the state is
      // CONNECTED.
      NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, state == NetworkInfo.DetailedState.CONNECTED);
      // Sets the private mTypeName field so that getTypeName returns the given name.
      ReflectionHelpers.setField(info, "mTypeName", name);
      return info;
   }

   /** The arguments of the app's first answer of that name for that reference; waits a few seconds for it. */
   private static List<Object> await(String name, int reference)
   {
      // Up to 300 polls with 50 ms sleeps, about 15 s plus idling time.
      for (int i = 0; i < 300; i++)
      {
         shadowOf(Looper.getMainLooper()).idle();
         // The list is read under its own lock; the other helpers here lock it the same way.
         synchronized (ShadowConnections.answers)
         {
            for (ShadowConnections.Answer answer : ShadowConnections.answers)
            {
               // The reference is boxed to an Integer for equals, so it matches only an Integer
               // first argument.
               if (answer.name.equals(name) && answer.arguments.get(0).equals(reference))
               {
                  return answer.arguments;
               }
            }
         }
         try
         {
            Thread.sleep(50);
         }
         catch (InterruptedException e)
         {
            // An interrupt stops the polling and falls through to fail.
            break;
         }
      }
      // fail lists every answer seen and throws, so the return below is never reached.
      fail("no " + name + " for " + reference + " among " + names());
      return null;
   }

   /** Whether a statistics message the app sent to the core holds the value. */
   private static boolean statisticsHold(String value)
   {
      // The sent list is read under its own lock, as in await.
      synchronized (ShadowKeyValueDataMessageBuilder.sent)
      {
         for (ShadowKeyValueDataMessageBuilder.Message message : ShadowKeyValueDataMessageBuilder.sent)
         {
            // Matches on any value of a message, whatever its key.
            if (message.values.containsValue(value))
            {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean named(String name)
   {
      // A substring test over the text from names.
      return names().contains(name);
   }

   private static String names()
   {
      StringBuilder names = new StringBuilder();
      synchronized (ShadowConnections.answers)
      {
         for (ShadowConnections.Answer answer : ShadowConnections.answers)
         {
            // Each name is followed directly by its reference and a space, e.g. "DnsQueryResultOk5
            // ".
            names.append(answer.name).append(answer.arguments.get(0)).append(' ');
         }
      }
      return names.toString();
   }
}
