package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallbackDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * In-call screen. startCallActivity opens it with the call extras: the call is then started in
 * StartCall, once ActiveCallService is bound. showCallActivity and the call notification
 * ("activecall") open it without them, and it shows the call that is running. The call page
 * (ActiveCallDetailFragment or ActiveCallbackDetailFragment) sits in R.id.detail_pane.
 */
public class CallActivity extends BaseActivity {

	/**
	 * The call screen created last. StopActiveCall and the call pages reach it through here.
	 */
	public static CallActivity mActivity = null;

	/**
	 * The call page this screen shows, or null while no call has been shown.
	 */
	public BaseFragment m_ActiveFragment = null;

	// Call requested through the extras, 0 when none is waiting to be started
	private int m_iCallType = 0;
	private String m_sPhoneNumber = null;
	private String m_sCallBackNumber = null;
	private String m_sName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("CALLACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);

		mActivity = this;

		setContentView(R.layout.activity_call);

		if (savedInstanceState == null) {
			handleCallIntent(getIntent());
		} else {
			// Re-created: the call runs already and the fragment manager brought its page back.
			FragmentManager fm = getSupportFragmentManager();
			m_ActiveFragment = (BaseFragment) fm.findFragmentByTag(ActiveCallDetailFragment.class.getName());
			if (m_ActiveFragment == null) {
				m_ActiveFragment = (BaseFragment) fm.findFragmentByTag(ActiveCallbackDetailFragment.class.getName());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleCallIntent(intent);
	}

	/**
	 * With a call type in the extras a new call is requested; without one the running call is
	 * shown, unless this screen shows a call already.
	 */
	private void handleCallIntent(Intent intent) {
		int iCallType = intent.getIntExtra("MobibleVoipCallActivity_Call_Type", 0);

		Log.d("CALLACTIVITY", "[handleCallIntent] type: " + iCallType + ", activecall: " + intent.getBooleanExtra(ACTIVE_CALL, false));

		if (iCallType != 0 && !intent.getBooleanExtra(ACTIVE_CALL, false)) {
			m_iCallType = iCallType;
			m_sPhoneNumber = intent.getStringExtra("MobibleVoipCallActivity_Phone_Number");
			m_sCallBackNumber = intent.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
			m_sName = intent.getStringExtra("MobibleVoipCallActivity_Name");

			if (m_iCallType == R.id.fab_call_back_type && m_sCallBackNumber == null) {
				// No number to be called back on yet: the number picker asks for one and opens
				// this screen again with it.
				m_iCallType = 0;
				getApp().mCommunicationControl.StartCallBack(this, m_sPhoneNumber, m_sName);
				return;
			}

			// StartCall runs once the service is bound. A bound service gives no new
			// onServiceConnected, so the call is started here then.
			if (getApp().isServiceBound()) {
				StartCall();
			} else {
				getApp().bindService();
			}
		} else if (m_ActiveFragment == null) {
			// A running call-back call has call information; anything else is shown as a VOIP
			// call, whose page closes itself when no call is running.
			if (getApp().mCommunicationControl.GetPhone2PhoneInformation() != null) {
				showCallFragment(new ActiveCallbackDetailFragment());
			} else {
				showCallFragment(new ActiveCallDetailFragment());
			}
		}
	}

	/**
	 * Called from MobileVoipApplication.onServiceConnected. Starts the call requested by the
	 * extras through CallControl and shows its page; a call that does not start closes the
	 * screen if it shows no other call.
	 */
	public void StartCall() {
		Log.d("CALLACTIVITY", "[StartCall] type: " + m_iCallType + ", number: " + m_sPhoneNumber);

		if (m_iCallType == 0) {
			return;
		}

		boolean bStarted;
		if (m_iCallType == R.id.fab_call_back_type) {
			bStarted = CallControl.getInstance().StartCallBack(m_sPhoneNumber, m_sName, m_sCallBackNumber, this);
			if (bStarted) {
				showCallFragment(new ActiveCallbackDetailFragment());
			}
		} else {
			bStarted = CallControl.getInstance().StartVOIPCall(m_sPhoneNumber, m_sName, this);
			if (bStarted) {
				showCallFragment(new ActiveCallDetailFragment());
			}
		}
		m_iCallType = 0;

		if (bStarted) {
			callSetActive(true);
			CallControl.getInstance().increaseActiveCallCount(this);
		} else if (m_ActiveFragment == null) {
			finish();
		}
	}

	/**
	 * Called by CallControl when the call is over.
	 */
	public void StopCallActivity() {
		Log.d("CALLACTIVITY", "[StopCallActivity]");
		callSetActive(false);
		m_ActiveFragment = null;
		finish();
	}

	private void showCallFragment(BaseFragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		try {
			// The class name is the tag: the call pages look themselves up by it.
			fm.beginTransaction()
					.replace(R.id.detail_pane, fragment, fragment.getClass().getName())
					.commit();
			m_ActiveFragment = fragment;
		} catch (Exception e) {
			Log.e("CALLACTIVITY", "Error: " + e.getMessage());
		}
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
		super.registerBroadcastReceivers(broadcastSubscription);
		final BaseActivity activity = this;

		// Pages opened from the call (e.g. volume control) go into this screen's detail pane.
		broadcastSubscription.Add(BROADCASTID_SWITCH_DETAILS_VIEW,
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						switchtoDetailView(activity, intent);
					}
				});
	}

	@Override
	protected void onResume() {
		// The broadcast handlers of BaseActivity act on currentActivity.
		currentActivity = this;
		mActivity = this;
		super.onResume();
	}

	@Override
	protected void onPause() {
		currentActivity = null;
		previousActivity = this;
		super.onPause();
	}

	/**
	 * Back closes a page opened over the call; otherwise the call keeps running and the main
	 * screen comes to the front (showCallActivity brings this screen back). Without a call the
	 * screen closes.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else if (m_ActiveFragment == null) {
			finish();
		} else {
			showMainActivity();
		}
	}

	@Override
	protected void onDestroy() {
		if (mActivity == this) {
			mActivity = null;
		}
		super.onDestroy();
	}
}
