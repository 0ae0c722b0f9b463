/*
 * Shows the verification step where the user picks how to verify a phone number: SMS, phone call,
 * an existing code, or SIM auto-verify. The parent wizard fragment, found on attach, supplies the
 * number and receives the chosen type. Which options are visible comes from a private preferences
 * store that is reloaded on every resume and whenever the types-changed broadcast arrives; the
 * code-entry option is always added, and SIM auto-verify is added when a SIM is present. Each
 * option's click handler starts its server request under the global CLock, logs an analytics event
 * and then advances the parent wizard.
 */
package solredor.MobileVoip.ui.fragments.wizard.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.HashMap;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class VerificationSelectMethodFragment extends BaseFragment {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached; every handler and lifecycle method below dereferences it.
     */
    private VerificationWizardDetailFragment mParent = null;
    private SharedPreferences mAllowedVerifyTypePreferences;
    /**
     * Static, so the loaded map is shared by every instance of this fragment and replaced as a
     * whole on each reload.
     */
    private static HashMap<String, Boolean> mAllowedVerificationTypes;
    /**
     * Null until getStoredResult finds the preferences; setSelectionTypes unboxes it, so that
     * method must run after getStoredResult.
     */
    private Boolean mAllowedVerifyTypesAvailable;
    private RelativeLayout mLayoutSelectionText;
    private RelativeLayout mLayoutSelectionPhoneCall;
    private RelativeLayout mLayoutSelectionHaveACode;
    private RelativeLayout mLayoutSelectionSIM;
    private ImageView mIvSelectionText;
    private ImageView mIvSelectionPhoneCall;
    private ImageView mIvSelectionHaveCode;
    private TextView mTextViewSMS;
    private TextView mTextViewPhone;
    private TextView mTextViewHaveCode;
    private TextView mTextViewSIM;
    private TextView mTextViewPhoneNumber;

    public VerificationSelectMethodFragment() {
        mParent = null;
    }

    /**
     * Static so the layout id can be read without an instance.
     */
    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_selectmethod;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutIds(), container, false);
        mLayoutSelectionText = (RelativeLayout) view
                .findViewById(R.id.RelLayoutVerificationTypeSelectionText);
        mLayoutSelectionPhoneCall = (RelativeLayout) view
                .findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        mLayoutSelectionHaveACode = (RelativeLayout) view
                .findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
        mLayoutSelectionSIM = (RelativeLayout) view.
                findViewById(R.id.RelLayoutVerificationTypeSelectionSIM);

        mTextViewSMS = (TextView) view
                .findViewById(R.id.txtSMS);
        mTextViewPhone = (TextView) view
                .findViewById(R.id.txtPhonecall);
        mTextViewHaveCode = (TextView) view
                .findViewById(R.id.txtHaveCode);
        mTextViewSIM = (TextView) view.
                findViewById(R.id.txtSIM);
        mTextViewPhoneNumber = (TextView) view
                .findViewById(R.id.TextViewPhoneNumberToVerify);

        mIvSelectionText = (ImageView) view.findViewById(R.id.ButtonVerificationTypeSelectionText);
        // Each option icon is tinted with the same content colour resolved from the hosting
        // activity.
        mIvSelectionText.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        mIvSelectionPhoneCall = (ImageView) view.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
        mIvSelectionPhoneCall.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        mIvSelectionHaveCode = (ImageView) view.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
        mIvSelectionHaveCode.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        mLayoutSelectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four handlers do nothing while the parent has no number, so a tap before a
                // number is set is ignored.
                if (null != mParent.getPhoneNumber()) {
                    // verification type text   
                    mParent.addPhoneNumber();
                    // The SMS retriever is started while holding the global lock; the finally
                    // block releases it even if the start call throws, so later lockers are not
                    // blocked.
                    CLock.getInstance().myLock();
                    try {
                        getApp().mUserControl.StartSMSRetrieverClient(mParent.getPhoneNumber());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    // Counts one click under the caller-ID category; the label, action and
                    // category are read from string resources on each click.
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyText),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    // Text, phone-call and have-code options all move the parent to its enter-code
                    // step, differing only in the type recorded.
                    displayEnterCodeFragment(UserControl.VerificationRequest.Type.Text);
                }

            }
        });

        mLayoutSelectionPhoneCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //verification type phone call
                if (null != mParent.getPhoneNumber()) {
                    CLock.getInstance().myLock();
                    try {
                        // Unlike the SMS handler, here the number is also added inside the locked
                        // section.
                        mParent.addPhoneNumber();
                        getApp().mUserControl.StartNarratorRequest(mParent.getPhoneNumber());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    displayEnterCodeFragment(UserControl.VerificationRequest.Type.PhoneCall);
                }
            }
        });

        mLayoutSelectionHaveACode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing have a code Fragment
                if (null != mParent.getPhoneNumber()) {
                    // No request is sent for this option; it only records the number and jumps to
                    // code entry.
                    mParent.addPhoneNumber();
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    displayEnterCodeFragment(UserControl.VerificationRequest.Type.Validate);
                }

            }
        });

        mLayoutSelectionSIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // verification type auto verify
                if (null != mParent.getPhoneNumber()) {
                    mParent.addPhoneNumber();
                    CLock.getInstance().myLock();
                    try {
                        // Auto-verify takes no number argument, unlike the SMS and phone-call
                        // requests.
                        getApp().mUserControl.StartAutoVerifyRequest();
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifySIM),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    // Only records the AutoVerify type on the parent and does not call
                    // verificationEnterCode, so the wizard is not advanced from here.
                    displayAutoVerifyFragment(UserControl.VerificationRequest.Type.AutoVerify);
                }
            }
        });

        // The store is private to the app; its entries are read by getStoredResult as type-name to
        // allowed flags.
        mAllowedVerifyTypePreferences = getContext().getSharedPreferences("allowed_types",
                getContext().MODE_PRIVATE);

        // Get the allowed verification types
        getApp().mUserControl.GetAllowedVerificationTypesRequest(mParent.getPhoneNumber());

        // The options are not shown or hidden yet; that happens in onResume once the stored types
        // are loaded.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String phoneNumberToVerify = mParent.getPhoneNumber();
        // An empty number leaves whatever text the view already has.
        if (phoneNumberToVerify != null && !phoneNumberToVerify.isEmpty()) {
            mTextViewPhoneNumber.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify)
                    + "  " + phoneNumberToVerify);
        }
    // Reload before applying visibility, since setSelectionTypes depends on the fields this call
    // fills.
    getStoredResult();
    setSelectionTypes();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription availableBroadcasts) {
        // The verification types changed.
        availableBroadcasts.Add("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {

                // Same reload-then-apply pair as onResume, so the options follow the latest stored
                // types without waiting for a resume.
                getStoredResult();
                setSelectionTypes();
            }
        });
    }

    /**
     * Shows or hides each option's row and caption from the loaded map.
     */
    private void setSelectionTypes() {
        if (mAllowedVerifyTypesAvailable) {
            // Enable text.
            try {
                // A key missing from the map gives null, and comparing null with true unboxes it
                // and throws a NullPointerException; the catch below then hides the option, so
                // absent types are treated like false ones.
                if (true == mAllowedVerificationTypes.get(VerificationType.VerifyType.tpSms.toString())) {
                    mLayoutSelectionText.setVisibility(View.VISIBLE);
                    mTextViewSMS.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSelectionText.setVisibility(View.GONE);
                    mTextViewSMS.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                mLayoutSelectionText.setVisibility(View.GONE);
                mTextViewSMS.setVisibility(View.GONE);
            }

            try {
                // Enable phone call.
                if (true == mAllowedVerificationTypes.get(VerificationType.VerifyType.tpNarrator.toString())) {
                    mLayoutSelectionPhoneCall.setVisibility(View.VISIBLE);
                    mTextViewPhone.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSelectionPhoneCall.setVisibility(View.GONE);
                    mTextViewPhone.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                mLayoutSelectionPhoneCall.setVisibility(View.GONE);
                mTextViewPhone.setVisibility(View.GONE);
            }

            try {
                // Enable have code.
                if (true == mAllowedVerificationTypes.get(VerificationType.VerifyType.tpHaveCode.toString())) {
                    mLayoutSelectionHaveACode.setVisibility(View.VISIBLE);
                    mTextViewHaveCode.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSelectionHaveACode.setVisibility(View.GONE);
                    mTextViewHaveCode.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                mLayoutSelectionHaveACode.setVisibility(View.GONE);
                mTextViewHaveCode.setVisibility(View.GONE);
            }

            try {
                // Enable selection via SIM.
                if (true == mAllowedVerificationTypes.get(VerificationType.VerifyType.tpAutoVerify.toString())) {
                    mLayoutSelectionSIM.setVisibility(View.VISIBLE);
                    mTextViewSIM.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSelectionSIM.setVisibility(View.GONE);
                    mTextViewSIM.setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                mLayoutSelectionSIM.setVisibility(View.GONE);
                mTextViewSIM.setVisibility(View.GONE);
            }

        } else {
            // disable all page
            mLayoutSelectionText.setVisibility(View.GONE);
            mLayoutSelectionPhoneCall.setVisibility(View.GONE);
            mLayoutSelectionHaveACode.setVisibility(View.GONE);
            mLayoutSelectionSIM.setVisibility(View.GONE);
        }
    }

    /**
     * Records the chosen type on the parent first, then asks it to show the code-entry step, so
     * that step can read the type.
     */
    private void displayEnterCodeFragment(UserControl.VerificationRequest.Type type) {
        mParent.setVerificationType(type);
        mParent.verificationEnterCode();
    }

    private void displayAutoVerifyFragment(UserControl.VerificationRequest.Type type) {
        mParent.setVerificationType(type);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is hosted anywhere other than a
        // VerificationWizardDetailFragment.
        mParent = (VerificationWizardDetailFragment) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the parent.
        mParent = null;
    }

    public void updateVerificationNumber(String phoneNumber) {
        // The view exists only after onCreateView, so calls made earlier are ignored; unlike
        // onResume, an empty number is still written.
        if (null != mTextViewPhoneNumber) {
            mTextViewPhoneNumber.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify)
                    + "  " + phoneNumber);
        }
    }
    private void getStoredResult() {
        if (null != mAllowedVerifyTypePreferences) {
            // Marks types as available whenever the store exists, even if it holds no entries.
            mAllowedVerifyTypesAvailable = true;
            // Replaces the shared map with every stored entry; the two puts below then add to that
            // map.
            mAllowedVerificationTypes = (HashMap<String, Boolean>) mAllowedVerifyTypePreferences.getAll();
            if (isSimAvailable(getContext()) == true) {
                // Any SIM state other than absent enables auto-verify. Example: stored {sms: true}
                // with a SIM present gives three entries, sms, auto-verify and have-code, and the
                // log reports total types: 3.
                mAllowedVerificationTypes.put(VerificationType.VerifyType.tpAutoVerify.toString(), true);
            }
            // Added after the stored entries, so it overrides a stored false for this type.
            mAllowedVerificationTypes.put(VerificationType.VerifyType.tpHaveCode.toString(), true);
            // isSimAvailable is queried a second time here just for the log line.
            solredor.MobileVoip.logging.Log.d("VERIFYFRAGM", "[VerificationSelectMethodFragment:getStoredResult] total types: " +
                    mAllowedVerificationTypes.size() + ", SIM supported: " + isSimAvailable(getContext()));
        }
    }

    private void cleanStoredResult() {
        // Empties the allowed-types store; commit writes synchronously and returns only when the
        // write finishes.
        SharedPreferences.Editor myEditor = mAllowedVerifyTypePreferences.edit();
        myEditor.clear()
                    .commit();
    }
    public static boolean isSimAvailable(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Treats every state except absent, including unknown or locked states, as a SIM being
        // available.
        return (manager.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
    }
}
