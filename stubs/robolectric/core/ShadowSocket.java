package core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Socket.Socket. The stand-in opens no sockets: Start says so (false), so
 * the app's network trace stays off and no ISocket callback follows.
 */
@Implements(Socket.class)
public class ShadowSocket
{
   @Implementation
   protected boolean Start(ISocket itfSocket, int[] iSystemReference, int iType, String sIpAddress, int iPortNr)
   {
      return false;
   }
}
