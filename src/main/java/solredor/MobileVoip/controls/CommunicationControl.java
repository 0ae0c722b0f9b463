package solredor.MobileVoip.controls;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;

import android.content.Context;

import solredor.MobileVoip.ui.activities.BaseActivity;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.VCCBError;

/**
 * Control for phone calls: P2P, VoIP & SMS
 */
public interface CommunicationControl extends

ICallControl,
IP2P, ICharge, IPhone2PhoneControl, ISms, ILocalAccess

{

	//
	// ICallControlItf
	//

	/**
	 * Sets the phone number to call
	 *
	 * @param aPhoneNumber
	 * @param aCallType
	 */
	void SetSelectedPhoneNumber(String aPhoneNumber, String aCallType);

	/**
	 * Retrieves the selected phone number
	 *
	 * @return
	 */
	String GetSelectedPhoneNumber();

	/**
	 * Starts a new call session
	 *
	 * @param aPhoneNumber
	 * @return unique id for the call session or -1 if an error occurred.
	 */
	public int StartCallSession(String aPhoneNumber, String sName);

	/**
	 * Accepts the selected session, if process was successfull, the session's state will be set to
	 * ringing
	 *
	 * @param aCallId
	 * @return described in JavaLibCommonRelease
	 */
	public int AcceptSession(String aCallId);

	/**
	 * Rejects the selected session.
	 *
	 * @param aCallId
	 * @return A value describe in JavaLibCommonRelease
	 */
	public int RejectSession(String aCallId);

	/**
	 * Ends the selected session.
	 *
	 * @param aCallId
	 * @return described in JavaLibCommonRelease
	 */
	public int EndSession(String aCallId);

	/**
	 * Checks if a call is already in progress.
	 *
	 * @return true, if a call is already in progress
	 */
	boolean IsACallInProgress();

	/**
	 * Retrieves current start time of the call.
	 *
	 * @return CallStartTime
	 */
	Date GetCallStartTime();

	/**
	 * Starts a new VoIP call session. Depending on the chosen option in the call options dialog the
	 * phone prefix is selected and sound settings are adjusted. The further registration process is
	 * handled by the library.
	 *
	 * @return true, if the start process was successful
	 */
	boolean StartCall(String sRequestCallPhoneNumber, String sRequestCallName, BaseActivity callingActivity);

	/**
	 * Stops a call if one is currently running of the necessary audio object are available.
	 */
	void StopCall();

	/**
	 * Aborts all calls, even if it's not the selected or current active
	 */
	void AbortAllCalls();

	/**
	 * Retrieves the state of the current selected session. The value can be described JavaLibCommonRelease
	 *
	 * @return State of the session
	 */
	ECallState GetCallState();

	/**
	 * Starts the specified call and routes it to the specified local access number
	 *
	 * @param context
	 * @param origin
	 * @param localAccess
	 */
	void StartLocalAccessCall(Context context, String origin, String localAccess);


	/**
	 * Gets the current call type
	 *
	 * @return
	 */
	ECallType GetCurrentCallType();

	/**
	 * True if a call is blocked The call block is controlled by this class (it's kind like a state
	 * if you have seen it)
	 *
	 * @return true if a call is blocked
	 */
	boolean ShouldCallBeBlocked();

	/**
	 * Enables and disables call block
	 *
	 * @param b
	 */
	void SetCallBlock(boolean b);

	/**
	 * Checks if a request call has been requested. while checking, it resets the requested state
	 *
	 * @return true if a request call was requested
	 */
	boolean CheckRequestCall();

	/**
	 * Sets the phonenumber which should be used for the following VoIP call
	 *
	 * @param aFullName
	 */
	void SetOwnNumber(String aFullName);

	/**
	 * Retrieves the phonenumber for the following VoIP call
	 *
	 * @return
	 */
	String GetOwnNumber();

	/**
	 * Gets the name of the country of the own SIM card
	 *
	 * @return
	 */
	String GetSIMCountryName();


	/**
	 * Data of a requested SMS
	 */
	class RequestedSMS {
		/**
		 * Plain public holder with no validation. Any field may be null, and the requester fills
		 * all three.
		 */
		public String phoneNumber;
		public String fullName;
		public String message;
	}

	/**
	 * Sets the new requested SMS
	 *
	 * @param sms
	 */
	void RequestSMS(RequestedSMS sms);

	/**
	 * Checks if a request SMS has been requested. while checking, it resets the requested state
	 *
	 * @return true if a requested SMS was requested
	 */
	boolean CheckSMSRequested();

	/**
	 * Gets the requested SMS
	 *
	 * @return
	 */
	RequestedSMS GetRequestedSMS();

	/**
	 * Broadcast and extra ids are matched as literal strings, so each value must stay identical in
	 * every sender and receiver.
	 */
	static final String BROADCAST_START_CALL_NO_CALLERID = "solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID";
	static final String BROADCAST_SEND_SMS_NO_CALLERID = "solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID";

	//
	// ICallControlEvtItf
	//

	static final String BROADCAST_BOTTOM_SHEET_SELECTED = "solredor.MobileVoip.BroadcastId.BOTTOM_SHEET_SELECTED";
	/**
	 * These action-selector ids share the BOTTOM_ prefix but are separate broadcasts. A receiver
	 * registered for one does not get the others.
	 */
	static final String BROADCAST_ACTION_SELECTOR = "solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR";
	static final String BROADCAST_ACTION_SELECTOR_GONE = "solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE";
	static final String BROADCAST_ACTION_SELECTOR_FILTER = "solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER";
	/**
	 * Broadcast id, when a phone number to top up should be requested
	 */
	public static final String BROADCAST_TOPUP_PHONENUMBER = "solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER";
	/**
	 * Value id, containing the number to top off
	 */
	public static final String VALUE_TOPUP_PHONENUMBER = "solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER";

	/**
	 * Broadcast id, when a SMS should be send after the callerID has been received
	 */
	public static final String BROADCAST_SMS_REQUESTED = "solredor.MobileVoip.BroadcastId.SMS_REQUESTED";
	/**
	 * Broadcast id, when a call is requested and callerID should be rellogged before
	 */
	public static final String BROADCAST_CALLERID_REQUESTED = "solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED";

	/**
	 * Broadcast id for active call count. The active call count could be 2 or 1
	 */
	public static final String BROADCAST_ACTIVE_CALL_COUNT = "finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT";
	/**
	 * Value active call count is used as an extra from Broadcast id active call count
	 */
	public static final String VALUE_ACTIVE_CALL_COUNT = "solredor.MobileVoip.Value.ACTIVE_CALL_COUNT";
	/**
	 * Broadcast id state of the current call
	 */
	public static final String BROADCASTID_CURRENT_CALLSTATE = "solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE";
	/**
	 * Value of the current call state
	 */
	public static final String VALUE_CURRENT_CALLSTATE = "solredor.MobileVoip.Value.CURRENT_CALLSTATE";
	/**
	 * Value of the current calltype (P2P or VoIP)
	 */
	public static final String VALUE_CURRENT_CALLTYPE = "solredor.MobileVoip.Value.CURRENT_CALLTYPE";
	/**
	 * Broadcast id for information when call control has been charged
	 */
	public static final String BROADCASTID_CHARGE = "finerae.MobileVoip.BroadcastId.CHARGE";
	/**
	 * Value for call charge
	 */
	public static final String VALUE_CHARGE = "solredor.MobileVoip.Value.CHARGE";
	/**
	 * Value for call setup charge
	 */
	public static final String VALUE_SETUP_CHARGE = "solredor.MobileVoip.Value.SETUP_CHARGE";
	/**
	 * Broadcast id, whichi indicates that a requested phone number should be placed as a call
	 */
	public static final String BROADCAST_START_CALL_FROM_BACKGROUND = "finerae.MobileVoip.BroadcastId.START_CALL_FROM_BACKGROUND";
	/**
	 * Value id extra, containing the number to start the call from
	 */
	public static final String VALUE_START_CALL_FROM_BACKGROUND_NUMBER =
			"finerae.MobileVoip.BroadcastId.START_CALL_FROM_BACKGROUND";
	/**
	 * Value id, end cause of a call if the call is in status ended
	 */
	public static final String VALUE_CURRENT_END_CAUSE = "solredor.MobileVoip.Value.CURRENT_END_CAUSE";
	/**
	 * Value id, phonenumber of call
	 */
	public static final String VALUE_CURRENT_PHONENUMBER = "solredor.MobileVoip.Value.CURRENT_PHONENUMBER";

	/**
	 * End-cause code for a call that ended for lack of credit. It must stay different from
	 * VALUE_NO_END_CAUSE.
	 */
	static final public int
			END_CAUSE_NO_CREDIT = 7;
	/**
	 * -1 is the sentinel for "no end cause set". No real end-cause code may use it.
	 */
	static final public int
			VALUE_NO_END_CAUSE = -1;

	/**
	 * @return true if the no credit is the cause of the last call ending
	 */
	public boolean IsEndCauseNoBalance();

	//
	// IP2PCallControl
	//

	/**
	 * Broadcast id for P2P online calls with all relevant information contained.
	 */
	public static final String BROADCASTID_P2P_STATE = "solredor.MobileVoip.BroadCastId.P2P";
	/**
	 * Value of P2P Event type
	 */
	public static final String VALUE_P2P_EVENT_TYPE = "solredor.MobileVoip.Value.P2P_EVENT_TYPE";
	/**
	 * Value of P2P Event info
	 */
	public static final String VALUE_P2P_EVENT_INFO = "solredor.MobileVoip.Value.P2P_EVENT_INFO";
	/**
	 * Value of P2P session type
	 */
	public static final String VALUE_P2P_EVENT_SESSION_TYPE = "solredor.MobileVoip.Value.P2P_SESSION_TYPE";
	/**
	 * Value of P2P other party nr
	 */
	public static final String VALUE_P2P_EVENT_OTHER_PARTY_NR = "solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR";
	/**
	 * Value of P2P other party name
	 */
	public static final String VALUE_P2P_EVENT_OTHER_PARTY_NAME = "solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME";
	/**
	 * Value of P2P event bnr
	 */
	public static final String VALUE_P2P_EVENT_BNR = "solredor.MobileVoip.Value.P2P_EVENT_BNR";
	/**
	 * Value of the P2P state that has been entered
	 */
	public static final String VALUE_P2P_TO_STATE = "solredor.MobileVoip.Value.P2P_TO_STATE";
	/**
	 * Value of the P2P state that has been left
	 */
	public static final String VALUE_P2P_FROM_STATE = "solredor.MobileVoip.Value.P2P_FROM_STATE";

	/**
	 * Retrieves the current state for p2p calls.
	 */
	public EP2PState GetP2PState();

	/**
	 * Sets the local access number which should be used for p2p calls.
	 *
	 * @param aLocalAccessNumber
	 */
	public void SetDefaultLocalAccessNumber(String aLocalAccessNumber);

	/**
	 * Checks if a specific information, which is set by IConfigurationStorage.SetSettingsPhoneSpecific, is set.
	 *
	 * @return true if a specific information, which is set by IConfigurationStorage.SetSettingsPhoneSpecific, is set
	 */
	public boolean GetLocalAccessWizardCompleted();

	/**
	 * Sets a specific information, which is set by IConfigurationStorage.SetSettingsPhoneSpecific
	 */
	public void SetLocalAccessWizardCompleted();

	/**
	 * Retrieves the default local access number
	 *
	 * @return
	 */
	public String GetDefaultLocalAccessNumber();

	/**
	 * Starts a P2P call with the previously specified local access number
	 */
	public void StartLocalAccessCall(String aPhoneNumber);

	//
	// P2P Localaccess base
	//

	/**
	 * Sets the position in the phone number
	 *
	 * @param aBNumber
	 */
	public void SetPositionInPhoneNumber(int aBNumber);

	/**
	 * Retrieves the name of the incoming call for the local access call. Do only access this, if the call is incoming into the app
	 *
	 * @return
	 */
	public String GetIncommingName();

	/**
	 * Retrieves the phone number of the incoming call for the local access call. Do only access this, if the call is incoming into the app
	 *
	 * @return
	 */
	public String GetIncommingPhoneNumber();

	/**
	 * Retrieves number to request with a starting call request
	 *
	 * @return
	 */
	public String GetRequestCallPhoneNumber();

	/**
	 * Retrieves the information of the current phone to phone call
	 *
	 * @return
	 */
	public IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation();

	/**
	 * Starts a P2P call. This method should be used, if the call is started without starting an android telephone app,
	 * like in the p2p easy dial.
	 *
	 * @param aBNumber  specify the number of your choice
	 * @param aAPNumber specify the number which was retrieved from query facility
	 * @return true if PLMN registration was already done and the full flow could be started
	 */
	public boolean StartPhone2PhoneCall(Context aBaseActivity, String aBNumber, String aAPNumber, String aBName);

	/**
	 * Starts a P2P call. This method should be used, if the call is started from an android phone app.
	 */
	public void StartPhone2PhoneCall(String aIncommingPhoneNumber
			, String aIncommingName);

	/**
	 * Ends the current P2P call
	 */
	public void EndPhone2PhoneCall();

	/**
	 * Sends a DTMF digit
	 *
	 * @param id
	 */
	public void SendDTMF(String id);

	/**
	 * Stop an incoming P2P call
	 */
	public void StopPhone2PhoneCall();

	//
	// Sms control
	//

	/**
	 * Broadcast id for the phone busy state
	 */
	public static final String BROADCASTID_PHONE_BUSY = "solredor.MobileVoip.Value.PHONE_BUSY";

	/**
	 * Retrieves the state for phone busy.
	 *
	 * @return
	 */
	public boolean GetPhoneBusy();

	/**
	 * Value id, phoneBusy
	 */
	public static final String VALUE_PHONE_BUSY = "solredor.MobileVoip.Value.PHONE_BUSY";
	/**
	 * Value of the selected phone number
	 */
	public static final String VALUE_SELECTED_PHONENUMBER = "solredor.MobileVoip.Value.SELECTED_PHONENUMBER";
	/**
	 * SMS B-Number
	 */
	public static final String VALUE_SMS_BNR = "solredor.MobileVoip.Sms.BNR";
	/**
	 * SMS FullName
	 */
	public static final String VALUE_SMS_FULLNAME = "solredor.MobileVoip.Sms.FULLNAME";
	/**
	 * Value for calltye selection p2pincoming, p2poutgoing or voipoutgoing
	 */
	public static final String VALUE_SELECTED_CALLTYPE = "solredor.MobileVoip.Value.SELECTED_CALLTYPE";
	/**
	 * Value for contact filter selection comparisionTyp|filter
	 */
	public static final String VALUE_SELECTED_FILTER = "solredor.MobileVoip.Value.SELECTED_FILTER";

	/**
	 * Sends SMS
	 *
	 * @param recipientsList
	 * @param SmsText
	 */
	public VCCBError SendSms(ArrayList<CommunicationControl.ContactNumber> recipientsList, String SmsText, BaseActivity callingActivity);

	/**
	 * Fills the caller-supplied info object rather than returning a result, so info must be
	 * non-null and is overwritten.
	 */
	void SmsInfo(String text, final int MaxSMSCharacter, SmsInfo info);

	/**
	 * Output of the SmsInfo method. All counts start at 0 until it is filled in.
	 */
	public static class SmsInfo {
		public int MaxCharacterCount;
		public int CurrentCharacterCount;
		public int VirtualCharacterCountForCurrentPartCount;
		public int CurrentPartCount;
	}

	/**
	 * Gets the name of the call country
	 *
	 * @return
	 */
	public String GetCallIsoCountryName();

	/**
	 * Sets the new call country and the SIM country
	 */
	public void SetNewCallAndSimCountry();

	/**
	 * Each id equals the declaration position (0 to 5). parse relies on this fixed mapping, so a
	 * new state needs a matching case in parse.
	 */
	public static enum EP2PState {
		idle(0), incomming(1), connected(2), dialing(3), wakingupdevice(4), ringing(5);
		private final int id;

		EP2PState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static EP2PState parse(int id) {
			// The idle start value is never what an unknown id returns. Every case overwrites it,
			// and the default throws.
			EP2PState state = EP2PState.idle; // Default
			switch (id) {
				case 0:
					state = EP2PState.idle;
					break;
				case 1:
					state = EP2PState.incomming;
					break;
				case 2:
					state = EP2PState.connected;
					break;
				case 3:
					state = EP2PState.dialing;
					break;
				case 4:
					state = EP2PState.wakingupdevice;
					break;
				case 5:
					state = EP2PState.ringing;
					break;
				default:
					// Ids outside 0 to 5 throw InvalidParameterException rather than falling back
					// to idle.
					throw new InvalidParameterException();
			}
			return state;
		}
	}

	/**
	 * Ids 0 to 3 follow declaration order, but parse below accepts only 0, 1 and 2.
	 */
	public static enum ECallType {
		P2PIncoming(0), P2POutgoing(1), VoIPOut(2), None(3);
		private final int id;

		ECallType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static ECallType parse(int id) {

			// The null start value is never returned. Each accepted case assigns a type, and
			// anything else throws.
			ECallType type = null; // Default

			switch (id) {
				case 0:
					type = ECallType.P2PIncoming;
					break;
				case 1:
					type = ECallType.P2POutgoing;
					break;
				case 2:
					type = ECallType.VoIPOut;
					break;
				default:
					// Any id other than 0, 1 or 2, including 3, throws InvalidParameterException.
					throw new InvalidParameterException();
			}

			return type;
		}
	}

	/**
	 * Ids 0 to 4 follow the order a call moves through, from Idle to Ended. parse maps them back
	 * one to one.
	 */
	public static enum ECallState {
		Idle(0), Dialing(1), Ringing(2), Connected(3), Ended(4);
		private final int id;

		ECallState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static ECallState parse(int id) {

			// The null start value is never returned. Each id from 0 to 4 assigns a state, and any
			// other id throws.
			ECallState state = null; // Default

			switch (id) {
				case 0:
					state = ECallState.Idle;
					break;
				case 1:
					state = ECallState.Dialing;
					break;
				case 2:
					state = ECallState.Ringing;
					break;
				case 3:
					state = ECallState.Connected;
					break;
				case 4:
					state = ECallState.Ended;
					break;
				default:
					// Unknown state ids throw InvalidParameterException rather than mapping to
					// Idle.
					throw new InvalidParameterException();
			}

			return state;
		}
	}

	/**
	 * Serializable so instances can be carried as extras or saved. The three public fields are
	 * stored as passed, and null is allowed.
	 */
	static public class
			ContactNumber implements Serializable {
		//Name
		public String Name;
		//PhoneNumber
		public String PhoneNumber;
		//Label
		public String Label;

		public ContactNumber(String name, String nr, String lbl) {
			Name = name;
			PhoneNumber = nr;
			Label = lbl;
		}
	}

	void ResetCallStates();

	/**
	 * Phone-to-phone broadcasts. The extras below come in A/B pairs, one for each leg of the call.
	 */
	static final String BROADCAST_PHONE2PHONE_END = "solredor.MobileVoip.Phone2Phone.END";
	static final String BROADCAST_PHONE2PHONE_UPDATE = "solredor.MobileVoip.Phone2Phone.UPDATE";


	/**
	 * Each A key has a B twin. A receiver reading one leg should read the same-named key for the
	 * other.
	 */
	static final String VALUE_PHONE2PHONE_ASTATE = "solredor.MobileVoip.Phone2Phone.ASTATE";
	static final String VALUE_PHONE2PHONE_BSTATE = "solredor.MobileVoip.Phone2Phone.BSTATE";

	static final String VALUE_PHONE2PHONE_ANR = "solredor.MobileVoip.Phone2Phone.ANR";
	static final String VALUE_PHONE2PHONE_BNR = "solredor.MobileVoip.Phone2Phone.BNR";

	static final String VALUE_PHONE2PHONE_ASETUP = "solredor.MobileVoip.Phone2Phone.ASETUP";
	static final String VALUE_PHONE2PHONE_BSETUP = "solredor.MobileVoip.Phone2Phone.BSETUP";

	static final String VALUE_PHONE2PHONE_ATARIF = "solredor.MobileVoip.Phone2Phone.ATARIF";
	static final String VALUE_PHONE2PHONE_BTARIF = "solredor.MobileVoip.Phone2Phone.BTARIF";

	static final String VALUE_PHONE2PHONE_AINTERVAL = "solredor.MobileVoip.Phone2Phone.AINTERVAL";
	static final String VALUE_PHONE2PHONE_BINTERVAL = "solredor.MobileVoip.Phone2Phone.BINTERVAL";

	/**
	 * End cause and end location describe the whole call, so they have no A/B split.
	 */
	static final String VALUE_PHONE2PHONE_ENDCAUSE = "solredor.MobileVoip.Phone2Phone.ENDCAUSE";
	static final String VALUE_PHONE2PHONE_ENDLOCATION = "solredor.MobileVoip.Phone2Phone.ENDLOCATION";

	static final String VALUE_PHONE2PHONE_ACHARGEVALID = "solredor.MobileVoip.Phone2Phone.ACHARGEVALID";
	static final String VALUE_PHONE2PHONE_BCHARGEVALID = "solredor.MobileVoip.Phone2Phone.BCHARGEVALID";

	static final String VALUE_PHONE2PHONE_BCONNECTEDSECS = "solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS";
	static final String VALUE_PHONE2PHONE_ACONNECTEDSECS = "solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS";

	void registerBroadcastReceivers(BroadcastSubscription bs);

	/**
	 * Test-only disruption timing. This interface does not fix the units of delay and duration.
	 */
	static interface
	CallUdpDisruptionSetting {
		public int GetDelay();

		public int GetDuration();
	}

	/**
	 * Read side of SetTestCallUdpDisruption. It exposes the delay and duration through
	 * CallUdpDisruptionSetting.
	 */
	public CallUdpDisruptionSetting GetTestCallUdpDisruptionSetting();

	public void SetTestCallUdpDisruption(int delay, int duration);
}
