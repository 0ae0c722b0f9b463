/*
 * Shows the two legs, A and B, of a phone-to-phone callback call: number, state, connected time
 * and optional charge and setup fee for each side. Every refresh goes through updateState, which
 * reads GetPhone2PhoneInformation while holding the shared CLock. It runs on resume and on each
 * UPDATE or END broadcast. When that information is null, or the user ends the call, Finish
 * cancels the callback notification and schedules a single delayed StopCallActivity. The flags
 * mStopping and m_bEndingCall are shared between the end button, Finish and FinishRunnable so that
 * ending happens once until the runnable resets them.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.NonWidgets.CallTypeFabButtons;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class ActiveCallbackDetailFragment extends BaseFragment {

    private TextView mP2P_TextViewCallNumpadPhoneNumber;
    private TextView mTextViewPhoneNumberA;
    private TextView mTextViewCallStateA;
    private TextView mTextViewDurationA;
    private TextView mTextViewChargeA;
    private TextView mTextViewSetupFeeA;
    private TextView mTextViewPhoneNumberB;
    private TextView mTextViewCallStateB;
    private TextView mTextViewDurationB;
    private TextView mTextViewChargeB;
    private TextView mTextViewSetupFeeB;
    /**
     * Set by the first end-call tap so that further taps do nothing; cleared only when
     * FinishRunnable runs.
     */
    private boolean mStopping = false;
    /**
     * True while a FinishRunnable is pending, so repeated Finish calls post it only once.
     */
    private boolean m_bEndingCall = false;
    /**
     * The no-argument Handler posts to the Looper of the thread that creates the fragment.
     */
    private Handler mFinishHandler = new Handler();

    private Runnable FinishRunnable = new Runnable() {
        public void run() {
            // Stops the call activity first, then clears both flags so that a later call can be
            // ended and finished again.
            CallControl.getInstance().StopCallActivity((BaseActivity) getActivity());
            mStopping = false;
            m_bEndingCall = false;
        }
    };

    private CallTypeFabButtons mCallTypeFabButtons;

    public static int getLayoutIds() {
        return R.layout.detail_fragment_callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("FRAGMENT", "onCreateView ActiveCallBack");

        View result = inflater.inflate(getLayoutIds(), container, false);
        mP2P_TextViewCallNumpadPhoneNumber = result.findViewById(R.id.p2p_textviewcallnumpadtelephonenumber);
        // The numpad number view is optional: it is filled only if the layout has it. The A and B
        // views are used without a check, so the layout must contain all of them.
        if (mP2P_TextViewCallNumpadPhoneNumber != null)
            mP2P_TextViewCallNumpadPhoneNumber.setText("");
        // Set Details for Person A
        mTextViewPhoneNumberA = result.findViewById(R.id.textviewtelephonenumberPh2PhA);
        mTextViewCallStateA = result.findViewById(R.id.textviewcallstatePh2PhA);
        mTextViewDurationA = result.findViewById(R.id.textviewdurationPh2PhA);
        mTextViewChargeA = result.findViewById(R.id.textviewCallingChargePh2PhA);
        mTextViewSetupFeeA = result.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
        // Charge and setup fee stay hidden until updateState finds a Charge for that side.
        mTextViewChargeA.setVisibility(View.GONE);
        mTextViewSetupFeeA.setVisibility(View.GONE);
        mTextViewPhoneNumberA.setText("");
        mTextViewCallStateA.setText("");
        mTextViewDurationA.setText("");
        mTextViewChargeA.setText("");
        mTextViewSetupFeeA.setText("");
        // Set Details for Person B
        mTextViewPhoneNumberB = result.findViewById(R.id.textviewtelephonenumberPh2PhB);
        mTextViewCallStateB = result.findViewById(R.id.textviewcallstatePh2PhB);
        mTextViewDurationB = result.findViewById(R.id.textviewdurationPh2PhB);
        mTextViewChargeB = result.findViewById(R.id.textviewCallingChargePh2PhB);
        mTextViewSetupFeeB = result.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        mTextViewChargeB.setVisibility(View.GONE);
        mTextViewSetupFeeB.setVisibility(View.GONE);
        mTextViewPhoneNumberB.setText("");
        mTextViewCallStateB.setText("");
        mTextViewDurationB.setText("");
        mTextViewChargeB.setText("");
        mTextViewSetupFeeB.setText("");

        FloatingActionButton fabEndCall = result.findViewById(R.id.fab_end_call);
        fabEndCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mStopping) {
                    mStopping = true;
                    // The call is ended and the views updated while CLock is held. The finally
                    // block releases it even if ending throws, and Finish runs only after the
                    // unlock.
                    CLock.getInstance().myLock();
                    Debug.EnterFunction();
                    try {
                        getApp().mCommunicationControl.EndPhone2PhoneCall();
                        // If the call information is already null at this point, updateState calls
                        // Finish itself. The Finish below then only cancels the notification
                        // again, because m_bEndingCall blocks a second post.
                        updateState();
                        getBaseActivity().removeActiveCallFragment();
                    } finally {
                        Debug.ExitFunction();
                        CLock.getInstance().myUnlock();
                    }
                    Finish();
                }
            }
        });
        FloatingActionButton fabHideView = result.findViewById(R.id.fab_hide_active_call);
        fabHideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands off to the activity's back handling; this button does not end the call
                // itself.
                getActivity().onBackPressed();
            }
        });

        final FloatingActionButton fabSelectedCallType = result.findViewById(R.id.fab_selected_call_type);
        fabSelectedCallType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCallTypeFabButtons is assigned only after this listener is set, which is safe
                // because a click can happen only after onCreateView returns.
                int id = mCallTypeFabButtons.getCallType();
                mCallTypeFabButtons.showBottomSheetCallTypeInfo(id, true);
            }
        });

        mCallTypeFabButtons = new CallTypeFabButtons(this);
        mCallTypeFabButtons.setupBottomSheet(result);

        // The selected-call-type button is hidden for the SipGo and Callmi application types.
        if(fabSelectedCallType != null && (getApp().mUserControl.GetApplicationType()  == IConfigurationStorage.ApplicationType.SipGo || getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi)) {
            fabSelectedCallType.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the views each time the fragment resumes. If no call information exists by
        // then, this also starts Finish.
        updateState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);
        broadcastSubscription.Add("solredor.MobileVoip.Phone2Phone.UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                updateState();
            }
        });
        // END is handled like UPDATE: the fragment closes only when GetPhone2PhoneInformation
        // returns null.
        broadcastSubscription.Add("solredor.MobileVoip.Phone2Phone.END", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                updateState();
            }
        });
    }

    private void updateState() {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            IPhone2PhoneControl.CallInformation callInfo = getApp().mCommunicationControl.GetPhone2PhoneInformation();
            // A null result means there is no phone-to-phone call, so the fragment finishes
            // instead of showing stale values.
            if (callInfo != null) {
                // Update data for Person A
                mTextViewPhoneNumberA.setText(callInfo.ASideInfo.Nr);
                mTextViewCallStateA.setText(getStateDescription(callInfo.ASideInfo.State));
                mTextViewDurationA.setText(getDurationDescription(callInfo.ASideInfo.ConnectedSecs));
                // A null Charge hides both the charge and the setup fee for side A. Otherwise both
                // are shown, using the tariff, interval and setup charge formatted by
                // mCommunicationControl.
                if (callInfo.ASideInfo.Charge == null) {
                    mTextViewChargeA.setVisibility(View.GONE);
                    mTextViewSetupFeeA.setVisibility(View.GONE);
                } else {
                    mTextViewChargeA.setVisibility(View.VISIBLE);
                    mTextViewSetupFeeA.setVisibility(View.VISIBLE);
                    mTextViewChargeA.setText(getApp().mCommunicationControl.FormatCharge(callInfo.ASideInfo.Charge.Tariff, callInfo.ASideInfo.Charge.Interval));
                    mTextViewSetupFeeA.setText(getApp().mCommunicationControl.FormatSetupCharge(callInfo.ASideInfo.Charge.SetupCharge));
                }
                // The numpad view mirrors side B's number, the number that was dialed.
                if (mP2P_TextViewCallNumpadPhoneNumber != null)
                    mP2P_TextViewCallNumpadPhoneNumber.setText(callInfo.BSideInfo.Nr);
                // Update data for Person B
                mTextViewPhoneNumberB.setText(callInfo.BSideInfo.Nr);
                mTextViewCallStateB.setText(getStateDescription(callInfo.BSideInfo.State));
                mTextViewDurationB.setText(getDurationDescription(callInfo.BSideInfo.ConnectedSecs));
                // Side B follows the same rule as side A: no Charge means both of its fee views
                // are hidden.
                if (callInfo.BSideInfo.Charge == null) {
                    mTextViewChargeB.setVisibility(View.GONE);
                    mTextViewSetupFeeB.setVisibility(View.GONE);
                } else {
                    mTextViewChargeB.setVisibility(View.VISIBLE);
                    mTextViewSetupFeeB.setVisibility(View.VISIBLE);
                    mTextViewChargeB.setText(getApp().mCommunicationControl.FormatCharge(callInfo.BSideInfo.Charge.Tariff, callInfo.BSideInfo.Charge.Interval));
                    mTextViewSetupFeeB.setText(getApp().mCommunicationControl.FormatSetupCharge(callInfo.BSideInfo.Charge.SetupCharge));
                }
            } else {
                Finish();
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    private String getStateDescription(IPhone2PhoneControl.CallInformation.PhoneState value) {
        String result;
        // Idle, and any state not listed, map to an empty string, so the field shows blank.
        switch (value) {
            case psIdle:
                result = "";
                break;
            case psRinging:
                result = getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psRinging);
                break;
            case psDialing:
                result = getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psDialing);
                break;
            case psConnected:
                result = getBaseResources().getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
                break;
            default:
                result = "";
        }
        return result;
    }

    private String getDurationDescription(int ConnectedSecs) {
        String result = "";
        // Zero seconds yields an empty string. For example, 3725 s becomes 3725000 ms, which gives
        // 1 hour, 62 − 60 = 2 minutes and 3725 − 3600 − 120 = 5 seconds, shown as "1:02:05". Hours
        // are never padded; minutes and seconds always have two digits.
        if (ConnectedSecs != 0) {
            long lElapsedms = ConnectedSecs * 1000L;
            int iHours = (int) lElapsedms / 3600000;
            int iMinutes = (int) lElapsedms / 60000 - iHours * 60;
            int iSeconds = (int) lElapsedms / 1000 - iHours * 3600 - iMinutes * 60;
            StringBuilder Buffer = new StringBuilder(10);
            Buffer.append(iHours);
            Buffer.append(':');
            if (iMinutes < 10)
                Buffer.append('0');
            Buffer.append(iMinutes);
            Buffer.append(':');
            if (iSeconds < 10)
                Buffer.append('0');
            Buffer.append(iSeconds);
            result = Buffer.toString();

        }
        return result;
    }

    /**
     * Cancels the NOTIFICATION_ACTIVE_CALLBACK notification on every call. The delayed stop is
     * posted only once until FinishRunnable has run, leaving the last state on screen for 1.5
     * seconds.
     */
    public void Finish() {
        NotificationManager pNotificationManager = (NotificationManager) getBaseActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        pNotificationManager.cancel(MobileVoipApplication.NOTIFICATION_ACTIVE_CALLBACK);
        if (!m_bEndingCall) {
            mFinishHandler.postDelayed(FinishRunnable, 1500);
            m_bEndingCall = true;
        }
    }
}
