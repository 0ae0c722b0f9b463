/*
 * Connects the native GarleLin library to the Java application through one shared CGarleLin
 * object. The static block loads the library, and Init(...) stores sixteen callback interfaces
 * before running native Init, then Crypto and Crashlytics setup. Most public methods are thin
 * forwarders: they take CLock's myLock, open a Debug scope, trace their arguments, call the
 * matching interface, and release both in finally. Some call platform or helper classes directly
 * instead. Integer codes become enums or UtcDate values on the way through. Results the native
 * side asks for, such as stored settings or address lists, go back through private native
 * set...Result methods rather than as return values.
 */
package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.Crashlytics.CCrashlyticsInterface;
import GarleLin.Crypto.Crypto;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.UserAlert.IUserAlert;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class CGarleLin
{
	/**
	 * Runs once when the class is initialised, so the library is linked before any native method
	 * here can be called. If the library cannot be loaded, class initialisation fails with
	 * UnsatisfiedLinkError and no CGarleLin can be obtained.
	 */
	static
	{
        System.loadLibrary("GarleLin");
	}

	/**
	 * Returned unchanged by getFrameworkReference; no Java method in this class assigns it.
	 */
	private int    m_iSystemReference;
	
	/**
	 * Delegates for each group of forwarding methods below. All start null and are set together by
	 * Init(...). Until then, any forwarder that uses one without a null check throws
	 * NullPointerException. Only UserAccountGetWxxProductNumber, SmsResult and the two LocalAccess
	 * results test their delegate first.
	 */
	private        ICallControl		m_itfCallControl;
	private        IConnections		m_itfConnections;
	private        IUserAlert		m_itfUserAlert;
	private        IConfigurationStorage   m_itfConfigurationStorage;
	private        IMedia           m_itfMedia;
	private        IUserAccount     m_itfUserAccount;
	private        IP2P             m_itfP2P;
	private        IChat            m_itfChat;
	private        IStorage         m_itfStorage;
	private        ICharge          m_itfCharge;
	private        IPhone2PhoneControl m_itfPhone2PhoneControl;
	private        ISms				m_itfSms;
	private        ILocalAccess		m_itfLocalAccess;
	private        ITest			m_itfTest;
	private        INotiboxMessage	m_itfNotiboxMessage;
	private        IPayment			m_itfPayment;

	/**
	 * The single shared instance, created lazily by getInstance. The constructor is private, so no
	 * other instance can be made outside the class.
	 */
	private static CGarleLin m_cInstance = null;
	     
    /**
     * Implemented in the loaded library. Init() is invoked from Init(...) only after every
     * delegate field has been assigned.
     */
    public native int    Init();
    public native void TestFunction();
    public native int    Exit();

	/**
	 * Writes one line through the shared Trace instance. Unlike TracePopIndent, any exception
	 * thrown here reaches the caller.
	 */
	public void TraceTrace(String sTrace)
	{		
		Trace.getInstance().WriteLine(sTrace);
	}

	public void TracePushIndent(int iCount)
	{
		Trace.getInstance().PushIndent(iCount);
	}

	/**
	 * Catches every Throwable, Errors included. A failure while popping indentation is logged
	 * under the BOEM tag with its stack trace and never propagates back to the caller.
	 */
	public void TracePopIndent(int iCount)
	{
		try {
			Trace.getInstance().PopIndent(iCount);
		}
		catch (Throwable e)
		{
			Log.e("BOEM", e.getMessage());
			e.printStackTrace();
		}
	}

	// ---------------------------
	// ICallControl
	// ---------------------------

	public void CallcontrolRinging(int iSystemReference)
	{
		// The lock is taken first, then the Debug scope is opened. The finally block closes them
		// in reverse order, so the lock is released even when the delegate throws. Most forwarders
		// below repeat this exact bracket.
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "CallcontrolRinging - iSystemReference=%d", iSystemReference);

			// The reference goes to the delegate unchanged; m_itfCallControl must already have
			// been stored by Init(...).
			m_itfCallControl.Ringing(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public void CallcontrolConnected(int iSystemReference) 
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "CallcontrolConnected - iSystemReference=%d", iSystemReference);

			// Same bracket as CallcontrolRinging. Only the integer reference crosses into the
			// delegate, so this method keeps no per-call state.
			m_itfCallControl.Connected(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void CallcontrolEnd(int iSystemReference, int iEndCause, String sInfo) 
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// Only the reference and end cause are traced; sInfo is forwarded to the delegate
			// without being logged.
			Debug.Trace(this, "CallcontrolEnd - iSystemReference=%d, iEndCause=%d", iSystemReference, iEndCause);

			m_itfCallControl.End(iSystemReference, iEndCause, sInfo);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void CallControlTotalCharge(int iSystemReference, boolean bValidTotalCharge, long lTotalCharge, int iCallDuration)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// The trace labels the charge in mcents and the duration in ms. Both values reach the
			// delegate unconverted, and the boolean is rendered as text only for the trace.
			Debug.Trace(this, "CallcontrolTotalCharge - iSystemReference=%d, bValidTotalCharge=%s, TotalCharge=%d (mcents) Duration=%d ms", iSystemReference, bValidTotalCharge ? "true" : "false", lTotalCharge, iCallDuration);

			m_itfCallControl.TotalCharge(iSystemReference, bValidTotalCharge, lTotalCharge, iCallDuration);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void CallControlCharge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// Setup charge, tariff and tariff interval go to the delegate as received; nothing
			// here validates or scales them.
			Debug.Trace(this, "CallcontrolCharge - iSystemReference=%d, SetupCharge=%d Tariff=%d TariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);

			m_itfCallControl.Charge(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
    
    // ---------------------------
    // IConnections
    // ---------------------------

    public void ConnectionsCancelMail(
    	int iSystemReference
  	) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsCancelMail - iSystemReference=%d", iSystemReference);

			// The delegate's name carries an IConnections prefix; the call returns nothing, so the
			// caller learns no outcome here.
			m_itfConnections.IConnectionsCancelMail(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsStartMail(
    	int iSystemReference,
    	String sToAdress,
    	String sSubject,
    	String sBody
  	) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// The full address, subject and body are written to the debug trace before the
			// delegate runs. The delegate's boolean is returned as-is.
			Debug.Trace(this, "ConnectionsStartMail - iSystemReference=%d, toAddress=%s, title=%s, body=%s", iSystemReference, sToAdress, sSubject, sBody);

			return m_itfConnections.IConnectionsStartMail(iSystemReference, sToAdress, sSubject, sBody);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsStartTcpConnection(
    	int iSystemReference,
    	String sTargetAdress, 
    	int iPortNr
  	) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAdress, iPortNr);

			// The return sits inside try, so ExitFunction and myUnlock run after the delegate
			// finishes but before the caller sees the result.
			return m_itfConnections.IConnectionsStartTcpConnection(iSystemReference, 
					sTargetAdress, 
					iPortNr);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsStartSslConnection(
    	int iSystemReference,
    	String sTargetAdress,
    	int iPortNr,
    	String sSSlServiceName
  	) { 
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAdress, iPortNr, sSSlServiceName);

			// The service name is passed next to address and port; all four values go through
			// untouched.
			return m_itfConnections.IConnectionsStartSslConnection(iSystemReference, 
					sTargetAdress, 
					iPortNr, 
					sSSlServiceName);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsStartUdpConnection(
    	int iSystemReference, 
    	String sTargetIpAddress, 
    	int iPortNr, 
    	boolean bMediaConnection
  	) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// bMediaConnection is not traced, but it is forwarded as the fourth argument.
			Debug.Trace(this, "ConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);

			return m_itfConnections.IConnectionsStartUdpConnection(iSystemReference, 
					sTargetIpAddress, 
					iPortNr, 
					bMediaConnection);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsCancelConnection(int iSystemReference, String sReason) 
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsCancelConnection - iSystemReference=%d, sReason=%s", iSystemReference, sReason);

			// The reason text is both traced and forwarded; the delegate's boolean is the method's
			// result.
			return m_itfConnections.IConnectionsCancelConnection(iSystemReference, sReason);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public int ConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
    {
        // Unlike the other connection forwarders, this one takes no CLock and writes no trace, so
        // it never waits on the lock. iDataSize is passed separately from abData; its length is
        // not checked against it here. The delegate's int is returned as-is.
        return m_itfConnections.IConnectionsSendData(iSystemReference, abData, iDataSize);
    }
    
    public boolean ConnectionsDnsQuery(int iSystemReference, String sTargetName) 
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);

			// Starts a lookup through the delegate and returns its boolean.
			// ConnectionsCancelDnsQuery uses the same reference to address it later.
			return m_itfConnections.IConnectionsDnsQuery(iSystemReference, sTargetName);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public void ConnectionsCancelDnsQuery(int iSystemReference) 
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);

			// Cancels by system reference only; no result is returned to the caller.
			m_itfConnections.IConnectionsCancelDnsQuery(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsStartWebRequest(int iSystemReference, String sUrl) 
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsStartWebRequest - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);

			// Only the URL and reference are forwarded; this GET-style variant carries no body,
			// unlike ConnectionsStartWebRequestPost.
			return m_itfConnections.IConnectionsStartWebRequest(iSystemReference, sUrl);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }

    public boolean ConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] pData)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConnectionsStartWebRequestPost - iSystemReference=%d, sUrl=%s", iSystemReference, sUrl);

            // pData is forwarded without being traced or copied here.
            return m_itfConnections.IConnectionsStartWebRequestPost(iSystemReference, sUrl, pData);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public boolean ConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean bIpEcho, String [] arrUrls, String sHostUrl, byte[] pData)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
        	// DomainFrontingEnabled always returns false, so this branch always returns true at
        	// once: no list is built, nothing is traced and the delegate is not called. The
        	// finally block still runs, so the lock taken above is released.
        	if (!DomainFrontingEnabled())
        	{
        		return true;
        	}
        	
			// Copies the array into a new ArrayList, so the delegate gets a growable list separate
			// from arrUrls. A null arrUrls would throw NullPointerException here.
			List<String> sUrls = new ArrayList<String>(Arrays.asList(arrUrls));
            Debug.Trace(this, "ConnectionsStartWebRequestDomainFrontPost - iSystemReference=%d, sHostUrl=%s", iSystemReference, sHostUrl);

            return m_itfConnections.IConnectionsStartWebRequestDomainFrontPost(iSystemReference, bIpEcho, sUrls, sHostUrl, pData);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    // Domain fronting is switched off
    boolean DomainFrontingEnabled()
    {
        // Package-private switch read only by ConnectionsStartWebRequestDomainFrontPost. Returning
        // true would let that method build the URL list and call the delegate.
        return false;
    }
    
    public String ConnectionsGetCurrentNetworkCountryIso()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return Network Country ISO");

            // The trace text is fixed. The delegate's value, null included, is returned unchanged,
            // as in the other network and SIM getters below.
            return m_itfConnections.IConnectionsGetCurrentNetworkCountryIso();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentNetworkCountryOperator()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return Network Country MCC & MNC");

            // Returns whatever operator string the delegate builds; no parsing into separate codes
            // happens here.
            return m_itfConnections.IConnectionsGetCurrentNetworkCountryOperator();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    
    public String ConnectionsGetCurrentSimCountryIso()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return Sim Country ISO");

            // Same pattern as the network getter above, but for SIM data; the two can differ, so
            // callers must pick the one they need.
            return m_itfConnections.IConnectionsGetCurrentSimCountryIso();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public String ConnectionsGetCurrentSimCountryOperator()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return Sim Country MCC & MNC");

            // Returned unchanged from the delegate, including null.
            return m_itfConnections.IConnectionsGetCurrentSimCountryOperator();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConnectionsIsRoaming()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return if device is roaming");

            // The delegate's boolean passes straight through; nothing is cached between calls.
            return m_itfConnections.IConnectionsIsRoaming();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public String ConnectionsGetCurrentWifiSsid()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return connected wifi ssid");

            // Each call asks the delegate again; the value is not stored in this class.
            return m_itfConnections.IConnectionsGetCurrentWifiSsid();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public String ConnectionsGetCurrentWifiBssid()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "Return connected wifi bssid");

            // Same bracket as the SSID getter; the delegate decides what is returned when no Wi-Fi
            // is connected.
            return m_itfConnections.IConnectionsGetCurrentWifiBssid();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public void ConnectionsCancelWebRequest(int iSystemReference) 
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "ConnectionsCancelWebRequest - iSystemReference=%d", iSystemReference);

			// Cancels by reference; the call is void, so the caller gets no sign of whether a
			// request was running.
			m_itfConnections.IConnectionsCancelWebRequest(iSystemReference);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public boolean ConnectionsIsDataConnectionAvailable() 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try
    	{    	
    		// The delegate's answer is returned unchanged; the two branches differ only in the
    		// trace line they write.
    		if (m_itfConnections.IConnectionsIsDataConnectionAvailable())
    		{
    			Debug.Trace(this, "Return data connection available");
    			return true;
    		}
    		else
    		{
    			Debug.Trace(this, "Return no data connection available");
    			return false;
    		}
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}

    }

    public int ConnectionsGetCurrentInternetConnectionType()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConnectionsGetCurrentInternetConnectionType");

            // The type is an int code chosen by the delegate and returned without mapping to an
            // enum.
            return m_itfConnections.IConnectionsGetCurrentInternetConnectionType();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsGetCurrentNativeCellularNetworkType()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConnectionsGetCurrentNativeCellularNetworkType");

            // Returned as the delegate's String, without mapping to an int code like the
            // connection type above.
            return m_itfConnections.IConnectionsGetCurrentNativeCellularNetworkType();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConnectionsDnsSystemGetDnsServerIpAddresses()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConnectionsDnsSystemGetDnsServerIpAddresses");

            // A single String comes back from the delegate; no splitting into separate addresses
            // happens here.
            return m_itfConnections.IConnectionsDnsSystemGetDnsServerIpAddresses();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public int ConnectionsGetSignalStrength()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConnectionsGetSignalStrength");

            // The delegate's int is returned as-is; this class applies no scaling or range check.
            return m_itfConnections.IConnectionsGetSignalStrength();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    public boolean ConnectionsIsAppInBackground()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConnectionsIsAppInBackground");

            // Read under CLock like the other connection queries; the boolean comes straight from
            // the delegate.
            return m_itfConnections.IConnectionsIsAppInBackground();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    // ---------------------------
    // IUserAlert
    // ---------------------------

    public void UserAlertAlert(
    	String sAlertMessage
  	) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// No trace line is written here, unlike most forwarders, so the alert text never
			// appears in the debug trace.
			m_itfUserAlert.IUserAlertAlert(sAlertMessage);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public void UserAlertStatus(
    	String sAlertMessage
  	) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// Same as UserAlertAlert but routed to the status call of the delegate; the text is
			// not traced.
			m_itfUserAlert.IUserAlertStatus(sAlertMessage);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
	
	// ---------------------------
    // IMedia
    // ---------------------------

	public void MediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
	{
		// Takes no lock and writes no trace. Both sample rates, in Hz, and the calibration flag
		// pass straight through.
		m_itfMedia.IMediaStartMicrophoneAndSpeaker(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, bIsCalibrating);
	}
	
	public void MediaStopMicrophoneAndSpeaker()
	{
		// Not bracketed by CLock, so it can run while another thread holds the lock.
		m_itfMedia.IMediaStopMicrophoneAndSpeaker();
	}

    public void MediaAudioMethodSwitched(int iMethod)
    {
        // iMethod is forwarded as a raw int; no check against known audio methods happens here.
        m_itfMedia.IMediaAudioMethodSwitched(iMethod);
    }
    
    public boolean MediaEnableEchoCanceler()
    {
    	// Answered by AudioController, not by m_itfMedia, so this works even before Init(...) has
    	// stored the delegates.
    	return AudioController.Instance().EnableEchoCanceler();
    }

    public boolean MediaEnableSpeakerUpsampling()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try
    	{
    		// Upsampling is reported as enabled exactly when AudioController says 16000 Hz is
    		// supported on the speaker device. The third argument is passed as 0.
    		boolean enabled = AudioController.Instance().isSampleRateSupported(16000, AudioController.AudioDevice.SPEAKER,
					0);

    		Debug.Trace("MediaEnableSpeakerUpsampling -> SpeakerUpsampling IsEnabled: " + enabled);

    		return enabled;
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public boolean MediaCpuHasNeonSupport()
    {
    	// Comes from CDeviceInfo. P2PAllowCpuIntenseCodec returns the same check.
    	return CDeviceInfo.getInstance().HasNeonSupport();
    }

    public boolean MediaCpuHasVfpSupport()
    {
        return CDeviceInfo.getInstance().HasVfpSupport();
    }

    public boolean MediaEnableSpeakerBoost()
    {
    	// The true argument goes to DeviceSpecific as given; this method adds no lock and no logic
    	// of its own.
    	return DeviceSpecific.Instance().getEnableBoostSpeakerVolume(true);
    }
  
    public boolean MediaEnableMicrophoneBoost()
    {
    	// Mirrors MediaEnableSpeakerBoost for the microphone side, also without CLock.
    	return DeviceSpecific.Instance().getEnableBoostMicrophoneVolume(true);
    }

    public void MediaSetPreferredAudioMethod(int iMethod)
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "Set AudioMethod to: %d", iMethod);
			// Stored through DeviceSpecific. MediaGetPreferredAudioMethod and
			// MediaSetAndroidAudioManager read it back from there.
			DeviceSpecific.Instance().setPreferredAudioMethod(iMethod);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }

    public int MediaGetPreferredAudioMethod()
    {
        // Logged at warning level before the lock is taken, so this entry appears even if myLock
        // has to wait.
        Log.w("JAVA_VCCB", "[" +
                this.getClass().getName() + "] > MediaGetPreferredAudioMethod");

        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            int audioMethod = DeviceSpecific.Instance().getPreferredAudioMethod();
            // Read from DeviceSpecific, where MediaSetPreferredAudioMethod stored it.
            Debug.Trace(this, "Retreived AudioMethod: %d", audioMethod);
           return audioMethod;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public int MediaGetMaxAudioMethodSwitches()
    {
        Log.w("JAVA_VCCB", "[" +
                this.getClass().getName() + "] > MediaGetMaxAudioMethodSwitches");

        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            int maxAudioMethodSwitches = DeviceSpecific.Instance().getMaxAudioMethodSwitches();

            Debug.Trace(this, "Retreived MaxAudioMethodSwitches: %d", maxAudioMethodSwitches);
            // The count comes from DeviceSpecific unchanged; any limit is enforced by the caller,
            // not here.
            return maxAudioMethodSwitches;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public void MediaSetAndroidAudioManager()
    {
        Log.w("JAVA_VCCB", "[" +
                this.getClass().getName() + "] > MediaSetAndroidAudioManager");
        // Runs for every preferred audio method. Only the OpenSL ES case below also changes the
        // stream type and echo canceller mode.
        AudioController.Instance().initAudioManager();

        // With OpenSLES as preferred audio method, reset the stream type and the echo canceller mode
        if (DeviceSpecific.Instance().getPreferredAudioMethod() == DeviceDefault.AUDIO_METHOD_OPENSLES)
        {
            // With any other preferred method, the stream type and echo canceller mode are left as
            // they are.
            Log.w("JAVA_VCCB", "[" + this.getClass().getName()
                    + "]> AUDIO_METHOD_OPENSLES used < ");
            AudioController.Instance()
                    .setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_VCCB);
        }
    }

    public void MediaStartAudioFailed(boolean showAlert, final String error)
    {
        // The Crashlytics log and the warning log are written first, so the failure is recorded
        // even if a later step throws.
        CrashlyticsWrapper.log(this.getClass().getName() + ".MediaStartAudioFailed() > " +
                "Failed to initialize the audio." +
                " You can not hear or speak to the other party. (Show Alert: " + showAlert + ")");
        Log.w("JAVA_VCCB", "[" + this.getClass().getName()
                + "] > MediaStartAudioFailed() -> showAlert: " + showAlert);

        // Analytics is sent only when MobileVoipApplication.instance exists. The error text is
        // passed as the third argument and 1L as the fourth.
        if (MobileVoipApplication.instance != null) {
            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                    MobileVoipApplication.instance.getResources().getString(
                            R.string.AnalyticsCategories_ActiveCall),
                    MobileVoipApplication.instance.getResources().getString(
                            R.string.AnalyticsEventAction_EndCauseSoundProblem),
                    error,
                    1L);
        }

        // The dialog is optional, but AudioDeviceStopped below is called in both cases. The
        // communication control is told about the stopped device whether or not the user sees an
        // alert.
        if (showAlert) {
            MobileApplication.instance.mUserControl.ShowAlertDialog(
                    "Audio failure",
                    "Failed to initialize the audio device.\n"
                            + "The call will be ended.",
                    new UserControl.Alert.Button("Ok", null),
                    null);
        }

        MobileApplication.instance.mCommunicationControl.AudioDeviceStopped(error);
    }
    
    public void MediaSetAudioFocus(int streamType, boolean enable)
    {
        // streamType matters only when enabling; abandoning focus ignores it.
        if (enable)
        {
            AudioController.Instance().requestAudioFocus(streamType);
        }
        else
        {
            AudioController.Instance().abandonAudioFocus();
        }
    }
    
    public int MediaMicrophoneGainPercentageWanted()
    {
    	// The true flag is passed through to DeviceSpecific; the percentage it returns goes back
    	// unchanged.
    	return DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
    }
    
    public int MediaSpeakerVolumePercentageWanted()
    {
    	// Speaker counterpart of the microphone gain query; no lock is taken.
    	return DeviceSpecific.Instance().getDefaultSpeakerVolumePercentage(true);
    }
    
    public boolean MediaEnable16KhzMicSampleRate()
    {
    	return DeviceSpecific.Instance().getEnable16kHzMicrophone();
    }
    
    public boolean MediaEnableSRTP()
    {
    	return DeviceSpecific.Instance().getEnableSRTP();
    }
    
    public boolean MediaEnableMicRecording()
    {
    	// Opens the Debug scope around the DeviceSpecific read but takes no CLock.
    	Debug.EnterFunction();
    
    	try
    	{
    		return DeviceSpecific.Instance().getEnableMicRecording();
    	}
        finally
        {
    		Debug.ExitFunction();
    	}
    }

    public void MediaStreamPlayoutQuality(int iQuality)
    {
        // The quality code is forwarded without lock or trace, since this may be reported often
        // during playout.
        m_itfMedia.IMediaStreamPlayoutQuality(iQuality);
    }

    public boolean MediaSetThreadAudioPriority()
    {
        try
        {
             // Sets the priority of the calling thread, so it affects only the thread that calls
             // this method. Any Exception, such as a SecurityException, makes the method return
             // false instead of propagating.
             android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
             return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    //---------------------
    //IConfigurationStorage
    //---------------------
    
    public int ConfigurationStorageGetMsTimestamp() 
    {
    	// Forwarded without lock; the int timestamp comes straight from the delegate.
    	return m_itfConfigurationStorage.IConfigurationStorageGetMsTimestamp();
    }
    
    public String ConfigurationStorageGetAppLanguage() 
    {
    	return m_itfConfigurationStorage.IConfigurationStorageGetAppLanguage();
	}
    
    public String ConfigurationStorageGetOsLanguage() 
    {
    	return m_itfConfigurationStorage.IConfigurationStorageGetOsLanguage();
	}

    
    public void ConfigurationStorageGetApplicationInfo()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try 
        {
	        // The delegate fills a fresh CApplicationInfo. The values then go to the native side
	        // through setConfigurationStorageGetApplicationInfoResult rather than being returned,
	        // with the two enums converted to their getId() codes.
	        IConfigurationStorage.CApplicationInfo cApplicationInfo = new IConfigurationStorage.CApplicationInfo();
			m_itfConfigurationStorage.IConfigurationStorageGetApplicationInfo(cApplicationInfo);

	        Debug.Trace(this, "cApplicationInfo=%s", cApplicationInfo.toString());
	        
	        setConfigurationStorageGetApplicationInfoResult(cApplicationInfo.eApplicationType.getId(),
	                												cApplicationInfo.ePlatform.getId(), 
	                												cApplicationInfo.iMajor,
	                												cApplicationInfo.iMinor,
	                												cApplicationInfo.iBuild,
	                												cApplicationInfo.sApplicationName);
        } 
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public boolean ConfigurationStorageSettingGet(byte[] barrEncryptionKey, String sKey)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            boolean bResult = false;

            // barrEncryptionKey must be non-null, because its length is read for this trace.
            Debug.Trace(this, "barrEncryptionKey=%s(%d), sKey=%s",
                              barrEncryptionKey, barrEncryptionKey.length,
                              sKey);

            // Only sKey is set before the call; sValue is read only when the delegate returns
            // true.
            IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
            cSetting.sKey = sKey;

            bResult = m_itfConfigurationStorage.IConfigurationStorageSettingGet(barrEncryptionKey, cSetting);

            if (bResult) {
                // The value is pushed to the native side before true is returned, so a native
                // caller can read it as soon as success is reported. On false, no setter is
                // called.
                setConfigurationStorageSettingGetResult(cSetting.sValue);
            } else {
                Debug.Trace(this, "not found sKey=" + sKey);
            }

            return bResult;
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public void ConfigurationStorageSettingSet(byte[] barrEncryptionKey, String sKey, String sValue)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try 
        {
	        // As in the getter, barrEncryptionKey must be non-null for this trace. The value
	        // itself is also written to the trace.
	        Debug.Trace(this, "barrEncryptionKey=%s(%d), sKey=%s, sValue=%s", 
					              barrEncryptionKey, barrEncryptionKey.length,
					              sKey, sValue);
	        
	        IConfigurationStorage.CSetting cSetting = new IConfigurationStorage.CSetting();
	        cSetting.sKey   = sKey;
	        cSetting.sValue = sValue;
	        
	        // The key and value travel together in one CSetting. Nothing is returned, so a failed
	        // store is not visible to the caller.
	        m_itfConfigurationStorage.IConfigurationStorageSettingSet(barrEncryptionKey, cSetting);
        } 
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ConfigurationStorageGetUniqueNr()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        
        try
        {
            // The setter runs only when the delegate returns true. On false, this void method ends
            // without any result reaching the native side.
            IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
            if (m_itfConfigurationStorage.IConfigurationStorageGetUniqueNr(uniqueNr))
            {
                Debug.Trace(this, "uniqueNr.sNumber=" + uniqueNr.sNumber);
                setConfigurationStorageGetUniqueNrResult(uniqueNr.sNumber);
            }
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean ConfigurationStorageGetUserAccount(byte[] barrEncryptionKey)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try 
        {
        	// The delegate fills a fresh CAccount. Only on true are the user name and password
        	// pushed to the native side, before true is returned. Only the user name is traced,
        	// never the password.
        	IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
        	if (m_itfConfigurationStorage.IConfigurationStorageGetUserAccount(barrEncryptionKey, account))
			{
        		Debug.Trace(this, "user=" + account.sUserName);
        		setConfigurationStorageGetUserAccountResult(account.sUserName, account.sPassword);
        		return true;
        	}
        	else
        	{
        		Debug.Trace(this, "GetUserAccount failed!");
        	}
        }
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
        
        // Reached only when the delegate returned false; the finally block has already released
        // the lock.
        return false;
    }
    
    public boolean ConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, String sUserName, String sPassword) 
    {
    	CLock.getInstance().myLock();
        Debug.EnterFunction();

        try 
        {
        	// Only the user name is traced; the password goes into CAccount without being logged.
        	Debug.Trace(this, "StoreUserAccount: sUserName=" + sUserName);
    		
        	IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
            account.sPassword = sPassword;
            account.sUserName = sUserName;
            
            // The delegate's boolean decides the result; on false, the trace line below is written
            // and the method falls through to return false after the finally block.
            if (m_itfConfigurationStorage.IConfigurationStorageStoreUserAccount(barrEncryptionKey, account))
            {
            	return true;
            }
            else
            {
            	Debug.Trace(this, "StoreUserAccount failed!");
            }
        }
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}

        return false;
    }
    
    public boolean ConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey)
    {
    	CLock.getInstance().myLock();
        Debug.EnterFunction();

        try 
        {
        	List<IConfigurationStorage.CProxyAddress> acAddresses = new ArrayList<IConfigurationStorage.CProxyAddress>();
        	if (m_itfConfigurationStorage.IConfigurationStorageLoadProxyIpAddressArray(barrEncryptionKey, acAddresses))
        	{
        		// Splits each CProxyAddress into three parallel arrays sharing one index. For two
        		// stored proxies A and B, index 0 holds A's service name, address and port, and
        		// index 1 holds B's. An empty list gives three zero-length arrays and still
        		// returns true.
        		String arrSslServiceNames[ ]  = new String[acAddresses.size()];
        		String arrIpAddresses[ ] = new String[acAddresses.size()];
        		int   arrPorts[    ] = new int[acAddresses.size()];
        		
        		int i=0;
        		for(IConfigurationStorage.CProxyAddress address : acAddresses)
        		{
        			arrSslServiceNames [ i ] = address.sSslServiceName;
        			arrIpAddresses[ i ] = address.sIpAddress;
        			arrPorts    [ i ] = address.iPortNr;
        			i++;
        			
        			// One trace line per address, written as each entry is copied.
        			Debug.Trace(this, "LoadProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", 
	                          address.sSslServiceName, address.sIpAddress, address.iPortNr);
        		}
	        	
        		// The setter takes service names first, then addresses and ports.
        		// ConfigurationStorageStoreProxyIpAddressArray takes addresses before service
        		// names.
        		setConfigurationStorageLoadProxyIpAddressArrayResult(arrSslServiceNames,arrIpAddresses,arrPorts,acAddresses.size());
				return true;
        	}
        	else
        	{
        		Debug.Trace(this, "LoadProxyIpAddressArray: failed!");
        	}
        }		
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}

        return false;
    }
    
    public void ConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, String[ ] arrIpAddresses, String arrSslServiceNames[ ], int[ ] arrPorts, int iAddressArraySize)
    {
    	CLock.getInstance().myLock();
        Debug.EnterFunction();

        try 
        {
        	// iAddressArraySize decides how many entries are built. Each input array needs at
        	// least that many elements or ArrayIndexOutOfBoundsException is thrown; extra elements
        	// are ignored. A size of 0 passes an empty array to the delegate.
        	IConfigurationStorage.CProxyAddress acProxyAddresses [] = new IConfigurationStorage.CProxyAddress[iAddressArraySize];
        	
        	for (int i = 0; i < iAddressArraySize; i++)
        	{
        		acProxyAddresses[i] = new IConfigurationStorage.CProxyAddress();
        		acProxyAddresses[i].sIpAddress     = arrIpAddresses[i];
        		acProxyAddresses[i].iPortNr        = arrPorts[i];
        		acProxyAddresses[i].sSslServiceName = arrSslServiceNames[i];
        		
        		// Each stored entry is traced after all three of its fields are set.
        		Debug.Trace(this, "StoreProxyIpAddressArray: sSslServiceName=%s, sIpAddress=%s, iPortNr=%d\n", 
				                  acProxyAddresses[ i ].sSslServiceName,
                                  acProxyAddresses[ i ].sIpAddress,
                                  acProxyAddresses[ i ].iPortNr);
        	}
        	
        	m_itfConfigurationStorage.IConfigurationStorageStoreProxyIpAddressArray(barrEncryptionKey, acProxyAddresses);
        }
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public boolean ConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName)
	{
		// Same conversion as the proxy load, but with two parallel arrays, and sServerName chooses
		// which stored set is read. This method takes no CLock and writes no trace.
		List<IConfigurationStorage.CWellKnownAddress> acAddresses = new ArrayList<IConfigurationStorage.CWellKnownAddress>();
    	if (m_itfConfigurationStorage.IConfigurationStorageLoadWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses))
    	{
    		String arrIpAddresses[ ] = new String[acAddresses.size()];
    		int   arrPorts[    ] = new int[acAddresses.size()];
    		
    		int i=0;
    		for(IConfigurationStorage.CWellKnownAddress address : acAddresses)
    		{
    			arrIpAddresses[ i ] = address.sIpAddress;
    			arrPorts    [ i ] = address.iPortNr;
    			i++;
    			
    		}   		
    		
    		// Arrays and count go to the native setter before true is returned; on false, no
    		// setter call happens.
    		setConfigurationStorageLoadWellKnownIpAddressArrayResult(arrIpAddresses,arrPorts,acAddresses.size());
			return true;
    	}
    	
    	return false;
    }
        
    public void ConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, String[ ] arrIpAddresses, int[ ] arrPorts, int iAddressArraySize)
    {
    	// Size rules match the proxy store: iAddressArraySize entries are read from both arrays.
    	// No lock is taken.
    	IConfigurationStorage.CWellKnownAddress acAddresses [] = new IConfigurationStorage.CWellKnownAddress[iAddressArraySize];
    	
    	for (int i = 0; i < iAddressArraySize; i++)
    	{
    		acAddresses[i] = new IConfigurationStorage.CWellKnownAddress();
    		acAddresses[i].sIpAddress  = arrIpAddresses[i];
    		acAddresses[i].iPortNr     = arrPorts[i];
    	}
    	// sServerName selects where the delegate stores this set, mirroring the load call.
    	m_itfConfigurationStorage.IConfigurationStorageStoreWellKnownIpAddressArray(barrEncryptionKey, sServerName, acAddresses);
    }
    
    public String ConfigurationStorageGetDeviceInfoModel()
    {
    	// Device information here comes straight from android.os.Build constants, needing no
    	// delegate and no lock.
    	return Build.MODEL;
    }
        
    public String ConfigurationStorageGetDeviceInfoVersion()
    {
    	return Build.VERSION.RELEASE;
    }
    
    public String ConfigurationStorageGetDeviceInfoManufacturer()
    {
    	return Build.MANUFACTURER;
    }

    public String ConfigurationStorageGetAbsolutePathForResource(String filename, String extension)
    {
        // Only builds the path; File does not create anything on disk. For filename "ring" and
        // extension "wav", the result is the cache directory path followed by /ring.wav.
        // MobileApplication.instance must already be set.
        File file = new File(MobileApplication.instance.getBaseContext().getCacheDir(), filename + "." + extension);
        return file.getAbsolutePath();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String GetAbiStringLvl21()
    {
        // Joins Build.SUPPORTED_ABIS with single spaces in the order given. For {"arm64-v8a",
        // "armeabi-v7a"} the result is "arm64-v8a armeabi-v7a"; an empty array returns the initial
        // empty string.
        String sSupportedAbis = "";

        final String[] abis = Build.SUPPORTED_ABIS;
        for (int iCounter=0; iCounter < abis.length; iCounter++) {
            if (iCounter==0) {
                sSupportedAbis = abis[iCounter];
            }
            else {
                sSupportedAbis = sSupportedAbis + " " + abis[iCounter];
            }
        }

        return sSupportedAbis;
    }

    /**
     * Uses the older pair of ABI fields joined by one space.
     * ConfigurationStorageGetDeviceInfoProcessortType calls it only below Lollipop.
     */
    @SuppressWarnings("deprecation")
	public String GetAbiStringLvL8()
    {
        return Build.CPU_ABI + " " + Build.CPU_ABI2;
    }

    public String ConfigurationStorageGetDeviceInfoProcessortType()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            final String abi;
            // The API level decides which ABI helper runs, because Build.SUPPORTED_ABIS exists
            // only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abi = GetAbiStringLvl21();
            } else {
                abi = GetAbiStringLvL8();
            }

            String cpuArch = System.getProperty("os.arch");

            Debug.Trace("Architecture = %s", cpuArch);
            Debug.Trace("ABI          = %s", abi);

            // The ABI string is only traced. The returned value is the os.arch system property,
            // the same value ConfigurationStorageGetDeviceInfoCpuArch returns.
            return cpuArch;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public String ConfigurationStorageGetDeviceInfoFirmware()
    {
    	return Build.FINGERPRINT;
    }
    
    public String ConfigurationStorageGetDeviceInfoProximitySensorName()
    {
    	// Delegated without lock; the sensor name comes from the configuration storage interface,
    	// not from Build.
    	return m_itfConfigurationStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();
    }
    
    public String ConfigurationStorageGetDeviceInfoCpuArch()
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try 
		{
			String cpuArch = System.getProperty("os.arch");
			// System.getProperty returns null if os.arch is not defined; that null would be
			// returned as-is.
			Debug.Trace("Architecture = %s", cpuArch);
			return cpuArch;
		}                
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
    }
    
    public void ConfigurationStorageStoreClientSettings(String keys[], int types[], String values[])
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try 
    	{
    		// keys, types and values are forwarded as parallel arrays, without length checks or
    		// tracing here.
    		m_itfConfigurationStorage.IConfigurationStorageStoreClientSettings(keys, types, values);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public String ConfigurationStorageGetImeiNumber()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConfigurationStorageGetImeiNumber");

            String ret = m_itfConfigurationStorage.IConfigurationStorageGetImeiNumber();

            // A null from the delegate becomes an empty string, so callers always receive a
            // non-null String.
            if(ret == null)
            	ret = "";
        	
        	return ret;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public String ConfigurationStorageGetProjectId()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "ConfigurationStorageGetProjectId");

            String ret = m_itfConfigurationStorage.IConfigurationStorageGetProjectId();

            // Same null-to-empty mapping as ConfigurationStorageGetImeiNumber.
            if(ret == null)
            	ret = "";
        	
        	return ret;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    public int ConfigurationStorageGetCountryCode() 
    {
    	// Read from MobileApplication's phone data control, not from m_itfConfigurationStorage. No
    	// lock is taken.
    	return MobileApplication.instance.mPhoneDataControl.getPhoneIsoCountry();
    }
    
    public String LocalizationFormatSaldo(float fSaldo, String sCurrency)
    {
    	// The pattern always prints at least one integer digit and exactly two decimals. It uses
    	// DecimalFormat's default HALF_EVEN rounding and the default locale's decimal separator.
    	DecimalFormat cDec = new DecimalFormat("####0.00");
		String sCurrencySymbol = sCurrency;

		// The three checks run in sequence, but once a code is replaced by its symbol, the later
		// comparisons cannot match, so at most one replacement happens. Any other code is kept as
		// written. For 12.5 and "eur" the result is "€ 12.50"; for 3 and "CHF" it is "CHF 3.00"
		// with a dot-separator locale. sCurrency must be non-null.
		if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
			sCurrencySymbol = "\u20AC";
		
		if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
		sCurrencySymbol = "\u00A3";
		
		if (sCurrencySymbol.compareToIgnoreCase("USD") == 0)
			sCurrencySymbol = "$";
		
		return sCurrencySymbol + " " + cDec.format(fSaldo);
    }
    
    //---------------------
    //IUserAccount
    //---------------------
    
    public void UserAccountBannerHide()
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try 
    	{
    		m_itfUserAccount.IUserAccountBannerHide();
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void UserAccountBannerShowContent(String urlBase, String webContentData) 
    {    	
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try 
    	{
    		// The base URL and content are forwarded untraced, so banner markup does not enter the
    		// debug trace.
    		m_itfUserAccount.IUserAccountBannerShowContent(urlBase, webContentData);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void UserAccountBannerThirdParty(String names[], String values[])
    {    	
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try 
    	{
            // names must be non-null because its length is traced. values is passed alongside
            // without any check that the lengths match.
            Debug.Trace(this, "names.length=%d", names.length);

    		m_itfUserAccount.IUserAccountBannerThirdParty(names, values);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
	public void UserAccountSmsVerificationRequestSuccess(int iSystemReference, String  parseExpression)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d parseExpression=%s", iSystemReference, parseExpression);

			// Traces the reference and the parse expression, then hands both to the delegate
			// unchanged.
			m_itfUserAccount.IUserAccountSmsVerificationRequestSuccess(iSystemReference, parseExpression);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}

	}
	
	public void UserAccountSmsVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d, sPhoneNumber=%s, resultCode=%d", iSystemReference, phoneNumber, resultCode);

			// The phone number and result code are forwarded as given; no enum parsing happens for
			// resultCode.
			m_itfUserAccount.IUserAccountSmsVerificationRequestFailed(iSystemReference, phoneNumber, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}

	}
	
	public void UserAccountNarratorVerificationRequestSuccess(int iSystemReference)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d", iSystemReference);

			// Success carries only the reference; the failure variant below adds number and code.
			m_itfUserAccount.IUserAccountNarratorVerificationRequestSuccess(iSystemReference);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountNarratorVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d, sPhoneNumber=%s, resultCode=%d", iSystemReference, phoneNumber, resultCode);

			// Same raw-int result code handling as the SMS failure path.
			m_itfUserAccount.IUserAccountNarratorVerificationRequestFailed(iSystemReference, phoneNumber, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountVerificationValidationRequestSuccess(int iSystemReference)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d", iSystemReference);

			// Forwarded by reference only, under the usual lock bracket.
			m_itfUserAccount.IUserAccountVerificationValidationRequestSuccess(iSystemReference);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);

			// resultCode stays a raw int on its way to the delegate.
			m_itfUserAccount.IUserAccountVerificationValidationRequestFailed(iSystemReference, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountAutoVerificationRequestSuccess(int iSystemReference, String autoVerifyNumber)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d autoVerifyNumber=%s", iSystemReference, autoVerifyNumber);

			// The auto-verify number is traced in clear text before being forwarded.
			m_itfUserAccount.IUserAccountAutoVerificationRequestSuccess(iSystemReference, autoVerifyNumber);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);

			// Failure reports carry only the reference and a raw result code.
			m_itfUserAccount.IUserAccountAutoVerificationRequestFailed(iSystemReference, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d sVerifiedPhonenumber=%s", iSystemReference, sVerifiedPhonenumber);

			// The verified number is traced and forwarded unchanged.
			m_itfUserAccount.IUserAccountCallEndAutoVerificationRequestSuccess(iSystemReference, sVerifiedPhonenumber);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d sVerifiedPhonenumber=%s resultCode=%d", iSystemReference, sVerifiedPhonenumber, resultCode);

			// Forwards number and code together, so the delegate can tell which number failed.
			m_itfUserAccount.IUserAccountCallEndAutoVerificationRequestFailed(iSystemReference, sVerifiedPhonenumber, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountCancelAutoVerificationRequestSuccess(int iSystemReference)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d", iSystemReference);

			// Success for a cancel request carries only the reference.
			m_itfUserAccount.IUserAccountCancelAutoVerificationRequestSuccess(iSystemReference);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);

			// Same shape as the other failure forwarders: reference plus raw result code.
			m_itfUserAccount.IUserAccountCancelAutoVerificationRequestFailed(iSystemReference, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrAllowedTypes)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d iAllowedTypesCount=%d", iSystemReference, iAllowedTypesCount);

			// Only the count is traced. The array goes to the delegate as is, and the count is not
			// checked against the array's length here.
			m_itfUserAccount.IUserAccountGetAllowedVerificationTypesRequestSuccess(iSystemReference, iAllowedTypesCount, arrAllowedTypes);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);

			m_itfUserAccount.IUserAccountGetAllowedVerificationTypesRequestFailed(iSystemReference, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d bAllowed=%s", iSystemReference, bAllowed ? "true" : "false");

			// The boolean is rendered as text only for the trace; the delegate receives the raw
			// value.
			m_itfUserAccount.IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(iSystemReference, bAllowed);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int resultCode)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iSystemReference=%d resultCode=%d", iSystemReference, resultCode);

			// Failure path for the caller-ID query, with the same bracket as its success
			// counterpart.
			m_itfUserAccount.IUserAccountGetAllowedAnonymousCallerIdRequestFailed(iSystemReference, resultCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountCreateAccountResult(int iConnectType, boolean bSuccess, int iError, int iErrorCode) 
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectType, bSuccess ? "true" : "false", iError, iErrorCode);

			// ConnectionType.parse converts the int before the call. There is no catch here, so
			// whatever parse throws reaches the caller after finally has released the lock, and
			// the delegate is not called.
			m_itfUserAccount.IUserAccountCreateAccountResult(IUserAccount.ConnectionType.parse(iConnectType), bSuccess, iError, iErrorCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
    }
	
	public void UserAccountUserLogonResult(int iConnectType, int iUserState, int iError, String sError)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iConnectType=%d, iUserState=%d iError=%d sError=%s", iConnectType, iUserState, iError, sError);

            // Both codes are parsed before the delegate runs, so a bad code stops the call before
            // anything is forwarded.
            IUserAccount.ConnectionType connectType = IUserAccount.ConnectionType.parse(iConnectType);
            IUserAccount.UserState userState = IUserAccount.UserState.parse(iUserState);

            m_itfUserAccount.IUserAccountUserLogonResult(connectType, userState, iError, sError);
		}
		catch (InvalidParameterException e)
		{
            // An InvalidParameterException from parsing or from the delegate is traced and
            // swallowed; the caller gets a normal return.
            Debug.Trace(this, "Exception caught: %s", e.toString());
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
  
	public void UserAccountBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInfo) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
		try 
		{
			Debug.Trace(this, "sUserBalanceInfo=%s", sUserBalanceInfo);

			// Only the prepared info string is traced; amount and currency code go to the delegate
			// untraced.
			m_itfUserAccount.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sUserBalanceInfo);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
    
	public void UserAccountRegistrationFailed(int iError, int iErrorCode) 
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iError=%d iErrorCode=%d", iError, iErrorCode);

            // Both error values stay raw ints on their way to the delegate.
            m_itfUserAccount.IUserAccountRegistrationFailed(iError, iErrorCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountValidateVerificationCodeResult(int iConnectionType, boolean bSuccess, int iError, int iErrorCode)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iConnectType=%d bSuccess=%s iError=%d iErrorCode=%d", iConnectionType, bSuccess ? "true" : "false", iError, iErrorCode);

			// Parses the connection type like UserAccountCreateAccountResult, without a catch, so
			// a thrown exception propagates after the lock is released.
			m_itfUserAccount.IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType.parse(iConnectionType), bSuccess, iError, iErrorCode);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
    
    public void UserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
    {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);

			// The verification type is forwarded as an int, not parsed into VerificationType.
			m_itfUserAccount.IUserAccountNewVerificationCodeResult(iError, iErrorCode, iVerificationType);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
    	
    	
    }
    
	public void UserAccountCallRegistrationUrl(String sUrl)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "sUrl=%s", sUrl);

			// The URL is traced and forwarded; nothing here opens it.
			m_itfUserAccount.IUserAccountCallRegistrationUrl(sUrl);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountValidateVerificationCode(int type)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
            Debug.Trace(this, "type=%d", type);

			// Forwarded to a delegate method whose name lacks the IUserAccount prefix used
			// elsewhere; the int type is passed unchanged.
			m_itfUserAccount.IValidateVerificationCode(type);
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}

	public int UserAccountGetWxxProductNumber()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			// The null check lets this be called before Init(...) has stored the delegate; in that
			// case 0 is returned.
			return m_itfUserAccount != null ? m_itfUserAccount.IUserAccountGetWxxProductNumber() : 0;
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public String UserAccountGetDeviceIdentifier()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			// No null check here, unlike UserAccountGetWxxProductNumber, so the delegate must be
			// set.
			return m_itfUserAccount.IUserAccountGetDeviceIdentifier();
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountGetPushToken()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			// The call is void, so any token must reach the caller through another path.
			m_itfUserAccount.IUserAccountGetPushToken();
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public int UserAccountGetConnectionType()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			// The int comes from the user-account delegate, separately from
			// ConnectionsGetCurrentInternetConnectionType.
			return m_itfUserAccount.IUserAccountGetConnectionType();
		} 
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public String UserAccountGetNativeCellularNetworkType()
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            // Parallels ConnectionsGetCurrentNativeCellularNetworkType but goes through the
            // user-account delegate.
            return m_itfUserAccount.IUserAccountGetNativeCellularNetworkType();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}
	
	public void UserAccountGetContactList()
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
        	// The call returns nothing; the list itself is not handled in this method.
        	m_itfUserAccount.IUserAccountGetContactList();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}
	
	public void UserAccountUserBalanceInformationString(float fSaldo, String sCurrency) 
	{
		CLock.getInstance().myLock();
	    Debug.EnterFunction();
		
		try
        {
		   	// Formats the balance exactly like LocalizationFormatSaldo, then forwards the raw
		   	// amount, the original currency code and the formatted text. For 3.5 and "usd" the
		   	// delegate receives 3.5, "usd" and "$ 3.50".
		   	DecimalFormat cDec = new DecimalFormat("####0.00");
			String sCurrencySymbol = sCurrency;
			  	
			if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0)
				sCurrencySymbol = "\u20AC";
					
			if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0)
				sCurrencySymbol = "\u00A3";
					
			if (sCurrencySymbol.compareToIgnoreCase("USD") == 0)
				sCurrencySymbol = "$";
			  	
        	m_itfUserAccount.IUserAccountUserBalanceInformationString(fSaldo, sCurrency, sCurrencySymbol + " " + cDec.format(fSaldo));
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}
	
	public void UserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType)
	{
		// Called without CLock or trace. iPhoneNrArrayCount is passed next to the two arrays
		// rather than derived from them.
		m_itfUserAccount.IUserAccountVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);
	}
	
	public void UserAccountProviderListResult(int iSystemReference, 
    										int iProviderListCount,
    								   		int[] arrWxxProduct,
    								   		int[] arrProduct,
    								   		int[] arrBrand,
    								   		String[] arrDescription) 
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            Debug.Trace(this, "iSystemReference=%d, iProviderListCount=%d",
                    iSystemReference, iProviderListCount);

            // The four arrays are parallel and described by iProviderListCount; they are forwarded
            // without length checks.
            m_itfUserAccount.IUserAccountProviderListResult(iSystemReference, iProviderListCount,
                    arrWxxProduct, arrProduct, arrBrand, arrDescription);
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    	
    }
	
	public void UserAccountSIPProviderListResult(int iSystemReference, 
            String[] arrNames)
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            // arrNames may be null. The trace then reports length 0, and the null is forwarded to
            // the delegate.
            Debug.Trace(this, "iSystemReference=%d, arrNames.length=%d",
                    iSystemReference, (arrNames != null ? arrNames.length : 0));

            m_itfUserAccount.IUserAccountSIPProviderListResult(iSystemReference, arrNames);
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}

	public void UserAccountGetAutoLoginUrlResult(int iSystemReference,
			int iMessageTypeResult, String sAutoLoginUrl)
	{
		// Forwarded without lock or trace, so the auto-login URL is not written to the debug
		// trace.
		m_itfUserAccount.IUserAccountGetAutoLoginUrlResult(iSystemReference, iMessageTypeResult, sAutoLoginUrl);
	}
	
	public void UserAccountPhoneNumberListUpdated()
	{
		// A bare notification with no arguments, forwarded without lock.
		m_itfUserAccount.IUserAccountPhoneNumberListUpdated();
	}
	
	public void UserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            Debug.Trace(this, "iPhoneNrType=%d, sPhoneNr=%s, iError=%d, sError=%s",
					  iPhoneNrType, sPhoneNr, iError, sError);

            // The phone number and error text are traced before the delegate runs.
            m_itfUserAccount.IUserAccountValidatePhoneNrVerificationError(iPhoneNrType, sPhoneNr, iError, sError);
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
	
	public void UserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
            Debug.Trace(this, "iPhoneNrType=%d, sPhoneNr=%s", iPhoneNrType, sPhoneNr);

			// eVerificationType is forwarded but not traced.
			m_itfUserAccount.IUserAccountValidatePhoneNrVerificationCode(eVerificationType, iPhoneNrType, sPhoneNr);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	
	public void UserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
            Debug.Trace(this, "iPhoneNrType=%d, sPhoneNr=%s, bSuccess=%s, iError=%d, sError=%s",
                              iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
			
			// bSuccess is passed to the %s trace slot directly, then forwarded with the other
			// values.
			m_itfUserAccount.IUserAccountValidatePhoneNrVerificationCodeResult(iPhoneNrType, sPhoneNr, bSuccess, iError, sError);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}
	
	public boolean UserAccountGetLocation(int iSystemReference)	
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "UserAccountGetLocation - iSystemReference=%d", iSystemReference);		
			
			// A fresh LocationResult is handed to the delegate but not read afterwards; only the
			// boolean reaches the caller.
			IUserAccount.LocationResult result = new IUserAccount.LocationResult();
			
			if (m_itfUserAccount.IUserAccountGetLocation(iSystemReference, result))
			{							
				return true;
			}	
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
		
		return false;
	}
	
	public void UserAccountCancelGetLocation(int iSystemReference)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			Debug.Trace(this, "UserAccountCancelGetLocation - iSystemReference=%d", iSystemReference);

			// Cancels by the same reference that UserAccountGetLocation was given.
			m_itfUserAccount.IUserAccountCancelGetLocation(iSystemReference);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void UserAccountNotificationConfirmation(String[] notificationIds)
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            // notificationIds must be non-null because its length is traced.
            Debug.Trace(this, "notificationIds.length=%d", notificationIds.length);

            m_itfUserAccount.IUserAccountNotificationConfirmation(notificationIds);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}
	
	public void UserAccountSendFeedbackOk(int iSystemReference)
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "iSystemReference=%d", iSystemReference);

            // Success carries only the reference; the error variant below adds a raw error code.
            m_itfUserAccount.IUserAccountSendFeedbackOk(iSystemReference);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}
	
	public void UserAccountSendFeedbackError(int iSystemReference, int error)
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "iSystemReference=%d, error=%d", iSystemReference, error);

            // The error is forwarded as a raw int, unparsed.
            m_itfUserAccount.IUserAccountSendFeedbackError(iSystemReference, error);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
	}

    //---------------------
    //INotiboxMessage
    //---------------------
	public void NotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages)
	{
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "iNotiboxMessagesCount=%d,", iNotiboxMessagesCount);

            // The delegate receives both the count and the array exactly as given.
            m_itfNotiboxMessage.INotiboxMessagesResult(iNotiboxMessagesCount, arrNotiboxMessages);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }

        // This count runs after the finally block, outside the lock. It equals
        // arrNotiboxMessages.length regardless of iNotiboxMessagesCount, and a null array would
        // throw here after the delegate has already run.
        int totalCount = 0;
        for (NotiboxMessage notiboxMessage : arrNotiboxMessages) {
            totalCount++;
        }

        Log.d("NOTIBOX", "TOTAL Push message received: " + totalCount);
	}
    
    //---------------------
    //IP2P
    //---------------------
    
    public void P2PIncommingSession(int iSystemReference, int iSessionType, String sOtherParty, String sOtherPartyName, String sInformation) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s sInformation=%s", 
			                  iSystemReference, iSessionType, sOtherParty, sOtherPartyName, sInformation);
    		
			// The session type is parsed into an IP2P.SessionType. Any exception from parse
			// propagates after finally releases the lock, and the delegate is skipped.
			m_itfP2P.IP2PIncommingSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sOtherPartyName, sInformation);
		} 
    	finally 
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PEndSession(int iSystemReference, int iSessionType, String sOtherParty, int iResult, String sInformation) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{        
	        Debug.Trace(this, "iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iResult=%d, sInformation=%s", 
	                          iSystemReference, iSessionType, sOtherParty, iResult, sInformation);
        
	        // Both the session type and the result code are parsed into enums. P2PCallStatistics
	        // does the same; the other P2P forwarders parse only the session type.
	        m_itfP2P.IP2PEndSession(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, IP2P.SessionResult.parse(iResult), sInformation);
    	} 
    	finally 
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionAlerting(int iSystemReference, int iSessionType, String sOtherParty, String sInformation) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "P2PSessionAlerting - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", 
			                  iSystemReference, iSessionType, sOtherParty, sInformation);        
    		// Only the session type is parsed; other values pass through.
    		m_itfP2P.IP2PSessionAlerting(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
		} 
    	finally 
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionAccepted(int iSystemReference, int iSessionType, String sOtherParty, String sInformation) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "P2PSessionAccepted - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sInformation=%s", 
        			          iSystemReference, iSessionType, sOtherParty, sInformation);
    		
			// Same parsing and bracket as P2PSessionAlerting.
			m_itfP2P.IP2PSessionAccepted(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sInformation);
    	} 
    	finally 
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionError(int iSystemReference, int iSessionType, String sOtherParty, int iError, String sErrorString) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();   
    	
    	try
    	{        
	        Debug.Trace(this, "P2PSessionError - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, iError=%d, sErrorString=%s", 
                              iSystemReference, iSessionType, sOtherParty, iError, sErrorString);

	        // The error stays a raw int while the session type is parsed.
	        m_itfP2P.IP2PSessionError(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, iError, sErrorString);
    	} 
    	finally 
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void P2PSessionServerInformation(int iSystemReference, int iSessionType, String sOtherParty, String sServerInformation) 
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
	    	Debug.Trace(this, "P2PSessionServerInformation - iSystemReference=%d, iSessionType=%d, sOtherParty=%s, sServerInformation=%s", 
                              iSystemReference, iSessionType, sOtherParty, sServerInformation);

	    	// The server information string is traced and forwarded unchanged.
	    	m_itfP2P.IP2PSessionServerInformation(iSystemReference, IP2P.SessionType.parse(iSessionType), sOtherParty, sServerInformation);
    	} 
    	finally 
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}    	
    }
    
    public void P2PCallStatistics(int iSessionType, String sOtherParty, String sOtherPartyName, int iSessionResult)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "P2PCallStatistics - iSessionType=%d, sOtherParty=%s, sOtherPartyName=%s, iSessionResult=%d",
                              iSessionType, sOtherParty, sOtherPartyName, iSessionResult);

            // Has no system reference, unlike the other P2P forwarders; the session type and
            // result are both parsed.
            m_itfP2P.IP2PCallStatistics(IP2P.SessionType.parse(iSessionType), sOtherParty,
                                             sOtherPartyName,
                                             IP2P.SessionResult.parse(iSessionResult));
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public boolean P2PAllowCpuIntenseCodec()
    {
    	// Same NEON check as MediaCpuHasNeonSupport; no lock or delegate is involved.
    	return CDeviceInfo.getInstance().HasNeonSupport();
    }
    
    //---------------------
    //ICharge
    //---------------------
    
    public void ChargeInfoSuccess(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
    {
    	// Charge results skip CLock and the trace, unlike CallControlCharge, which carries the
    	// same four values.
    	m_itfCharge.IChargeInfoSuccess(iSystemReference, lSetupCharge, lTariff, iTariffInterval);
    }
    
    public void ChargeInfoFailed(int iSystemReference)
    {
    	// Forwarded by reference only, without lock.
    	m_itfCharge.IChargeInfoFailed(iSystemReference);
    }
    
    //---------------------
    //IChat
    //---------------------
    
    public void ChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatMessageDeliveryFailed - i64UniqueReference=%d, eError=%d, sError=%s", i64UniqueReference, eError, sError);
    		// i64UniqueReference is a long traced with %d; eError stays a raw int.
    		m_itfChat.IChatMessageDeliveryFailed(i64UniqueReference, eError, sError);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatMessageDelivering(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "ChatMessageDelivering - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMinute, iSecond);
    		// The six date fields are packed into a UtcDate for the delegate; the trace prints
    		// them zero-padded as year/month/day hour:minute:second.
    		m_itfChat.IChatMessageDelivering(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatMessageDelivered(long i64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatMessageDelivered - i64UniqueReference=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d", i64UniqueReference, iYear, iMonth, iDay, iHour, iMinute, iSecond);
    		// Same UtcDate packing as ChatMessageDelivering.
    		m_itfChat.IChatMessageDelivered(i64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    public void ChatMessageRead(long[] arrI64UniqueReference, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			// arrI64UniqueReference must be non-null because its length is traced. One timestamp
			// applies to every reference in the array.
			Debug.Trace(this, "ChatMessageRead - i64UniqueReferenceSize=%d, Timestamp=%04d/%02d/%02d %02d:%02d:%02d",
							  arrI64UniqueReference.length, iYear, iMonth, iDay, iHour, iMinute, iSecond);
    		m_itfChat.IChatMessageRead(arrI64UniqueReference, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond));
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedFirst)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			// mesInfo and mesData must be non-null, since their ToString is called for the trace
			// before the delegate runs.
			Debug.Trace(this, "ChatMessage - MesInfo=%s MessageData=%s queued=%s queuedfirst=%s", 
			                  mesInfo.ToString(), mesData.ToString(), bQueued ? "true" : "false", bQueuedFirst ? "true" : "false");
    		
    		m_itfChat.IChatMessage(mesInfo, mesData, bQueued, bQueuedFirst);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatAllConversationsResult(int iUserReference, Conversation[] arrConversations)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
			Debug.Trace(this, "ChatAllConversationsResult - UserReference=%d", iUserReference);
                
			// Each conversation is traced on its own line before the whole array is forwarded;
			// arrConversations must be non-null.
			for( int i = 0; i < arrConversations.length; ++i )
			{
				Debug.Trace(this, "Elem:%d ->%s", i, arrConversations[i].ToString());
			}
			
			m_itfChat.IChatAllConversations(iUserReference, arrConversations);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatAllConversations - UserReference=%d", iUserReference);
            
    		// arrMessages is indexed with arrMessageInfo's indices, so it must be at least as
    		// long; the two arrays are paired by position.
    		for( int i = 0; i < arrMessageInfo.length; ++i )
			{
				Debug.Trace(this, "Elem:%d ->%s - %s", i, arrMessageInfo[i].ToString(), arrMessages[i].ToString());
			}
    		
    		m_itfChat.IChatMessagesResult(iUserReference, arrMessageInfo, arrMessages);	
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    public void ChatDeleteConversationResult(int iUserReference, boolean bSuccess)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatDeleteConverationResult - UserReference=%d Result=%s", iUserReference, bSuccess ? "true" : "false");
    		// The result is forwarded as received; the trace and delegate name keep the spelling
    		// used by the delegate interface.
    		m_itfChat.IChatDeleteConverationResult(iUserReference, bSuccess);	
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void ChatDeleteMessageResult(int iUserReference, boolean bSuccess)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatDeleteMessageResult - UserReference=%d Result=%s", iUserReference, bSuccess ? "true" : "false");
    		// Delete results carry only the user reference and a success flag.
    		m_itfChat.IChatDeleteMessageResult(iUserReference, bSuccess);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    public void ChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "ChatGetUnreadMessageCountResult - UserReference=%d Result=%s Count=%d", iUserReference, bSuccess ? "true" : "false", iCount);
    		// iCount is forwarded together with the success flag, so the delegate decides how to
    		// treat a count reported with false.
    		m_itfChat.IChatGetUnreadMessageCountResult(iUserReference, bSuccess, iCount);	
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    //---------------------
    //IStorage
    //---------------------
    
    public void StorageGetAllConversations(String sUserName, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetAllConversations - UserName=%s SystemRef=%d", sUserName, iSystemReference);
    		// The Java method takes the user name first and the system reference last, while the
    		// storage delegate takes the reference first. The same swap applies to every Storage
    		// forwarder below.
    		m_itfStorage.IStorageGetAllConversations(iSystemReference, sUserName);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void StorageDeleteConversation(String sUserName, String sOtherParty, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageDeleteConversation - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
    		// Reference first, then user name and other party, as the delegate expects.
    		m_itfStorage.IStorageDeleteConversation(iSystemReference, sUserName, sOtherParty);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }

    public void StorageGetMessage(String sUserName, long i64MessageReference, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetMessage - UserName=%s MessageRef=%d SystemRef=%d",
    						  sUserName, i64MessageReference, iSystemReference);
    		// The message reference is a long, passed after the user name.
    		m_itfStorage.IStorageGetMessage(iSystemReference, sUserName, i64MessageReference);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void StorageGetMessages(String sUserName, String sOtherParty, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetMessages - UserName=%s OtherParty=%s SystemRef=%d", sUserName, sOtherParty, iSystemReference);
    		// Same argument swap as the other storage calls; the other party selects which
    		// messages are read.
    		m_itfStorage.IStorageGetMessages(iSystemReference, sUserName, sOtherParty);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void StorageInsertMessage(String sUserName, MessageInfo mesInfo, MessageData mesData, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{																			   
    		// A null user name is written as the text null in the trace and passed to the delegate
    		// unchanged. mesInfo and mesData must be non-null.
    		Debug.Trace(this, "StorageInsertMessage - UserName=%s MesInfo=%s MesData=%s SystemRef=%d", (sUserName == null) ? "null" : sUserName, mesInfo.ToString(), mesData.ToString(), iSystemReference);
    		m_itfStorage.IStorageInsertMessage(iSystemReference, sUserName, mesInfo, mesData);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
    }
    
    public void StorageUpdateMessageStatus(String sUserName, long[] arrI64MessageReference, int eStatus, int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond, int iError, String sErrorDescription, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try
    	{
			Debug.Trace(this, "StorageUpdateMessageStatus - UserName=%s MessageRefSize=%d TimeStamp=%04d/%02d/%02d %02d:%02d:%02d iError=%d ErrorString=%s SystemRef=%d",
 							  sUserName, arrI64MessageReference.length, iYear, iMonth, iDay, iHour, iMinute, iSecond, iError, sErrorDescription, iSystemReference);
    		// eStatus stays a raw int while the six date fields become a UtcDate.
    		// arrI64MessageReference must be non-null for the trace.
    		m_itfStorage.IStorageUpdateMessageStatus(iSystemReference, sUserName, arrI64MessageReference, eStatus, new UtcDate(iYear, iMonth, iDay, iHour, iMinute, iSecond), iError, sErrorDescription);
    	} 
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}    	
    }
        
    public void StorageDeleteMessage(String sUserName, long i64MessageReference, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageDeleteMessage - UserName=%s MessageRef=%d SystemRef=%d", sUserName, i64MessageReference, iSystemReference);
    		// Deletes one message by reference; the result, if any, comes back on another path.
    		m_itfStorage.IStorageDeleteMessage(iSystemReference, sUserName, i64MessageReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	} 	
    }

    public void StorageGetUnreadMessageCount(String sUserName, int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageGetUnreadMessageCount - UserName=%s SystemRef=%d", sUserName, iSystemReference);
    		// The count itself is not returned here; the call only starts the query.
    		m_itfStorage.IStorageGetUnreadMessageCount(iSystemReference, sUserName);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	} 	
    }
    
    public void StorageCancel(int iSystemReference)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
    		Debug.Trace(this, "StorageCancel - SystemReference=%d", iSystemReference);
    		// Cancels by system reference alone, with no user name.
    		m_itfStorage.IStorageCancel(iSystemReference);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	} 
    }
    
	public void Phone2PhoneControlCallUpdate(int iSystemReference,
            							    String sANr,
            							    int iAState,
            							    int iAConnectedSecs,
            							    boolean bAChargeValid,
            							    long lASetup,
            							    long lATarif,
            							    int iAInterval,
            							    String sBNr,
            							    int iBState,
            							    int iBConnectedSecs,
            							    boolean bBChargeValid,
            							    long lBSetup,
            							    long lBTarif,
            							    int iBInterval)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try
    	{
    		Debug.Trace(this, "Phone2PhoneControlCallUpdate - SystemReference=%d, sANr=%s, iAState=%d, iAConnectedSecs=%d, bAChargeValid=%s, lASetup=%d, lATarif=%d, lAInterval=%d, sBNr=%s, iBState=%d, iBConnectedSecs=%d, bBChargeValid=%s, lBSetup=%d, lBTarif=%d, lBInterval=%d",
								iSystemReference, sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval, sBNr,  iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);
           
            // The fourteen leg values are packed into one CallInformation, A-leg values first and
            // B-leg values second, in parameter order.
            IPhone2PhoneControl.CallInformation callInformation = new IPhone2PhoneControl.CallInformation(sANr, iAState, iAConnectedSecs, bAChargeValid, lASetup, lATarif, iAInterval,
                                                                  sBNr, iBState, iBConnectedSecs, bBChargeValid, lBSetup, lBTarif, iBInterval);

    		// The reference stays separate from the packed call information.
    		m_itfPhone2PhoneControl.IPhone2PhoneControlCallUpdate(iSystemReference, callInformation);
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}
	}

	public void Phone2PhoneControlCallEnd(int iSystemReference,
            					   		 int iEndCause,
            					   		 int iEndLocation)
	{
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();

    	try
    	{
    		Debug.Trace(this, "Phone2PhoneControlCallEnd - SystemReference=%d, iEndCause=%d, iEndLocation=%d", iSystemReference, iEndCause, iEndLocation);
    		// Both the end cause and the end location are parsed into enums before the delegate is
    		// called; a parse exception skips the delegate.
    		m_itfPhone2PhoneControl.IPhone2PhoneControlCallEnd(iSystemReference, IPhone2PhoneControl.EndCause.parse(iEndCause), IPhone2PhoneControl.EndLocation.parse(iEndLocation));
    	}
    	finally
    	{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}		
	}
	
	public void SmsResult(int iSystemReference, int iSmsResult, String sOptionsResultString)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
    	
    	try
    	{
           
            Debug.Trace(this, "SmsResult - iSystemReference=%d, iSmsResult=%d, sOptionsResultString=%s",
							  iSystemReference, iSmsResult, sOptionsResultString);
            
            // With no ISms registered, the result is still traced but dropped.
            if (m_itfSms != null)
            {
                m_itfSms.ISmsResult(iSystemReference,
                                                ISms.SmsResult.parse(iSmsResult),
                                                sOptionsResultString);
            }
        }
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();    	
        }
    }
    
	public void LocalAccessResultError(int iSystemReference,
	     		   						  int iLocalAccessResult,
			   						      String sLocalAccessResultDescription)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "LocalAccessResultError - iSystemRef=%d iLocalAccessResult=%d ResultDescription=%s",
							  iSystemReference, iLocalAccessResult, sLocalAccessResultDescription);
			
			// With no ILocalAccess registered, the error is traced but not forwarded.
			if (m_itfLocalAccess != null)
			{
					m_itfLocalAccess.ILocalAccessResultError(iSystemReference,
		                                                 ILocalAccess.ELocalAccessResult.parse(iLocalAccessResult),
		                                                 sLocalAccessResultDescription);
			}
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}
	
	public void LocalAccessResultOk(int iSystemReference,
    							    String sLocalAccessNumberToUse)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "LocalAccessResultOk - iSystemRef=%d LocalAccessNumberToUse=%s",
							  iSystemReference, sLocalAccessNumberToUse);
			
			if (m_itfLocalAccess != null)
			{
				// Same null check as the error path, so a missing delegate never throws here.
				m_itfLocalAccess.ILocalAccessResultOk(iSystemReference, sLocalAccessNumberToUse);
			}
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}
	}

	public void TestResultOk(int iSystemReference)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "TestResultOk - iSystemRef=%d", iSystemReference);

			// No null check here, so m_itfTest must have been stored by Init(...).
			m_itfTest.ITestResultOk(iSystemReference);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}		
	}
	
	public void TestResultFailed(int iSystemReference, 
							  boolean bConnectionPossible,
							  boolean bAudioPossible,
							  String sEmailAddress,
							  String sReportDataSubject,
							  String sReportDataBody)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "TestResultFailed - iSystemRef=%d bConnectionPossible=%s bAudioPossible=%s sEmailAddress=%s sReportDataSubject=%s sReportDataBody=%s",
							  iSystemReference, bConnectionPossible ? "true" : "false", bAudioPossible ? "true" : "false", sEmailAddress, sReportDataSubject, sReportDataBody);

			// The booleans are rendered as text only for the trace; the delegate receives the raw
			// values and report strings.
			m_itfTest.ITestResultFailed(iSystemReference, bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}				
	}
	
	public void TestTestDataEachStep(int iSystemReference,
			                         String sTest,
			                         String sResult)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		
		try
		{
			Debug.Trace(this, "TestTestDataEachStep - iSystemRef=%d sTest=%s sResult=%s", iSystemReference, sTest, sResult);

			// Forwards each step's name and result as given.
			m_itfTest.ITestTestDataEachStep(iSystemReference, sTest, sResult);
		}
		finally
		{
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
		}	
	}
	
	public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency tLabelCurrency, PaymentAllowedMethod[] lsAllowed)
	{
        // Payment forwarders log at debug level to logcat and take no CLock or Debug scope.
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
		      + "::IPaymentAllowedPaymentMethodsResult]");

		// The currency and allowed-method array are forwarded untouched.
		m_itfPayment.IPaymentAllowedPaymentMethodsResult(tLabelCurrency, lsAllowed);
	}
	
	public void  IPaymentAllowedPaymentMethodsFailed(int eError)
	{
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
		      + "::IPaymentAllowedPaymentMethodsFailed]");

		// The error code stays a raw int.
		m_itfPayment.IPaymentAllowedPaymentMethodsFailed(eError);
	}
	
    public void IPaymentCalculatedCostsResult(long uiFreeDays,
            								 long uiCreditAmountCents,
            								 long ui64TransCostMilliCents,
            								 long uiExclusiveAmount,
            								 long ui64VatCostMilliCents,
            								 long ui64VatPercentage,
            								 long uiIncassoAmount)
    {
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
		      + "::IPaymentCalculatedCostsResult]");

        // Seven long values are forwarded in parameter order; no unit conversion happens here.
        m_itfPayment.IPaymentCalculatedCostsResult(uiFreeDays,
        										   uiCreditAmountCents,
        										   ui64TransCostMilliCents,
        										   uiExclusiveAmount,
        										   ui64VatCostMilliCents,
        										   ui64VatPercentage,
        										   uiIncassoAmount);
    }
    
    public void IPaymentCalculatedCostsFailed(int eError)
    {
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
    		    + "::IPaymentCalculatedCostsFailed]");

    	// Same raw-int error handling as the other payment failures.
    	m_itfPayment.IPaymentCalculatedCostsFailed(eError);
    }
	
    public void IPaymentStartPaymentResult(int eStatus, long i64PaymentId, int eError)
    {
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
                + "::IPaymentStartPaymentResult]");

    	// Both ErrorServerInfo calls run before the delegate, each given a string resource, and
    	// their return values are discarded. MobileVoipApplication.instance must be set, since its
    	// resources are read directly.
    	ErrorServerInfo.getInstance().GetHeader(MobileVoipApplication.instance.getResources().getString(R.string.VCCBError_title));
        ErrorServerInfo.getInstance().GetMediumText(MobileVoipApplication.instance.getResources().getString(R.string.VCCBError_default));

    	m_itfPayment.IPaymentStartPaymentResult(eStatus, i64PaymentId, eError);
    }
    
    public void IPaymentStartPaymentFailed(int eError)
    {
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
		        + "::IPaymentStartPaymentFailed]");

        // Forwarded directly after the debug log line.
        m_itfPayment.IPaymentStartPaymentFailed(eError);
    }
    
    public void IPaymentStartPaymentRedirect(String sRedirectURL, PaymentRedirectParameter[] lsParameters)
    {
        Log.d("JAVA_VCCB", "[" + this.getClass().getName()
		        + "::IPaymentStartPaymentRedirect]");

    	// The redirect URL and parameter array reach the delegate unchanged.
    	m_itfPayment.IPaymentStartPaymentRedirect(sRedirectURL, lsParameters);
    }

    public int getFrameworkReference()
    {
        // Returns the stored field without locking.
        return m_iSystemReference;
    }
    
	
    // ---------------------------
    // Native result setters
    // ---------------------------
    
    private native void setConfigurationStorageGetApplicationInfoResult(int iApplicationType,
								        								int iPlatform,
								        								int iMajor,
								        								int iMinor,
								        								int iBuild,
								        								String sApplicationName);
    
    /**
     * Receives the user name and password from ConfigurationStorageGetUserAccount, called only
     * when the delegate found an account.
     */
    private native void setConfigurationStorageGetUserAccountResult(String sUserName,
            						 								String sPassword);
    
    /**
     * Receives the value for ConfigurationStorageSettingGet, called only on a true result.
     */
    private native void setConfigurationStorageSettingGetResult(String sValue);

    /**
     * Called only when the unique-number delegate succeeds.
     */
    private native void setConfigurationStorageGetUniqueNrResult(String sNumber);
    
    /**
     * Takes service names, addresses and ports as parallel arrays plus their common length.
     */
    private native void setConfigurationStorageLoadProxyIpAddressArrayResult(String arrSslServiceNames[ ], String[ ] arrIpAddresses, int[ ] arrPorts, int iAddressArraySize);
    
    /**
     * Takes addresses and ports as parallel arrays plus their common length, called only on a
     * successful load.
     */
    private native void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[ ] arrIpAddresses, int[ ] arrPorts, int iAddressArraySize);
    
    /**
     * Private, so instances come only from getInstance.
     */
    private CGarleLin()
    {
    }
    
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static CGarleLin getInstance() 
    {
    	if(m_cInstance == null) 
    		m_cInstance = new CGarleLin();  
  	  	
    	return m_cInstance;
    }
    
    public void Init(ICallControl itfCallControl,
    				  IConnections itfConnections,
    				  IUserAlert itfUserAlert,
    				  IConfigurationStorage itfConfigurationStorage,
                      IMedia   itfMedia,
                      IUserAccount itfUserAccount,
                      IP2P         itfP2P,
                      IChat        itfChat,
                      IStorage     itfStorage,
                      ICharge      itfCharge,
                      IPhone2PhoneControl itfPhone2PhoneControl,
                      ISms			itfSms,
                      ILocalAccess		itfLocalAccess,
                      ITest			itfTest,
                      INotiboxMessage	itfNotiboxMessage,
                      IPayment 		itfPayment)
    {
    	CLock.getInstance().myLock();
    	Debug.EnterFunction();
        
        try 
        {
        	// All sixteen delegates are stored before native Init() runs, so forwarders reached
        	// from that point find their interface set.
        	m_itfCallControl    = itfCallControl;
        	m_itfConnections    = itfConnections;
        	m_itfUserAlert      = itfUserAlert;
            m_itfConfigurationStorage = itfConfigurationStorage;
            m_itfMedia = itfMedia;
            m_itfUserAccount = itfUserAccount;
            m_itfP2P = itfP2P;
            m_itfChat = itfChat;
            m_itfStorage = itfStorage;
            m_itfCharge = itfCharge;
            m_itfPhone2PhoneControl = itfPhone2PhoneControl;
            m_itfSms = itfSms;
            m_itfLocalAccess = itfLocalAccess;
            m_itfTest = itfTest;
            m_itfNotiboxMessage = itfNotiboxMessage;
            m_itfPayment = itfPayment;
            
            // The native library is initialised first, then Crypto, then Crashlytics, all while
            // CLock is held. If one of them throws, finally still releases the lock, but the later
            // steps are skipped.
            Init();
            Crypto.getInstance().Init();
            CCrashlyticsInterface.getInstance().Init();	
        } 
        finally
        {
    		Debug.ExitFunction();
    		CLock.getInstance().myUnlock();
    	}   	       
    }
}
