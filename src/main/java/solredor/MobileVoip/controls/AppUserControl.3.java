package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.VCCBException;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.VCCBError;

public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver {
    private Context mContext;
    private final AppUserStateMachine appUserStateMachine;

    private IConfigurationStorage.ApplicationType mApplicationType;
    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.Unknown;
    private ContactsControl mContactsControl;
    private boolean mContactListWasRequested = false;
    /**
     * Holds the reference of the one pending website request, or null when there is none.
     */
    private int[] refGetAutoLoginUrl = null;

    private boolean mCreatingNewUserAccount = false;
    private boolean mCreateNewUserSuccess = false;

    /**
     * Each map holds callbacks keyed by the reference that the account layer returned, until the
     * result arrives or the request is cancelled.
     */
    private final HashMap<Integer, IGetUrl> getMobileTopUpUrlReferences = new HashMap<>();
    private final HashMap<Integer, IGetUrl> getProfileUrlReferences = new HashMap<>();

    /**
     * Starts at -1 so that the first id given out is 0.
     */
    private int mCurrentAlertDialogId = -1;
    private UserControl.Alert mCurrentAlert = null;


    /**
     * The two flags are written under the object lock. The broadcast then reports them together
     * with the header and user text derived from errorCode.
     */
    private void setRegistrationState(boolean creatingNewUserAccount, boolean successful, int errorCode) {
        synchronized (this) {
            mCreatingNewUserAccount = creatingNewUserAccount;
            mCreateNewUserSuccess = successful;
        }

        String sErrorHeader;
        String sError;
        sErrorHeader = VCCBError.getHeader(VCCBError.parse(errorCode), mContext);
        sError = VCCBError.getUserString(VCCBError.parse(errorCode), mContext);

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", errorCode);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sError);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
        mContext.sendBroadcast(iIntent);
    }


    //
    // IASYNCCONTACTS
    //
    public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {
        // Contact results are passed to UserAccount only after a contact list was requested;
        // otherwise they are dropped.
        if (mContactListWasRequested) {
            ArrayList<String> asDummy1 = new ArrayList<>();
            ArrayList<String> asDummy2 = new ArrayList<>();
            // getContactData fills the name and number lists in parallel and returns the count,
            // which sizes both arrays.
            int iCnt = cACQR.getContactData(asDummy1, asDummy2);

            String[] asCNA = new String[iCnt];
            asCNA = asDummy1.toArray(asCNA);
            String[] asPNA = new String[iCnt];
            asPNA = asDummy2.toArray(asPNA);

            UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
            EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
        }
    }

    @Override
    public UserControl.UserBalance GetUserBalance() {
        // The fields of this object are overwritten in place by setCurrentUserBalanceInformation.
        return mUserBalance;
    }

    /**
     * The same balance text goes out in three broadcasts (main, drawer and login), one for each
     * screen that shows it.
     */
    private void setCurrentUserBalanceInformation(String sUserBalanceInformation, boolean balanceTooLow) {
        mUserBalance.FormatedUserBalance = sUserBalanceInformation;
        mUserBalance.BalanceTooLow = balanceTooLow;

        Intent iIntentMain = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        iIntentMain.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        iIntentMain.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        mContext.sendBroadcast(iIntentMain);

        Intent iIntentDrawer = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        iIntentDrawer.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        iIntentDrawer.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        mContext.sendBroadcast(iIntentDrawer);

        Intent iIntentLogin = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        iIntentLogin.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        iIntentLogin.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        mContext.sendBroadcast(iIntentLogin);
    }

    @Override
    public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo uai) {
        setCurrentAccountInfo(uai);
    }


    public void IUserAlertAlert(String sAlertMessage) {
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
    }

    /**
     * This only traces, and it uses the same trace label as IUserAlertAlert.
     */
    public void IUserAlertStatus(String sAlertMessage) {
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
    }

    public void PopupToast(String sTitle, String sText, final int iDuration, final int iGravity) {
        Log.v("CONTROL", "PopupToast - sTitle=\"" + sTitle + "\", sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        final Intent iIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", sTitle);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        // If no activity is current, the previous one is used. If both are null, the toast is
        // dropped. It is also skipped when the activity is finishing by the time the UI thread
        // runs it.
        final BaseActivity activity = ((BaseActivity.currentActivity != null) ?
                BaseActivity.currentActivity : BaseActivity.previousActivity);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.showToast(iIntent);
                    }
                }
            });
        }
    }

    public void PopupToast(String sText, final int iDuration, final int iGravity) {
        Log.v("CONTROL", "PopupToast - sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        final Intent iIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        final BaseActivity activity = ((BaseActivity.currentActivity != null) ?
                BaseActivity.currentActivity : BaseActivity.previousActivity);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.showToast(iIntent);
                    }
                }
            });
        }
    }


    //
    // SIGN IN / OFF & REGISTRATION METHODS
    //
    public int StartSignIn(String sUserName) {
        Debug.Trace(this, "StartSignIn - %s", sUserName);

        // Zero means the login was started; only then does the state machine move to logging in.
        int result = UserAccount.getInstance().StartLogin(sUserName);
        if (result == 0) {
            // When a login process is started, we will move the state machine to the 'logging in' state.
            appUserStateMachine.onLogInRequested();
        }

        EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "StartSignIn for '%s' result=%d", sUserName, result));
        return result;
    }

    public void SignOut() {
        Debug.Trace(this, "SignOut");
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "SignOut requested");
        // Sign-out happens only when the state machine permits LogOut. The state moves to logging
        // out before the logoff call, and SipGo takes its own logoff path.
        if (IsUserPermittedTo(EPermission.LogOut)) {
            // Move the state machine to the 'logging out' state.
            appUserStateMachine.onLogOutRequested();
            switch (mApplicationType) {
                case SipGo:
                    SipUserLogoff();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }


    //
    // IUSERACCOUNT
    //

    public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {
        mContactsControl.AddVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);
    }

    public void OpenWebsite() {
        OpenWebsite(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    /**
     * A non-null refGetAutoLoginUrl means a website request is still waiting for
     * IUserAccountGetAutoLoginUrlResult, so a repeated call only shows the "wait" toast and never
     * starts a second request.
     */
    @Override
    public void OpenWebsite(final String sMessage) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            if (refGetAutoLoginUrl == null) {
                refGetAutoLoginUrl = new int[1];
                int result = UserAccount.getInstance().GetAutoLoginUrl(refGetAutoLoginUrl);

                // A non-zero result means the request was not started, so no callback will arrive;
                // the reference is cleared so the next call can try again, and the standard URL is
                // opened at once instead.
                if (result != 0) {
                    refGetAutoLoginUrl = null;
                    startWebsite(composeStandardUrl());
                }

                // This toast is shown whether the auto-login request started or the standard URL
                // was opened.
                PopupToast(sMessage, Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns -1 when the top-up request is rejected; otherwise it returns the reference to pass
     * to CancelGetUrl.
     */
    @Override
    public int GetMobileTopUpUrl(final IGetUrl callbackItf, final String number) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            int[] refGetMobileTopUpUrl = new int[1];
            if ((number != null) && (UserAccount.getInstance().GetMobileTopUpUrl(number, refGetMobileTopUpUrl) != 0)) {
                return -1;
            }
            getMobileTopUpUrlReferences.put(refGetMobileTopUpUrl[0], callbackItf);
            return refGetMobileTopUpUrl[0];
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * This uses the same auto-login URL request as OpenWebsite, so its result also arrives through
     * IUserAccountGetAutoLoginUrlResult and is told apart only by its reference. It returns -1
     * when the request is rejected; otherwise it returns the reference to pass to CancelGetUrl.
     */
    public int GetProfileUrl(final IGetUrl callbackItf) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            int[] refGetProfileUrl = new int[1];
            if (UserAccount.getInstance().GetAutoLoginUrl(refGetProfileUrl) != 0) {
                return -1;
            }
            getProfileUrlReferences.put(refGetProfileUrl[0], callbackItf);
            return refGetProfileUrl[0];
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The reference is dropped from both maps, so a result that arrives later is ignored. The
     * cancel is passed on to UserAccount even when neither map held it.
     */
    public void CancelGetUrl(int iReference) {
        Debug.EnterFunction();
        try {
            if (getMobileTopUpUrlReferences.containsKey(iReference)) {
                getMobileTopUpUrlReferences.remove(iReference);
            }
            if (getProfileUrlReferences.containsKey(iReference)) {
                getProfileUrlReferences.remove(iReference);
            }
            CrashlyticsWrapper.log(this.getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + iReference);
            UserAccount.getInstance().CancelGetUrl(iReference);
        } finally {
            Debug.ExitFunction();
        }
    }

    private void startWebsite(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is set so the view intent can be started from a context that is not an
        // Activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(myIntent);
    }

    /**
     * Results are matched in a fixed order: the pending website request, then top-up requests,
     * then profile requests. A reference found in none of them, for example one already cancelled,
     * is ignored.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            if ((refGetAutoLoginUrl != null) && (refGetAutoLoginUrl[0] == iSystemReference)) {
                refGetAutoLoginUrl = null;
                // A failed auto-login lookup still opens a site, using the standard URL.
                startWebsite((iResult == 0) ? sUrl : composeStandardUrl());
            } else if (getMobileTopUpUrlReferences.containsKey(iSystemReference)) {
                // The entry is removed before its callback runs, so each callback gets exactly one
                // success or failure call.
                IGetUrl callbackItf = getMobileTopUpUrlReferences.remove(iSystemReference);
                if (iResult == 0) {
                    callbackItf.IGetUrlSuccess(sUrl);
                } else {
                    callbackItf.IGetUrlFailed();
                }
            } else if (getProfileUrlReferences.containsKey(iSystemReference)) {
                IGetUrl callbackItf = getProfileUrlReferences.remove(iSystemReference);
                if (iResult == 0) {
                    callbackItf.IGetUrlSuccess(sUrl);
                } else {
                    callbackItf.IGetUrlFailed();
                }
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }


    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        Debug.EnterFunction();
        try {
            broadcastPhoneVerificationUpdate();
        } finally {
            Debug.ExitFunction();
        }
    }

    private void broadcastPhoneVerificationUpdate() {
        Debug.EnterFunction();
        try {
            Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            mContext.sendBroadcast(iIntent);
        } finally {
            Debug.ExitFunction();
        }
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError) {
        // Deprecated callback: it is only written to the event log.
        EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iError, sError));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr) {
        EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError) {
        EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess, iError, sError));
    }

    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos) {
        return SetPhoneNumbers(phoneInfos, false);
    }

    /**
     * When localUpdate is true, nothing is sent to UserAccount and eNoError is returned.
     * phoneInfos must not be null.
     */
    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos, boolean localUpdate) {
        int iResult = VCCBError.eNoError.getId();

        int[] aiPhoneNumberTypeArray = new int[phoneInfos.length];
        String[] asPhoneNumberArray = new String[phoneInfos.length];
        int i = 0;
        // The type and number arrays are kept index-aligned; for example, phoneInfos[2] fills slot
        // 2 of both.
        for (UserAccount.PhoneInfo phoneInfo : phoneInfos) {
            aiPhoneNumberTypeArray[i] = phoneInfo.phoneNrType.getId();
            asPhoneNumberArray[i] = phoneInfo.phoneNr;
            i++;
        }

        if (!localUpdate) {
            iResult = UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, aiPhoneNumberTypeArray, asPhoneNumberArray);
        }
        return iResult;
    }

    @Override
    public int SetCallerId(String phoneNr, boolean restricted) {
        return UserAccount.getInstance().SetCli(phoneNr, restricted);
    }

    @Override
    public String GetCallerId() {
        // An empty string is returned when there is no caller id or when reading it throws.
        String callerId = "";
        try {
            UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
            if (cli != null) {
                callerId = cli.phoneNr;
            }
        } catch (VCCBException exception) {
            Debug.Trace(this, "GetCallerId() -> Exception caught: %s", exception);
        }
        return callerId;
    }

    @Override
    public UserAccount.PhoneNumberInfo GetPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    @Override
    public boolean UserShouldProvideCredentials() {
        IUserAccount.UserAccountInfo uai = this.GetCurrentAccountInfo();
        // Credentials are not needed only when both the user name and the password are non-empty
        // and the state is not LoggedOff, LoggedOnFailed or NoInternet. An Unknown state with
        // stored credentials counts as not needing them.
        if (uai != null && uai.sUserName != null && uai.sUserName.compareToIgnoreCase("") != 0 && uai.sPassword != null && uai.sPassword.compareToIgnoreCase("") != 0 && m_eCurrentUserState != IUserAccount.UserState.LoggedOff && m_eCurrentUserState != IUserAccount.UserState.LoggedOnFailed && m_eCurrentUserState != IUserAccount.UserState.NoInternet) {
            return false;
        }

        Debug.Trace(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", uai, m_eCurrentUserState);
        return true;
    }


    //
    // USER PERMISSIONS
    //

    public boolean IsUserPermittedTo(EPermission permissionId) {
        return appUserStateMachine.isUserPermittedTo(permissionId, null);
    }

    public boolean IsUserPermittedTo(UserControl.EPermission permissionId, Denial denial) {
        return appUserStateMachine.isUserPermittedTo(permissionId, denial);
    }


    //
    /*************************************************************************//**
     * Method is called after a requested alert dialog to be created has been processed by the
     * main loop. It provides the alert dialog object after it has been created to enable the caller
     * to make modifications, like adding a callback to the dialog's buttons or setting its
     * properties.
     *
     * @param id of the alert dialog to retrieve.
     *
     * @return The alert dialog requested. It can be 'null' in case the requested dialog could not
     *      be found anymore.
     *****************************************************************************/
    //
    public UserControl.Alert GetAlert(int id) {
        return (id == mCurrentAlertDialogId) ? mCurrentAlert : null;
    }


    //
    /*************************************************************************//**
     * Method is called by a caller (in most cases fragments or activities) to request the Main
     * Activity to create and show an alert dialog on the caller's behalf.
     *
     * @param title of the alert dialog.
     * @param message of the alert dialog.
     * @param positiveButton label with callback.
     * @param negativeButton label with callback.
     *****************************************************************************/
    //
    public void ShowAlertDialog(String title, String message,
                                final UserControl.Alert.Button positiveButton,
                                final UserControl.Alert.Button negativeButton) {
        // Pre-increment: because the field starts at -1, the first dialog gets id 0. Only the
        // newest alert is kept, so GetAlert returns null for any earlier id.
        int dialogId = ++mCurrentAlertDialogId;
        mCurrentAlert = new UserControl.Alert(title, message, positiveButton, negativeButton);
        // title and message must not be null, since replace is called on both.
        Log.d("APPUSERCTRL", "[ShowAlertDialog] title: " + title.replace("%", "%%")
                + ", message: " + message.replace("%", "%%"));

        // The broadcast carries only the id; the receiver fetches the Alert through GetAlert.
        Intent iIntent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        iIntent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", dialogId);
        mContext.sendBroadcast(iIntent);
    }


    /**
     * Method will only execute the provided runnable when the user on this platform has the given
     * permission. (This is a convenience function for an if-then action that can be made
     * more readable than the pure if-then construct.)
     *
     * @param permissionId Permission id for which the user should be allowed.
     * @param action Action to execute upon permission.
     * @return 'true' when the permission is given; otherwise 'false'.
     */
    @Override
    public boolean authorisedAction(EPermission permissionId, Runnable action) {
        if (IsUserPermittedTo(permissionId)) {
            action.run();
            return true;
        } else {
            return false;
        }
    }


    //
    /*************************************************************************//**
     * \brief returns a collection of phone numbers specific for the current app and login to use
     * for call back requests.
     *
     * @return Collection of phone numbers to use for call back requests.
     *****************************************************************************/
    //
    @Override
    public ArrayList<String> GetCallBackPhoneNumbers() {
        // Retrieve VOIP-IN number and all verified phone numbers.
        return getPhoneNumbers(true, true, null);
    }


    //
    /*************************************************************************//**
     * \brief returns a collection of verified phone numbers specific for the current app and
     * login to use for local access calls.
     *
     * @return Collection of verified phone numbers, without the voip-in number.
     *****************************************************************************/
    //
    @Override
    public ArrayList<String> GetLocalAccessPhoneNumbers() {
        // Do not retrieve the 'voip-in' number; only retrieve verified numbers.
        return getPhoneNumbers(false, true, null);
    }


    /*************************************************************************//**
     * Local helper-method that creates a list of phone numbers filtered to the type.
     *
     * @param bIncludeVoipIn 'true' to include the voip-in number; otherwise 'false' to exclude
     *                       the voip-in number.
     * @param bOnlyVerified 'true' to include only verified phone numbers; otherwise 'false' to
     *                      include phone number that are not verified.
     * @param phoneNrTypes NULL to include all types of phone numbers; otherwise add only the types
     *                     provided.
     * @return ArrayList with phone numbers.
     ****************************************************************************/
    private ArrayList<String> getPhoneNumbers(boolean bIncludeVoipIn,
                                              boolean bOnlyVerified,
                                              UserAccount.PhoneNumberType[] phoneNrTypes) {
        ArrayList<String> selectedPhoneNumbers = new ArrayList<>();
        // Only the fetch of the phone number info is done under CLock; the filtering below works
        // on the returned object after the unlock.
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNrInfo = this.GetPhoneNumberInfo();
        CLock.getInstance().myUnlock();

        if (phoneNrInfo != null) {
            // The voip-in number always comes first in the list, and only when it is non-empty.
            if (bIncludeVoipIn
                    && (phoneNrInfo.VoipInNr != null)
                    && (!phoneNrInfo.VoipInNr.contentEquals(""))) {
                selectedPhoneNumbers.add(phoneNrInfo.VoipInNr);
            }
            for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNrInfo.phoneVerifyInfoList) {
                if (!bOnlyVerified || phoneVerifyInfo.verified) {
                    // Add phone numbers when 'phoneNrTypes' is 'null' - this means all phone types.
                    if (phoneNrTypes != null) {
                        // The break adds each number at most once, even when its type appears more
                        // than once in phoneNrTypes.
                        for (UserAccount.PhoneNumberType phoneNrType : phoneNrTypes) {
                            if (phoneNrType == phoneVerifyInfo.phoneInfo.phoneNrType) {
                                selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
                                break;
                            }
                        }
                    } else {
                        selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
                    }
                }
            }
        }
        return selectedPhoneNumbers;
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }
}
