/*
 * Records each connection, DNS, mail and reconnect result the app reports as an Answer (the
 * method's name and its arguments) at the end of the shared answers list, adding under a lock on
 * that list, with data buffers cut to the given length and address arrays cloned. Each setTest
 * method keeps its settings in static fields, and the matching get method writes them back into
 * element 0 of the one-element arrays it is given. getConnectionType always gives the TCP id.
 * reset empties the list and puts every setting back to false, 0 or "".
 */
package core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.Connections.Connections;
import GarleLin.UserAccount.IUserAccount;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Connections.Connections. It records what the app answers to the core's
 * connection requests (answers: what the app's own connections report), and keeps the test server
 * settings the app sets and gives them back. It connects nowhere itself.
 */
@Implements(Connections.class)
public class ShadowConnections
{
   /** One answer of the app: the native's name and its arguments. */
   public static final class Answer
   {
      public final String name;
      public final List<Object> arguments;

      Answer(String name, Object... arguments)
      {
         this.name = name;
         this.arguments = Arrays.asList(arguments);
      }
   }

   /** The app's answers, oldest first. */
   public static final List<Answer> answers = new ArrayList<>();

   // Test connection server.
   private static boolean serverUseCustomSettings;
   private static String serverAddress = "";
   private static boolean serverOverruleAddress;
   private static int serverPort;
   private static boolean serverOverrulePort;
   private static String serverVtpProxy = "";
   private static boolean serverOverruleVtpProxy;
   private static boolean serverSsl;
   private static boolean serverVtp;
   private static boolean serverOverruleSslVtp;
   // Test service processor.
   private static boolean processorUseCustomSettings;
   private static String processorAddress = "";
   private static boolean processorOverruleAddress;
   // Test VoIP gateway.
   private static boolean gatewayUseCustomSettings;
   private static String gatewayAddress = "";
   private static boolean gatewayOverruleAddress;

   private static void record(String name, Object... arguments)
   {
      synchronized (answers)
      {
         answers.add(new Answer(name, arguments));
      }
   }

   @Implementation
   protected void ConnectionResultTcpSslConnectionConnected(int iSystemReference, String sIpAddress, int iPortNr)
   {
      record("ConnectionResultTcpSslConnectionConnected", iSystemReference, sIpAddress, iPortNr);
   }

   @Implementation
   protected void ConnectionResultTcpSslConnectionClosed(int iSystemReference, int iOsErrorCode, String sError)
   {
      record("ConnectionResultTcpSslConnectionClosed", iSystemReference, iOsErrorCode, sError);
   }

   @Implementation
   protected void ConnectionResultTcpSslConnectionData(int iSystemReference, byte[] pcDataBuffer, int iLength)
   {
      record("ConnectionResultTcpSslConnectionData", iSystemReference, copy(pcDataBuffer, iLength), iLength);
   }

   @Implementation
   protected void ConnectionResultTcpSslConnectionError(int iSystemReference, int iErrorCode, int iOsErrorCode, String sError)
   {
      record("ConnectionResultTcpSslConnectionError", iSystemReference, iErrorCode, iOsErrorCode, sError);
   }

   @Implementation
   protected void ConnectionResultUdpConnectionData(int iSystemReference, byte[] pcDataBuffer, int iLength)
   {
      record("ConnectionResultUdpConnectionData", iSystemReference, copy(pcDataBuffer, iLength), iLength);
   }

   @Implementation
   protected void ConnectionResultWebResponseData(int iSystemReference, int iHttpStatusCode, byte[] pcDataBuffer, int iLength, String sHeaderFields)
   {
      record("ConnectionResultWebResponseData", iSystemReference, iHttpStatusCode, copy(pcDataBuffer, iLength), iLength, sHeaderFields);
   }

   @Implementation
   protected void DnsQueryResultOk(int iSystemReference, String sHostname, String[] pcIpAddresses, int iPortNr)
   {
      record("DnsQueryResultOk", iSystemReference, sHostname, pcIpAddresses != null ? pcIpAddresses.clone() : null, iPortNr);
   }

   @Implementation
   protected void DnsQueryResultError(int iSystemReference, String sHostname, String sError)
   {
      record("DnsQueryResultError", iSystemReference, sHostname, sError);
   }

   @Implementation
   protected void ConnectionMailResultOk(int iSystemReference)
   {
      record("ConnectionMailResultOk", iSystemReference);
   }

   @Implementation
   protected void ConnectionMailResultError(int iSystemReference, String sError)
   {
      record("ConnectionMailResultError", iSystemReference, sError);
   }

   @Implementation
   protected void ReconnectRequest()
   {
      record("ReconnectRequest");
   }

   @Implementation
   protected void SetFastReconnect()
   {
      record("SetFastReconnect");
   }

   @Implementation
   protected void setTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp)
   {
      serverUseCustomSettings = use_custom_settings;
      serverAddress = address;
      serverOverruleAddress = overrule_address;
      serverPort = port;
      serverOverrulePort = overrule_port;
      serverVtpProxy = vtpProxy;
      serverOverruleVtpProxy = overrule_vtpProxy;
      serverSsl = ssl;
      serverVtp = vtp;
      serverOverruleSslVtp = overrule_ssl_vtp;
   }

   @Implementation
   protected void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port, String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp)
   {
      use_custom_settings[0] = serverUseCustomSettings;
      address[0] = serverAddress;
      overrule_address[0] = serverOverruleAddress;
      port[0] = serverPort;
      overrule_port[0] = serverOverrulePort;
      vtpProxy[0] = serverVtpProxy;
      overrule_vtpProxy[0] = serverOverruleVtpProxy;
      ssl[0] = serverSsl;
      vtp[0] = serverVtp;
      overrule_ssl_vtp[0] = serverOverruleSslVtp;
   }

   @Implementation
   protected void setTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address)
   {
      processorUseCustomSettings = use_custom_settings;
      processorAddress = address;
      processorOverruleAddress = overrule_address;
   }

   @Implementation
   protected void getTestServiceProcessor(boolean[] use_custom_settings, String[] address, boolean[] overrule_address)
   {
      use_custom_settings[0] = processorUseCustomSettings;
      address[0] = processorAddress;
      overrule_address[0] = processorOverruleAddress;
   }

   @Implementation
   protected void setTestVoipGateway(boolean use_custom_settings, String address, boolean overrule_address)
   {
      gatewayUseCustomSettings = use_custom_settings;
      gatewayAddress = address;
      gatewayOverruleAddress = overrule_address;
   }

   @Implementation
   protected void getTestVoipGateway(boolean[] use_custom_settings, String[] address, boolean[] overrule_address)
   {
      use_custom_settings[0] = gatewayUseCustomSettings;
      address[0] = gatewayAddress;
      overrule_address[0] = gatewayOverruleAddress;
   }

   @Implementation
   protected int getConnectionType()
   {
      return IUserAccount.ConnectionType.TCP.getId();
   }

   private static byte[] copy(byte[] data, int length)
   {
      return data != null ? Arrays.copyOf(data, Math.max(0, Math.min(length, data.length))) : null;
   }

   @Resetter
   public static void reset()
   {
      synchronized (answers)
      {
         answers.clear();
      }
      serverUseCustomSettings = false;
      serverAddress = "";
      serverOverruleAddress = false;
      serverPort = 0;
      serverOverrulePort = false;
      serverVtpProxy = "";
      serverOverruleVtpProxy = false;
      serverSsl = false;
      serverVtp = false;
      serverOverruleSslVtp = false;
      processorUseCustomSettings = false;
      processorAddress = "";
      processorOverruleAddress = false;
      gatewayUseCustomSettings = false;
      gatewayAddress = "";
      gatewayOverruleAddress = false;
   }
}
