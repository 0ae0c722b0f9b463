/*
 * Supplies the shared base for the app's activities. At creation it fixes the orientation and the
 * font scale. Static fields track process-wide lifecycle flags, and a broadcast subscription
 * handles toasts and alerts while an instance is resumed. It also drives the bottom navigation
 * tabs and the fragment panes. On Android a permission result reaches onRequestPermissionsResult,
 * which stores it in a static map plus a request code, before the activity resumes; onResume then
 * reads that map and restarts the action of the fragment held in mRequestPermissionsFragment.
 * Detail fragments are shown by broadcasting BROADCASTID_SWITCH_DETAILS_VIEW or directly through
 * switchtoDetailView, with target fragments passed by id through a static map.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageDetailFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.main.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.main.ContactsFragment;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;
import solredor.MobileVoip.ui.fragments.main.MessagesFragment;
import solredor.MobileVoip.ui.fragments.main.MobileTopUpFragment;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.settings.SettingsFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Abstract base of MainActivity and CallActivity, which setActivityActive tests for by instanceof.
 * The static fields below are shared by every instance in the process, so any instance's lifecycle
 * calls change what all of them report.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request codes passed with permission requests and echoed back into
     * onRequestPermissionsResult. That method stores them for onResume, whose switch picks the
     * fragment action to resume from the code.
     */
    public static final int PERMISSION_REQUEST_CODE_UNKNOWN = 0;
    public static final int PERMISSION_REQUEST_CODE_ASK_ALL_PERMISSIONS = 1;
	public static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIALER = 2;
	public static final int PERMISSION_REQUEST_CODE_READ_CALL_LOG = 3;
	public static final int PERMISSION_REQUEST_CODE_READ_CONTACTS = 4;
    public static final int PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIAGNOSE = 6;
    public static final int PERMISSION_REQUEST_CODE_CALL_PHONE = 7;
    public static final int PERMISSION_REQUEST_CODE_WRITE_CALL_LOG = 8;
    public static final int PERMISSION_REQUEST_CODE_CALL_LOG = 9;

	/**
	 * Action strings for intents sent with sendBroadcast. displayDetailsFragment sends the first
	 * unless forced, and removeActiveCallFragment sends the second.
	 */
	public static final String BROADCASTID_SWITCH_DETAILS_VIEW = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";
	public static final String BROADCASTID_REMOVE_ACTIVECALL_VIEW = "solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW";

    public static final String ACTIVE_CALL = "activecall";

    /**
     * Read by the toast and alert broadcast handlers and by showAlertDialog to choose which
     * activity shows the UI. This class only reads it; its value is assigned elsewhere.
     */
    public static BaseActivity currentActivity = null;
    public static BaseActivity previousActivity = null;
	/**
	 * mRunning and the created-activity counter work as a pair: each onCreate increments the
	 * counter and sets the flag, and onDestroy clears the flag only when the counter drops back to
	 * zero or below.
	 */
	private static boolean mRunning = false;
	private static int sCreatedActivities = 0;
	private static boolean mActivityVisible = false;
	/**
	 * Counter that issues ids for target fragments. Fragment objects cannot travel inside Intent
	 * extras, so the fragment is kept in the map below and only its int id goes into the details
	 * bundle.
	 */
	private static int sTargetFragmentId = 0;
	private static HashMap<Integer, BaseFragment> sTargetFragments = new HashMap<>();
	/**
	 * Set by startCallActivity and showCallActivity just before CallActivity is launched. It is
	 * static, so the newly started activity instance can read the requested visibility.
	 */
	protected static boolean mCallActivityVisibility = true;
	/**
	 * Maps each permission name to its grant result from the latest onRequestPermissionsResult.
	 * onResume consumes the map and clears it, so each result is acted on at most once.
	 */
	private static HashMap<String, Integer> mPermissions = new HashMap<>();

	private BottomNavigationView mBottomNavigationView = null;
	/**
	 * Height in pixels of the system navigation bar at the orientation seen in
	 * initBottomNavigationView; passed into the settings sheet.
	 */
	private int mNav_height = 0;
	/**
	 * The last selected tab other than settings. It starts at 0 (no tab) and is the tab
	 * navListener returns to when the settings item is tapped again.
	 */
	private int mLastTabItem = 0;
	private MobileApplicationBroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Lets hideScreen change the window flags only on a real hidden/visible transition.
	 */
	private boolean mScreenIsHidden = false;
	/**
	 * When true, onCreate locks the orientation in effect at creation; otherwise phones get
	 * portrait and tablets follow the sensor.
	 */
	private boolean mFixedOrientation = false;
	/**
	 * Settings sheet created in initBottomNavigationView with the navigation bar height.
	 */
	private SettingsFragment mBottomSheet;
	private static boolean mCallIsActive = false;
	private static boolean mShuttingDown = false;

	/**
	 * Whether or not the activity is in the foreground (i.e. `onResume()` has
	 * been called more recently than `onPause()`).
	 */
	protected boolean mActivityIsActive = false;

	/**
	 * Holds the alert Dialog.
	 */
	protected AlertDialog mAlertDialog = null;

	/**
	 * Holds the Alert Dialog Builder.
	 */
	protected AlertDialog.Builder mAlertDialogBuilder = null;

	/**
	 * Holds the Toast.
	 */
	protected Toast mToast = null;

	/**
	 * Set when the user confirms the exit dialog, just before UserControl.Exit is requested.
	 */
	private boolean m_bExitApp = false;

	/**
	 * A fragment sets this before requesting permissions. onResume calls back into it when the
	 * matching permission was granted, then sets it to null whatever the outcome.
	 */
	public BaseFragment mRequestPermissionsFragment = null;
	/**
	 * Request code stored by onRequestPermissionsResult; it chooses the branch onResume takes.
	 */
	private int mPermissionRequestCode = 0;


	@Override
	protected void onNewIntent(Intent intent) {
		// Only logs and delegates; setIntent is not called, so getIntent() keeps returning the
		// intent that first started the activity.
		Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);

		// Counted once per instance; onDestroy undoes the count.
		mRunning = true;
		sCreatedActivities++;
		if (mFixedOrientation)
		{
            // Locks to the orientation in effect now. Portrait stays portrait; landscape becomes
            // SENSOR_LANDSCAPE, so both landscape sides are allowed. Any other configuration value
            // leaves the requested orientation untouched.
            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
		}
		else
		{
		    // isTablet is a resource boolean, so its value depends on the resource qualifiers
		    // matching the device.
		    boolean bTablet = getResources().getBoolean(R.bool.isTablet);
		    if (!bTablet) {
                SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        // keep the font scale at normal size regardless of the system setting
        Configuration configuration = this.getResources().getConfiguration();
        // Overrides the user's system text size. scaledDensity is then rebuilt as 1.0 × density,
        // so sp units equal dp; for example, density 2.75 gives scaledDensity 2.75.
        configuration.fontScale = (float) 1.0;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Applies the changed configuration to the base context resources so later inflation in
        // this activity uses the fixed scale.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Sets the current requested orientation for the current activity.
     * For the reference:
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
     * ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
     * ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED - use orientation unspecified, which means the system uses its default setting to select the orientation
     * ActivityInfo.SCREEN_ORIENTATION_USER - use the user's current preferred orientation
     * ActivityInfo.SCREEN_ORIENTATION_BEHIND - use the same orientation as the activity below
     * ActivityInfo.SCREEN_ORIENTATION_SENSOR - this will use the device sensor to determine orientation i.e. landscape left, landscape right, portrait
     * ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
     * ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
     * ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
     * ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
     * ActivityInfo.SCREEN_ORIENTATION_LOCKED
     *
     * @param orientation the requested orientation
     */
    void SetCurrentOrientation(int orientation) {
	    // Skips the call when the orientation is already requested, avoiding a redundant request
	    // that could trigger a configuration change.
	    if (getRequestedOrientation() != orientation) {
            Log.d("Orientation", ">>> BaseActivity -> SET Current orientation: " + orientation + "<<<");
			setRequestedOrientation(orientation);
        } else {
            Log.d("Orientation", ">>> BaseActivity -> SKIP setting current orientation: " + orientation + "<<<");
        }
    }

	@Override
	protected void onResume() {
		Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

		// Created lazily once per instance and reused across resume and pause cycles.
		if (mBroadcastReceiver == null)
			mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);
		// Registered on every resume and unregistered in onPause, so the toast and alert
		// broadcasts are handled only while this activity is in the foreground.
		startRegisterBroadcastReceivers(mBroadcastReceiver);

		setActivityActive(true);

		// Runtime permissions exist only from API 23, so the stored results are examined only
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// Dispatch needs both a stored result and a requesting fragment. Without either, the
			// code still falls through to the clearing below.
			if (mPermissions != null && mPermissions.size() > 0 && mRequestPermissionsFragment != null) {

				switch (mPermissionRequestCode) {
					case BaseActivity.PERMISSION_REQUEST_CODE_ASK_ALL_PERMISSIONS:
						break;
					case BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIALER:
						// Only the RECORD_AUDIO entry matters here. When it was granted, the call
						// is retried in whichever of the two call-capable fragments asked.
						if (mPermissions.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							Log.e("PERMISSION", "[" + getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");

							if (mRequestPermissionsFragment instanceof DialerFragment) {
								((DialerFragment)mRequestPermissionsFragment).startCall();
							}
							else if (mRequestPermissionsFragment instanceof ContactDetailsDetailFragment) {
								((ContactDetailsDetailFragment)mRequestPermissionsFragment).startCall();
							}
						}
						break;
					case BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIAGNOSE:
						// A granted microphone permission restarts the diagnose test that was
						// waiting for it.
						if (mPermissions.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
							if (mRequestPermissionsFragment instanceof DiagnoseFragment) {
								((DiagnoseFragment)mRequestPermissionsFragment).startDiagnoseTest();
							}
						}
						break;
					case BaseActivity.PERMISSION_REQUEST_CODE_READ_CALL_LOG:
						break;
                    case BaseActivity.PERMISSION_REQUEST_CODE_CALL_PHONE:
						// CALL_PHONE is handled by three fragment types: dialer and contact
						// details restart the call, and local access starts its own call.
						if (mPermissions.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
							if (mRequestPermissionsFragment instanceof DialerFragment) {
								((DialerFragment)mRequestPermissionsFragment).startCall();
							}
                            else if (mRequestPermissionsFragment instanceof ContactDetailsDetailFragment) {
								((ContactDetailsDetailFragment)mRequestPermissionsFragment).startCall();
							}
							else if (mRequestPermissionsFragment instanceof LocalAccessFragment) {
								((LocalAccessFragment)mRequestPermissionsFragment).startLocalAccessCall();
							}
						}
						break;
					case BaseActivity.PERMISSION_REQUEST_CODE_WRITE_CALL_LOG:
						break;
                    case BaseActivity.PERMISSION_REQUEST_CODE_CALL_LOG:
						// This code stores every permission of the request, but only READ_CALL_LOG
						// is checked. The dialer refreshes its contacts, while call history
						// refreshes the shared call log through the application's phone data
						// control.
						if (mPermissions.get(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
							Log.d("PERMISSION", "[" + getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");

							if (mRequestPermissionsFragment instanceof DialerFragment) {
								((DialerFragment)mRequestPermissionsFragment).refreshContacts();
							}
							else if (mRequestPermissionsFragment instanceof CallHistoryFragment) {
								MobileApplication.instance.mPhoneDataControl.RefreshCallLog();
							}
						}
                        break;
					case BaseActivity.PERMISSION_REQUEST_CODE_READ_CONTACTS:
						// A granted contacts permission makes the contacts list reload.
						if (mPermissions.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
							if (mRequestPermissionsFragment instanceof ContactsFragment) {
								((ContactsFragment)mRequestPermissionsFragment).reloadContacts();
							}
						}
						break;
					case BaseActivity.PERMISSION_REQUEST_CODE_UNKNOWN:
						break;
				}
			}
			// Cleared even when nothing was dispatched (for example, after a denial), so a stale
			// result cannot fire on a later resume.
			mRequestPermissionsFragment = null;
			if (mPermissions != null)
			    mPermissions.clear();
		}

		super.onResume();

	    // Sets the static visible flag. On a switch between activities the old one pauses before
	    // the new one resumes, so the flag ends up true.
	    activityResumed();
	}

	@Override
	protected void onPause() {
		Log.d("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

		// Marked inactive before the framework pause runs.
		setActivityActive(false);

		super.onPause();
		// Paired with the registration in onResume.
		unregisterBroadcastReceivers(mBroadcastReceiver);

	    activityPaused();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		// Uses the last non-null entry of getFragments() as the top-most fragment. If that
		// fragment has its own child back stack, it may consume the event. Otherwise a
		// BaseFragment may consume it when more than one fragment exists. Failing that, an empty
		// activity back stack leads to the exit dialog and a non-empty one to the default back
		// handling.
		FragmentManager fragMan = getSupportFragmentManager();

		// First try to find the top-most fragment
		List<Fragment> fragments = fragMan.getFragments();
		Fragment lastFragment = null;
		if (fragments != null) {
			for (Fragment nextFragment : fragments) {
				if (nextFragment == null) {
					continue;
				}
				lastFragment = nextFragment;
			}
		}
		// let the fragment decide to handle or send the event to base activity

		if (lastFragment != null)
		{
			FragmentManager childFragMan = lastFragment.getChildFragmentManager();
			if (childFragMan.getBackStackEntryCount() > 0)
			{
				// The cast assumes the top-most fragment is a BaseFragment whenever it owns child
				// back stack entries.
				if (!((BaseFragment) lastFragment).onBackPressed())
				{
					super.onBackPressed();
				}
			}
			else
			{
				// For example, a main pane plus a detail fragment makes size 2, and the detail
				// fragment is offered the event first.
				if ((fragments.size() > 1) && (lastFragment instanceof BaseFragment))
				{
					boolean done = ((BaseFragment) lastFragment).onBackPressed();
					if (!done)
					{
						// Exceptions from the default back handling are logged and swallowed,
						// leaving the screen as it was.
						try
						{
							super.onBackPressed();
						}
						catch (Exception e)
						{
							Log.e("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
						}
					}
				}
				else
				{
					// With a single fragment and nothing to pop, back asks to leave the app
					// instead of closing the activity.
					if (fragMan.getBackStackEntryCount() == 0)
					{
						// Nothing to go back to, so ask to leave
                        askForExit();
                    }
					else
					{
						try
						{
							super.onBackPressed();
						}
						catch (Exception e)
						{
							Log.e("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
						}
					}
				}
			}
		}
		else
		{
            askForExit();
        }
	}

	public String getCurrentFragmentTag() {
		// Returns the tag of the last non-null fragment, which is null if that fragment was added
		// without a tag. It returns the empty string when there are no fragments, and only that
		// case is logged.
		String fragmentTag = "";
		FragmentManager fragMan = getSupportFragmentManager();
		List<Fragment> fragments = fragMan.getFragments();
		Fragment lastFragment = null;
		if (fragments != null) {
			for (Fragment nextFragment : fragments) {
				if (nextFragment == null) {
					continue;
				}
				lastFragment = nextFragment;
			}
		}
		if (lastFragment != null)
		{
			return lastFragment.getTag();
		}
		Log.d("BASEACTIVITY", "[getCurrentFragmentTag] tag: " + fragmentTag);
		return fragmentTag;
	}

	public void onKeyboardVisibilityChanged(boolean isVisible)
	{
		Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<<");
		// Forwards the change to every currently visible fragment; each one must be a BaseFragment
		// for the cast below.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments)
		{
			if (fragment != null && fragment.isVisible())
			{
				Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<< (" + fragment.getClass().getName() + ")");
				BaseFragment bFrag = (BaseFragment) fragment;
			    bFrag.onKeyboardVisibilityChanged(isVisible);
			}
		}
	}

	/**
	 * Return the application that this activity is in.
	 *
	 * @return MobileVOIP application
	 */
	public MobileVoipApplication getApp()
	{
		// The cast holds only when the manifest's application class is MobileVoipApplication.
		return (MobileVoipApplication) getApplication();
	}

	private void startRegisterBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
		// Subscriptions are added first, including those from subclass overrides, and only then
		// activated by RegisterReceivers; reversing the order would activate an incomplete set.
		registerBroadcastReceivers(broadcastSubscription);
		((MobileApplicationBroadcastReceiver)broadcastSubscription).RegisterReceivers();

	}

	/**
	 * Overridable so subclasses can add subscriptions; an override must call super to keep the
	 * toast, alert and top-up handlers.
	 */
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {

		Log.v("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");

		broadcastSubscription.Add("solredor.MobileApplication.Value.POPUP_TOAST",
				new MobileApplicationBroadcastReceiver.IntentReceiver()
				{
					@Override
					public void receive(Intent intent)
					{
		Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");
						// Acts on currentActivity rather than this, so the toast appears on
						// whichever activity that field holds, unless that activity is finishing.
						if (!currentActivity.isFinishing())
						{
							currentActivity.showToast(intent);
						}
					}
				}
		);

		broadcastSubscription.Add("solredor.MobileApplication.Value.ALERTDIALOG",
				new MobileApplicationBroadcastReceiver.IntentReceiver()
				{
					@Override
					public void receive(Intent intent)
					{
		Log.d("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
						// Unlike the toast handler, this does not check whether currentActivity is
						// finishing.
						currentActivity.showAlertDialog(intent);
					}
				}
		);

		broadcastSubscription.Add("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER",
				new MobileApplicationBroadcastReceiver.IntentReceiver()
				{
					@Override
					public void receive(Intent intent)
					{
						// goToTab sends this broadcast. Here the number is only read and logged.
						String sPhoneNumber = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");

						Log.d("ACTIVITY", "[" +  getClass().getName() + "] > receive(): " + sPhoneNumber);

					}
				}
		);
	}

	private void unregisterBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
		Log.v("ACTIVITY", "[" +  getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
		((MobileApplicationBroadcastReceiver)broadcastSubscription).UnregisterReceivers();
	}

	/**
	 * Needs a layout with bottom_navigation, nav_messages and nav_topup, plus a support action
	 * bar, because updateActionBarTitle calls getSupportActionBar. Call it after the content view
	 * and the toolbar are set.
	 */
	protected void initBottomNavigationView() {
	    // initialize BottomNavigationView
        boolean isMessageAllowed = false;
        boolean isTopUpAllowed = false;
        UserControl.Denial denialTopUp = new UserControl.Denial();
        boolean isTopUpUserPermitted = false;

        isMessageAllowed = getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms);
        isTopUpAllowed = getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up);
        isTopUpUserPermitted = getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.MobileTopUp, denialTopUp);

		mBottomNavigationView = findViewById(R.id.bottom_navigation);
		// The listener is attached before selecting history, so selecting history runs
		// navListener. That call sets mLastTabItem to history and puts the history fragment in
		// fragment_container.
		mBottomNavigationView.setOnNavigationItemSelectedListener(navListener);
		mBottomNavigationView.setSelectedItemId(R.id.nav_history);

		updateActionBarTitle(R.id.nav_history);

		// disable or enable the tab bar based on permission, etc
        MenuItem item_message = mBottomNavigationView.getMenu().findItem(R.id.nav_messages);
        MenuItem item_topup = mBottomNavigationView.getMenu().findItem(R.id.nav_topup);
        // The messages tab needs the sms permission; the top-up tab needs both the feature
        // permission and the user permission.
        item_message.setVisible(isMessageAllowed);
        item_topup.setVisible((isTopUpAllowed && isTopUpUserPermitted));

        // prepare settings menu here
		mNav_height = getNavigationBarHeight(this, getResources().getConfiguration().orientation);
		mBottomSheet = new SettingsFragment(mNav_height);

		Log.d("BASEACTIVITY", "[initBottomNavigationView] initialized");
	}

	private int getNavigationBarHeight(Context context, int orientation) {
		Resources resources = context.getResources();

		// getIdentifier returns 0 when the platform has no such dimension, in which case the
		// height is 0 pixels.
		int id = resources.getIdentifier(
				orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
						: "navigation_bar_height_landscape",
				"dimen", "android");
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		return 0;
	}

	public void setTabItemStateSelected(int iTabItem) {
		// Selecting the item also runs navListener, which swaps the shown fragment.
		mBottomNavigationView.setSelectedItemId(iTabItem);
		updateActionBarTitle(iTabItem);
	}

	public void updateTabs() {
	    // Calling this before initBottomNavigationView does nothing beyond logging.
	    Log.d("BASEACTIVITY", "[updateTabs]" + ((mBottomNavigationView != null) ? "" : "IGNORE -> mBottomNavigationView is not yet created"));
	    if (mBottomNavigationView != null) {
			int id = mBottomNavigationView.getSelectedItemId();
			updateActionBarTitle(id);
			updateMobileTopUpTab();
		}
	}

	public void updateMobileTopUpTab() {
        UserControl.Denial denialTopUp = new UserControl.Denial();

		// The logged-on check comes first, so a logged-off user never sees the tab even when both
		// permission checks pass.
		boolean isAllowed = getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up);
		boolean IsUserPermitted = getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.MobileTopUp, denialTopUp);
		MenuItem item_topup = mBottomNavigationView.getMenu().findItem(R.id.nav_topup);
		int state = getApp().mUserControl.GetCurrentUserState().getId();
		if (IUserAccount.UserState.parse(state) != IUserAccount.UserState.LoggedOn) {
            item_topup.setVisible(false);
            return;
		}
		if (isAllowed && IsUserPermitted) {
			item_topup.setVisible(true);
		} else {
			// The selection moves away before the item is hidden, so a hidden tab is never left
			// selected; the new selection runs navListener and loads history.
			if (mBottomNavigationView.getSelectedItemId() == R.id.nav_topup) {
				mBottomNavigationView.setSelectedItemId(R.id.nav_history);
				updateActionBarTitle(R.id.nav_history);
			}
			item_topup.setVisible(false);
		}
	}
	// Need to take care the mobile top up in case
    // Not logged on or phone started ---------------> don't show Mob top up tab
    // logged on and allowed -----------------------> show Mob top up tab
    // logged on but not allowed, if Mob top up page is the active one go to recent history and hide the top up item

	public void goToTab(int navigationId, Bundle bundle) {
		// Ids of 0 or below are ignored.
		if (navigationId > 0) {

			// remove fragment from back stack
			FragmentManager fm = getSupportFragmentManager();
			// Only one back stack entry is popped here, through the framework back handling, not
			// the whole stack.
			if(fm.getBackStackEntryCount() > 0) {
				super.onBackPressed();
			}

			switch (navigationId) {
				case R.id.nav_contacts:
				case R.id.nav_history:
				case R.id.nav_settings:
					// Selecting the item runs navListener, which swaps the main fragment.
					mBottomNavigationView.setSelectedItemId(navigationId);
					updateActionBarTitle(navigationId);
					break;
				case R.id.nav_messages:
					mBottomNavigationView.setSelectedItemId(navigationId);
					updateActionBarTitle(navigationId);

					// A bundle on the messages tab opens the compose detail at once through the
					// forced path instead of a broadcast.
					if (bundle != null) {
						displayDetailsFragment(ComposeMessageDetailFragment.class, bundle, null, true);
					}
					break;
				case R.id.nav_topup:
				    String sPhoneNumber = null;
                    if (bundle != null) {
						sPhoneNumber = bundle.getString("phonenumber", null);
					}
					// The number, which may be null, is stored as a general setting before the tab
					// is selected, so the top-up screen can read it.
					MobileApplication.instance.mConfigurationControl.SetGeneralSetting("TopUp_PhoneNumber", sPhoneNumber);

					mBottomNavigationView.setSelectedItemId(navigationId);
					updateActionBarTitle(navigationId);

					// The broadcast is sent only for a non-empty number.
					if (sPhoneNumber != null && !sPhoneNumber.isEmpty()) {
						Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
						iIntent.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", sPhoneNumber);
						sendBroadcast(iIntent);
					}
					break;
			}
		}
	}

	public void updateActionBarTitle(int id) {
		Log.d("BASEACTIVITY", "[updateActionBarTitle] id: " + id);
		// Titles are fixed English strings; an id not listed leaves the current title unchanged.
		switch (id) {
			case R.id.nav_contacts:
				getSupportActionBar().setTitle("Contacts");
				break;
			case R.id.nav_history:
				getSupportActionBar().setTitle("Recent");
				break;
			case R.id.nav_messages:
				getSupportActionBar().setTitle("Message");
				break;
			case R.id.nav_settings:
				getSupportActionBar().setTitle("More");
				break;
			case R.id.nav_topup:
				getSupportActionBar().setTitle("Mobile Top Up");
				break;
		}
		Log.d("BASEACTIVITY", "[updateActionBarTitle] title: " + getSupportActionBar().getTitle());
	}

	public void displayDetailsFragment(Class<?> fragment, Bundle bundle) {
		displayDetailsFragment(fragment, bundle, null);
	}

	public void displayDetailsFragment(Class<?> fragment, Bundle bundle, BaseFragment targetFragment) {
		displayDetailsFragment(fragment, bundle, targetFragment, false);
	}

	// force to display detail fragment instant
	protected void displayDetailsFragment(Class<?> fragment, Bundle bundle, BaseFragment targetFragment, boolean force) {
		int layoutId;
		try {
			Method method = fragment.getMethod("getLayoutIds");
			layoutId = (Integer) method.invoke(null);
		}
		catch (Throwable thr)
		{
			Log.e("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", fragment.getName()));
			return;
		}

		Intent intent = new Intent(BROADCASTID_SWITCH_DETAILS_VIEW);
		// replaceExtras puts the caller's bundle in place as the extras. DetailsActivityBundle is
		// added afterwards so it is not overwritten, and the receiving fragment's arguments
		// contain both.
		intent.replaceExtras(bundle);

		Bundle detailsBundle = new Bundle();
		detailsBundle.putInt("layout_id", layoutId);
		if (targetFragment != null) {
			// Pre-increment makes the first id 1; three targeted calls give ids 1, 2 and 3. An
			// entry stays in the map until switchtoDetailView removes it.
			int targetFragmentId = ++sTargetFragmentId;
			// The map insertion and the id write are bracketed by CLock's myLock and myUnlock
			// calls.
			CLock.getInstance().myLock();
			sTargetFragments.put(targetFragmentId, targetFragment);
			detailsBundle.putInt("target", targetFragmentId);
			CLock.getInstance().myUnlock();
		}

		intent.putExtra("DetailsActivityBundle", detailsBundle);
		if (force) {
			switchtoDetailView(this, intent);
		} else {
			sendBroadcast(intent);
		}
	}

	public void removeActiveCallFragment() {
		// Sent for whichever receiver handles this action; this class registers no handler for it.
		Intent intent = new Intent(BROADCASTID_REMOVE_ACTIVECALL_VIEW);
		sendBroadcast(intent);
	}

	public boolean removeMainFragment(String... tags) {
		FragmentManager fm = getSupportFragmentManager();
		boolean removed = false;
		String popTo = null;

		// Scans from the top of the back stack to the bottom without stopping, so popTo ends as
		// the deepest matching name. For example, with stack [A, B, C] and tags B, C: i=2 matches
		// C, i=1 matches B, and popTo is B, so B and C are popped.
		for (int i = (fm.getBackStackEntryCount() -1); i >= 0; i--) {
			String t1 = fm.getBackStackEntryAt(i).getName();
			for (String t2 : tags) {
				if (t1.equals(t2)) {
					popTo = t1;
					break;
				}
			}
		}
		if (popTo != null) {
			try{
				// POP_BACK_STACK_INCLUSIVE removes the named entry and everything above it. The
				// pop is asynchronous, so true means a pop was requested without an exception.
				fm.popBackStack(popTo, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				removed = true;
			} catch (Exception e) {
				Log.e("BASE", "Error: " + e.getMessage());
			}
		}

		return removed;
	}

	protected void switchtoDetailView(BaseActivity baseActivity, Intent intent)
	{
		// Both the details bundle and a layout_id other than -1 are required; either failure is
		// only logged.
		Bundle detailsActivityBundle = intent.getBundleExtra("DetailsActivityBundle");
		if (detailsActivityBundle == null) {
			Log.e("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
		} else {
			int fragmentId = detailsActivityBundle.getInt("layout_id", -1);
			if (fragmentId == -1) {
				Log.e("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
			} else {
				BaseFragment targetFragment = null;
				if (detailsActivityBundle.containsKey("target")) {
					int targetFragmentId = detailsActivityBundle.getInt("target");
					// remove() both fetches and deletes the entry, so each target id is used once.
					targetFragment = sTargetFragments.remove(targetFragmentId);
				}

				// Maps the layout id back to a fragment instance; null means no fragment is known
				// for that layout.
				BaseFragment fragment = BaseFragment.getFragmentById(fragmentId);
				if (fragment == null) {
					Log.e("MobileVOIP", String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", fragmentId));
				}
				else {
					if (targetFragment != null) {
						// Request code 0 is always used for the target link.
						fragment.setTargetFragment(targetFragment, 0);
					}

					// The arguments receive all extras, the caller's own values plus
					// DetailsActivityBundle.
					fragment.setArguments(intent.getExtras());

					// load the details fragment into the detail pane
					FragmentManager fm = getSupportFragmentManager();
					if (fm != null) {
						FragmentTransaction transaction = fm.beginTransaction();
						try {
							// Tagged with the class name and pushed onto the back stack, so back
							// returns to the previous detail pane contents.
							transaction.replace(R.id.detail_pane, fragment, fragment.getClass().getName());
							transaction.addToBackStack(fragment.getTag());
							transaction.commit();
						} catch (Exception e) {
							Log.e("MAIN", "Error: " + e.getMessage());
						}
					}
				}
			}
		}
	}

	public void hideScreen(boolean bHide) {
        View rootView = findViewById(android.R.id.content);

		WindowManager.LayoutParams lAttrs = getWindow().getAttributes();

		// Hiding makes the content invisible and sets FLAG_FULLSCREEN. Showing XOR-flips the flag
		// back; mScreenIsHidden ensures the flip happens only after this method has set the flag.
		if (bHide && !mScreenIsHidden) {
			rootView.setVisibility(View.INVISIBLE);
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mScreenIsHidden = true;
			getWindow().setAttributes(lAttrs);
		} else if (!bHide && mScreenIsHidden) {
			rootView.setVisibility(View.VISIBLE);
			lAttrs.flags ^= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			mScreenIsHidden = false;
			getWindow().setAttributes(lAttrs);
		}
	}

	public String getProximitySensorInfo() {
		SensorManager sM = (SensorManager) this.getSystemService(SENSOR_SERVICE);

		// Reports on the first proximity sensor only. There are three outcomes: no sensor, a
		// sensor whose values could not be read, or a formatted description.
		List<Sensor> sensorList = sM.getSensorList(Sensor.TYPE_PROXIMITY);
		String result;

		result = "No proximity sensor detected";

		if (sensorList.size() > 0) {
			Sensor s = sensorList.get(0);
			if (s != null)
			{
				result = "getSensorList() returned a sensor, but no valid values could be read";
				try
				{
					result = String.format(Locale.US, "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
							s.getMaximumRange(), s.getMinDelay(), s.getName(), s.getPower(), s.getResolution(), s.getType(), s.getVendor(), s.getVersion());
				} catch (Exception e)
				{
					// keep the fallback result
				}
			}
		}

		return result;
	}

	public void displayLoggedOffView(Class<?> loggedOffFragment)
	{
		// A null class does nothing.
		if (loggedOffFragment != null)
		{
			FragmentManager fm = getSupportFragmentManager();
			// Reuses an existing instance found by its class-name tag. Otherwise newInstance is
			// used, which needs a public no-argument constructor.
			BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(loggedOffFragment.getName());
			if (fragment == null)
			{
				try
				{
					fragment = (BaseFragment) loggedOffFragment.newInstance();
				}
				catch (Throwable t)
				{
					Log.e("MobileVOIP", "Could not create fragment", t);
				}
			}
			if (fragment != null)
			{
				try
				{
					// Replaces main_pane and pushes an entry named after the class; failures are
					// logged, not thrown.
					fm.beginTransaction()
							.replace(R.id.main_pane, fragment, fragment.getClass().getName())
							.addToBackStack(fragment.getClass().getName())
							.commit();
				}
				catch (Throwable t)
				{
					Log.e("MobileVOIP", "Could not replace fragment", t);
				}
			}
		}
	}

	public void startCallActivity(int iType, String sPhoneNumber, String sName)
	{
		// This overload and the next default the visibility to true; the one after passes a null
		// callback number.
		startCallActivity(iType, sPhoneNumber, sName, true);
	}

	public void startCallActivity(int iType, String sPhoneNumber, String sName, String sFromNumber)
	{
		startCallActivity(iType, sPhoneNumber, sName, sFromNumber, true);
	}

	public void startCallActivity(int iType, String sPhoneNumber, String sName, boolean bVisibility)
	{
		Log.d("BASEACTIVITY", "[startCallActivity] iType: " + iType + ", sPhoneNumber: " + sPhoneNumber + ", bVisibility: " + bVisibility);
		startCallActivity(iType, sPhoneNumber, sName, null, bVisibility);
	}

	public void startCallActivity(int iType, String sPhoneNumber, String sName, String sFromNumber, boolean bVisibility)
	{
		// Stored statically before launch so CallActivity can read it when it starts.
		mCallActivityVisibility = bVisibility;

		Intent intent = new Intent(this, CallActivity.class);

		// The name extra is added only when non-null, while the number extras are always set, even
		// to null.
		intent.putExtra("MobibleVoipCallActivity_Call_Type", iType);
		intent.putExtra("MobibleVoipCallActivity_Phone_Number", sPhoneNumber);
		intent.putExtra("MobibleVoipCallActivity_CallBack_Number", sFromNumber);
		if (sName != null)
		{
			intent.putExtra("MobibleVoipCallActivity_Name", sName);
		}

        // SINGLE_TOP reuses a CallActivity already on top, so the new extras arrive through
        // onNewIntent. NEW_TASK and EXCLUDE_FROM_RECENTS keep the call screen out of the recents
        // list.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	public void showCallActivity()
	{
		showCallActivity(true);
	}

	public void showCallActivity(boolean bVisibility)
	{
		mCallActivityVisibility = bVisibility;

		Intent intent = new Intent(this, CallActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// REORDER_TO_FRONT brings an existing CallActivity forward without carrying any call
		// extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void showMainActivity()
	{
		// Brings an existing MainActivity to the front if one exists instead of stacking a new
		// one.
		Intent intent = new Intent(this, MainActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Whether or not the activity is in the foreground (i.e. `onResume()` has
	 * been called more recently than `onPause()`).
	 *
	 * @return a flag, indicating whether or not the activity is active
	 */
	public boolean isActivityActive()
	{
		return mActivityIsActive;
	}

	/**
	 * Sets the current activity state, defining whether or not it's in the
	 * foreground.
	 *
	 * @param active the new state of the activity
	 */
	private void setActivityActive(boolean active)
	{
		// Only MainActivity and CallActivity record the state; for every other subclass
		// isActivityActive stays false.
		if (this instanceof MainActivity || this instanceof CallActivity)
		{
			mActivityIsActive = active;
		}
	}

	private void superOnBackPressed()
	{
		// Calls the framework back handling directly, bypassing the fragment logic in
		// onBackPressed.
		super.onBackPressed();
	}

	protected void askForExit()
	{
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		// The title is built by formatting the ask_for_exit string with the hello string.
		String sMessage = String.format(Locale.US, getResources().getString(R.string.ask_for_exit), getResources().getString(R.string.hello));
		quitDialog.setTitle(sMessage);
		quitDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");

				// Logs an analytics event when the application instance exists, then asks
				// UserControl to exit.
				m_bExitApp = true;
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance.getDefaultTracker()
                            .sendEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));
                }
				// Request the application to exit
				((MobileVoipApplication)getApplication()).mUserControl.Exit();
			}
		});

		quitDialog.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Declining only logs the cancel event; the dialog closes and the app keeps
				// running.
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance.getDefaultTracker()
                            .sendEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
                }
			}
		});
		quitDialog.show();
	}

	@Override
	protected void onDestroy() {
		// These flags are static, so they are cleared only when the last created activity is destroyed.
		sCreatedActivities--;
		// For example, two activities created and one destroyed leave the count at 1, so both
		// flags stay as they are.
		if (sCreatedActivities <= 0) {
			mRunning = false;
			mActivityVisible = false;
		}
		super.onDestroy();
	}


	public void showAlertDialog(Intent intent)
	{
		// An intent without the extra gives alert id 0.
		int alertId = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);

		Log.d("BASEACTIVITY", "showAlertDialog() -> (1) this: " + getLocalClassName() + ", alertId: " + alertId);

		// The references to the previous dialog are dropped, but that dialog is not dismissed
		// here.
		mAlertDialog = null;
		mAlertDialogBuilder = null;

		CLock.getInstance().myLock();
		UserControl.Alert alert = null;
		try
		{
			// The alert is fetched under CLock, and the themed builder exists only when GetAlert
			// returned an alert; a null builder means nothing is shown.
			alert = ((MobileVoipApplication) getApplication()).mUserControl.GetAlert(alertId);
			if (alert != null)
			{

				// only create the builder when there is an alert to show
				mAlertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.AlertDialogCustom));
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		if (mAlertDialogBuilder != null)
		{
			Log.d("BASEACTIVITY", "showAlertDialog() -> (2) this: " + getLocalClassName() + ", alertId: " + alertId);

			// With show_customdialog allowed, the alert is shown in the dialog_alert layout;
			// otherwise the builder's plain title and message are used.
			if (((MobileVoipApplication) getApplication()).mPermissionControl.isAllowed(PermissionControl.Permission.show_customdialog)) {
				// LayoutInflater instance
				LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
				// Set the dialog_alert layout into the alertDialog view
				View layout = inflater.inflate(R.layout.dialog_alert, (ViewGroup) findViewById(R.id.alertdialog_layout_root));

				TextView cdTitle = (TextView) layout.findViewById(R.id.CustomDialog_Title);
				if (alert != null) {
					cdTitle.setText(alert.Title);

					TextView cdMessage = (TextView) layout.findViewById(R.id.CustomDialog_Message);
					cdMessage.setText(alert.Message);
				}

				try {
					// In the custom path the builder is replaced by one using
					// AppTheme_AlertDialog. If that constructor is missing at runtime, a builder
					// without a theme is used instead.
					mAlertDialogBuilder = new AlertDialog.Builder(currentActivity, R.style.AppTheme_AlertDialog);
				} catch (NoSuchMethodError e) {
					mAlertDialogBuilder = new AlertDialog.Builder(currentActivity);
				}
				if (alert != null && alert.PositiveButton != null) {
					mAlertDialogBuilder.setPositiveButton(alert.PositiveButton.Title, alert.PositiveButton.Listener);
				}
				if (alert != null && alert.NegativeButton != null) {
					mAlertDialogBuilder.setNegativeButton(alert.NegativeButton.Title, alert.NegativeButton.Listener);
				}

				// Setting the inflated layout as the view keeps the custom title and message,
				// while the buttons still come from the alert.
				mAlertDialog = mAlertDialogBuilder.setView(layout).create();
				Log.d("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show custom alert dialog: " + alertId + " (alert: " + alert + " )");
				mAlertDialog.show();
			} else {
				if (alert != null) {
					mAlertDialogBuilder.setTitle(alert.Title);
					mAlertDialogBuilder.setMessage(alert.Message);
					if (alert.PositiveButton != null)
						mAlertDialogBuilder.setPositiveButton(alert.PositiveButton.Title, alert.PositiveButton.Listener);
					if (alert.NegativeButton != null)
						mAlertDialogBuilder.setNegativeButton(alert.NegativeButton.Title, alert.NegativeButton.Listener);
				}
				mAlertDialog = mAlertDialogBuilder.create();
				Log.d("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show normal alert dialog: " + alertId + " (alert: " + alert + " )");
				mAlertDialog.show();
			}
		}
		else
		{
			Log.d("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", Unable to create Alert Dialog Builder for id: " + alertId);
		}
	}

	public void hideLastAlertDialog ()
	{
		if (mAlertDialog != null)
		{
			// cancel() runs the dialog's cancel handling; only the most recently shown dialog is
			// tracked.
			mAlertDialog.cancel();
		}
	}
	public void showToast(Intent intent) {

		mToast = null;
		String sTitle = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
		String sMessage = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
		// Duration defaults to LONG and gravity to NO_GRAVITY when the extras are absent.
		int iDuration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", Toast.LENGTH_LONG);
		int iGravity = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", Gravity.NO_GRAVITY);

    	// LayoutInflater instance
		LayoutInflater inflater = getLayoutInflater();
    	// Set the toast layout into the toast view
		View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root) );

		TextView tvTitle = (TextView) layout.findViewById(R.id.title);
		TextView tvMessage = (TextView) layout.findViewById(R.id.message);

		// The title view is shown only for a non-empty title; otherwise it keeps the layout's own
		// visibility.
		if (tvTitle != null && sTitle != null && !sTitle.isEmpty())
		{
			tvTitle.setText(sTitle);
			tvTitle.setVisibility(View.VISIBLE);
		}

    	// The toast is built only when the layout has a message view; a missing message extra
    	// shows empty text.
    	if (tvMessage != null)
		{
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setText(sMessage);

        	mToast = new Toast(this);

   	    	// Any value other than LENGTH_SHORT becomes LONG; for example, 5 gives LENGTH_LONG.
   	    	switch (iDuration)
			{
				case Toast.LENGTH_SHORT:
					mToast.setDuration(Toast.LENGTH_SHORT);
					break;
				
				case Toast.LENGTH_LONG:
				default:
					mToast.setDuration(Toast.LENGTH_LONG);
					break;
			}
			
    	    mToast.setView(layout);
    		// NO_GRAVITY keeps the system's default toast position.
    		if (iGravity != Gravity.NO_GRAVITY)
			{
        	    mToast.setGravity(iGravity, 0, 0);
			}
        	mToast.show();
		}
	}

	public Drawable getBaseDrawable (int id) {

		// ContextCompat resolves the drawable against this activity's theme across API levels.
		return ContextCompat.getDrawable(this, id);
	}

    // Always reports the intent as available
    public static boolean isIntentAvailable(Context context, Intent intent) {
		context.getPackageManager();

		return true;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   final String permissions[],
										   final int[] grantResults) {

		// Empty arrays, as delivered when a request is interrupted, are ignored and leave the
		// stored state untouched.
		if(permissions.length > 0 && grantResults.length > 0) {
			Log.e("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: "  + permissions[0] + ", granted: " + grantResults[0]);

			// Only the last result is kept: the map is cleared before the new entries are stored.
			mPermissions.clear();
			switch (requestCode) {
				case BaseActivity.PERMISSION_REQUEST_CODE_ASK_ALL_PERMISSIONS:
					for (int i = 0; i < permissions.length; i++) {
						mPermissions.put(permissions[i], grantResults[i]);
					}

					mPermissionRequestCode = requestCode;
					break;

				case BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIALER:
				case BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIAGNOSE:
				case BaseActivity.PERMISSION_REQUEST_CODE_READ_CONTACTS:
                case BaseActivity.PERMISSION_REQUEST_CODE_CALL_PHONE:
					// A single-permission code with more than one permission stores nothing and
					// keeps the previous code. The map is then empty, so onResume dispatches
					// nothing.
					if (permissions.length == 1) {
						mPermissions.put(permissions[0], grantResults[0]);

						mPermissionRequestCode = requestCode;
					}
					break;
                case BaseActivity.PERMISSION_REQUEST_CODE_CALL_LOG:
                    // Pairs are copied by index, which assumes grantResults has one entry per
                    // permission.
                    for (int i = 0; i < permissions.length; i++) {
                        mPermissions.put(permissions[i], grantResults[i]);
                    }

                    mPermissionRequestCode = requestCode;
                    break;
				default:
					// Codes not handled above go to the framework, and the unknown code makes
					// onResume do nothing. These include READ_CALL_LOG, WRITE_CALL_LOG and 0.
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);

					mPermissionRequestCode = BaseActivity.PERMISSION_REQUEST_CODE_UNKNOWN;
					break;
			}
		}
	}

	@Override
	public void onLowMemory() {

		// log memory information to crashlytics
		CrashlyticsWrapper.log(getClass().getName() + ".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryInfo());

		super.onLowMemory();
	}

	protected String getMemoryInfo() {

		Runtime runtime = Runtime.getRuntime();
		// Dividing by 1048576 (1024 × 1024) gives megabytes. Used is total minus free; for
		// example, 64 MB total and 16 MB free gives 48.00. The string order is used, total, max.
		double 	maxMB = runtime.maxMemory() / 1048576d;
		double 	totalMB = runtime.totalMemory() / 1048576d;
		double 	usedMemMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576d;
		return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", usedMemMB, totalMB, maxMB);
	}

	public static boolean isRunning() {

		// True from the first onCreate until the created-activity count returns to zero.
		return mRunning;
	}

	public static boolean isActivityVisible() {

		return mActivityVisible;
	}

	public static void activityResumed() {

		// activityResumed and activityPaused are static, so any instance's lifecycle overwrites
		// the shared visible flag.
		mActivityVisible = true;
	}

	public static void activityPaused() {

		mActivityVisible = false;
	}

	public static boolean isCallActive() {

		return mCallIsActive;
	}

	public static void callSetActive(boolean active) {

		Log.d("BASEACTIVITY", "[callSetActive] active: " + active);
		// Set by callers elsewhere; this class only stores and reports the flag.
		mCallIsActive = active;
	}

	public boolean showFragment(Class<?> type, DrawerLayout drawerLayout, ListView mDrawerList, String sTitle, Bundle bundle) {

		if (type != null) {

			// Opening the diagnose screen is refused with a toast while any call is active.
			if (type.getName() == DiagnoseFragment.class.getName() && CallControl.getInstance().getActiveCallCount() != 0) {
				MobileVoipApplication mobileVoipApplication = (MobileVoipApplication) getApplication();
				mobileVoipApplication.mUserControl.PopupToast(this.getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), Toast.LENGTH_LONG, Gravity.CENTER);

				return false;
			}
			else {

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				BaseFragment fragment = null;

				// First try to find the top-most fragment
				List<Fragment> fragments = fm.getFragments();
				// One pass finds both the existing instance of the requested type and the top-most
				// fragment.
				Fragment lastFragment = null;
				if (fragments != null) {
					for (Fragment nextFragment : fragments) {
						if (nextFragment == null) {
							continue;
						}
						if (nextFragment.getClass() == type) {
							fragment = (BaseFragment) nextFragment;
						}
						lastFragment = nextFragment;
					}
				}

				// When the requested fragment is already on top, it only gets the new arguments
				// and a refresh, and no transaction is committed.
				if (fragment != null && fragment == lastFragment) {
					// We're at the top already. Bit of an ugly hack, but refresh and exit.
					if (drawerLayout != null && mDrawerList != null) {
						drawerLayout.closeDrawer(mDrawerList);
					}
					fragment.setArguments(bundle);
					fragment.refreshPage(true);
					return true;
				}

				// A new instance gets the bundle. An existing instance found lower down keeps its
				// old arguments, except the top-up screen, which receives the number below.
				if (fragment == null) {
					try {
						fragment = (BaseFragment) type.newInstance();
						fragment.setArguments(bundle);
					} catch (Throwable t) {
						Log.e("MobileVOIP", "Could not create fragment", t);
						return false;
					}
				}

				// unwind the back stack until this fragment is found
				int count = fm.getBackStackEntryCount();
				boolean isOnStack = false;

				// Walks down from the top, popping entries until one named after the requested
				// class is found. A settings entry is dismissed instead of popped. For example,
				// with stack [History, Contacts, Messages] and Contacts requested, Messages is
				// popped and Contacts stops the loop.
				while (count > 0) {
					String entry = fm.getBackStackEntryAt(count - 1).getName();
					if (fragment.getClass().getName().equals(entry)) {
						isOnStack = true;
						break;
					} else {
						// check if it is settings sheet fragment
						try {
							if (SettingsFragment.class.getName().equals(entry)) {
								SettingsFragment frag = (SettingsFragment) fm.findFragmentByTag(entry);
								frag.dismiss();
							} else {
								fm.popBackStack();
							}
						} catch (Exception e) {
							Log.e("BASE", "Error: " + e.getMessage());
						}
					}

					count--;
				}

				if (fragment.getClass() == MobileTopUpFragment.class) {
					((MobileTopUpFragment) fragment).setPhoneNumber(bundle);
				}

				transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
				// A fragment already on the stack gets no second entry, so back does not show it
				// twice.
				if (!isOnStack) {
					transaction.addToBackStack(fragment.getClass().getName());
				}
				CrashlyticsWrapper.log(getClass().getName() + ".showFragment() > title: " + sTitle);
				transaction.commit();

				return true;
			}
		}
		else {

			// A null type is treated as success without doing anything.
			return true;
		}
	}

	public void updateSettingsFragment() {

		FragmentManager fm = getSupportFragmentManager();
		SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag(SettingsFragment.class.getName());
		if (settingsFragment != null) {
			// Refreshes the settings fragment only when one is currently attached under its
			// class-name tag.
			settingsFragment.refreshPage(true);
		}
	}

	protected boolean isFirstTimeLogin() {

		// getPreferences stores in a file specific to the activity class, so each subclass keeps
		// its own flag; it is true until something writes false.
		return getPreferences(MODE_PRIVATE).getBoolean("FirstTimeRun", true);
	}

	public void checkForDelayedNotifications() {
		// let child activity retrieves the notifications
	}

	public boolean isFirstTimePolicy() {
		boolean bFirstRun = true;

		try
		{
			// Read from the shared startup_prefs file. Both this and the next method default to
			// true, including when reading throws.
			bFirstRun = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).getBoolean("FirstTimePolicy", true);
		}
		catch (Throwable t)
		{
			// ignored
		}

		return bFirstRun;
	}

	public boolean isFirstTimePermission() {
		boolean bFirstRun = true;

		try
		{
			bFirstRun = getSharedPreferences("startup_prefs", Context.MODE_PRIVATE).getBoolean("FirstTimePermission", true);
		}
		catch (Throwable t)
		{
			// ignored
		}

		return bFirstRun;
	}

	public static void setShutdown(boolean shutdown) {

		// Static and only set through this method, so every activity sees the same shutdown state.
		mShuttingDown = shutdown;
	}

	public static boolean isShutDown() {

		return mShuttingDown;
	}

	/**
	 * Returning true marks the tapped item as selected; returning false keeps the old selection.
	 * While this runs, getSelectedItemId still reports the previous item, which the checks below
	 * rely on.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener navListener =
			new BottomNavigationView.OnNavigationItemSelectedListener() {

				@Override
				public boolean onNavigationItemSelected(MenuItem item) {
					BaseFragment selectedFragment = null;
					int iCurrentItem = item.getItemId();
					// The title changes first, even on paths that later return false.
					updateActionBarTitle(iCurrentItem);

					switch (iCurrentItem) {
						case R.id.nav_contacts:
							selectedFragment = BaseFragment.getFragmentById(ContactsFragment.getLayoutIds());
							break;
						case R.id.nav_history:
							selectedFragment = BaseFragment.getFragmentById(CallHistoryFragment.getLayoutIds());
							break;
						case R.id.nav_messages:
							selectedFragment = BaseFragment.getFragmentById(MessagesFragment.getLayoutIds());
							break;
						case R.id.nav_settings:
							// settings already selected: go back to the last tab
                            if (mBottomNavigationView.getSelectedItemId() == iCurrentItem) {
                                setTabItemStateSelected(mLastTabItem);
                                return false;
                            }
                            selectedFragment = BaseFragment.getFragmentById(SettingsFragment.getLayoutIds());
							break;
						case R.id.nav_topup:
							selectedFragment = BaseFragment.getFragmentById(MobileTopUpFragment.getLayoutIds());
							break;
					}

					if (selectedFragment != null) {
						FragmentManager fm = getSupportFragmentManager();
						if (fm != null) {
							if (fm.getBackStackEntryCount() > 0) {
								// Pops one entry at once, such as an open settings sheet or
								// detail. If the tapped tab is the one under it, nothing else is
								// needed.
								fm.popBackStackImmediate();
								if (iCurrentItem == mLastTabItem) {
									// clicked the current tab, do nothing
									return true;
								}
							}

							if (iCurrentItem != R.id.nav_settings) {
								mLastTabItem = iCurrentItem;
							}

							// Replaces only when no fragment is attached yet or the tap is on a
							// different tab, so re-tapping the current tab with an empty back
							// stack does nothing.
							if (fm.getFragments().size() == 0 || mBottomNavigationView.getSelectedItemId() != iCurrentItem) {
								FragmentTransaction transaction = fm.beginTransaction();
								try {
									if (iCurrentItem != R.id.nav_settings) {

										// Main tabs replace fragment_container without a back
										// stack entry, so back never walks through earlier tabs.
										transaction.replace(R.id.fragment_container, selectedFragment, selectedFragment.getClass().getName());
										transaction.commit();
									}
									else {
										// The settings sheet is told the last tab, goes into
										// bottom_sheet_pane, and is pushed on the back stack so
										// back or a tab tap pops it.
										selectedFragment.setLastTabItem(mLastTabItem);

										transaction.replace(R.id.bottom_sheet_pane, selectedFragment, selectedFragment.getClass().getName());
										transaction.addToBackStack(selectedFragment.getTag());
										transaction.commit();
									}
								} catch (Exception e) {
									Log.e("BASEACTIVITY", "Error: " + e.getMessage());
								}
							}
						}
					}

					return true;
				}
			};
}
