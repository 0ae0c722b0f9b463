/*
 * Java half of the connection system, a lazily created singleton whose native methods form the
 * bridge to the native library. Connection, DNS and mail results go to the native side through the
 * public native ConnectionResult*, DnsQuery* and ConnectionMail* methods.
 * ConnectionResultConnectionClosed is the one Java wrapper among them. Test-server overrides pass
 * through pairs of private native setters and getters. The getters return values through
 * one-element arrays and copy them into the inner holder classes. Native Init runs once, on the
 * first getInstance call, before any caller receives the instance.
 */
package GarleLin.Connections;

import GarleLin.UserAccount.IUserAccount;

/**
 * Wrapper for the connection system
 */
public class Connections {

    /**
     * Stays null until the first getInstance call and then holds the same instance for the life of
     * the class.
     */
    private static Connections m_cInstance = null;

    /**
     * Get or create the singleton instance
     *
     * @return the singleton instance
     */
    public static Connections getInstance() {
        // Init runs right after the constructor, so the native side is initialised before the
        // instance is handed out; later calls find the field set and skip both steps.
        if (m_cInstance == null) {
            m_cInstance = new Connections();
            m_cInstance.Init();
        }

        return m_cInstance;
    }

    /**
     * Private constructor
     */
    private Connections() {
    }

    /**
     * Reports a closed connection to the native side, unless the close was caused by an exception
     */
    public void ConnectionResultConnectionClosed(final int iSystemReference, final int iOsErrorCode, final String sError, final boolean bExceptionOccured) {
        // A close caused by an exception is not reported from here. Otherwise it is forwarded as a
        // TCP/SSL close with OS error code 0 and an empty message, whatever iOsErrorCode and
        // sError held.
        if (!bExceptionOccured) {
            ConnectionResultTcpSslConnectionClosed(iSystemReference, 0, "");
        }
    }

    /* Native methods */
    public native void ConnectionResultTcpSslConnectionConnected(final int iSystemReference, final String sIpAddress, final int iPortNr);

    /**
     * Calling any of these natives throws UnsatisfiedLinkError if no native implementation is
     * bound to it.
     */
    public native void ConnectionResultTcpSslConnectionClosed(final int iSystemReference, final int iOsErrorCode, final String sError);

    public native void ConnectionResultTcpSslConnectionData(final int iSystemReference, final byte[] pcDataBuffer, final int iLength);

    public native void ConnectionResultTcpSslConnectionError(final int iSystemReference, final int iErrorCode, final int iOsErrorCode, final String sError);

    public native void ConnectionResultUdpConnectionData(final int iSystemReference, final byte[] pcDataBuffer, final int iLength);

    public native void ConnectionResultWebResponseData(final int iSystemReference, final int iHttpStatusCode, final byte[] pcDataBuffer, final int iLength, final String sHeaderFields);

    public native void DnsQueryResultOk(final int iSystemReference, final String sHostname, final String[] pcIpAddresses, final int iPortNr);

    public native void DnsQueryResultError(final int iSystemReference, final String sHostname, final String sError);

    public native void ConnectionMailResultOk(final int iSystemReference);

    public native void ConnectionMailResultError(final int iSystemReference, final String sError);

    public native void ReconnectRequest();

    public native void SetFastReconnect();

    /**
     * getInstance does not check the returned int.
     */
    public native int Init();


    /**
     * Passes all ten values, unchanged and in the same order, to the private native setter.
     */
    public void SetTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp) {
        setTestConnectionServer(use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp);
    }

    /**
     * The holder's fields are read one by one, so a null argument throws NullPointerException.
     */
    public void SetTestConnectionServer(final TestConnectionServer cTestConnectionServer) {
        SetTestConnectionServer(cTestConnectionServer.use_custom_settings, cTestConnectionServer.address, cTestConnectionServer.overrule_address, cTestConnectionServer.port, cTestConnectionServer.overrule_port, cTestConnectionServer.vtpProxy, cTestConnectionServer.overrule_vtpProxy, cTestConnectionServer.ssl, cTestConnectionServer.vtp, cTestConnectionServer.overrule_ssl_vtp);
    }

    public TestConnectionServer GetTestConnectionServer() {
        // Each one-element array serves as an out-parameter, because the native getter cannot
        // assign to Java primitives or String references passed by value.
        boolean[] use_custom_settings = new boolean[1];
        String[] address = new String[1];
        boolean[] overrule_address = new boolean[1];
        int[] port = new int[1];
        boolean[] overrule_port = new boolean[1];
        String[] vtpProxy = new String[1];
        boolean[] overrule_vtpProxy = new boolean[1];
        boolean[] ssl = new boolean[1];
        boolean[] vtp = new boolean[1];
        boolean[] overrule_ssl_vtp = new boolean[1];
        // The native code fills index 0 of each array; any slot it leaves alone keeps the array
        // default of false, 0 or null.
        getTestConnectionServer(use_custom_settings, address, overrule_address, port, overrule_port, vtpProxy, overrule_vtpProxy, ssl, vtp, overrule_ssl_vtp);

        // Holder classes are non-static inner classes, so they are created here with this as their
        // enclosing instance.
        TestConnectionServer cTestConnectionServer = new TestConnectionServer();
        cTestConnectionServer.use_custom_settings = use_custom_settings[0];
        cTestConnectionServer.address = address[0];
        cTestConnectionServer.overrule_address = overrule_address[0];
        cTestConnectionServer.port = port[0];
        cTestConnectionServer.overrule_port = overrule_port[0];
        cTestConnectionServer.vtpProxy = vtpProxy[0];
        cTestConnectionServer.overrule_vtpProxy = overrule_vtpProxy[0];
        cTestConnectionServer.ssl = ssl[0];
        cTestConnectionServer.vtp = vtp[0];
        cTestConnectionServer.overrule_ssl_vtp = overrule_ssl_vtp[0];
        return cTestConnectionServer;
    }

    public void SetTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address) {
        setTestServiceProcessor(use_custom_settings, address, overrule_address);
    }

    public void SetTestServiceProcessor(final TestServiceProcessor cTestServiceProcessor) {
        SetTestServiceProcessor(cTestServiceProcessor.use_custom_settings, cTestServiceProcessor.address, cTestServiceProcessor.overrule_address);
    }

    /**
     * Same out-parameter pattern as GetTestConnectionServer, with three values.
     */
    public TestServiceProcessor GetTestServiceProcessor() {
        boolean[] use_custom_settings = new boolean[1];
        String[] address = new String[1];
        boolean[] overrule_address = new boolean[1];
        getTestServiceProcessor(use_custom_settings, address, overrule_address);

        TestServiceProcessor cTestServiceProcessor = new TestServiceProcessor();
        cTestServiceProcessor.use_custom_settings = use_custom_settings[0];
        cTestServiceProcessor.address = address[0];
        cTestServiceProcessor.overrule_address = overrule_address[0];
        return cTestServiceProcessor;
    }

    public void SetTestVoipGateway(boolean use_custom_settings, String address, boolean overrule_address) {
        setTestVoipGateway(use_custom_settings, address, overrule_address);
    }

    public void SetTestVoipGateway(final TestVoipGateway cTestVoipGateway) {
        SetTestVoipGateway(cTestVoipGateway.use_custom_settings, cTestVoipGateway.address, cTestVoipGateway.overrule_address);
    }

    /**
     * Same out-parameter pattern, with three values for the VoIP gateway.
     */
    public TestVoipGateway GetTestVoipGateway() {
        boolean[] use_custom_settings = new boolean[1];
        String[] address = new String[1];
        boolean[] overrule_address = new boolean[1];
        getTestVoipGateway(use_custom_settings, address, overrule_address);

        TestVoipGateway cTestVoipGateway = new TestVoipGateway();
        cTestVoipGateway.use_custom_settings = use_custom_settings[0];
        cTestVoipGateway.address = address[0];
        cTestVoipGateway.overrule_address = overrule_address[0];
        return cTestVoipGateway;
    }

    /**
     * Turns the native int into the enum through ConnectionType.parse; how unmatched values are
     * handled depends on parse.
     */
    public IUserAccount.ConnectionType GetConnectionType() {
        return IUserAccount.ConnectionType.parse(getConnectionType());
    }

    private native void setTestConnectionServer(boolean use_custom_settings, String address, boolean overrule_address, int port, boolean overrule_port, String vtpProxy, boolean overrule_vtpProxy, boolean ssl, boolean vtp, boolean overrule_ssl_vtp);

    private native void getTestConnectionServer(boolean[] use_custom_settings, String[] address, boolean[] overrule_address, int[] port, boolean[] overrule_port, String[] vtpProxy, boolean[] overrule_vtpProxy, boolean[] ssl, boolean[] vtp, boolean[] overrule_ssl_vtp);

    private native void setTestServiceProcessor(boolean use_custom_settings, String address, boolean overrule_address);

    private native void getTestServiceProcessor(boolean[] use_custom_settings, String[] address, boolean[] overrule_address);

    private native void setTestVoipGateway(boolean use_custom_settings, String address, boolean overrule_address);

    private native void getTestVoipGateway(boolean[] use_custom_settings, String[] address, boolean[] overrule_address);

    private native int getConnectionType();

    /**
     * Non-static inner class: code outside Connections must create it as instance.new
     * TestVoipGateway().
     */
    public class TestVoipGateway {
        public boolean use_custom_settings;
        public String address;
        public boolean overrule_address;
    }

    public class TestServiceProcessor {
        public boolean use_custom_settings;
        public String address;
        public boolean overrule_address;
    }

    /**
     * Fields match the ten arguments of setTestConnectionServer in the same order; the two
     * SetTestConnectionServer overloads and GetTestConnectionServer depend on that order.
     */
    public class TestConnectionServer {
        public boolean use_custom_settings;
        public String address;
        public boolean overrule_address;
        public int port;
        public boolean overrule_port;
        public String vtpProxy;
        public boolean overrule_vtpProxy;
        public boolean ssl;
        public boolean vtp;
        public boolean overrule_ssl_vtp;
    }
}
