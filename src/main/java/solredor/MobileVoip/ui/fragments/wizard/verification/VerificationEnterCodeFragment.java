/*
 * Runs the code-entry step of a phone verification wizard inside a parent wizard fragment, which
 * supplies the phone number, its type and the chosen method. For the text-message and phone-call
 * methods it runs a countdown before the Resend or Redial button is enabled. The remaining
 * milliseconds are kept in the fragment arguments, so the countdown resumes after a pause or
 * recreation. Submitting hands the typed code to the user control as a validation request.
 * Broadcasts about verification and validation requests then call update, which turns a finished
 * result into a verification-done broadcast. Most reads and changes of user control state sit
 * between CLock myLock and myUnlock calls.
 */
package solredor.MobileVoip.ui.fragments.wizard.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class VerificationEnterCodeFragment extends BaseFragment {
    /**
     * Set in onAttach and cleared in onDetach. onCreateView, the click handlers and the result
     * handlers all dereference it, so they assume the fragment is attached.
     */
    private VerificationWizardDetailFragment mParent = null;
    private TextView mTextViewTopInfo;
    private TextView mTextViewExtraInfo;
    private EditText mEditTextVerifyCode;
    private Button mButtonResend;
    private Button mButtonRedial;
    private Button mButtonSubmit;
    /**
     * A single reference shared by the text-message and phone-call countdowns. onFinish sets it
     * back to null once a countdown ends.
     */
    private CountDownTimer mCountDownTimer;
    private ProgressDialog mProgressDialog;
    /**
     * The last validation request already acted on. update compares it by reference so that each
     * finished request is reported once.
     */
    private UserControl.VerificationRequest mValidationRequest;
    /**
     * Remaining countdown time in milliseconds. A value of 0 means the countdown has ended and the
     * Resend or Redial button is enabled.
     */
    private long mSmsVerifyTimerValue = 0;
    private long mPhoneVerifyTimerValue = 0;

    @SuppressWarnings("unused")
    public VerificationEnterCodeFragment() {

        // Creates an arguments bundle up front, so onPause always has one to write the timer
        // values into and onCreateView can read them back.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }


    public static int getLayoutIds() {
        return  R.layout.wizard_fragment_verification_entercode;
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onViewCreated(View, Bundle)}.
     * <p>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutIds(), container, false);

        // A new view starts with no handled validation request. The switch below records one for
        // the phone-call and validate methods.
        mValidationRequest = null;


        mTextViewTopInfo = (TextView) view.findViewById(R.id.TextView_TopInfo);
        mTextViewExtraInfo = (TextView) view.findViewById(R.id.TextView_ExtraInfo);
        mEditTextVerifyCode = (EditText) view.findViewById(R.id.Input_VerifyCode);
        mButtonResend = (Button) view.findViewById(R.id.Button_Resend);
        mButtonRedial = (Button) view.findViewById(R.id.Button_Redial);
        mButtonSubmit = (Button) view.findViewById(R.id.Button_SubmitVerifyCode);

        // Falls back to the arguments that onPause filled, so a fragment returning from a pause
        // resumes its countdowns. On first display neither key exists, and the defaults are 20000
        // ms for text messages and 30000 ms for calls.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            mSmsVerifyTimerValue = savedInstanceState.getLong("SmsTimerValue", 20000);
            mPhoneVerifyTimerValue = savedInstanceState.getLong("PhoneTimerValue", 30000);
        }
        switch (mParent.getVerificationType()) {
            case Text:

                mTextViewTopInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoSMS));
                mTextViewExtraInfo.setVisibility(View.VISIBLE);
                mButtonResend.setEnabled(false);
                mButtonResend.setVisibility(View.VISIBLE);

                // Any remaining time shows the progress dialog and restarts the countdown; for
                // example, 20000 ms gives about twenty one-second ticks. A stored 0 means the
                // countdown already ended, so Resend is enabled at once.
                if (mSmsVerifyTimerValue > 0) {
                    showProgress();
                    startDialogSmsTimer(mSmsVerifyTimerValue);
                } else {
                    mButtonResend.setEnabled(true);
                }

                // This text is formatted with the stored millisecond count. Each timer tick later
                // rewrites it using whole seconds.
                mTextViewExtraInfo.setText(String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo), mSmsVerifyTimerValue));
                break;

            case PhoneCall:
                mTextViewTopInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoPhone));
                mTextViewExtraInfo.setVisibility(View.VISIBLE);
                mButtonRedial.setVisibility(View.VISIBLE);
                mButtonRedial.setEnabled(false);

                if (mPhoneVerifyTimerValue > 0) {
                    startDialogPhoneTimer(mPhoneVerifyTimerValue);
                } else {
                    mButtonRedial.setEnabled(true);
                }
                mTextViewExtraInfo.setText(String.format(Locale.US, getResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo), mPhoneVerifyTimerValue));

                // Recording the current last validation request marks it as handled. Because of
                // this, update does not report a result that was already finished before this
                // screen appeared.
                CLock.getInstance().myLock();
                mValidationRequest = this.getApp().mUserControl.GetLastValidationRequest();
                CLock.getInstance().myUnlock();

                break;

            // Here the user already holds a code, so no countdown runs and neither Resend nor
            // Redial is made visible.
            case Validate:
                mTextViewTopInfo.setText(getBaseResources().getString(R.string.EnterVerificationCodeActivity_InfoAlreadyCode));

                CLock.getInstance().myLock();
                mValidationRequest = this.getApp().mUserControl.GetLastValidationRequest();
                CLock.getInstance().myUnlock();

                break;

            default:
                break;

        }
        // Sends a click analytics event and then submits the code. The finally block releases the
        // lock even if either step throws.
        mButtonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActCode),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            (long)1);

                    submitCode();
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
        // Redial starts a new call request for the parent's number and disables the button. A
        // fresh 30-second countdown re-enables it.
        mButtonRedial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActRedial),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            (long)1);

                    getApp().mUserControl.StartNarratorRequest(mParent.getPhoneNumber());
                    mButtonRedial.setEnabled(false);
                    startDialogPhoneTimer(30000);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        // Resend restarts the SMS retriever client for the number and disables the button. The
        // progress dialog and a 20-second countdown run until the button is enabled again.
        mButtonResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLock.getInstance().myLock();
                try {
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActResend),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            (long)1);

                    getApp().mUserControl.StartSMSRetrieverClient(mParent.getPhoneNumber());
                    mButtonResend.setEnabled(false);
                    showProgress();
                    startDialogSmsTimer(20000);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });

        return view;

    }


    /**
     * Called when the Fragment is no longer resumed. Stores the timer
     * values in the arguments and removes the progress dialog.
     */
    @Override
    public void onPause() {
        // Stores the remaining times in the arguments so the next onCreateView resumes the
        // countdowns. The dialog is dismissed and dropped, and a later showProgress builds a new
        // one.
        saveTimerValues(getArguments());
        clearProgress();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also written into the saved state. onCreateView reads this bundle before it falls back
        // to the arguments.
        saveTimerValues(outState);
    }

    private void saveTimerValues(Bundle bundle) {
        if (bundle != null) {
            bundle.putLong("SmsTimerValue", mSmsVerifyTimerValue);
            bundle.putLong("PhoneTimerValue", mPhoneVerifyTimerValue);
        }
    }

    /**
     * Called when the Fragment's View has been detached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CLock.getInstance().myLock();
        try {
            // Stops ticks that would otherwise write into released views. When no timer is held
            // (never started, or cleared in onFinish), the call throws and the catch block ignores
            // it.
            mCountDownTimer.cancel();
        } catch (Throwable e) {
            // no timer running
        }
        CLock.getInstance().myUnlock();
    }

    private void submitCode() {
        String verifyCode = mEditTextVerifyCode.getText().toString();

        // Check that a code was entered and a phone number is known.
        if (verifyCode.length() == 0 || mParent.getPhoneNumber() == null) {
            // balloon message
            getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.EnterVerificationCodeActivity_MissingFields), Toast.LENGTH_LONG, Gravity.CENTER);
            // Moves focus back to the code field so the user can type the missing code.
            mEditTextVerifyCode.requestFocus();
            return;
        }

        // Hide virtual keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard once the input has passed the check above.
        imm.hideSoftInputFromWindow(mEditTextVerifyCode.getWindowToken(), 0);


        CLock.getInstance().myLock();
        try {
            // Clearing the handled request makes update report the next finished validation
            // request the user control holds.
            mValidationRequest = null;
            getApp().mUserControl.StartValidateRequest(mParent.getPhoneNumber(), mEditTextVerifyCode.getText().toString());
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void showProgress() {
        // Builds the dialog only once per show cycle. Its message includes the parent's phone
        // number. The back key can cancel it, but touching outside cannot.
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);

            mProgressDialog.setTitle(getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressTitle));
            mProgressDialog.setMessage(String.format(Locale.US, getBaseResources().getString(R.string.EnterVerificationCodeActivity_ProgressMessage), mParent.getPhoneNumber()));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
        // A dialog that was cancelled with the back key keeps its reference and is only re-shown
        // here, not rebuilt.
        if(mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void clearProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Dropping the reference makes the next showProgress build a new dialog with the
            // current phone number.
            mProgressDialog = null;
        }
    }

    private void startDialogSmsTimer(long miliSeconds) {

        // Ticks every 1000 ms. Each tick stores the remaining milliseconds so onPause can save
        // them, and shows whole seconds; for example, 14500 ms displays as 14.
        mCountDownTimer = new CountDownTimer(miliSeconds, 1000) {
            @Override
            public void onTick(long miliSecond) {
                // This built-in text is used if the resource lookup below throws.
                String strTitle = "Still no text message (SMS)? Please use the \\‘resend\\’ button after %d seconds to request another verification code by text message (SMS).";
                mSmsVerifyTimerValue = miliSecond;
                try {
                    strTitle = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                } catch (Exception e) {
                    Log.e("VERIFY", "Error: " + e.getMessage());
                }
                mTextViewExtraInfo.setText(String.format(Locale.US, strTitle, mSmsVerifyTimerValue / 1000));
            }

            @Override
            public void onFinish() {
                String strTitle = "Still no text message (SMS)? Please use the \\‘resend\\’ button after %d seconds to request another verification code by text message (SMS).";
                CLock.getInstance().myLock();
                try {
                    // Clears the shared reference so onDestroyView has nothing left to cancel.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer = null;
                    }
                    mButtonResend.setEnabled(true);
                    // Setting the value to 0 makes a later onCreateView enable Resend immediately
                    // instead of restarting the countdown.
                    mSmsVerifyTimerValue = 0;
                    strTitle = getBaseResources().getString(R.string.EnterVerificationCodeActivity_ResendInfo);
                    clearProgress();
                } catch (Exception e) {
                    Log.e("VERIFY", "Error: " + e.getMessage());
                } finally {
                    // Runs even if an earlier step threw. The value is 0 by now, so the text shows
                    // 0 seconds.
                    mTextViewExtraInfo.setText(String.format(Locale.US, strTitle, mSmsVerifyTimerValue));
                    CLock.getInstance().myUnlock();
                }
                // Called again after the lock is released, so the dialog is dismissed even when
                // the try block threw before its own clearProgress.
                clearProgress();
            }
        }.start();
    }

    private void startDialogPhoneTimer(long miliSeconds) {

        // Works like the text-message countdown but shows no progress dialog. On finish it enables
        // Redial instead.
        mCountDownTimer = new CountDownTimer(miliSeconds, 1000) {

            @Override
            public void onTick(long miliSecond) {
                String strTitle = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
                mPhoneVerifyTimerValue = miliSecond;
                try {
                    strTitle = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
                } catch (Exception e) {
                    Log.e("VERIFY", "Error: " + e.getMessage());
                }
                // Converts milliseconds to whole seconds by integer division; for example, 29999
                // ms shows 29.
                mTextViewExtraInfo.setText(String.format(Locale.US, strTitle, mPhoneVerifyTimerValue / 1000));
            }

            @Override
            public void onFinish() {
                String strTitle = "Did something go wrong during the call? Please use the redial button after %d seconds to request another verification code by phone call";
                CLock.getInstance().myLock();
                try {
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer = null;
                    }
                    mButtonRedial.setEnabled(true);
                    // A stored 0 lets onCreateView enable Redial right away on the next display.
                    mPhoneVerifyTimerValue = 0;
                    strTitle = getBaseResources().getString(R.string.EnterVerificationCodeActivity_RedialInfo);
                } catch (Exception e) {
                    Log.e("VERIFY", "Error: " + e.getMessage());
                } finally {
                    mTextViewExtraInfo.setText(String.format(Locale.US, strTitle, mPhoneVerifyTimerValue));
                    CLock.getInstance().myUnlock();
                }
            }

        }.start();
    }

    /**
     *
     * Register broadcast events we are interested in.
     *
     * @param receiver List of broadcastevents we are interested in.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription receiver) {
        // Changes to verification and validation requests both lead to the same update check.
        receiver.Add("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                update();
            }
        });

        receiver.Add("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                update();
            }
        });

        // Passes the retrieved SMS text straight to the user control. No lock is taken here.
        receiver.Add(SmsRetriever.SMS_RETRIEVED_ACTION, new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                getApp().mUserControl.onSmsReceived(intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE));
            }
        });

        // Base class subscriptions are added after this fragment's own.
        super.registerBroadcastReceivers(receiver);
    }

    /**
     *
     * Handles updates of the verification and validation requests.
     *
     */
    private void update() {
        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try {

            // Both requests are fetched under the same lock, so they come from one consistent
            // moment.
            UserControl.VerificationRequest verificationRequest = getApp().mUserControl.GetLastVerificationRequest();
            UserControl.VerificationRequest validationRequest = getApp().mUserControl.GetLastValidationRequest();

            // validation check is done
            if (validationRequest != null && (mValidationRequest == null || mValidationRequest != validationRequest) && validationRequest.isFinished()) {

                // Recorded before acting, so later update calls skip this request.
                mValidationRequest = validationRequest;

                // cleanup in progress display (if any)
                clearProgress();

                if (validationRequest.isSuccess()) {
                    verificationSuccess(validationRequest.getResultCode());
                } else {
                    verificationFailed(validationRequest.getResultCode(), validationRequest.getPhoneNumber());
                }

            }

            // verification check failed
            if (verificationRequest != null && verificationRequest.isFinished() && !verificationRequest.isSuccess()) {

                // Failed verification requests are not deduplicated. Each update call made while
                // such a request is held reports it again.
                verificationFailed(verificationRequest.getResultCode(), verificationRequest.getPhoneNumber());

            }

        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Rebuilds the phone number list from the user control and sets the newest entry's type from
     * the parent. It saves the list, then broadcasts success with the number, type and result
     * code.
     */
    public void verificationSuccess(UserControl.VerificationRequest.ResultCode resultCode) {
        CLock.getInstance().myLock();
        try {

            UserAccount.PhoneNumberInfo info = getApp().mUserControl.GetPhoneNumberInfo();
            // An empty verify list gives a zero-length array. The loop is then skipped and an
            // empty list is saved.
            UserAccount.PhoneInfo[] phoneNumbers = new UserAccount.PhoneInfo[info.phoneVerifyInfoList.size()];

            for (int i = 0; i < phoneNumbers.length; i++) {
                phoneNumbers[i] = info.phoneVerifyInfoList.get(i).phoneInfo;
                // new number is at the back, set its type
                if (i == phoneNumbers.length - 1) {
                    // The newly verified number is expected at the end of the list, so only the
                    // last entry takes the type chosen in the wizard.
                    phoneNumbers[i].phoneNrType = mParent.getPhoneNumberType();
                }
            }

            getApp().mUserControl.SetPhoneNumbers(phoneNumbers, true);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // The broadcast is sent after the lock is released.
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", mParent.getPhoneNumber());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mParent.getPhoneNumberType().getId());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getId());
        getBaseActivity().sendBroadcast(intent);
    }

    /**
     * Handle a verification failed.
     *
     * @param resultCode result code of the failed request
     * @param phoneNumber phone number of the failed request
     */
    private void verificationFailed(UserControl.VerificationRequest.ResultCode resultCode, String phoneNumber) {


        // An invalid code leaves the user on this screen to retype it, so no broadcast is sent.
        if (resultCode != UserControl.VerificationRequest.ResultCode.rcValidateInvalidCode) {
            boolean bCleanBackstack = false;
            boolean bRemoveNumber = true;
            // A velocity lock on the account ends handling here without any broadcast.
            if (resultCode == UserControl.VerificationRequest.ResultCode.rcAccountLockVelocityExceeded) {
                // account locked, nothing to do
                return;

            } else if (resultCode == UserControl.VerificationRequest.ResultCode.rcAlreadyVerified
                    || resultCode == UserControl.VerificationRequest.ResultCode.rcAccountUsernameVelocityExceeded
                    || resultCode == UserControl.VerificationRequest.ResultCode.rcAccountCliVelocityExceeded) {
                // clean the backstack
                bCleanBackstack = true;
                // do NOT remove number
                bRemoveNumber = false;
            } else {

                // pop back to verification list (start point)
                try {
                    // Any other failure sends the wizard back toward adding the caller ID. Errors
                    // from the fragment manager are logged and ignored.
                    FragmentManager fragmentManager = mParent.getChildFragmentManager();

                    // remove all fragments on top of the add callerid fragment (if any exists)
                    if (fragmentManager.findFragmentByTag(AddCallerIDEnterInformationFragment.class.getName()) != null) {
                        // A flag of 0 pops down to the add-caller-ID entry but keeps that entry.
                        fragmentManager.popBackStack(AddCallerIDEnterInformationFragment.class.getName(), 0);
                    } else if (fragmentManager.findFragmentByTag(VerificationSelectMethodFragment.class.getName()) != null) {
                        // remove the select method fragment as well and restart adding the caller id
                        fragmentManager.popBackStack(VerificationSelectMethodFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // The select-method entry was popped inclusively, so adding the caller ID
                        // starts over.
                        mParent.addCallerId(true);
                    }

                } catch (Exception e) {
                    Log.e("VERIFY", "Error: " + e.getMessage());
                }
            }

            // The broadcast tells the receiver whether to clear the back stack and whether to
            // remove the number. The already-verified and velocity cases keep the number; every
            // other failure removes it.
            Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", bCleanBackstack);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", bRemoveNumber);
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", mParent.getPhoneNumber());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mParent.getPhoneNumberType().getId());
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getId());

            getBaseActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast fails if the parent fragment is not a VerificationWizardDetailFragment.
        mParent = (VerificationWizardDetailFragment)getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so nothing keeps the detached parent.
        mParent=null;
    }

}
