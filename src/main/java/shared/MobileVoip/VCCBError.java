/*
 * Defines the numeric error codes the VoIP client exchanges, grouped by thousands (call control
 * 1000s, user account 2000s, connections 3000s, media 4000s, session 5000s, charge 6000s, chat
 * 7000s), and turns them into dialog text. parse maps an incoming int code back to its constant,
 * and getId gives the int for a constant. getUserString and getHeader pick an Android string
 * resource for a constant and hand it to ErrorServerInfo.getInstance() (GetMediumText for the
 * body, GetHeader for the title), returning whatever that gives back. Both text methods first
 * store the passed Context in a static field that the resource lookups then read.
 */
package shared.MobileVoip;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

import android.content.Context;

import solredor.MobileVoip.R;

/**
 * Each constant carries a fixed int code. The parse switch gives back the same constant for every
 * code declared here, so parse(e.getId()) == e holds for every constant. A new constant needs a
 * matching case in parse, or its code comes back as eUnknownError.
 */
public enum VCCBError {
    /**
     * Code 0 is the only code for which both text methods return an empty string without reading
     * any resource.
     */
    eNoError(0),
    /**
     * Code 1 has no case of its own in parse; it reaches eUnknownError through parse's default
     * branch, as does every undeclared code.
     */
    eUnknownError(1),
    // Call control errors: 1000 series
    callControlUserNotLoggedOn(1001),
    callControlWrongState(1002),
    callControlCorruptCallControlMessage(1003),
    callControlCallControlMessageMissingIE(1004),
    callControlCorruptSimpleCallControlMessage(1005),
    callControlSimpleCallControlMessageMissingIE(1006),
    callControlInvalidSimpleCallControlMessage(1007),
    callControlRingingStateError(1008),
    callControlConnectedStateError(1009),
    callControlCorruptBearerMessage(1010),
    callControlUnsupportedCodec(1011),
    callControlMissingMediaAddressInboundCall(1012),
    callControlCorruptAdditionalCallControlVoipBearerMessage(1013),
    /**
     * 1998 and 1999 sit apart from the 1001..1013 run, keeping the top of the series for special
     * and catch-all cases; the other series use the same pattern with x998/x999.
     */
    callControlSwitchingCS(1998),
    callControlUnknownError(1999),
    // User Account errors:	    2000 series
    userAccountCorruptUserAccountMessage(2001),
    userAccountMessageMissingIE(2002),
    userAccountNoUserAccount(2003),
    userAccountStoreUserAccountFailed(2004),
    userAccountStoreNewUserAccountFailed(2005),
    userAccountRegistrationFailedConnectionDown(2006),
    userAccountCheckVerificationCodeConnectionDown(2007),
    userAccountInvalidCreateUserData(2008),
    userAccountCheckVerificationCodeCodeTooShort(2009),
    userAccountCheckVerificationCodeCodeInvalid(2010),
    userAccountRegistrationFailedDiffPasswords(2011),
    userAccountRegistrationFailedUsernameFormatInvalid(2012),
    userAccountRegistrationFailedUsernameInUse(2013),
    userAccountRegistrationFailedRegistrationInProgress(2014),
    /**
     * Also chosen by getUserString for codes 2104 and 2105, which share this constant's "password
     * too weak" string.
     */
    userAccountRegistrationFailedPasswordTooWeak(2015),
    userAccountCheckVerificationCodeTooManyAttempts(2016),
    userAccountRegistrationWebsiteUnavailable(2017),
    userAccountCheckVerificationCodePhoneBusy(2018),
    userAccountCheckVerificationCodePhoneNotAnswered(2019),
    userAccountCheckVerificationCodeDailingFailed(2020),
    userAccountNewVerificationCodeConnectionDown(2021),
    userAccountCheckVerificationCodeNotMobileNumber(2022),
    userAccountCheckVerificationCodeSendSmsFailed(2023),
    userAccountCheckVerificationCodeHangupBeforeAnnouncedCode(2024),
    userAccountHttpRequestError(2025),
    userAccountHttpRequestFailed(2026),
    /**
     * 2027..2031 have no text branches, so they show the default message under the generic title.
     */
    userAccountRegistrationVTPStopped(2027),
    userAccountRegistrationVTPNoHTTPResult(2028),
    userAccountRegistrationVTPDecodeError(2029),
    userAccountRegistrationVTPConnectFailed(2030),
    userAccountRegistrationVTPConnectRefused(2031),
    /**
     * 2100..2106 each describe one password rule the server rejected. getUserString gives most of
     * them their own string, but 2104 and 2105 both show the too-weak text.
     */
    userAccountRegistrationInvalidPasswordTooShort(2100),
    userAccountRegistrationInvalidPasswordTooLong(2101),
    userAccountRegistrationInvalidPasswordInvalidCharacter(2102),
    userAccountRegistrationInvalidPasswordSameAsAccountName(2103),
    userAccountRegistrationInvalidPasswordAllTheSameCharacters(2104),
    userAccountRegistrationInvalidPasswordIncreasingOrDecreasing(2105),
    userAccountRegistrationInvalidPasswordReservedWord(2106),
    /**
     * 2107 and 2108 get their own messages but the login-failed header, not the registration
     * header that the nearby password codes use.
     */
    userAccountConnectionDown(2107),
    userAccountInvalidPassword(2108),
    /**
     * 2200 and 2201 are the two logon refusals. Both text methods give them the login-failed
     * header and their own message resources.
     */
    userAccountLogonInvalidClientVersion(2200),
    userAccountLogonInvalidUsernamePassword(2201),
    /**
     * Catch-all of the account series; it is not handled by the text methods, so it gets the
     * default message.
     */
    userAccountUnknownError(2999),
    // Connections errors:       3000 series
    connectionsNoProxyIpAddressInList(3001),    //Empty list of proxy IP addresses received from A&AS server
    connectionsGetProxyIpAddressListFailed(3002),    //Retrieving list of proxy IP addresses from A&AS server failed
    connectionsNoPasIpAddressInList(3003),    //Empty list of PaS IP addresses received from A&AS server
    connectionsGetPasIpAddressListFailed(3004),    //Retrieving list of PaS IP addresses from A&AS server failed
    connectionsStartConnectionFailed(3005),    //Start of connecting (or establishing connection) to server failed
    connectionsConnectingFailed(3006),    //Connecting (or establishing connection) to server failed
    connectionsNoProxyAddress(3007),    //Null reference to current proxy address in Connections object
    connectionsNoPasAddress(3008),    //Null reference to current PaS address in Connections object
    connectionsNoConnectionAdmin(3009),    //Null reference to connection administration
    connectionsInvalidDataSize(3010),    //Invalid or corrupt data length (probably < 0 or > buffersize)
    connectionsVTPDecodeError(3011),    //Failure while decoding of received VTP message data
    connectionsNoPasAddressFromServer(3012),    //No PaS IP address received from PaS IP master server
    connectionsNoPasAddressFromServerTimeout(3013),    //Timeout while waiting for PaS IP address from PaS IP master server
    connectionsCorruptPasMessage(3014),    //Decoded PaS message is corrupt (e.g. missing mandatory fields)
    connectionsNoCSIpAddressInList(3015),    //Empty list of CS IP addresses received from A&AS server
    connectionsGetCSIpAddressListFailed(3016),    //Retrieving list of CS IP addresses from A&AS server failed
    connectionsNoCSAddress(3017),    //Null reference to current CS address in Connections object
    connectionsCorruptCSMessage(3018),    //Decoded CS message is corrupt (e.g. missing mandatory fields)
    connectionsInvalidSignalingConnection(3019),    //Invalid signaling connection (should be either Standard, VoIP or SecureVoIP)
    connectionsConnectionPointerCorrupt(3020),    //Connection pointer is corrupt (corrupt list, message not from Rx session...)
    connectionsTx_VtpTcpSessionStartFailed(3021),    //Starting VTP TCP session in Transmit task failed
    connectionsUnsupportedType(3022),    //Unsupported connection type
    connectionsTx_UdpRtpSessionStartFailed(3023),    //Starting UDP RTP session in Transmit task failed
    connectionsInvalidPasConnection(3024),    //Invalid or modified PaS connection reference pointer
    /**
     * 3025 and 3028 have almost the same names, one with "connections" and one with "connection";
     * both are separate constants with separate codes.
     */
    connectionsStateError(3025), // a state transition in the client was not possible
    connectionsVtpError(3026),
    connectionAlreadyClosing(3027), // Connection is already closing
    connectionStateError(3028), // wrong connection state
    /**
     * The only 3000-series code with its own user message; its header is the generic
     * VCCBError_title.
     */
    connectionLostError(3029), // Connection lost
    /**
     * Catch-all of the connections series, reached only when the peer sends 3999; parse sends
     * unlisted codes such as 3030 to eUnknownError instead.
     */
    connectionsUnknownError(3999),
    // Media Errors:            4000 series
    mediaCodecError(4001),
    mediaInWrongSession(4002),
    mediaReferenceError(4003),
    mediaUnknownError(4999),
    // Session Errors:          5000 series
    sessionNotFound(5001),
    sessionConnectionDown(5002),
    sessionCorruptMessage(5003),
    sessionHandleMessageNotFound(5004),
    sessionUnknownMessage(5005),
    sessionUserNotFound(5006),
    sessionUserOffline(5007),
    sessionWakingDeviceFailed(5008),
    sessionCodecError(5009),
    sessionUnknownError(5999),
    // Charge Control errors:   6000 series
    chargeCorruptMessage(6001),
    chargeReferenceNotFound(6002),
    chargeUnknownError(6999),
    // Chat errors:            7000 series
    chatUnknownError(7000),
    chatMessageToYourself(7001),
    chatStorageError(7002);

    /**
     * The wire code for this constant, set once by the constructor and never changed.
     */
    private final int id;

    /**
     * Shared by all callers: each call to getUserString or getHeader overwrites it before any
     * resource lookup, so it only holds the Context of the latest call. It is kept after the call
     * returns, and nothing else reads it.
     */
    private static Context mContext;

    /**
     * Enum constructors run once per constant when the class loads; the code is copied into the
     * final field.
     */
    VCCBError(int id) { this.id = id; }
    /**
     * Returns the int code to put on the wire. For example, connectionLostError gives 3029, and
     * parse(3029) gives connectionLostError again.
     */
    public int getId() { return id; }

    /**
     * Builds the message body for a dialog. A switch on a null eError throws NullPointerException
     * before any branch runs. For eNoError the context is stored but never read, so the call works
     * even with a null context. Every other branch needs a usable context to read resources.
     */
    public static String getUserString(VCCBError eError, Context context)
    {
        // Must run before the switch, because each branch reads resources through the static field
        // rather than through the parameter.
        mContext = context;
        switch (eError)
        {
            // Early return with no resource lookup and no call to ErrorServerInfo, so callers get
            // an empty message for "no error".
            case eNoError:
                return "";

            // Each named case follows the same two steps: read its resource string, then pass it
            // to GetMediumText and return that result unchanged.
            case userAccountRegistrationInvalidPasswordTooShort: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooShort);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationInvalidPasswordTooLong: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordTooLong);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationInvalidPasswordInvalidCharacter: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordInvalidCharacter);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationInvalidPasswordSameAsAccountName: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordSameAsAccountName);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            // Two password rules share one branch and the too-weak resource. For example, code
            // 2105 goes through parse to IncreasingOrDecreasing and lands here, giving the same
            // text as code 2015.
            case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
            case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationInvalidPasswordReservedWord: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationInvalidPasswordReservedWord);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            // Shares the resource with the branch above, so 2015, 2104 and 2105 all show the same
            // body.
            case userAccountRegistrationFailedPasswordTooWeak: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedPasswordTooWeak);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            // Code 2107 comes through parse to this branch; unlike 2006 (registration failed,
            // connection down), which has no branch and gets the default text.
            case userAccountConnectionDown: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountInvalidPassword: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountInvalidPassword);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationFailedUsernameInUse: {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameInUse);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            // The two logon codes 2200 and 2201 have separate resources, so the user can tell a
            // version refusal from a bad username or password.
            case userAccountLogonInvalidClientVersion:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidClientVersion);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountLogonInvalidUsernamePassword:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountLogonInvalidUsernamePassword);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationFailedDiffPasswords:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedDiffPasswords);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            case userAccountRegistrationFailedUsernameFormatInvalid:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_userAccountRegistrationFailedUsernameFormatInvalid);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }
            // The only connection code with a specific message; all other 3000-series codes go to
            // the default branch.
            case connectionLostError:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_connectionLostError);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }

            // 5006..5009 are handled one by one below; 5001..5005 and 5999 fall to the default
            // branch.
            case sessionUserNotFound:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_sessionUserNotFound);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }
            case sessionUserOffline:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_sessionUserOffline);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }
            case sessionWakingDeviceFailed:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_sessionWakingDeviceFailed);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }
            case sessionCodecError:
            {
                String UserError = mContext.getResources().getString(R.string.VCCBError_sessionCodecError);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
            }
            // Covers every constant without its own case, including eUnknownError, every call
            // control, media, charge and chat code, and most connection and session codes. All of
            // them get the VCCBError_default text through GetMediumText.
            default:
                String UserError = mContext.getResources().getString(R.string.VCCBError_default);
                return ErrorServerInfo.getInstance().GetMediumText(UserError);
        }
    }

    /**
     * Builds the dialog title and mirrors getUserString: it stores the context in the static
     * field, returns "" for eNoError, and otherwise passes a resource string to ErrorServerInfo's
     * GetHeader. The title only tells the kind of failure: registration, login, or generic.
     */
    public static String getHeader(VCCBError eError, Context context)
    {
        // Same order rule as in getUserString: the branches read the static field, so the
        // assignment has to come first.
        mContext = context;
        switch (eError)
        {
            // Keeps header and body empty together for the no-error case, so a caller can test
            // either one.
            case eNoError:
                return "";

            // The registration codes 2011..2013, 2015 and 2100..2106 all use the
            // create-new-user-failed title.
            case userAccountRegistrationInvalidPasswordTooShort: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }


            case userAccountRegistrationInvalidPasswordTooLong: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            case userAccountRegistrationInvalidPasswordInvalidCharacter: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            case userAccountRegistrationInvalidPasswordSameAsAccountName: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            case userAccountRegistrationInvalidPasswordAllTheSameCharacters:
            case userAccountRegistrationInvalidPasswordIncreasingOrDecreasing: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            case userAccountRegistrationInvalidPasswordReservedWord: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }
            case userAccountRegistrationFailedPasswordTooWeak: {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }
            case userAccountRegistrationFailedUsernameInUse:{
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            // The login-failed title is used for 2107, 2108, 2200 and 2201. Registration codes in
            // the same series use the create-user title instead.
            case userAccountLogonInvalidClientVersion:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);

            }
            case userAccountLogonInvalidUsernamePassword:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);

            }
            case userAccountRegistrationFailedDiffPasswords:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            case userAccountRegistrationFailedUsernameFormatInvalid:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogFailedTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            // Although it is grouped by number with the password-rule codes, 2107 gets the
            // login-failed title, not the registration one.
            case userAccountConnectionDown:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            case userAccountInvalidPassword:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            // These five codes give the same result as the default branch below. Listing them
            // keeps them paired with their specific bodies in getUserString.
            case connectionLostError:
            case sessionUserNotFound:
            case sessionUserOffline:
            case sessionWakingDeviceFailed:
            case sessionCodecError:
            {
                String ErrorHeader = mContext.getResources().getString(R.string.VCCBError_title);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
            }

            // Every constant not named above, including eUnknownError, gets the generic
            // VCCBError_title through GetHeader.
            default:

                String ErrorHeader = mContext.getResources().getString(R.string.VCCBError_title);
                return ErrorServerInfo.getInstance().GetHeader(ErrorHeader);
        }
    }

    /**
     * Turns a received int code into its constant. 0 gives eNoError, and any code not listed,
     * whether negative, in a gap such as 1014 or 3030, or above 7002, gives eUnknownError, so this
     * method never returns null and never throws. Each branch returns, so no statement is needed
     * after the switch.
     */
    public static VCCBError parse(int id)
    {
        // Switch cases are matched by value, not by the order they are written in, so the
        // 3000-series cases placed after default are still reached. For example, parse(3005)
        // returns connectionsStartConnectionFailed, not eUnknownError.
        switch (id)
        {
            //***************************************************************************
            // Call control errors: 1000 series
            //***************************************************************************

            case 1001:  // callControlUserNotLoggedOn
                // Each case returns straight away, so no case falls through to the next one.
                return callControlUserNotLoggedOn;
            case 1002:  // callControlWrongState
                return callControlWrongState;
            case 1003:  // callControlCorruptCallControlMessage
                return callControlCorruptCallControlMessage;
            case 1004:  // callControlCallControlMessageMissingIE
                return callControlCallControlMessageMissingIE;
            case 1005:  // callControlCorruptSimpleCallControlMessage
                return callControlCorruptSimpleCallControlMessage;
            case 1006:  // callControlSimpleCallControlMessageMissingIE
                return callControlSimpleCallControlMessageMissingIE;
            case 1007:  // callControlInvalidSimpleCallControlMessage
                return callControlInvalidSimpleCallControlMessage;
            case 1008:  // callControlRingingStateError
                return callControlRingingStateError;
            case 1009:  // callControlConnectedStateError
                return callControlConnectedStateError;
            case 1010:  // callControlCorruptBearerMessage
                return callControlCorruptBearerMessage;
            case 1011:  // callControlUnsupportedCodec
                return callControlUnsupportedCodec;
            case 1012:  // callControlMissingMediaAddressInboundCall
                return callControlMissingMediaAddressInboundCall;
            case 1013:  // callControlCorruptAdditionalCallControlVoipBearerMessage
                return callControlCorruptAdditionalCallControlVoipBearerMessage;
            case 1998:  // callControlSwitchingCS
                return callControlSwitchingCS;
            case 1999:  // callControlUnknownError
                return callControlUnknownError;

            //***************************************************************************
            // User Account errors:	    2000 series
            //***************************************************************************

            case 2001:  // userAccountCorruptUserAccountMessage
                return userAccountCorruptUserAccountMessage;
            case 2002:  // userAccountMessageMissingIE
                return userAccountMessageMissingIE;
            case 2003:  // userAccountNoUserAccount
                return userAccountNoUserAccount;
            case 2004:  // userAccountStoreUserAccountFailed
                return userAccountStoreUserAccountFailed;
            case 2005:  // userAccountStoreNewUserAccountFailed
                return userAccountStoreNewUserAccountFailed;
            case 2006:  // userAccountRegistrationFailedConnectionDown
                return userAccountRegistrationFailedConnectionDown;
            case 2007:  // userAccountCheckVerificationCodeConnectionDown
                return userAccountCheckVerificationCodeConnectionDown;
            case 2008:  // userAccountInvalidCreateUserData,
                return userAccountInvalidCreateUserData;
            case 2009:  // userAccountCheckVerificationCodeCodeTooShort
                return userAccountCheckVerificationCodeCodeTooShort;
            case 2010:  // userAccountCheckVerificationCodeCodeInvalid
                return userAccountCheckVerificationCodeCodeInvalid;
            case 2011:  // userAccountRegistrationFailedDiffPasswords
                return userAccountRegistrationFailedDiffPasswords;
            case 2012:  // userAccountRegistrationFailedUsernameFormatInvalid
                return userAccountRegistrationFailedUsernameFormatInvalid;
            case 2013:  // userAccountRegistrationFailedUsernameInUse
                return userAccountRegistrationFailedUsernameInUse;
            case 2014:  // userAccountRegistrationFailedRegistrationInProgress
                return userAccountRegistrationFailedRegistrationInProgress;
            case 2015:  // userAccountRegistrationFailedPasswordTooWeak
                return userAccountRegistrationFailedPasswordTooWeak;
            case 2016:  // userAccountCheckVerificationCodeTooManyAttempts
                return userAccountCheckVerificationCodeTooManyAttempts;
            case 2017:  // userAccountRegistrationWebsiteUnavailable
                return userAccountRegistrationWebsiteUnavailable;
            case 2018:  // userAccountCheckVerificationCodePhoneBusy
                return userAccountCheckVerificationCodePhoneBusy;
            case 2019:  // userAccountCheckVerificationCodePhoneNotAnswered
                return userAccountCheckVerificationCodePhoneNotAnswered;
            case 2020:  // userAccountCheckVerificationCodeDailingFailed
                return userAccountCheckVerificationCodeDailingFailed;
            case 2021:  // userAccountNewVerificationCodeConnectionDown
                return userAccountNewVerificationCodeConnectionDown;
            case 2022:  // userAccountCheckVerificationCodeNotMobileNumber
                return userAccountCheckVerificationCodeNotMobileNumber;
            case 2023:  // userAccountCheckVerificationCodeSendSmsFailed
                return userAccountCheckVerificationCodeSendSmsFailed;
            case 2024:  // userAccountCheckVerificationCodeHangupBeforeAnnouncedCode
                return userAccountCheckVerificationCodeHangupBeforeAnnouncedCode;
            case 2025:  // userAccountHttpRequestError
                return userAccountHttpRequestError;
            case 2026:  // userAccountHttpRequestFailed
                return userAccountHttpRequestFailed;
            case 2027:  // userAccountRegistrationVTPStopped
                return userAccountRegistrationVTPStopped;
            case 2028:  // userAccountRegistrationVTPNoHTTPResult
                return userAccountRegistrationVTPNoHTTPResult;
            case 2029:  // userAccountRegistrationVTPDecodeError
                return userAccountRegistrationVTPDecodeError;
            case 2030:  // userAccountRegistrationVTPConnectFailed
                return userAccountRegistrationVTPConnectFailed;
            case 2031:  // userAccountRegistrationVTPConnectRefused
                return userAccountRegistrationVTPConnectRefused;
            case 2100:  // userAccountRegistrationInvalidPasswordTooShort
                return userAccountRegistrationInvalidPasswordTooShort;
            case 2101:  // userAccountRegistrationInvalidPasswordTooLong
                return userAccountRegistrationInvalidPasswordTooLong;
            case 2102:  // userAccountRegistrationInvalidPasswordInvalidCharacter
                return userAccountRegistrationInvalidPasswordInvalidCharacter;
            case 2103:  // userAccountRegistrationInvalidPasswordSameAsAccountName,
                return userAccountRegistrationInvalidPasswordSameAsAccountName;
            case 2104:  // userAccountRegistrationInvalidPasswordAllTheSameCharacters,
                return userAccountRegistrationInvalidPasswordAllTheSameCharacters;
            case 2105:  // userAccountRegistrationInvalidPasswordIncreasingOrDecreasing,
                return userAccountRegistrationInvalidPasswordIncreasingOrDecreasing;
            case 2106:  // userAccountRegistrationInvalidPasswordReservedWord,
                return userAccountRegistrationInvalidPasswordReservedWord;
            // 2107 and 2108 carry no inline name comment; they map to userAccountConnectionDown
            // and userAccountInvalidPassword.
            case 2107:
                return userAccountConnectionDown;
            case 2108:
                return userAccountInvalidPassword;
            case 2200: //userAccountLogonInvalidClientVersion
                return userAccountLogonInvalidClientVersion;
            case 2201: //userAccountLogonInvalidUsernamePassword
                return userAccountLogonInvalidUsernamePassword;
            case 2999:  // userAccountUnknownError
                return userAccountUnknownError;

            //***************************************************************************
            // Media Errors:            4000 series
            //***************************************************************************

            case 4001:  // mediaCodecError
                return mediaCodecError;
            case 4002:  // mediaInWrongSession
                return mediaInWrongSession;
            case 4003:  // mediaReferenceError
                return mediaReferenceError;
            case 4999:  // mediaUnknownError
                return mediaUnknownError;

            //***************************************************************************
            // Session Errors:          5000 series
            //***************************************************************************

            case 5001: // sessionNotFound
                return sessionNotFound;
            case 5002: // sessionConnectionDown
                return sessionConnectionDown;
            case 5003: // sessionCorruptMessage
                return sessionCorruptMessage;
            case 5004: // sessionHandleMessageNotFound
                return sessionHandleMessageNotFound;
            case 5005: // sessionUnknownMessage
                return sessionUnknownMessage;
            case 5006: // sessionUserNotFound
                return sessionUserNotFound;
            case 5007: // sessionUserOffline
                return sessionUserOffline;
            case 5008: // sessionWakingDeviceFailed
                return sessionWakingDeviceFailed;
            case 5009: // sessionCodecError
                return sessionCodecError;
            case 5999: // sessionUnknownError
                return sessionUnknownError;

            //***************************************************************************
            // Charge Control errors:   6000 series
            //***************************************************************************

            case 6001: // chargeCorruptMessage
                return chargeCorruptMessage;
            case 6002: // chargeReferenceNotFound
                return chargeReferenceNotFound;
            case 6999: // chargeUnknownError
                return chargeUnknownError;

            //***************************************************************************
            // Chat errors:            7000 series
            //***************************************************************************

            case 7000: // chatUnknownError
                return chatUnknownError;
            case 7001: // chatMessageToYourself
                return chatMessageToYourself;
            case 7002: // chatStorageError
                return chatStorageError;

            //***************************************************************************
            // No Error:
            //***************************************************************************

            case 0:
                // Code 0 is the only input that gives eNoError, which both text methods treat as
                // "show nothing".
                return eNoError;

            //***************************************************************************
            // undefined (internal) error:
            //***************************************************************************

            default:
                // Also covers code 1, which is eUnknownError's own code, so that constant
                // round-trips through getId and parse like the others.
                return eUnknownError;

            //***************************************************************************
            // Connections errors:       3000 series
            //***************************************************************************

            case 3001: // connectionsNoProxyIpAddressInList
                // The 3000-series block is complete for 3001..3029 and 3999, matching the enum's
                // connections constants one for one.
                return connectionsNoProxyIpAddressInList;
            case 3002: //connectionsGetProxyIpAddressListFailed,
                return connectionsGetProxyIpAddressListFailed;
            case 3003: // connectionsNoPasIpAddressInList
                return connectionsNoPasIpAddressInList;
            case 3004: //connectionsGetPasIpAddressListFailed,
                return connectionsGetPasIpAddressListFailed;
            case 3005: // connectionsStartConnectionFailed
                return connectionsStartConnectionFailed;
            case 3006: // connectionsConnectingFailed
                return connectionsConnectingFailed;
            case 3007: // connectionsNoProxyAddress
                return connectionsNoProxyAddress;
            case 3008: // connectionsNoPasAddress
                return connectionsNoPasAddress;
            case 3009: // connectionsNoConnectionAdmin
                return connectionsNoConnectionAdmin;
            case 3010: // connectionsInvalidDataSize
                return connectionsInvalidDataSize;
            case 3011: //connectionsVTPDecodeError,
                return connectionsVTPDecodeError;
            case 3012: // connectionsNoPasAddressFromServer
                return connectionsNoPasAddressFromServer;
            case 3013: //connectionsNoPasAddressFromServerTimeout,
                return connectionsNoPasAddressFromServerTimeout;
            case 3014: //connectionsCorruptPasMessage,
                return connectionsCorruptPasMessage;
            case 3015: // connectionsNoCSIpAddressInList
                return connectionsNoCSIpAddressInList;
            case 3016: //connectionsGetCSIpAddressListFailed,
                return connectionsGetCSIpAddressListFailed;
            case 3017: // connectionsNoCSAddress
                return connectionsNoCSAddress;
            case 3018: // connectionsCorruptCSMessage
                return connectionsCorruptCSMessage;

            // 3019..3024 each map to their own constant, but getUserString shows the default
            // message for all of them.
            case 3019: //connectionsInvalidSignalingConnection,
                return connectionsInvalidSignalingConnection;
            case 3020: //connectionsConnectionPointerCorrupt,
                return connectionsConnectionPointerCorrupt;
            case 3021: //connectionsTx_VtpTcpSessionStartFailed,
                return connectionsTx_VtpTcpSessionStartFailed;
            case 3022: //connectionsUnsupportedType,
                return connectionsUnsupportedType;
            case 3023: //connectionsTx_UdpRtpSessionStartFailed,
                return connectionsTx_UdpRtpSessionStartFailed;
            case 3024: //connectionsInvalidPasConnection
                return connectionsInvalidPasConnection;
            case 3025: // connectionsStateError
                return connectionsStateError;
            case 3026: //connectionsVtpError
                return connectionsVtpError;
            case 3027: //connectionAlreadyClosing
                return connectionAlreadyClosing;
            // Code 3028 is the singular "connection" state error, separate from
            // connectionsStateError at 3025.
            case 3028: // connectionStateError:    // wrong connection state
                return connectionStateError;
            case 3029: //connectionLostError
                return connectionLostError;
            case 3999: // connectionsUnknownError
                // Last case of the switch. Any other 39xx value, such as 3998, is not listed and
                // falls to eUnknownError.
                return connectionsUnknownError;
        }

    }
}
