package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.wizard.verification.AutoVerifyCallerIdFragment;
import java.util.HashMap;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.MobileApplication;

/**
 * Connects UserAccount callbacks to the app. It keeps the banner state. It starts verification
 * requests with one shared listener, and that listener turns every finished request into a
 * broadcast and, for failures, a dialog.
 */
public class AppUserControl implements UserControl, IAsyncContacts,
        IWebRequest, CallLogResolver.CallLogReceiver {
    private ConfigurationControl mConfigurationControl;

    private Context mContext;
    private MobileApplication mApplication;

    /**
     * The dummy banner never receives any of the banner callbacks, so it stays at Type.None.
     * getCurrentBanner therefore never returns null.
     */
    private AppBanner appBanner=new AppBanner();
    private AppBanner appBannerDummyHidden=new AppBanner();


    @Override
    public Banner getCurrentBanner() {
        // The permission is checked on every call, so a change in permission applies on the next
        // read without content being sent again.
        if(mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_Banner))
            return appBanner;
        else
            return appBannerDummyHidden;
    }

    /**
     * Banner updates always go to the real banner, even while the permission hides it. If the
     * permission is granted later, the latest content is already in place.
     */
    @Override
    public void IUserAccountBannerHide() {
        appBanner.hide();
    }

    @Override
    public void IUserAccountBannerShowContent(String baseUrl, String webContent) {
        appBanner.showContent(baseUrl,webContent);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] names, String[] values) {
        appBanner.thirdParty(names,values);
    }

    /**
     * Every Failed callback below sets this back to null, so GetLastVerificationRequest can return
     * null.
     */
    private AppVerificationRequest lastVerificationRequest = null;
    /**
     * All Start* and Get* request methods share this one listener, so every finished request goes
     * through sendVerificationResult.
     */
    UserControl.VerificationRequestListener verificationRequestListenerBroadcaster = new UserControl.VerificationRequestListener() {
        @Override
        public void OnFinished(UserControl.VerificationRequest request) {
            sendVerificationResult(request);
        }
    };


    public int GetFavoriteWxxProductNr(){
        int iProductNr = 0;
        IConfigurationStorage.CApplicationInfo appinfo = new IConfigurationStorage.CApplicationInfo();
        mConfigurationControl.IConfigurationStorageGetApplicationInfo(appinfo);

        if(appinfo.sApplicationName.contains("MobileVOIP")){

        }

        return iProductNr;
    }
    /**
     * The SMS request is sent only after the retriever has started. If starting fails, the failure
     * is only logged: no SMS request is made and no result is broadcast.
     */
    public void StartSMSRetrieverClient(String phoneNr) {
        SmsRetrieverClient client = SmsRetriever.getClient(mContext);

        final String sPhoneNr = phoneNr;

        // Starts SmsRetriever; a matching SMS message is delivered via a Broadcast Intent
        // with action SmsRetriever#SMS_RETRIEVED_ACTION
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.d("CLI","Successfully started retriever");
                // The retriever starts before the SMS is requested, so the incoming message
                // arrives while the retriever is already listening.
                StartSmsRequest(sPhoneNr);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("CLI","Failed to start retriever");
            }
        });
    }

    @Override
    public VerificationRequest StartNarratorRequest(String phonenumber) {
        return startNarratorRequest(phonenumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartSmsRequest(String phonenumber) {
        return startSmsRequest(phonenumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartValidateRequest(String phonenumber, String validationCode) {
        return startValidateRequest(phonenumber,validationCode,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartAutoVerifyRequest() {
        return  startAutoVerifyRequest(verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest CancelAutoVerifyRequest(String autoVerifyNumber) {
        return startCancelAutoVerifyRequest(autoVerifyNumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest CallEndAutoVerifyRequest(String autoVerifyNumber) {
        return startCallEndAutoVerifyRequest(autoVerifyNumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest GetAllowedVerificationTypesRequest(String phoneNr) {
        return startGetAllowedVerificationTypesRequest(phoneNr,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest GetAllowedAnonymousCallerIdRequest() {
        return  startGetAllowedAnonymousCallerIdRequest(verificationRequestListenerBroadcaster);
    }

    @Override
    public UserControl.VerificationRequest GetLastVerificationRequest() {
        return lastVerificationRequest;
    }

    /**
     * Requests for allowed types and for anonymous caller id never produce a broadcast or dialog
     * here.
     */
    private void sendVerificationResult(UserControl.VerificationRequest request) {
        // Allowed-types and anonymous caller id requests are not broadcast
        if (
                !(request instanceof AllowedVerificationTypesRequest) &&
                !(request instanceof AllowedAnonymousCallerIdRequest)
        ){

            String sBroadCastId;

            // Validation results use their own broadcast id. All other request kinds share the
            // verification update id.
            if (request instanceof ValidateRequest)
                sBroadCastId = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
            else
                sBroadCastId = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
            // The resource name is built from the result code's name. For example, rcSuccess looks
            // up "PhoneNumbersActivity_Errorcode_rcSuccess". Every ResultCode needs a matching
            // string resource. Otherwise getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            int iResourceId = mContext.getResources().getIdentifier(
                    "PhoneNumbersActivity_Errorcode_" + request.getResultCode().toString(), "string", mContext.getPackageName());
            String sResourceValue=mContext.getResources().getString(iResourceId);
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(sResourceValue);
            String sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage));

            Log.d("CLI","[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode().toString() + ", message: " + sAlert);

            Intent intent;

            // A success broadcast carries only the number and type ids, with no alert or title
            // text.
            if (request.getResultCode() == UserControl.VerificationRequest.ResultCode.rcSuccess) {
                intent = new Intent(sBroadCastId);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", request.getPhoneNumber());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", request.getType().getId());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", request.getType().getId());
            } else if (request.getResultCode() == UserControl.VerificationRequest.ResultCode.rcAlreadyVerified) {
                // An already verified number gets a separate "Done" broadcast with Success set to
                // true, whatever kind the original request was. Its title is replaced with the
                // verifying-code info header.
                sBroadCastId = "MobibleVoipApplication_Broadcast_Verification_Done";
                intent = new Intent(sBroadCastId);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", request.getPhoneNumber());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", request.getType().getId());
                intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", request.getResultCode().getId());
                sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
            } else {
                // This is final so the dialog button listeners can add extras and send it later,
                // after this method has returned.
                final Intent iIntent = new Intent(sBroadCastId);
                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", request.getPhoneNumber());
                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE" , request.getType().getId());
                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", request.getResultCode().getId());
                iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
                iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", request.getType().getId());

                Log.d("CLI","[AppUserControl] ShowAlertDialog + sTitle: " + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode());


                UserControl.VerificationRequest.ResultCode error = request.getResultCode();
                // For these auto-verify capacity errors the broadcast is sent at once. Pressing OK
                // sends it a second time, now marked as retry-later.
                if(     (error == UserControl.VerificationRequest.ResultCode.rcAutoverifyMaxAttemptsExceeded) ||
                        (error == UserControl.VerificationRequest.ResultCode.rcAutoverifyNoFreeLinenumber) ||
                        (error == UserControl.VerificationRequest.ResultCode.rcAutoverifyNoFreeCode)
                ){
                    // The phone type is overwritten before the first send, so both sends carry
                    // Mobile.
                    iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE" , ContactsControl.VoipClientContact.PhoneNr.PhoneType.Mobile);
                    ShowAlertDialog(sTitle, sAlert,
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The tag can be null, so it is checked first. The
                                            // retry-later broadcast only goes out if the
                                            // auto-verify screen is still on top when OK is
                                            // pressed.
                                            String sTopScreenName = BaseActivity.currentActivity.getCurrentFragmentTag();
                                            if( (sTopScreenName != null) &&
                                                    (sTopScreenName.contentEquals(AutoVerifyCallerIdFragment.class.getName()))
                                            ){
                                                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
                                                mContext.sendBroadcast(iIntent);
                                            }
                                        }
                                    }
                            )
                            ,
                            null

                    );

                    mContext.sendBroadcast(iIntent);
                }else if(error == UserControl.VerificationRequest.ResultCode.rcAccountUsernameVelocityExceeded){
                    // For velocity errors the broadcast is sent with no dialog.
                    mContext.sendBroadcast(iIntent);

                }else{
                    // For every other failure nothing is broadcast unless the user presses Retry.
                    // Cancel has no listener, so it only closes the dialog.
                    ShowAlertDialog(sTitle, sAlert,
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextRetry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", true);
                                            mContext.sendBroadcast(iIntent);
                                        }
                                    }
                            ),
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextCancel),
                                    null
                            )
                    );
                }


                Log.d("CLI","[AppUserControl] sendVerificationResult <" + sBroadCastId + ">, VALUE_VERIFICATION_RESULT_CODE: " +
                        request.getResultCode() + "phoneNumber: " + request.getPhoneNumber());
                // Returning here skips the common send below, because the failure branches send
                // their own broadcasts or none at all.
                return;
            }

            Log.d("CLI","[AppUserControl] SendBroadcast <" + sBroadCastId + ">, VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode());
            mContext.sendBroadcast(intent);
        }

    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference,
                                                                      int iAllowedTypesCount,
                                                                      VerificationType[] arrAllowedTypes) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:" + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);
        userAccountGetAllowedVerificationTypes(
                iSystemReference,
                iAllowedTypesCount,
                arrAllowedTypes
        );
    }

    /**
     * A failure here only clears the last request. Listeners receive no result.
     */
    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int systemReference, boolean allowed) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:" + systemReference + " bAllowed: " + allowed);
        userAccountGetAllowedAnonymousCallerId(systemReference,allowed);
    }

    /**
     * As with allowed types, the failure only clears the last request and nothing is delivered.
     */
    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int systemReference, int resultCode) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + systemReference + " resultCode: " + resultCode);
        lastVerificationRequest = null;
    }

    /**
     * On success the phone number is passed as empty and the parse expression is forwarded. On
     * failure the expression is null.
     */
    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression) {
        userAccountSMSRequestResult(
                iSystemReference,
                true,
                "",
                UserControl.VerificationRequest.ResultCode.rcSuccess.getId()
                ,
                parseExpression
        );
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
        userAccountSMSRequestResult(
                iSystemReference,
                false,
                phoneNumber,
                resultCode
                ,
                null
        );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
        userAccountNarratorRequestResult(
                iSystemReference,
                true,
                UserControl.VerificationRequest.ResultCode.rcSuccess.getId()
        );
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
        userAccountNarratorRequestResult(
                iSystemReference,
                false,
                resultCode
        );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        userAccountValidateRequestResult(
                iSystemReference,
                true,
                UserControl.VerificationRequest.ResultCode.rcSuccess.getId()
        );
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode) {
        userAccountValidateRequestResult(
                iSystemReference,
                false,
                resultCode
        );
        lastVerificationRequest = null;
    }

    /**
     * Each validation request owns one server reference. That reference is set only when the start
     * call succeeds.
     */
    private class ValidateRequest extends AppVerificationRequest {
        public ValidateRequest(VerificationRequestListener listener) {
            super(listener);
        }

        /**
         * Start resets finished, so the same object can be started again.
         */
        public void Start(String phonenumber, String validationCode) {
            finished = false;
            this.phoneNumber = phonenumber;
            // This one-element array is an out parameter that receives the server reference. A
            // return value of 0 means the request started.
            int[] resultRef = new int[1];
            if (UserAccount.getInstance().startValidateVerificationRequest(resultRef, phonenumber, validationCode) == 0) {
                this.requestReference = resultRef[0];
            } else {
                // If the start is rejected, the request finishes right away with rcSystemError,
                // and the listener still reports the result.
                finish(false, false, phonenumber, UserControl.VerificationRequest.ResultCode.rcSystemError);
            }
        }

        @Override
        public void cancel() {
            // The server is only asked to cancel when a reference was assigned. The local finish
            // always happens.
            if (requestReference != null) {
                UserAccount.getInstance().cancelValidateVerificationRequest(requestReference);
            }
            finish(false, false);
        }

        @Override
        public UserControl.VerificationRequest.Type getType() {
            return UserControl.VerificationRequest.Type.Validate;
        }
    }

    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyLineNumber) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + sAutoVerifyLineNumber);
        userAccountAutoVerifyRequestResult(iSystemReference, true, UserControl.VerificationRequest.ResultCode.rcSuccess.getId(), sAutoVerifyLineNumber);
    }

    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountAutoVerificationRequestFailed] resultCode: " + resultCode);
        userAccountAutoVerifyRequestResult(iSystemReference, false, resultCode, "");
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: " + sVerifiedPhonenumber);
        userAccountCallEndAutoVerifyRequestResult(iSystemReference,true ,UserControl.VerificationRequest.ResultCode.rcSuccess.getId(),sVerifiedPhonenumber );
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: " + phoneNumber + " resultCode: " + resultCode);
        userAccountCallEndAutoVerifyRequestResult(iSystemReference,true ,resultCode,phoneNumber );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:"  + iSystemReference);
        userAccountCancelAutoVerifyRequestResult(iSystemReference,true ,UserControl.VerificationRequest.ResultCode.rcSuccess.getId());
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:"  + iSystemReference + " resultCode: " + resultCode);
        userAccountCancelAutoVerifyRequestResult(iSystemReference,false ,resultCode);
        lastVerificationRequest = null;
    }

    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult locationResult) {
        return false;
    }

    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {

    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] systemReferences) {

    }

    /**
     * Only one banner mode holds data at a time. Each setter clears the other modes' data before
     * it sends the update broadcast, and receivers are expected to read the state again through
     * getCurrentBanner.
     */
    private class AppBanner implements Banner{
        private Type type=Type.None;
        private AppWebClientData webClientData=null;
        private HashMap<String,String> namedValues=new HashMap<>();

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public boolean isVisible() {
            // This is Type.None until showContent or thirdParty is called, and again after hide.
            return (type==Type.None);
        }

        @Override
        public AppWebClientData getWebClientData() {
            return webClientData;
        }

        @Override
        public String getThirdPartyExtraValue(String name) {
            if(namedValues != null)
                return namedValues.get(name);
            else
                return null;
        }

        public void hide() {
            type=Type.None;
            webClientData=null;
            namedValues.clear();
            sendNotification();
        }

        public void showContent(String baseUrl, String webContent) {
            type=Type.WebClient;
            webClientData=new AppWebClientData(baseUrl,webContent);
            namedValues.clear();
            sendNotification();
        }

        private class AppWebClientData implements WebClientData{
            private String baseUrl;
            private String webContentData;
            public AppWebClientData(String baseUrl,String webContentData){
                this.baseUrl=baseUrl;
                this.webContentData=webContentData;
            }

            @Override
            public String getBaseUrl() {
                return baseUrl;
            }

            @Override
            public String getWebContent() {
                return webContentData;
            }
        }

        /**
         * values must have at least as many entries as names. Otherwise an
         * ArrayIndexOutOfBoundsException is thrown after the old state has already been cleared,
         * and no notification is sent. Extra values are ignored. For a duplicate name, the last
         * value wins.
         */
        public void thirdParty(String[] names, String[] values) {
            type=Type.ThirdParty;
            webClientData=null;
            namedValues.clear();
            int i=0;
            for(String name : names){
                namedValues.put(name,values[i]);
                i++;
            }
            sendNotification();
        }

        /**
         * The broadcast carries no data. Receivers fetch the banner state themselves.
         */
        private void sendNotification(){
            mContext.sendBroadcast(new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE"));
        }
    }

    @Override
    public String getAdMobPublisherId() {
        return mContext.getResources().getString(R.string.AdMobPublisherId);
    }

    /**
     * The lock is held across read, copy and write, so two adds running at the same time cannot
     * drop each other's number. The lock is released in finally, even if reading or writing
     * throws.
     */
    public void addPhoneNumber(UserAccount.PhoneNumberType iPhoneNumberType, String sPhoneNr){

        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try{

            UserAccount.PhoneNumberInfo pni = GetPhoneNumberInfo();

            // The new list is one slot longer than the current list. For example, with 2 existing
            // entries the array has length 3, indexes 0 and 1 are copied, and index 2 holds the
            // new number. Nothing checks for duplicates, so adding the same number twice stores it
            // twice.
            UserAccount.PhoneInfo[] phoneNumbers = new UserAccount.PhoneInfo[pni.phoneVerifyInfoList.size() + 1];



            int i;
            // The existing entries keep their order, and the new number always comes last.
            for (i = 0; i < phoneNumbers.length; i++) {
                if(i == phoneNumbers.length-1)
                    phoneNumbers[i] = new UserAccount.PhoneInfo(iPhoneNumberType, sPhoneNr);
                else
                    phoneNumbers[i] = pni.phoneVerifyInfoList.get(i).phoneInfo;
            }
            Log.d("USERCTRL", "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()["+phoneNumbers.length+"], number[0]: " + phoneNumbers[phoneNumbers.length-1].phoneNr);

            SetPhoneNumbers(phoneNumbers, false);
        }
        finally{
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
}
