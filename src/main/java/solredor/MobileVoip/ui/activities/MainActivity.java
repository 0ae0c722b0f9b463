package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentMethod;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.AppUserControl;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.controls.CommunicationControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.tasks.PushMessagesTask;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.main.ContainerFragment;
import solredor.MobileVoip.ui.fragments.settings.CallerIDFragment;
import solredor.MobileVoip.ui.fragments.settings.GooglePayFragment;
import solredor.MobileVoip.ui.fragments.settings.NotiboxFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.BadgeDrawerToggle;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Implements the BaseFragment callback interfaces so child fragments can ask it to open detail
 * pages, toggle their main pane, show footers and forward verified numbers, and receives drawer
 * item clicks from the NavigationView.
 */
public class MainActivity
    extends BaseActivity
    implements BaseFragment.OnDisplayDetailFragmentListener, BaseFragment.OnDetailChangeListener,
               BaseFragment.OnContainerItemChangedListener, BaseFragment.OnFooterVisibilityListener,
               BaseFragment.OnUpdateVerifiedNumberListener, NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Main-page fragments keyed by their class, filled on first use by displayMainFragment and
     * reused afterwards. Being static, the map outlives this activity, so a recreated MainActivity
     * gets back the same fragment objects rather than new ones.
     */
    private static final HashMap<Class<?>, BaseFragment> mFragments = new HashMap<>();
    /**
     * Mirrors the current user state as a flag. The CURRENT_USER_STATE_CHANGED receiver sets it
     * true or false, and other code reads it through the static isLoggedOn() without needing an
     * instance.
     */
    private static boolean mLoggedOn = false;
    /**
     * True while the last ACTIVE_CALL_COUNT broadcast carried a count above zero; exposed through
     * the static isCallActive().
     */
    private static boolean mActiveCall = false;
    private KeyboardDrawerLayout mDrawerLayout;
    private BadgeDrawerToggle mDrawerToggle;
    private View mHeaderView;
    private NavigationView mNavigationView;
    /**
     * The single progress dialog for a postponed call. showProgress creates it only when this is
     * null and reuses it otherwise; clearProgress and the dialog's own cancel listener set it back
     * to null, so the next showProgress builds a fresh one.
     */
    private ProgressDialog mProgressBarVerification = null;
    /**
     * Number of a call that waits for the user to log on; non-null means a call is pending. Only
     * one number is kept, so a second postponed call replaces the first.
     */
    private String mPostponedCall = null;
    /**
     * Read by the progress dialog's cancel listener to choose between the SMS, call or combined
     * cancel toast, and reset to null there.
     */
    private CommunicationControl.RequestedSMS mPostponedSMS = null;
    /**
     * Last unread count handed to updateBadgeCount. It is stored even when the badge cannot be
     * drawn, and handleUserState passes it back in after rebuilding the drawer, so the badge
     * survives a state change.
     */
    private int mBadgeCounter;
    /**
     * Keeps checkPermissions from asking more than once. It is saved and restored across
     * recreation under the "PermissionsChecked" key.
     */
    private boolean mPermissionsChecked = false;
    /**
     * Static handle to the most recently created instance, assigned first thing in onCreate.
     */
    public static MainActivity mActivity;
    /**
     * Display name read from R.string.hello. It serves as the call-confirmation title and appears
     * inside the postponed-call message. Lowercased, it builds the share text. It is also compared
     * against a fixed name to choose the forgot-username and forgot-password pages.
     */
    protected String mAppName;
    /**
     * User state last applied to the drawer by handleUserState. onResume redraws the drawer only
     * when the live state differs from it, and checkForAllowedPaymentMethods decides on it rather
     * than on the live state. It is restored from saved instance state, and is Unknown otherwise.
     */
    private IUserAccount.UserState mUserState = IUserAccount.UserState.Unknown;

    public MainActivity() {
        Log.d("ACTIVITY", "Constructing MainActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static handle, badge counter and app name are assigned before super.onCreate runs,
        // so they already hold values during the base class's own creation and for the rest of
        // this method.
        mActivity = this;
        mBadgeCounter = 0;
        mAppName = this.getResources().getString(R.string.hello);

        Log.d("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");

        super.onCreate( savedInstanceState);
        ((MobileApplication) getApplication()).Start();

        // Every view lookup below, from the drawer in initSlideMenu2 to the fragment panes, needs
        // this layout to be inflated first.
        setContentView(R.layout.activity_main);

        //check background call and sms
        if(isMainPaneEmpty()) {
            // isMainPaneEmpty is false when fragments were restored after a recreation. The launch
            // intent is therefore parsed only on a fresh start, and a restored activity does not
            // ask about the same call or queue the same SMS again. Intents arriving later go
            // through onNewIntent instead.
            Intent intent = getIntent();
            checkBackgroundIntent(intent);
        }

        // The drawer, its toggle and mHeaderView are built here, before createMainFragments, so
        // they exist before any page is shown.
        initSlideMenu2();

        createMainFragments();

        // An "activecall" extra set to true reopens ActiveCallDetailFragment over the new main
        // content. It comes after createMainFragments, so the main fragments are already set up
        // when it opens.
        if (this.getIntent().getBooleanExtra("activecall", false)) {
            Log.d("CALL", "Restoring active call");
            displayDetailsFragment(ActiveCallDetailFragment.class, null, null, true);
        }

        Log.d("ACTIVITY", "[" + this.getClass().getName() + "] > onCreate: "  + "used heap memory: " + getMemoryInfo());
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press for itself: it is closed and nothing else happens.
        // Only with the drawer closed, or with no drawer at all, does the fragment history move
        // back.
        Log.d("MAINACTIVITY", "[onBackPressed]");

        // Reset the main action bar and show the previous BaseFragment.
        if(mDrawerLayout != null) {
            // If drawer is open, just close it.
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
                return;
            }
        }

        showPreviousFragment();
    }

    /**
     * Lets the base class handle Back first, then retitles the action bar and refreshes whichever
     * fragment is now last in the activity's list. A last fragment tagged
     * SupportLifecycleFragmentImpl is passed over for the one before it; with [Container,
     * Settings, SupportLifecycleFragmentImpl] the title comes from Settings. A single fragment is
     * used directly, and with none nothing is updated. Each chosen fragment is cast to
     * BaseFragment, so only BaseFragment pages may sit at these positions.
     */
    private void showPreviousFragment() {
        FragmentManager fm = getSupportFragmentManager();
        super.onBackPressed();

        if (fm.getFragments().size() > 1) {
            int previousIndex = fm.getFragments().size()-1;
            Fragment fragment = fm.getFragments().get(previousIndex);

            if (fragment.getTag().equalsIgnoreCase("SupportLifecycleFragmentImpl")) {
                BaseFragment baseFragment = (BaseFragment)fm.getFragments().get(previousIndex-1);
                getSupportActionBar().setTitle(baseFragment.mTitle);
                baseFragment.refreshPage(true);
                Log.d("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + baseFragment.mTitle);
            } else {
                BaseFragment baseFragment = (BaseFragment)fragment;
                getSupportActionBar().setTitle(baseFragment.mTitle);
                baseFragment.refreshPage(true);
                Log.d("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + baseFragment.mTitle);
            }
        } else if (fm.getFragments().size() == 1) {
            BaseFragment baseFragment = (BaseFragment) fm.getFragments().get(0);
            getSupportActionBar().setTitle(baseFragment.mTitle);
            baseFragment.refreshPage(true);
            Log.d("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + baseFragment.mTitle);
        }
    }

    /**
     * Binds each action string to a receiver after the base class registers its own. Handlers that
     * touch the menu or drawer views take CLock and release it in finally, so an exception inside
     * cannot leave the lock held.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        super.registerBroadcastReceivers( broadcastSubscription);
        // Captured as a final local so the anonymous receiver below can pass this activity to
        // switchtoDetailView.
        final BaseActivity activity = this;

        // Switch the details page of the current tab
        broadcastSubscription.Add( "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive( Intent intent) {
                        switchtoDetailView(activity, intent);
                    }
                });

        broadcastSubscription.Add( "solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive( Intent intent) {
                        boolean balance;

                        // Only a true CURRENT_USER_BALANCE extra rebuilds the menu; a false or
                        // missing extra leaves it alone. invalidateOptionsMenu makes the framework
                        // call onCreateOptionsMenu again, which redraws the balance badge.
                        balance = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
                        if(balance) {
                            CLock.getInstance().myLock();
                            try {
                                MainActivity.this.invalidateOptionsMenu();
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                });

        broadcastSubscription.Add( "finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT",
                new MobileApplicationBroadcastReceiver.IntentReceiver( ) {
                    @Override
                    public void receive(Intent intent) {
                        // A missing extra counts as zero. The flag and the menu are updated on
                        // every broadcast, so a drop to zero removes the active-call badge just as
                        // a rise above zero shows it.
                        int count = intent.getIntExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);

                        if (count > 0) {
                            mActiveCall = true;
                        } else {
                            mActiveCall = false;
                        }

                        CLock.getInstance().myLock();
                        try {
                            MainActivity.this.invalidateOptionsMenu();
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                });

        broadcastSubscription.Add( "solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        // buyCredit works out from the current request's state whether anything is
                        // shown, so repeated broadcasts show nothing once the user has been
                        // notified.
                        buyCredit();
                    }
                });

        broadcastSubscription.Add( "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        // The menu is rebuilt first so the action bar matches the new state. The
                        // live state is then read from AppUserControl, not from the intent. If it
                        // is LoggedOn and a number waits in mPostponedCall, that call starts now;
                        // this is how a call postponed in startIntendedAnyTypeCall eventually
                        // runs.
                        CLock.getInstance().myLock();
                        try {
                            MainActivity.this.invalidateOptionsMenu();
                        } finally {
                            CLock.getInstance().myUnlock();
                        }

                        AppUserControl cUserControl = ((MobileVoipApplication) getApplication()).mUserControl;
                        if (cUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                            mLoggedOn = true;
                            if (MainActivity.this.isPostponendCallWaiting()) {
                                String textStr = "[" + this.getClass().getName() + "] receive - Starting postponed call after user logged on";
                                Log.v("ACTIVITY", textStr);
                                MainActivity.this.continuePostponedAnyTypeCall();
                            }
                        } else {
                            mLoggedOn = false;
                        }
                    }
                });

        broadcastSubscription.Add( "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        // The state arrives as an int extra; a missing extra gives -1, which
                        // IUserAccount.UserState.parse then receives. handleUserState runs with
                        // CLock held, and the Debug entry and exit are paired in finally.
                        CLock.getInstance().myLock();
                        Debug.EnterFunction();

                        try {
                            IUserAccount.UserState state;

                            state = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
                            handleUserState(state);
                        }
                        finally {
                            Debug.ExitFunction();
                            CLock.getInstance().myUnlock();
                        }
                    }
                });

        broadcastSubscription.Add("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        boolean balance;

                        balance = intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
                        // Updates only the drawer header's balance, leaving the action-bar badge
                        // to its own broadcast. It needs a true flag and an inflated header, and
                        // the text must be longer than one character. An empty or single-character
                        // string blanks the field, while a longer one such as "12.50" is shown.
                        // The color follows BalanceTooLow, and visibility follows the show_balance
                        // permission whatever the text.
                        if(balance)
                        {
                            CLock.getInstance().myLock();
                            try {
                                if (mHeaderView != null) {
                                    // Get the balance information for the header view
                                    TextView txtBalance = (TextView) mHeaderView.findViewById(R.id.balance);
                                    if(txtBalance != null) {
                                        // Get the user balance info for current user
                                        String balanceStr = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");

                                        // Set the correct balance value
                                        if (balanceStr.length() > 1) {
                                            txtBalance.setText( balanceStr);
                                            if( MainActivity.this.getApp().mUserControl.GetUserBalance().BalanceTooLow) {
                                                txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                                            }
                                            else {
                                                txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                                            }
                                        } else {
                                            txtBalance.setText("");
                                        }

                                        if( getApp().mPermissionControl.isAllowed( PermissionControl.Permission.show_balance)) {
                                            txtBalance.setVisibility( View.VISIBLE);
                                        }
                                        else {
                                            txtBalance.setVisibility( View.GONE);
                                        }
                                    }
                                }
                            }
                            finally {
                                CLock.getInstance().myUnlock();
                            }
                        }
                    }
                });

        broadcastSubscription.Add( "solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED",
                new MobileApplicationBroadcastReceiver.IntentReceiver() {
                    @Override
                    public void receive(Intent intent) {
                        //Add request to back stack, so user can always return to this fragment
                        BaseFragment mainDetailsFragment;

                        // CallerIDFragment is obtained through BaseFragment.getFragmentById from
                        // its layout ids. It is placed in main_pane with its class name as both
                        // tag and back-stack name, the same scheme displayMainFragment uses, so
                        // Back pops it off again.
                        FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        mainDetailsFragment = BaseFragment.getFragmentById(CallerIDFragment.getLayoutIds());
                        transaction.replace( R.id.main_pane, mainDetailsFragment, mainDetailsFragment.getClass().getName());
                        transaction.addToBackStack(mainDetailsFragment.getClass().getName());
                        transaction.commit();
                    }
                });

        broadcastSubscription.Add( "solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED",
            new MobileApplicationBroadcastReceiver.IntentReceiver() {
                @Override
                public void receive(Intent intent) {
                    // The root of the content view serves only as the anchor that the buy-credit
                    // popup is shown against.
                    View view = MainActivity.this.findViewById(android.R.id.content).getRootView();
                    displayBuyCreditOptionMenu(view);
                }
            });
    }


    /**
     * On a first-time login, the logcat prune list is reset through a shell process before the
     * bottom navigation is built. The bottom navigation itself is set up in every case.
     */
    private void createMainFragments() {
        if (isFirstTimeLogin()) {
            try {
                android.os.Process.myPid();

                // reset the logcat prune list
                String whiteList = "logcat -P \"\"";

                // waitFor blocks the calling thread until logcat exits. Any failure to start or
                // wait is logged and ignored, so startup continues even where the command is
                // refused.
                Runtime.getRuntime().exec(whiteList).waitFor();


            } catch (Exception e) {
                e.printStackTrace();
                Log.e( "MOBILEAPPLICATION", "[" + this.getClass().getName() + "] Exception: " + e.getMessage());
            }
        }

        initBottomNavigationView();
    }

    /**
     * The item listener is always attached, but the rest needs both an action bar and a drawer.
     * Without them, mDrawerToggle and mHeaderView stay null; updateBadgeCount, onPostCreate,
     * onOptionsItemSelected and onResume all check for that. mNavigationView itself is used
     * without a check, so the layout must contain nav_view.
     */
    protected void initSlideMenu2()
    {
        Log.d( "MAINACTIVITY", "[initSlideMenu2]");

        mDrawerLayout = (KeyboardDrawerLayout)findViewById(R.id.drawer_layout);
        mNavigationView = (NavigationView)findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            if(mDrawerLayout != null)
            {
                mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The header is the navigation view's first header view. It is filled right away
                // from the current user, and is later refreshed by handleUserState, onResume and
                // the drawer balance broadcast.
                mHeaderView = mNavigationView.getHeaderView(0);

                updateHeaderView( mHeaderView, false);

                Log.d( "MAINACTIVITY", "Setting initial drawer");
                mDrawerToggle = new BadgeDrawerToggle(this, mDrawerLayout, R.string.hello, R.string.app_name);
                Log.d( "MAINACTIVITY", "mDrawerToggle created, setup badge");
                mDrawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
                // The badge starts hidden; only a positive count in updateBadgeCount turns it on.
                // syncState, called after the listener is attached, aligns the toggle's icon with
                // the drawer's open or closed state.
                mDrawerToggle.setBadgeEnabled(false);
                mDrawerLayout.addDrawerListener(mDrawerToggle);
                mDrawerToggle.syncState();
                mDrawerLayout.requestLayout();
           }
        }
    }

    /**
     * Every branch ends with the drawer closed and the click reported as handled, including ids
     * that match no case.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        Log.d( "MAINACTIVITY", "[onNavigationItemSelected]");
        switch ( item.getItemId()) {
            case R.id.nav_home: {
                FragmentManager fm = getSupportFragmentManager();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The immediate
                // variant runs synchronously, so the fragment list read next already shows the
                // root page.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                List<Fragment> fragments = fm.getFragments();
                // Pages with their own child back stack are reset the same way, and a page without
                // one gets its title put back in the action bar. Each fragment is cast to
                // BaseFragment, so the activity's list must hold only BaseFragment pages here.
                for (Fragment frag : fragments) {
                    FragmentManager fragman = frag.getChildFragmentManager();
                    if (fragman.getBackStackEntryCount() > 0) {
                        fragman.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        BaseFragment baseFragment = (BaseFragment) frag;
                        getSupportActionBar().setTitle(baseFragment.mTitle);
                    }
                }
                break;
            }

            case R.id.nav_credit:
                    // Buying credit is gated on being logged on; checkForAllowedPaymentMethods
                    // either asks for the payment methods or shows the login alert.
                    checkForAllowedPaymentMethods();
                break;

            case R.id.nav_login:
                showFragment( LoginDetailFragment.class, mDrawerLayout, null, LoginDetailFragment.class.getName(), null);
                break;

            case R.id.nav_logout:
                // The settings page is asked to redraw right after the sign-out request, so it
                // reflects the signed-out user.
                this.getApp().mUserControl.SignOut();
                updateSettingsFragment();
                break;

            case R.id.nav_notifications:
                // Before the notification box opens, openNotiboxAction starts a background fetch
                // of push messages unless a call is active; the box is shown either way.
                openNotiboxAction();
                showFragment( NotiboxFragment.class, mDrawerLayout, null, NotiboxFragment.class.getName(), null);
                break;

            case R.id.nav_privacy_policy:
                openPrivacyPolicyAction(getString(R.string.app_name));
                break;

            default:
                break;
        }

        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Decides on mUserState, the state last handled by handleUserState, rather than querying the
     * user control. When logged on, it asks Payment for the available methods and shows nothing
     * itself. Otherwise an alert explains, and its OK button opens LoginDetailFragment titled "Log
     * In".
     */
    private void checkForAllowedPaymentMethods() {
        if (mUserState == IUserAccount.UserState.LoggedOn) {
            Payment.getInstance().GetAvailablePaymentMethods();
        } else {
            String title = this.getResources().getString(R.string.google_pay_alert_title);
            String text = this.getResources().getString(R.string.google_pay_alert_text);
            getApp().mUserControl.ShowAlertDialog(title, text,
                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk),
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which) {
                                                         showFragment( LoginDetailFragment.class, null, null, "Log In", null);
                                                     }
                                                 } ), null);
        }
    }

    /**
     * Fills or clears the drawer header under CLock. The version line is "v" plus the package
     * versionName, for example "v4.2"; an empty name leaves the view as laid out. When not
     * clearing, name and label are replaced only when non-null, so a null keeps the previous text.
     * The balance is set to the formatted value or blanked, and colored by BalanceTooLow.
     */
    private void updateHeaderView(View headerView, boolean clear) {
        Log.d( "MAINACTIVITY", "[updateHeaderView] clear: " + clear);

        CLock.getInstance().myLock();
        try {
            if (headerView != null) {
                // Get the header info to update
                TextView txtName = (TextView) mHeaderView.findViewById(R.id.name);
                TextView txtLabel = (TextView) mHeaderView.findViewById(R.id.label);
                TextView txtBalance = (TextView) mHeaderView.findViewById(R.id.balance);
                TextView txtVersion = (TextView) mHeaderView.findViewById(R.id.version);

                AppUserControl user = ((MobileVoipApplication) getApplication()).mUserControl;

                try {
                    String sVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    if(!sVersion.isEmpty()) {
                        txtVersion.setText("v" + sVersion);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package entry for the app itself only prints a stack trace; the
                    // rest of the header is still updated.
                    e.printStackTrace();
                }


                // Two application types hide the label line whatever text it gets below.
                if( this.getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.YourDialer || this.getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
                    txtLabel.setVisibility( View.INVISIBLE); // hide label
                }

                if( clear) {
                    txtName.setText( getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
                    txtLabel.setText( "");
                    txtBalance.setText( "");
                } else {
                    final String sUserName = user.GetCurrentUserName();
                    if (sUserName != null) {
                        txtName.setText(sUserName);
                    }

                    final String sLabelName = user.getLabelName();
                    if (sLabelName != null) {
                        txtLabel.setText(sLabelName);
                    }

                    // Update the balance info
                    if (user.GetUserBalance().FormatedUserBalance != null) {
                        txtBalance.setText(user.GetUserBalance().FormatedUserBalance);
                    }
                    else {
                        txtBalance.setText("");
                    }

                    if( user.GetUserBalance().BalanceTooLow) {
                        txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                    }
                    else {
                        txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                    }
                }
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Records the new state in mUserState before any menu work, so onResume and
     * checkForAllowedPaymentMethods see it even if a later step throws. Any exception is logged
     * and swallowed, which leaves the drawer as far as it got.
     */
    private void handleUserState( IUserAccount.UserState state)
    {
        Debug.EnterFunction();
        try {
            Log.d("MAINACTIVITY", String.format(Locale.US, "[handleUserState] state (%s)", state.toString()));

            MenuItem item_logout = mNavigationView.getMenu().findItem(R.id.nav_logout);
            MenuItem item_login = mNavigationView.getMenu().findItem(R.id.nav_login);
            MenuItem item_credit = mNavigationView.getMenu().findItem(R.id.nav_credit);

            mUserState = state;

            switch (state) {
                case LoggedOn:
                    Log.d("MAINACTIVITY", String.format( Locale.US, "[handleUserState] Setting drawer for logged on state (%s)", state.toString()));

                    // Write the balance information in the header
                    updateHeaderView( mHeaderView, false);
                    updateBadgeCount( mBadgeCounter);

                    if (item_logout != null) {
                        item_logout.setVisible(true);
                    }
                    if (item_login != null) {
                        item_login.setVisible(false);
                    }

                    // When logged on, the credit item is shown unless the account's product number
                    // is 193 or 207. If GetWxxProductNr returns false, the item keeps whatever
                    // visibility it had.
                    IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
                    if(UserAccount.getInstance().GetWxxProductNr( wxxProduct)) {
                        if(wxxProduct.wxxProductNr != 193 && wxxProduct.wxxProductNr != 207) {
                            item_credit.setVisible(true);
                        } else {
                            item_credit.setVisible(false);
                            Log.d( "MainActivity", "Buy credit is not supported for wxxProductNr: " + wxxProduct.wxxProductNr);
                        }
                    }

                    break;

                // Every state other than LoggedOn clears the header and offers login. If both menu
                // items exist, the credit item is first hidden and then shown again by the second
                // block, so it ends visible.
                default:
                    updateHeaderView( mHeaderView, true);
                    updateBadgeCount( mBadgeCounter);

                    if (item_logout != null) {
                        item_logout.setVisible(false);
                        item_credit.setVisible(false);
                    }

                    if (item_login != null) {
                        item_login.setVisible(true);
                        item_credit.setVisible(true);
                    }

                    break;
            }

            // The buy_credit permission is checked last and overrides all of the above: without it
            // the credit item is hidden in every state.
            if (!this.getApp().mPermissionControl.isAllowed( PermissionControl.Permission.buy_credit)) {
                item_credit.setVisible(false);
            }

            // updateTabs runs only when every step above completed without an exception.
            this.updateTabs();
        } catch (Exception e) {
            Log.e( "MAINACTIVITY", "Error: " + e.getMessage());
        }
        finally {
            Debug.ExitFunction();
        }
    }

    /**
     * The count is stored before any check, so a skipped update is not lost. Without the
     * notifications permission nothing is drawn; without the toggle (no action bar or drawer) only
     * a log line is written. A count of 3 shows "3" on the toggle badge and, bold in the badge
     * color, on the notifications item. Zero or less hides both, the item text as INVISIBLE so its
     * space is kept.
     */
    public void updateBadgeCount(int counter) {
        mBadgeCounter = counter;

        Log.d( "MAINACTIVITY", "[updateBadgeCount] counter: " + counter);
        if( !this.getApp().mPermissionControl.isAllowed( PermissionControl.Permission.notifications)) {
                return;
        }

        if(mDrawerToggle != null)
        {
            if(counter > 0) {
                mDrawerToggle.setBadgeEnabled(true);
                mDrawerToggle.setBadgeText(Integer.toString(counter));
            } else {
                mDrawerToggle.setBadgeEnabled(false);
            }

            TextView txt_notify = (TextView) mNavigationView.getMenu().findItem(R.id.nav_notifications).getActionView();
            if(counter > 0) {
                txt_notify.setGravity(Gravity.CENTER_VERTICAL);
                txt_notify.setTypeface(null, Typeface.BOLD);
                txt_notify.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
                txt_notify.setText( Integer.toString(counter));
                txt_notify.setVisibility(View.VISIBLE);
            } else {
                txt_notify.setVisibility(View.INVISIBLE);
            }
        }
        else {
            Log.d("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + counter);
        }
    }

    /**
     * Opens the given fragment class through the base showFragment, with the drawer as second
     * argument and the class name as tag; a false result is only logged.
     */
    public void displaySlideView(Class<?> fragment) {
        boolean bShown;

        Log.d( "MAINACTIVITY", "[displaySlideView] item: " + fragment.getName());

        bShown = showFragment(fragment, mDrawerLayout, null, fragment.getName(), null);

        if(!bShown) {
            Log.d("MAINACTIVITY", "[displaySlideView] item: " + fragment.getName() + " not found!");
        }
    }

    /**
     * A class seen before reuses its cached fragment; otherwise a new instance is built through
     * the no-argument constructor and cached. If construction fails, or the class is not a
     * BaseFragment, the error is logged and nothing is shown. The page replaces main_pane and is
     * pushed on the activity back stack under its class name, so Back returns to the previous
     * page.
     */
    public void displayMainFragment( Class<?> type)
    {
        BaseFragment mainFragment = null;

        if(mFragments.containsKey(type)) {
            mainFragment = mFragments.get(type);
        } else {
            try {
                mainFragment = (BaseFragment)type.newInstance();
                mFragments.put(type, mainFragment);
            } catch (Throwable t) {
                Log.e("MobileVOIP", "Could not create fragment", t);
            }
        }

        if(mainFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            Log.d("ACTIVITY",  "[" + this.getClass().getName()+"] > displayMainFragment > Add fragment: " + mainFragment.getClass().getName());
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace( R.id.main_pane, mainFragment, mainFragment.getClass().getName());

            transaction.addToBackStack(mainFragment.getClass().getName());
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("ACTIVITY", "Setting menu");
        // Get the menu items for balance and active call
        getMenuInflater().inflate(R.menu.active_calls, menu);
        getMenuInflater().inflate(R.menu.balance, menu);

        CLock.getInstance().myLock();
        try {
            updateActiveCalls( menu);
            updateBalanceInfo( menu);
        }
        finally {
            CLock.getInstance().myUnlock();
        }

        return true;
    }

    /**
     * The balance item is forced visible and wired to onClickBalance on every rebuild. When logged
     * on, the formatted balance is shown in the low or normal color, the login icon is hidden, and
     * show_balance decides whether the amount appears. Otherwise the balance text is hidden. If a
     * LoginDetailFragment is found by its class-name tag, the whole item is hidden; if not, a
     * login icon appears that leads to the login page through onClickBalance.
     */
    private void updateBalanceInfo(Menu menu)
    {
        Log.d("ACTIVITY", "Setting menu balance");
        if( menu != null) {
            // Get the balance menu item
            MenuItem menuItem = menu.findItem(R.id.item_action_balance);

            menuItem.setVisible(true);
            menuItem.setEnabled(true);

            // Get the top level layout of the menu item
            RelativeLayout balanceLayout = (RelativeLayout) menuItem.getActionView();
            if (balanceLayout != null) {
                // Get the views of the balance info and login info to update
                final TextView tvBalance = (TextView) balanceLayout.findViewById(R.id.actionbar_balance);
                final ImageView ivLogin = (ImageView) balanceLayout.findViewById(R.id.actionbar_login);

                // Link the onClickBalance click eventhandler to the balance menu item
                balanceLayout.setOnClickListener(onClickBalance);

                // Logged on, display balance info
                if (((MobileVoipApplication) getApplication()).mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {

                    // Get the user balance info for current user
                    AppUserControl user = ((MobileVoipApplication) getApplication()).mUserControl;

                    // Set the correct balance value
                    if (user.GetUserBalance().FormatedUserBalance != null) {
                        tvBalance.setText(user.GetUserBalance().FormatedUserBalance);
                    } else {
                        tvBalance.setText("");
                    }

                    // Set the correct color
                    if( user.GetUserBalance().BalanceTooLow) {
                        tvBalance.setTextColor( ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                    } else {
                        tvBalance.setTextColor( ContextCompat.getColor(getBaseContext(), R.color.Balance));
                    }
                    // Hide the login UI
                    ivLogin.setVisibility(View.GONE);

                    // Show the balance info depending on role management
                    if( getApp().mPermissionControl.isAllowed( PermissionControl.Permission.show_balance)) {
                        tvBalance.setVisibility( View.VISIBLE);
                    } else {
                        tvBalance.setVisibility( View.GONE);
                    }
                } else {
                    // Show a login button which opens up the LoginDetailFragment when clicked
                    FragmentManager     fm = getSupportFragmentManager();
                    Fragment            loginFragment = fm.findFragmentByTag(LoginDetailFragment.class.getName());

                    tvBalance.setText("");
                    tvBalance.setVisibility(View.GONE);

                    if (loginFragment != null) {
                        ivLogin.setVisibility(View.GONE);
                        menuItem.setVisible(false); // Hide the balance
                    } else {
                        ivLogin.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {
            Debug.Trace("updateBalanceInfo skipped, MENU is not yet created?");
        }
    }

    /**
     * The count is turned into text, and the badge counts as visible unless that text is "0". With
     * 2 calls, the badge reads "2", the layout, icon and item show, and a click opens the call
     * screen. With 0, they are all gone and the item is disabled. The click listener is attached
     * only in the visible case.
     */
    private void updateActiveCalls(Menu menu)
    {
        Log.d("ACTIVITY", "Setting menu active calls");
        // Determine how many active calls there are and if something needs to be done
        String  activecalls = Integer.toString(CallControl.getInstance().getActiveCallCount());
        Log.d("ACTIVITY", " - Value: " + activecalls);
        boolean visible;

        // Create a boolean to toggle visibility
        if((activecalls == null) || (activecalls.isEmpty()) || (activecalls.equalsIgnoreCase("0"))) {
            visible = false;
        } else {
            visible = true;
        }

        if( menu != null) {
            // Get the menu item for the active calls
            MenuItem menuItem = menu.findItem(R.id.item_active_call);

            // Get the top level layout of the menu item
            RelativeLayout badgeLayout = (RelativeLayout) menuItem.getActionView();
            if (badgeLayout != null) {
                // Fetch the views of the menu item to update
                ImageView ivBadge = (ImageView) badgeLayout.findViewById(R.id.actionbar_notifcation_imageview);
                TextView tvBadgeCount = (TextView) badgeLayout.findViewById(R.id.actionbar_notifcation_textview);
                tvBadgeCount.setText(activecalls);

                // Display the correct view depending on the number of active calls
                if (visible) {
                    badgeLayout.setVisibility( RelativeLayout.VISIBLE);
                    badgeLayout.setOnClickListener(onClickActiveCalls);
                    tvBadgeCount.setVisibility(ImageView.VISIBLE);
                    ivBadge.setVisibility(TextView.VISIBLE);
                } else {
                    badgeLayout.setVisibility( RelativeLayout.GONE);
                    tvBadgeCount.setVisibility(ImageView.GONE);
                    ivBadge.setVisibility(TextView.GONE);
                }

                menuItem.setVisible(visible);
                menuItem.setEnabled(visible);
            }
        } else {
            Debug.Trace("updateActiveCalls skipped, MENU is not yet created?");
        }
    }

    //Make the item clickable and show the active call
    private View.OnClickListener onClickActiveCalls = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            CLock.getInstance().myLock();
            Debug.EnterFunction();


            try {
                showCallActivity();

                if (MobileVoipApplication.instance != null) {
                    MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                            getResources().getString(R.string.AnalyticsCategories_TitleBar),
                            getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
                            getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L
                    );
                }
            }
            finally {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }
    };

    /**
     * Three outcomes. Logged on with the buy_credit permission, it sends two tracker events, the
     * second carrying the advertising id, then runs the payment-method check. Logged on without
     * that permission, it does nothing. Not logged on, or with no application instance, it opens
     * the login page.
     */
    private View.OnClickListener onClickBalance = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CLock.getInstance().myLock();
            Debug.EnterFunction();
            try {
                if (MobileVoipApplication.instance != null &&
                        MobileVoipApplication.instance.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                    if( MainActivity.this.getApp().mPermissionControl.isAllowed( PermissionControl.Permission.buy_credit)) {
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.AnalyticsCategories_TitleBar),
                                getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L
                        );

                        String sADID = MobileVoipApplication.instance.getAdvertisingId();

                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                                getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar),
                                sADID);

                        checkForAllowedPaymentMethods();
                    }
                }
                else {
                    displaySlideView( LoginDetailFragment.class);
                }
            }
            finally {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }
    };

    /**
     * The drawer toggle gets the item first, which is how the home button opens and closes the
     * drawer; anything it does not take goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d( "MAINACTIVITY", "[onOptionsItemSelected]");

        if (null != mDrawerToggle && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {

        Log.d("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<< ( Title: " + this.getIntent().getStringExtra("Title") + " )");
        super.onStart();

    }

    @Override
    protected void onResume()
    {
        Log.d("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        // Marks this as the current activity, cleared again in onPause. Any splash or permission
        // screen still referenced through its static handle is finished. Everything from the
        // balance refresh to the reconnect below depends on mHeaderView, so without a drawer
        // header only that finishing, super.onResume and the SMS check run.
        currentActivity = this;

        // kill splash and permission activity
        if (SplashScreenActivity.mActivity != null)
            SplashScreenActivity.mActivity.finish();
        if (PermissionsActivity.mActivity != null)
            PermissionsActivity.mActivity.finish();



        if( mHeaderView != null) {
            Log.d( "MAINACTIVITY", "[onResume] Setup balance");
            // Same balance text, color and visibility rules as updateHeaderView and the
            // drawer-balance broadcast, re-applied on every resume.
            TextView txtBalance = (TextView) mHeaderView.findViewById(R.id.balance);
            AppUserControl user = ((MobileVoipApplication)getApplication()).mUserControl;

            if( user.GetUserBalance().FormatedUserBalance != null)
            {
                txtBalance.setText(user.GetUserBalance().FormatedUserBalance);
            }
            else
            {
                txtBalance.setText("");
            }

            if( user.GetUserBalance().BalanceTooLow) {
                txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
            }
            else {
                txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
            }
            if( getApp().mPermissionControl.isAllowed( PermissionControl.Permission.show_balance)) {
                txtBalance.setVisibility( View.VISIBLE);
            }
            else {
                txtBalance.setVisibility( View.GONE);
            }

            Log.d( "MAINACTIVITY", "[onResume] Get push messages");
            getApp().mPhoneDataControl.getNrOfUnreadPushMessages( true);

            Log.d( "MAINACTIVITY", "[onResume] Get user state: previous state: " + mUserState);

            // Update the drawer when the user state changed
            CLock.getInstance().myLock();
            // The live state is compared with mUserState under CLock, and handleUserState runs
            // only on a change, so an unchanged state costs no drawer rebuild.
            IUserAccount.UserState userState = getApp().mUserControl.GetCurrentUserState();
            if( userState != mUserState) {
                handleUserState( userState);
            } else {
                Log.d( "MAINACTIVITY", "[onResume] No need to update state: " + userState);
            }
            CLock.getInstance().myUnlock();

            // Check for Delayed Push Notifications
            if( userState != IUserAccount.UserState.NoInternet) {

                // Unless the device is offline, pending push notifications from the current intent
                // are checked one second later on the main thread. When offline, the user is told
                // and a connectivity check starts instead.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkForDelayedNotifications();
                    }
                }, 1000);

            } else {
                // Try to reconnect
                getApp().mUserControl.PopupToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                getApp().mConnectivityControl.CheckConnectivity();
            }
        }

        super.onResume();

        // An SMS that another app asked for (checkBackgroundIntent) opens in the compose screen.
        if (getApp().mCommunicationControl.CheckSMSRequested()) {
            CommunicationControl.RequestedSMS sms = getApp().mCommunicationControl.GetRequestedSMS();
            Bundle bundle = new Bundle();
            bundle.putBoolean("new", true);
            bundle.putString("number", sms.phoneNumber);
            bundle.putString("msg", sms.message);
            // The bundle's "new", "number" and "msg" keys are what the messages tab receives; msg
            // is null when the requesting app sent no sms_body.
            goToTab(R.id.nav_messages, bundle);
        }
    }

    @Override
    protected void onPause() {
        Log.d("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        currentActivity = null;
        previousActivity = this;

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.d("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        super.onDestroy();
    }

    /**
     * Stores the live user state by id, not mUserState, together with the permission flag;
     * onRestoreInstanceState reads both back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        IUserAccount.UserState currentUserState = ((MobileVoipApplication)getApplication()).mUserControl.GetCurrentUserState();
        outState.putInt( "CurrentUserState", currentUserState.getId());
        outState.putBoolean( "PermissionsChecked", mPermissionsChecked);

        super.onSaveInstanceState(outState);
        Log.d("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<< currentUserState: " + currentUserState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        String functionName = "[" + this.getClass().getName() + "::onRestoreInstanceState()]";
        CrashlyticsWrapper.log( functionName);

        if( savedInstanceState != null) {
            // A missing key gives false and -1. With no bundle at all, both fields return to their
            // initial values.
            mPermissionsChecked = savedInstanceState.getBoolean( "PermissionsChecked", false);
            mUserState = IUserAccount.UserState.parse(savedInstanceState.getInt("CurrentUserState", -1));
        }
        else {
            mPermissionsChecked = false;
            mUserState = IUserAccount.UserState.Unknown;
        }

        Log.d("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onRestoreInstanceState() <<<<<<<<<< mPermissionsChecked: " + mPermissionsChecked + ", mUserState: " + mUserState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d( "DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);
        // Null when initSlideMenu2 found no action bar or drawer.
        if(mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
        super.onNewIntent(intent);
        // From here on getIntent returns this intent, which checkForDelayedNotifications and
        // hideLastAlertDialog also read.
        setIntent(intent); // needed for onResume;
        // Unlike onCreate, a new intent is always parsed, whatever the main pane holds.
        checkBackgroundIntent(intent);
    }

    /**
     * Turns an outside request into app actions. A call action with a tel: URI leads to a
     * confirmation prompt, and ACTION_SENDTO with an sms URI queues an SMS that onResume opens.
     * Both action and scheme must be non-empty; anything else, including ACTION_CALL_BUTTON, is
     * ignored.
     */
    private void checkBackgroundIntent(Intent intent) {
        if (intent != null) {
            Uri uriData = intent.getData();

            String sAction = intent.getAction();

            String sScheme = intent.getScheme();

            // Check the schemes
            if (sAction != null && !sAction.isEmpty() && sScheme != null && !sScheme.isEmpty()) {
                // getScheme comes from the intent data, so a non-empty scheme implies uriData is
                // not null here. URL decoding turns "tel:%2B3212345" into "tel:+3212345"; a literal
                // '+' stays a '+'.
                String sDecoded = decodeIntentData(uriData.toString());

                if (sAction.contentEquals("android.intent.action.CALL_PRIVILEGED") || sAction.contentEquals(Intent.ACTION_DIAL) || sAction.contentEquals(Intent.ACTION_VIEW)) {

                    if( sScheme.contentEquals( "tel"))
                    {
                        if( sDecoded != null && !sDecoded.isEmpty()) {
                            if( sDecoded.startsWith( "tel:")) {
                                // The four-character "tel:" prefix is cut off, so "tel:0123456"
                                // becomes "0123456". A decode failure gives null, and no prompt is
                                // shown.
                                String phoneNumber = sDecoded.substring(4);

                                Log.v("ACTIVITY", "Start background call to " + phoneNumber);
                                // Asked once the activity is resumed: BaseActivity shows alerts only then.
                                new Handler(Looper.getMainLooper()).post(() -> confirmIntendedAnyTypeCall( phoneNumber));
                            }
                        }
                    }
                }
                else if (sAction.contentEquals( Intent.ACTION_CALL_BUTTON)) {
                    // no support
                }
                else if( sAction.contentEquals( Intent.ACTION_SENDTO)) {
                    // The prefix decides the cut: "smsto:555" and "sms:555" both give "555", while
                    // any other string starting with "sms" is used whole. The number also fills
                    // fullName, and the body comes from the sms_body extra.
                    if( sDecoded != null && sDecoded.startsWith("sms")) {
                        String n;
                        if (sDecoded.startsWith("sms:")) {
                            n = sDecoded.substring(4);

                        } else if (sDecoded.startsWith("smsto:")) {
                            n = sDecoded.substring(6);
                        } else {
                            n = sDecoded;
                        }

                        CommunicationControl.RequestedSMS sms = new CommunicationControl.RequestedSMS();
                        sms.phoneNumber = n;
                        sms.fullName = n;
                        sms.message = intent.getStringExtra("sms_body");
                        // The stored request is picked up later by onResume through
                        // CheckSMSRequested and GetRequestedSMS.
                        getApp().mCommunicationControl.RequestSMS(sms);
                    }
                }
            }
        }
    }

    /**
     * Returns null when decoding fails, for example on a malformed escape such as "%zz". With
     * "tel:+32%2012", the '+' first becomes "%2B", and decoding then yields "tel:+32 12".
     */
    protected String decodeIntentData(String sIntentData) {
        String sData = null;

        try {
            // URL-decodes the intent data as UTF-8; a '+' is kept, not made a space.
            sData = URLDecoder.decode( sIntentData.replace("+", "%2B"), "UTF-8");
        }
        catch( UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("ACTIVITY", "checkStartCallIntent - Caught: %s", e);
        }

        return sData;
    }

    /**
     * Yes hands the same number to startIntendedAnyTypeCall; No has no listener and only closes
     * the dialog.
     */
    private void confirmIntendedAnyTypeCall(final String sPhoneNumber) {
        getApp().mUserControl.ShowAlertDialog(
                mAppName,
                "Call " + sPhoneNumber + "?",
                new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextYes),
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     startIntendedAnyTypeCall( sPhoneNumber);
                                                 }
                                             }),
                new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextNo), null));
    }

    /**
     * LoggedOn calls at once. LoggedOff and LoggedOnFailed postpone only when the user may make
     * VoIP calls; otherwise a cancel toast is shown. NoInternet, every other state, and a missing
     * application or user control all postpone the call, which then waits for a LoggedOn
     * user-state change.
     */
    private void startIntendedAnyTypeCall(String sPhoneNumber) {
        if (getApplication() != null && ((MobileVoipApplication) getApplication()).mUserControl != null) {
            switch (((MobileVoipApplication) getApplication()).mUserControl.GetCurrentUserState()) {
                case LoggedOn:

                    startAnyTypeCall(sPhoneNumber);
                    break;

                case LoggedOff:
                case LoggedOnFailed:
                    if (((MobileVoipApplication) getApplication()).mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip)) {
                        startPostponedAnyTypeCall(sPhoneNumber);
                    } else {
                        ((MobileVoipApplication) getApplication()).mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    break;

                case NoInternet:
                    ((MobileVoipApplication) getApplication()).mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip);
                    startPostponedAnyTypeCall(sPhoneNumber);
                    break;

                default:
                    startPostponedAnyTypeCall(sPhoneNumber);
                    break;
            }
        } else {
            Log.e( "ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
            startPostponedAnyTypeCall(sPhoneNumber);
        }
    }

    /**
     * Shows or updates the waiting dialog with a message built from the app name and the number,
     * then records the number, both under CLock. Calling it again while a call waits keeps the
     * existing dialog, swaps its message and replaces the stored number.
     */
    private void startPostponedAnyTypeCall(String sPhoneNumber) {
        CLock.getInstance().myLock();
        try {
            Debug.Trace( this, "startPostponedAnyTypeCall - phoneNumber='%s'", sPhoneNumber);
            showProgress( getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
                String.format( Locale.US,
                               getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage),
                               mAppName, sPhoneNumber));

            mPostponedCall = sPhoneNumber;
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    private boolean isPostponendCallWaiting() {
        return (mPostponedCall != null);
    }

    /**
     * clearProgress dismisses the dialog. Dismissing, unlike cancelling, does not run the cancel
     * listener, so mPostponedCall still holds the number when it is read next; the field is
     * cleared only after the call starts.
     */
    private void continuePostponedAnyTypeCall() {
        clearProgress();

        startAnyTypeCall(mPostponedCall);
        mPostponedCall = null;
    }

    /**
     * The call type comes from this activity's private preferences under "iCalltype", defaulting
     * to fab_voip_type. The number is saved under "nr" with a synchronous commit before dialing.
     * Local access goes straight to CallControl.startCall, call-back and VoIP open the call
     * activity, and any other stored id starts nothing.
     */
    private void startAnyTypeCall(String sPhoneNumber) {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int iCallType = sharedPref.getInt("iCalltype", R.id.fab_voip_type);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("nr", sPhoneNumber);
        editor.commit();

        switch( iCallType) {
            case R.id.fab_local_access_type:
                CallControl.getInstance().startCall( "Posponed", iCallType, sPhoneNumber, "", this);
                break;

            case R.id.fab_call_back_type:
            case R.id.fab_voip_type:
                startCallActivity( iCallType, sPhoneNumber, null);
                break;
        }
    }

    /**
     * Does nothing when no dialog exists; otherwise dismisses it if showing and drops the
     * reference.
     */
    private void clearProgress() {
        if (mProgressBarVerification != null) {
            if (mProgressBarVerification.isShowing()) {
                mProgressBarVerification.dismiss();
            }
            mProgressBarVerification = null;
        }
    }

    /**
     * Builds the dialog once, indeterminate and closable with Back but not by touching outside. On
     * reuse only the message changes, not the title, and the dialog is shown again if hidden.
     */
    private void showProgress( String title, String info) {
        if (mProgressBarVerification == null) {
            mProgressBarVerification = new ProgressDialog( this, R.style.AlertDialogCustom);
            mProgressBarVerification.setTitle(title);
            mProgressBarVerification.setMessage(info);
            mProgressBarVerification.setIndeterminate(true);
            mProgressBarVerification.setCancelable(true);
            mProgressBarVerification.setCanceledOnTouchOutside(false);
            mProgressBarVerification.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                    // The toast names what was dropped: SMS and call, SMS only, or else the call.
                    // All pending work is then forgotten, so a later log-on starts nothing, and
                    // the dialog reference is cleared.
                    if( mPostponedSMS != null && mPostponedCall != null) {
                        ((MobileVoipApplication) getApplication()).mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall), Toast.LENGTH_LONG, Gravity.CENTER);

                    }
                    else if( mPostponedSMS != null && mPostponedCall == null) {
                        ((MobileVoipApplication) getApplication()).mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                    else {
                        ((MobileVoipApplication) getApplication()).mUserControl.PopupToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall), Toast.LENGTH_LONG, Gravity.CENTER);
                    }

                    mPostponedSMS = null;
                    mPostponedCall = null;
                    mProgressBarVerification = null;
                }
            });

            mProgressBarVerification.show();
        }

        if (!mProgressBarVerification.isShowing()) {
            mProgressBarVerification.show();
        }

        mProgressBarVerification.setMessage(info);
    }

    /**
     * Picks the FragmentManager that hosts the detail. With no parent class given, it uses the
     * current fragment's own child manager; otherwise it uses the child manager of the nearest
     * ancestor of that exact class, and does nothing if there is none. Requests arriving while the
     * activity finishes are dropped.
     */
    @Override
    public void onDisplayDetailFragment( Bundle bundle,
                                         BaseFragment currentFragment,
                                         BaseFragment detailFragment,
                                         Class<?> parentFragment,
                                         Boolean bReplaceOnBackStack)
    {
        if( !isFinishing()) {
            FragmentManager fm = null;

            if (parentFragment == null) {
                fm = currentFragment.getChildFragmentManager();
            } else {
                BaseFragment parent = this.findParentFragment( currentFragment, parentFragment);

                if (parent != null) {
                    fm = parent.getChildFragmentManager();
                }
            }

            if (fm != null)
            {
                FragmentTransaction transaction = fm.beginTransaction();
                if (bundle != null) {
                    detailFragment.setArguments( bundle);
                }

                // With bReplaceOnBackStack set and a fragment of the same class already present
                // under its class-name tag, the top back-stack entry is popped first. popBackStack
                // is queued before the commit below, so it runs ahead of it and the old entry
                // leaves the back stack before the new detail is added.
                if( bReplaceOnBackStack) {
                    Fragment fragment = fm.findFragmentByTag( detailFragment.getClass().getName());
                    if( fragment != null) {
                        try {
                            fm.popBackStack();
                        }
                        catch( Exception ex) {
                            Log.e( "MAIN", "Error: " + ex.getMessage());
                        }
                    }
                }

                try {
                    // The detail replaces detail_pane, tagged with its class name, which is the
                    // tag the lookup above searches. Any exception from replace or commit is
                    // logged and the detail is not shown.
                    transaction.replace( R.id.detail_pane, detailFragment, detailFragment.getClass().getName());
                    transaction.addToBackStack( detailFragment.getTag());
                    transaction.commit();
                }
                catch( Exception ex) {
                    Log.e( "MAIN", "Error: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Hides the parent's main pane when a detail opens, and shows it again when the detail closes.
     * A fragment with no parent falls back to the second-to-last fragment in the activity's list,
     * but only when the activity back stack is non-empty and holds more than one fragment; with
     * [Container, Login], Container is used. A null fragment, or no fallback, does nothing.
     */
    @Override
    public void onDetailChanged(Boolean bIsShowing, BaseFragment fragment) {
        if(fragment != null)
        {
            Fragment parent = fragment.getParentFragment();
            if (parent == null) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    if (fm.getFragments().size() > 1) {
                        List<Fragment> fragments = fm.getFragments();
                        parent = fragments.get(fragments.size() - 2);
                    } else
                        return;
                }
                else
                    return;
            }

            if (bIsShowing) {
                ((BaseFragment)parent).hideMainPane();
            } else {
                ((BaseFragment)parent).showMainPane();
            }
        }
    }

    /**
     * Accepted and ignored: no visibility change is applied.
     */
    @Override
    public void onContainerItemChanged(int iVisibility, BaseFragment fragment)
    {
    }

    /**
     * Only the first VerificationWizardDetailFragment among the fragment's direct children
     * receives the number; deeper descendants are not searched.
     */
    @Override
    public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo phoneNumberInfo) {

        FragmentManager fm = fragment.getChildFragmentManager();
        List<Fragment> children = fm.getFragments();

        if( children != null) {
            for( Fragment child : children) {
                if( child instanceof VerificationWizardDetailFragment) {
                    ((VerificationWizardDetailFragment)child).updateVerifiedPhoneNumber( phoneNumberInfo);
                    break;
                }
            }
        }
    }

    /**
     * Walks up from the fragment's parent, not from the fragment itself, until it finds a fragment
     * whose class is exactly cFindFragment; a subclass does not match. If A sits in B, which sits
     * in C, asking from A for C's class returns C. Returns null when the top is reached without a
     * match.
     */
    private BaseFragment findParentFragment(BaseFragment cFragment, Class<?> cFindFragment) {

        // Cycle trough the parent fragments and search for the fragment parent
        Fragment    parentFragment = cFragment.getParentFragment();

        if( parentFragment != null) {
            while( parentFragment != null && parentFragment.getClass() != cFindFragment) {
                parentFragment = parentFragment.getParentFragment();
            }
        }

        // If a parent was not found return null
        if( parentFragment != null && parentFragment.getClass() != cFindFragment) {
            parentFragment = null;
        }

        return (BaseFragment)parentFragment;
    }

    /**
     * Acts once per buy-credit request, under CLock. Only a request that is not busy, not
     * cancelled and not yet notified is handled. It is marked notified afterwards whatever its
     * state, so repeated BUY_CREDIT_UPDATE broadcasts show nothing more.
     */
    public void buyCredit() {
        CLock.getInstance().myLock();
        try {
            MobileVoipApplication app = ((MobileVoipApplication) getApplication());

            UserControl.BuyCreditRequest buyCreditRequest = app.mUserControl.GetBuyCredit();
            if( buyCreditRequest != null) {
                Debug.Trace( this, "[MainActivity] buyCreditRequest state = %s", buyCreditRequest.GetState().name());

                if (buyCreditRequest.IsBusy() == false && buyCreditRequest.IsCancelled() == false && buyCreditRequest.WasUserNotified() == false) {
                    // A website request opens the site, passing a message formatted with the label
                    // name when one is set, or the plain site otherwise.
                    if (buyCreditRequest.ShouldOpenWebsite()) {
                        AppUserControl user = ((MobileVoipApplication) getApplication()).mUserControl;
                        if( user.getLabelName() != null && user.getLabelName().isEmpty() == false) {
                            app.mUserControl.OpenWebsite(String.format(Locale.US, MainActivity.this.getBaseContext().getResources().
                                    getString(R.string.AppUserControl_OpenWebsiteMessage_buycredit), user.getLabelName()));
                        }
                        else {
                            app.mUserControl.OpenWebsite();
                        }
                    } else {
                        String strTitle = null;
                        String strMessage = null;
                        String ok = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
                        String cancel = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

                        // Error and PurchaseFailed fill a title and the request's reason.
                        // PurchaseOk shows its own notification alert, and other states show
                        // nothing.
                        switch (buyCreditRequest.GetState()) {
                            case Error:
                                strTitle = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
                                strMessage = buyCreditRequest.GetReason();
                                break;

                            case PurchaseFailed:
                                strTitle = this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
                                strMessage = buyCreditRequest.GetReason();
                                break;

                            case PurchaseOk:
                                app.mUserControl.ShowAlertDialog( this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
                                        this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
                                        new UserControl.Alert.Button( ok, null), null);
                                break;

                            default:
                                break;
                        }

                        if (strTitle != null) {
                            // The buy-credit hint is appended to the reason: a reason "Card
                            // declined" gives "Card declined " followed by that text. OK then
                            // opens the website, and Cancel only closes.
                            strMessage = strMessage + " " + this.getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);

                            app.mUserControl.ShowAlertDialog(strTitle,
                                    strMessage,
                                    new UserControl.Alert.Button(ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MobileVoipApplication) getApplication()).mUserControl.OpenWebsite();
                                                }
                                            }),
                                    new UserControl.Alert.Button(cancel, null));
                        }
                    }
                    buyCreditRequest.SetUserNotified();
                }
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns true only when main_pane is still empty, that is, on a fresh start before any main
     * page has been added.
     */
    private boolean isMainPaneEmpty()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment mainFragment = fm.findFragmentById(R.id.main_pane);
        return mainFragment == null;
    }

    /**
     * Asks at most once per lifecycle, and only on API level M or later. Every permission not yet
     * granted goes into permissionsList. Those that also need no rationale, per addPermission, are
     * named in an alert, for example "You need to grant access to Read Contacts, Record Audio".
     * The system request is made at once either way, and the alert's Yes button makes it again.
     */
    private void checkPermissions( final Bundle savedInstanceState)
    {
        // No need if if not on new Android platform
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Permissions already checked in this lifecycle
        if( mPermissionsChecked) {
            return;
        }

        List<String> permissionsNeeded = new ArrayList<String>();
        final List<String> permissionsList = new ArrayList<String>();

        // Collect the permissions that are not granted yet
        if (!addPermission(permissionsList, Manifest.permission.READ_CALL_LOG)) {
            permissionsNeeded.add("Read History");
        }

        if( !addPermission(permissionsList, Manifest.permission.READ_CONTACTS)) {
            permissionsNeeded.add("Read Contacts");
        }

        if( !addPermission(permissionsList, Manifest.permission.RECORD_AUDIO)) {
            permissionsNeeded.add("Record Audio");
        }

        if( !addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
            permissionsNeeded.add("Read Phone State");
        }

        if( permissionsList.size() > 0) {
            if( permissionsNeeded.size() > 0) {
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                for( int iIndex = 1; iIndex < permissionsNeeded.size(); iIndex++) {
                    message = message + ", " + permissionsNeeded.get(iIndex);
                }

                getApp().mUserControl.ShowAlertDialog(
                        getResources().getString(R.string.AppUserControl_PermissionRequiredWarningTitle),
                        message,
                        new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextYes),
                                             new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     // Need Rationale
                                                     ActivityCompat.requestPermissions( MainActivity.this, permissionsList.toArray(new String[permissionsList.size()]), BaseActivity.PERMISSION_REQUEST_CODE_ASK_ALL_PERMISSIONS);

                                                     mPermissionsChecked = true;
                                                     if (savedInstanceState != null) {
                                                         savedInstanceState.putBoolean("PermissonsChecked", mPermissionsChecked);
                                                     }
                                                 }
                                             }),
                        new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextNo), null));
            }

            ActivityCompat.requestPermissions( this, permissionsList.toArray(new String[permissionsList.size()]), BaseActivity.PERMISSION_REQUEST_CODE_ASK_ALL_PERMISSIONS);

            mPermissionsChecked = true;
            if( savedInstanceState != null) {
                savedInstanceState.putBoolean("PermissonsChecked", true);
            }
        }
    }

    /**
     * Adds a missing permission to the list. Returns true when the permission is granted, or when
     * it is missing but the platform wants a rationale shown. Returns false when it is missing
     * with no rationale, which the platform reports before the first request and after the user
     * chose not to be asked again.
     */
    private boolean addPermission( List<String> permissionsList, String permission) {
        if( ActivityCompat.checkSelfPermission( this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);

             if( !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Footer visibility is forwarded only to a ContainerFragment. Any other parent is logged as an
     * error, and a null parent is ignored.
     */
    @Override
    public void onViewFooterVisibilityListener(BaseFragment currentParentFragment, int iVisibility)
    {
        if( currentParentFragment != null) {
            if( currentParentFragment instanceof ContainerFragment) {
                ((ContainerFragment)currentParentFragment).showFooter( iVisibility);
            }
            else {
                Log.e("ACTIVITY", "onViewFooterVisibilityListener received '" + currentParentFragment.getClass().getName() + "' instead of '" + ContainerFragment.class.getName() + "'");
            }
        }
    }

    /**
     * Static read of the log-on flag kept by the user-state-changed receiver; false until the
     * first such broadcast.
     */
    public static boolean isLoggedOn() {
        return mLoggedOn;
    }

    /**
     * Static read of the active-call flag; false until an ACTIVE_CALL_COUNT broadcast reports a
     * positive count.
     */
    public static boolean isCallActive() {
        return mActiveCall;
    }

    /**
     * Reads the activity's current intent, which onNewIntent replaces. A true PushNotification
     * extra shows the stored dialog and is then set to false on that same intent, so a later
     * onResume does not show it twice. onResume schedules this one second after resuming.
     */
    @Override
    public void checkForDelayedNotifications() {
        // Check if we received a pending push notification while we were in the background
        Intent mIntent = getIntent();
        if( mIntent.getBooleanExtra( "PushNotification", false)) {
            Log.d( "PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");

            // Show a delayed dialog pushed by a push notification
            getApp().mCommunicationControl.showPushNotificationAlertDialog( mIntent);

            // Remove it so it is not shown again next time
            mIntent.putExtra("PushNotification", false);
        } else {
            Log.d( "PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: No postponed Notifications found");
        }
    }

    /**
     * The ViewType extra is a decimal string turned into a PushNotificationViewType; without it
     * the type is Unknown. Only Login and Register let the base class hide the last dialog, and a
     * non-numeric value makes Integer.parseInt throw.
     */
    @Override
    public void hideLastAlertDialog()
    {
        // Hide the dialog only for login and register push notifications
        String sViewType = getIntent().getStringExtra( "ViewType");
        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

        Log.d("PUSH", "[" + this.getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog -> viewType: " + sViewType);

        if( sViewType != null) {
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
        }

        switch( eViewType) {
            case Login:
            case Register:
                super.hideLastAlertDialog();
                break;

            default:
                break;
        }
    }

    public void startShareAction() {
        String appName = mAppName.toLowerCase();
        String txtShare;

        String site = "www." + appName + ".com";
        final String sWebsite = "http://" + site;

        txtShare = getResources().getString(R.string.share_Message);
        txtShare = txtShare + site;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
        sendIntent.putExtra(Intent.EXTRA_TITLE, (txtShare + "\r\n" + sWebsite));
        sendIntent.putExtra(Intent.EXTRA_TEXT, (txtShare + "\r\n" + sWebsite));
        sendIntent.setType("text/plain");

        if (isIntentAvailable(this, sendIntent)) {
            try {
                String shareText = "Share " + appName;
                startActivity(Intent.createChooser(sendIntent, shareText));
            } catch (android.content.ActivityNotFoundException ex) {
                getApp().mUserControl.PopupToast(getResources().getString(R.string.AppUserControl_OpenShareDialogFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
        else {
            getApp().mUserControl.PopupToast(getResources().getString(R.string.AppUserControl_OpenShareDialogFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Needs the ForgotUsername permission; without it nothing happens. A case-insensitive match of
     * mAppName against one fixed name selects one retrieval page, and any other name gets the
     * shared fallback page. A missing handler, or a start that fails, shows a toast.
     */
    public void startForgotUsernameAction()
    {

            if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ForgotUsername)) {
                Intent myIntent = null;

                if(mAppName != null && mAppName.equalsIgnoreCase("mobicalls")) {
                    myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://www.brand-a.example/mobile/retrieve_username"));
                }
                else {
                    myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://www.brand-b.example/mobile/forgotpassword/index.php"));
                }

                if (isIntentAvailable(this, myIntent)) {
                    try {
                        startActivity(myIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        getApp().mUserControl.PopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                }
                else {
                    getApp().mUserControl.PopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            }
    }

    /**
     * Same flow as startForgotUsernameAction, but with the ForgotPassword permission and the
     * password pages; the fallback page is the same for both.
     */
    public void startForgotPasswordAction()
    {
            if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ForgotPassword)) {
                Intent myIntent = null;

                if(mAppName != null && mAppName.equalsIgnoreCase("mobicalls"))
                {
                    myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://www.brand-a.example/mobile/retrieve_password"));
                }
                else
                {
                    myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://www.brand-b.example/mobile/forgotpassword/index.php"));
                }

                if (isIntentAvailable(this, myIntent)) {
                    try {
                        startActivity(myIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        getApp().mUserControl.PopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    }
                }
                else {
                    getApp().mUserControl.PopupToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            }    }

    /**
     * Chooses between two policy links: four application names, compared ignoring case, use one
     * link resource, and all others use the second. A null name, no handler or a failing start
     * shows a warning dialog rather than a toast.
     */
    private void openPrivacyPolicyAction( String application)
    {
        Uri uriUrl = null;

        if( application != null) {
            if( application.compareToIgnoreCase( "mobicalls") == 0
                || application.compareToIgnoreCase( "yourdialer") == 0
                || application.compareToIgnoreCase( "softdialer") == 0
                || application.compareToIgnoreCase( "sipgo") == 0) {
                uriUrl = Uri.parse( getResources().getString(R.string.PolicyLink_Dellmont));
            } else {
                uriUrl = Uri.parse( getResources().getString(R.string.PolicyLink_Solredor));
            }

            Intent myIntent = new Intent(Intent.ACTION_VIEW, uriUrl);

            if (isIntentAvailable(this, myIntent)) {
                try {
                    startActivity(myIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    getApp().mUserControl.ShowAlertDialog( this.getString(R.string.Global_DialogTitleWarning),
                            this.getString(R.string.AppUserControl_OpenWebsiteFailed),
                            new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                }
            } else {
                getApp().mUserControl.ShowAlertDialog( this.getString(R.string.Global_DialogTitleWarning),
                        this.getString(R.string.AppUserControl_OpenWebsiteFailed),
                        new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
        } else {
            getApp().mUserControl.ShowAlertDialog( this.getString(R.string.Global_DialogTitleWarning),
                    this.getString(R.string.AppUserControl_OpenWebsiteFailed),
                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
    }

    /**
     * Starts a push-message download, skipped while BaseActivity reports an active call. Any
     * exception raised while starting the task is logged, so the notification box still opens
     * afterwards.
     */
    private void openNotiboxAction() {
        Log.d( "MAINACTIVITY", "[openNotiboxAction] ");
        try {
            if( !BaseActivity.isCallActive()) {

                new PushMessagesTask( (MobileVoipApplication)getApplication()).execute();
                }
            else {
                Log.d( "MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
            }
        }
        catch( Exception ex) {
            Log.e( "MAINACTIVITY", "[openNotiboxAction] PushMessages Task error: " + ex.getMessage());
        }
    }

    @Override   //Forward Google Pay results to the payment fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);

        // Only request code 991 is forwarded; all other results stop at the base class.
        if (requestCode == 991) {
            onActivityRequestResult(requestCode, resultCode, data, GooglePayFragment.class.getSimpleName());
        }
    }

    /**
     * Searches only fragments attached directly to the activity, not nested ones. Every fragment
     * whose simple class name matches, ignoring case, receives the result. Exceptions are printed
     * and swallowed.
     */
    private void onActivityRequestResult(int requestCode, int resultCode, Intent data, String fragmentName) {
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            if (fm.getFragments().size() > 0) {
                Fragment fragment;
                for (int i = 0; i < fm.getFragments().size(); i++) {
                    fragment = fm.getFragments().get(i);
                    if ((fragment != null) && (fragment.getClass().getSimpleName().equalsIgnoreCase(fragmentName)))
                        fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First leaves a GooglePayFragment still on screen, then checks log-on and the product number
     * before offering methods. A logged-off user gets the login alert, and products 193 and 207
     * stop here silently. Only one application type gets the popup; other types, and that type
     * with no allowed methods, go straight to StartBuyCredit.
     */
    private void displayBuyCreditOptionMenu(final View v) {
        // exit google pay fragment
        if (getCurrentFragmentTag().equalsIgnoreCase("SupportLifecycleFragmentImpl")) {
            final FragmentManager fm = getSupportFragmentManager();
            if (fm.getFragments().size() > 1) {
                // With a SupportLifecycleFragmentImpl on top, the entry below it is checked. In
                // [Container, GooglePayFragment, SupportLifecycleFragmentImpl], index 1 holds the
                // payment page, which is then left through showPreviousFragment.
                int previousIndex = fm.getFragments().size() - 2;
                Fragment fragment = fm.getFragments().get(previousIndex);

                if (fragment.getTag().equalsIgnoreCase(GooglePayFragment.class.getName()))
                    showPreviousFragment();
            }
        }

        // A payment page that is itself on top is left the same way.
        if( getCurrentFragmentTag().equalsIgnoreCase(GooglePayFragment.class.getName()))
            showPreviousFragment();

        // If user is not login
        if ( MobileVoipApplication.instance.mUserControl.GetCurrentUserState() != IUserAccount.UserState.LoggedOn) {
            String title = this.getResources().getString(R.string.google_pay_alert_title);
            String text  = this.getResources().getString(R.string.google_pay_alert_text);
            getApp().mUserControl.ShowAlertDialog(title, text,
                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk),
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which) {
                                                         showFragment( LoginDetailFragment.class, null, null, "Log In", null);
                                                     }
                                                 } ), null);
            return;
        }

        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
        if( UserAccount.getInstance().GetWxxProductNr( wxxProduct) ) {
            if( wxxProduct.wxxProductNr == 193 || wxxProduct.wxxProductNr == 207) {
                Log.d( "MainActivity", "Buy credit is not supported for wxxProductNr: " + wxxProduct.wxxProductNr);
                return;
            }
        }

        if( MobileApplication.instance.getApplicationType() == IConfigurationStorage.ApplicationType.MobiCalls)
        {
            // An empty list from the phone data control means no popup and a direct
            // StartBuyCredit.
            ArrayList<PaymentAllowedMethod> paymentsMethods = this.getApp().mPhoneDataControl.getAllowedPaymentsMethods();
            if (paymentsMethods.size() == 0) {
                MobileVoipApplication.instance.mUserControl.StartBuyCredit();
                return;
            }

            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View                          popupView = layoutInflater.inflate(R.layout.buy_credit_popup_menu, null);
            final Button                        online = (Button)       popupView.findViewById( R.id.popup_buy_credit_online);
            final Button                        gPay = (Button)        popupView.findViewById( R.id.popup_buy_credit_gpay);
            final Button                        iDeal = (Button)        popupView.findViewById( R.id.popup_buy_credit_ideal);
            final Button                        mastercard = (Button)        popupView.findViewById( R.id.popup_buy_credit_mastercard);
            final Button                        visa = (Button)        popupView.findViewById( R.id.popup_buy_credit_visa);
            final Button                        paypal = (Button)        popupView.findViewById( R.id.popup_buy_credit_paypal);
            final Button                        bancontact = (Button)        popupView.findViewById( R.id.popup_buy_credit_bancontact);

            final int width                                             = LinearLayout.LayoutParams.WRAP_CONTENT;
            final int height                                            = LinearLayout.LayoutParams.WRAP_CONTENT;
            final boolean focusable                                     = true;
            // A focusable popup centered over the anchor; a touch that reaches the popup's root
            // view dismisses it.
            final PopupWindow                   popupWindow             = new PopupWindow(popupView, width, height, focusable);

            popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            popupView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    popupWindow.dismiss();
                    return true;
                }
            });

            // All buttons start hidden. The loop then shows one per allowed method in list order,
            // each laid out BELOW the previous visible one, starting under the label. Only
            // ePayPal, eiDEAL, eGooglePay and eMisterCash are handled, and any other method is
            // skipped. For [eGooglePay, ePayPal], the stack is label, gPay, paypal, then online.
            gPay.setVisibility(View.GONE);
            paypal.setVisibility(View.GONE);
            iDeal.setVisibility(View.GONE);
            mastercard.setVisibility(View.GONE);
            bancontact.setVisibility(View.GONE);
            visa.setVisibility(View.GONE);
            online.setVisibility(View.GONE);

            int last_object_id = R.id.label_payment_method;
            for (PaymentAllowedMethod paymentMethod : paymentsMethods) {
                switch (PaymentMethod.parse(paymentMethod.m_ePaymentMethod)) {
                    case ePayPal:
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) paypal.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, last_object_id);
                        paypal.setLayoutParams(params);
                        last_object_id = R.id.popup_buy_credit_paypal;
                        paypal.setVisibility(View.VISIBLE);
                        break;
                    case eiDEAL:
                        RelativeLayout.LayoutParams params_s = (RelativeLayout.LayoutParams) iDeal.getLayoutParams();
                        params_s.addRule(RelativeLayout.BELOW, last_object_id);
                        iDeal.setLayoutParams(params_s);
                        last_object_id = R.id.popup_buy_credit_ideal;
                        iDeal.setVisibility(View.VISIBLE);
                        break;
                    case eGooglePay:
                        RelativeLayout.LayoutParams params_ss = (RelativeLayout.LayoutParams) gPay.getLayoutParams();
                        params_ss.addRule(RelativeLayout.BELOW, last_object_id);
                        gPay.setLayoutParams(params_ss);
                        last_object_id = R.id.popup_buy_credit_gpay;
                        gPay.setVisibility(View.VISIBLE);
                        break;
                    case eMisterCash:
                        RelativeLayout.LayoutParams params_sss = (RelativeLayout.LayoutParams) bancontact.getLayoutParams();
                        params_sss.addRule(RelativeLayout.BELOW, last_object_id);
                        bancontact.setLayoutParams(params_sss);
                        last_object_id = R.id.popup_buy_credit_bancontact;
                        bancontact.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            // The online button always closes the stack, under the last shown method or directly
            // under the label when none was shown.
            RelativeLayout.LayoutParams params_ss = (RelativeLayout.LayoutParams) online.getLayoutParams();
            params_ss.addRule(RelativeLayout.BELOW, last_object_id);
            online.setLayoutParams(params_ss);
            online.setVisibility(View.VISIBLE);

            // Online buys through StartBuyCredit and closes the popup. Each method button passes
            // its PaymentMethod id under "PaymentMethod" to gotoPaymentFragment, which decides
            // whether the popup closes.
            final View.OnClickListener OnlineOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    MobileVoipApplication.instance.mUserControl.StartBuyCredit();
                    popupWindow.dismiss();
                }
            };

            final View.OnClickListener GooglePayOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eGooglePay.getId());
                    gotoPaymentFragment( popupWindow, bundle);
                }
            };

            final View.OnClickListener IDealOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eiDEAL.getId());
                    gotoPaymentFragment( popupWindow, bundle);
                }
            };

            final View.OnClickListener VisaOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eVisa.getId());
                    gotoPaymentFragment( popupWindow, bundle);
                }
            };

            final View.OnClickListener MastercardOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eMastercard.getId());
                    gotoPaymentFragment( popupWindow, bundle);
                }
            };


            final View.OnClickListener PayPalOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.ePayPal.getId());
                    gotoPaymentFragment( popupWindow, bundle);
                }
            };

            final View.OnClickListener BancontactOnClick = new View.OnClickListener() {
                public void onClick(final View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("PaymentMethod", PaymentMethod.eMisterCash.getId());
                    gotoPaymentFragment( popupWindow, bundle);
                }
            };

            online.setOnClickListener( OnlineOnClick);
            gPay.setOnClickListener( GooglePayOnClick);
            paypal.setOnClickListener( PayPalOnClick);
            iDeal.setOnClickListener( IDealOnClick);
            visa.setOnClickListener( VisaOnClick);
            mastercard.setOnClickListener( MastercardOnClick);
            bancontact.setOnClickListener( BancontactOnClick);

        }
        else {
            MobileVoipApplication.instance.mUserControl.StartBuyCredit();
        }
    }

    /**
     * Re-checks the live user state. When logged on, GooglePayFragment opens titled "Credit" with
     * the method bundle, a PAYMENT_METHODS_LOADED broadcast goes out, and the popup closes only if
     * showFragment reports success. When logged off, the login alert appears; its OK opens the
     * login page and closes the popup, and until then the popup stays open.
     */
    private void gotoPaymentFragment( final PopupWindow popupWindow, final Bundle bundle) {

        final String functionName = "[" + this.getClass().getName() + ".gotoPaymentFragment]";
        boolean bShown = false;

        Log.d("MAINACTIVITY", functionName);

        if (MobileVoipApplication.instance.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
            bShown = showFragment(GooglePayFragment.class, null, null, "Credit", bundle);

            Intent iIntentPaymentMethods = new Intent( "solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_LOADED");
            getBaseContext().sendBroadcast( iIntentPaymentMethods);
        } else {
            getApp().mUserControl.ShowAlertDialog( getResources().getString(R.string.google_pay_alert_title),
                    getResources().getString(R.string.google_pay_alert_text),
                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk),
                                                 new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which) {
                                                         showFragment( LoginDetailFragment.class, null, null, "Log In", null);
                                                         popupWindow.dismiss();
                                                     }
                                                 } ), null);
        }

        if( bShown)
            popupWindow.dismiss();


    }
}
