/*
 * Provides a base activity that builds and runs a navigation drawer with one item list for a
 * logged-on user and one for a logged-off user. initSlideMenu reads parallel title,
 * action-bar-title and icon arrays from resources and keeps each entry its permission checks
 * allow. Each kept entry gets a target fragment class and an optional click listener. It also adds
 * a header row with name, label, balance and version, and creates the drawer toggle. Item clicks
 * go through displaySlideView, which maps a list position to the item in mAdapter, shows its
 * fragment and then runs its listener. onResume refreshes the header balance and user state, and a
 * notification count feeds both a toolbar badge and a badge on the toggle.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.AppUserControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.main.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.settings.CallerIDFragment;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.settings.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.settings.NotiboxFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import solredor.MobileVoip.ui.widgets.BadgeDrawerToggle;
import solredor.MobileVoip.ui.widgets.slidingmenu.adapter.NavDrawerListAdapter;
import solredor.MobileVoip.ui.widgets.slidingmenu.model.NavDrawerItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * initSlideMenu must run after a layout holding drawer_layout and list_slidermenu is set, because
 * it looks both up with findViewById. Before it runs the drawer fields are null, and the null
 * checks in the lifecycle and menu methods skip drawer work.
 */
public abstract class DrawerBaseActivity extends BaseActivity {

    /**
     * Created in initSlideMenu only when there is a support action bar and a drawer layout, so
     * every use checks it for null.
     */
    private BadgeDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    /**
     * Once addHeaderView has run, list position 0 is the header row, so while it is present list
     * positions are one more than adapter indices.
     */
    private ListView mDrawerList;
    /**
     * Set by addHeaderView; onResume and displaySlideView use its null state to tell whether the
     * header exists.
     */
    private View mHeaderView;
    /**
     * displaySlideView and the proximity listener read this adapter, and comparing it with
     * mAdapterLoggedOn decides whether analytics events are labelled logged-on or logged-off.
     */
    private NavDrawerListAdapter mAdapter;             // Adapter for items, which is used at this time
    /**
     * Both per-state adapters are built once in initSlideMenu from the entries the permission
     * checks allowed.
     */
    private NavDrawerListAdapter mAdapterLoggedOff;    // Adapter for items, which should be used when user is offline
    private NavDrawerListAdapter mAdapterLoggedOn;     // Adapter for items, which should be used when user is online

    /**
     * Set in onCreate from R.string.hello.
     */
    protected String mAppName;

    /**
     * Action view of the nav_notifications toolbar item, captured in onCreateOptionsMenu;
     * setupBadge writes the count into it and does nothing while it is null.
     */
    TextView textBadgeItemCount;
    /**
     * updateBadgeCount stops before touching the navigation menu while this is null.
     */
    private NavigationView mNavigationView;

    /**
     * Last count passed to updateBadgeCount; setupBadge shows it capped at 99.
     */
    private int mBadgeCounter = 0;

    /**
     * Only caches a string and resets the badge count; drawer setup is left to initSlideMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("DRAWERACTIVITY", "[onCreate]");
        super.onCreate(savedInstanceState);
        mAppName = getResources().getString(R.string.hello);

        mBadgeCounter = 0; // Start with empty badge
    }

    /**
     * Refreshes the header balance and the user state each time the activity returns to the
     * foreground, but only after addHeaderView has created mHeaderView. super.onResume runs last,
     * after this refresh.
     */
    @Override
    protected void onResume() {
        Log.d("DRAWERACTIVITY", "[onResume]");
        if (mHeaderView != null){
            Log.d("DRAWERACTIVITY", "[onResume] Setup balance");
            TextView txtBalance = (TextView) mHeaderView.findViewById(R.id.balance);
            AppUserControl user = ((MobileVoipApplication) getApplication()).mUserControl;

            // A null formatted balance clears the field instead of leaving an older value shown.
            if(user.GetUserBalance().FormatedUserBalance != null) {
                txtBalance.setText(user.GetUserBalance().FormatedUserBalance); // depending on the user currency
            } else {
                txtBalance.setText("");
            }
            // BalanceTooLow selects the warning colour; updateHeaderView applies the same text and
            // colour rules.
            if (user.GetUserBalance().BalanceTooLow) {
                txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
            } else {
                txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
            }

            // Without show_balance permission the balance is set to GONE, so it takes no space in
            // the header.
            if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_balance)) {
                txtBalance.setVisibility(View.VISIBLE);
            } else {
                txtBalance.setVisibility(View.GONE);
            }

            Log.d("DRAWERACTIVITY", "[onResume] Get push messages");
            // Requests the unread push message count; nothing is read back from this call here.
            getApp().mPhoneDataControl.getNrOfUnreadPushMessages(true);
            Log.d("DRAWERACTIVITY", "[onResume] Get user state");
            // The state is read fresh, so a change that happened while the activity was paused is
            // picked up.
            IUserAccount.UserState userState = getApp().mUserControl.GetCurrentUserState();
            handleUserState(userState);

            // A NoInternet state shows a toast and starts a connectivity check, once per resume.
            if (userState == IUserAccount.UserState.NoInternet)
            {
                getApp().mUserControl.PopupToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, 0);
                getApp().mConnectivityControl.CheckConnectivity();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d("DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
        {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("DRAWERACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<");
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if(mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("DRAWERACTIVITY", "[onOptionsItemSelected]");
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Items the toggle does not consume, and all items when there is no toggle, go to the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the base class result unchanged; the branch adds nothing but the log line before it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d("DRAWERACTIVITY", "[onPrepareOptionsMenu] menu items: " + menu.size());
        if (super.onPrepareOptionsMenu(menu)) {
            return true;
        }
        return false;
    }

    private void handleUserState(IUserAccount.UserState userState)
    {
    }

    /**
     * Inflates the header with mDrawerList as parent but attachToRoot false, so the list's layout
     * params apply without attaching it. addHeaderView then inserts it as a non-selectable row at
     * list position 0. This shifts every item's list position up by one, which the
     * displaySlideView methods adjust for while the drawer is open.
     */
    private void addHeaderView(ListView listView)
    {
        Log.d("DRAWERACTIVITY", "[addHeaderView]");

        mHeaderView = getLayoutInflater().inflate(R.layout.sliding_menu_header, mDrawerList, false);
        // Fills the header as for a logged-on user; false makes name, label and balance come from
        // the user control.
        updateHeaderView(mHeaderView, false);
        listView.addHeaderView(mHeaderView, null, false);
    }

    /**
     * Fills the header views while CLock's lock is held, released in finally so a thrown exception
     * cannot leave it locked. bGuest true shows the not-logged-on text and blanks label and
     * balance; false copies the user's name, label and balance. Views are looked up in
     * mHeaderView, which the shown caller also passes as headerView.
     */
    private void updateHeaderView(View headerView, boolean bGuest)
    {
        Log.d("DRAWERACTIVITY", "[updateHeaderView] clear: " + bGuest);

        CLock.getInstance().myLock();

        try {
            if(headerView != null) {

                TextView txtName = (TextView) mHeaderView.findViewById(R.id.name);
                TextView txtLabel = (TextView) mHeaderView.findViewById(R.id.label);
                TextView txtBalance = (TextView) mHeaderView.findViewById(R.id.balance);
                TextView txtVersion = (TextView) mHeaderView.findViewById(R.id.version);
                AppUserControl user = ((MobileVoipApplication) getApplication()).mUserControl;

                try {
                    // versionName comes from the package manager: version 3.1 shows as v3.1. An
                    // empty name leaves the version view as inflated, and a lookup failure is only
                    // printed.
                    String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    if(!version.isEmpty()) {
                        txtVersion.setText("v" + version);
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // For the YourDialer and Callmi application types the label is INVISIBLE, which
                // keeps its space; its text is still set below.
                if(getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.YourDialer || getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
                    txtLabel.setVisibility(View.INVISIBLE);
                }

                if (bGuest) {
                    txtName.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn)); // depending on the user name
                    txtLabel.setText("");

                    txtBalance.setText(""); // depending on the user currency
                }
                else {
                    String sUserName = user.GetCurrentUserName();
                    // A null name or label leaves the view's current text in place rather than
                    // clearing it.
                    if(sUserName != null)
                        txtName.setText(sUserName); // depending on the user name
                    if(user.getLabelName() != null)
                        txtLabel.setText(user.getLabelName());

                    // Same balance text and colour rules as in onResume.
                    if(user.GetUserBalance().FormatedUserBalance != null) {
                        txtBalance.setText(user.GetUserBalance().FormatedUserBalance); // depending on the user currency
                    } else {
                        txtBalance.setText("");
                    }
                    if (user.GetUserBalance().BalanceTooLow) {
                        txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
                    } else {
                        txtBalance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
                    }
                }
            }

        }finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Back first closes an open start drawer. Only with the drawer closed, or with no drawer
     * layout, does it reach the base class.
     */
    @Override
    public void onBackPressed() {
        Log.d("DRAWERACTIVITY", "[onBackPressed]");
        if (mDrawerLayout != null)
        {
            if (mDrawerLayout.isDrawerOpen(Gravity.START))
            {
                mDrawerLayout.closeDrawer(Gravity.START);
            }
            else
                super.onBackPressed();
        } else
            super.onBackPressed();
    }


    /**
     * Adds only a log line; the subscriptions themselves come from the base class.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        Log.d("DRAWERACTIVITY", "[registerBroadcastReceivers]");
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * Inflates drawer_menu and uses the nav_notifications action view as the toolbar badge. A
     * custom action view takes its own clicks, so its listener forwards them to
     * onOptionsItemSelected with the menu item. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("DRAWERBASEACTIVTY", "[onCreateOptionsMenu] total menu items: " + menu.size());

        getMenuInflater().inflate(R.menu.drawer_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.nav_notifications);
        View count =  menuItem.getActionView();
        // The action view must be a TextView in the menu layout, or this cast throws.
        textBadgeItemCount = (TextView) count;

        // Writes the stored count right away, so a count set before the menu existed still shows.
        setupBadge();
        count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);

            }
        });
        return true;
    }

    /**
     * Shows mBadgeCounter capped at 99: a count of 7 shows "7" and 150 shows "99". The view is
     * made visible even for 0.
     */
    private void setupBadge(){
        Log.d("DRAWERBASEACTIVTY", "[setupBadge]");
        if (textBadgeItemCount != null) {

            String sCount = String.valueOf(Math.min(mBadgeCounter, 99));

            textBadgeItemCount.setText(sCount);

            if (textBadgeItemCount.getVisibility() != View.VISIBLE) {
                textBadgeItemCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds both drawer item lists from parallel resource arrays of menu titles, action bar
     * titles and icons, read by the same index i. Each switch case decides for index i whether the
     * entry is allowed and which listener it gets. Allowed entries are appended in order, so
     * adapter indices close up where entries are skipped, while fragment classes are still picked
     * by i. Afterwards it sets the item click handler, adds the header, creates both adapters and
     * sets up the drawer toggle.
     */
    protected void initSlideMenu(){

        // The logged-on titles and icons start as the prox_on variants and are swapped below when
        // the sensor is disabled.
        String[] navMenuTitlesLoggedOn = getResources().getStringArray(R.array.nav_drawer_items_loggedon_prox_on); // load slide menu items when proximity is on
        String[] navMenuTitlesLoggedOff = getResources().getStringArray(R.array.nav_drawer_items_loggedoff);
        String[] actionBarTitlesLoggedOn = getResources().getStringArray(R.array.actionbar_title_items_loggedon);
        String[] actionBarTitlesLoggedOff = getResources().getStringArray(R.array.actionbar_title_items_loggedoff);

        // nav drawer icons from resources
        TypedArray navMenuIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_on);// load icons when proximity is on
        TypedArray navMenuIconsLoggedOff = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_off);


        // Both views must exist in the current layout; mDrawerList is used below without a null
        // check.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // if proximity sensor is disabled, than load other menu list
        if(!DeviceSpecific.Instance().isProximitySensorEnabled()) {
            // The first icon array is recycled before the field is replaced with the prox_off
            // array, so it is not left unreleased.
            navMenuTitlesLoggedOn = getResources().getStringArray(R.array.nav_drawer_items_loggedon_prox_off);
            navMenuIconsLoggedOn.recycle();
            navMenuIconsLoggedOn =  getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_off);
        }

        ViewGroup.LayoutParams params = mDrawerList.getLayoutParams();
        // Sets the drawer width to 320 dp in pixels with rounding: density 2.0 gives 640.5, cast
        // to 640; density 1.5 gives 480.5, cast to 480. The system display metrics are used, not
        // the activity's.
        params.width = (int) (320 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        mDrawerList.setLayoutParams(params);

        ArrayList<NavDrawerItem> drawerItemsLoggedOn = new ArrayList<NavDrawerItem>();
        ArrayList<NavDrawerItem> drawerItemsLoggedOff = new ArrayList<NavDrawerItem>();
        View.OnClickListener lisener = null;
        boolean bLoggedOnItemPermission = false;
        // Case numbers are positions in the logged-on title array. Reordering that array resource
        // means renumbering these cases and getLoggedOnDrawerFragment to match.
        for (int i = 0; i < navMenuTitlesLoggedOn.length; i++) {
            // Reset on every pass, so an entry never inherits permission or a listener from the
            // previous index.
            bLoggedOnItemPermission = false;
            lisener = null;
            switch (i)
            {
                // Home is always listed; the two analytics events in this case are sent each time
                // the menu is built.
                case 0: // home
                    bLoggedOnItemPermission = true;

                    if (MobileVoipApplication.instance != null) {
                        // Get tracker.
                        MobileVoipApplication.instance.getDefaultTracker()
                                .sendEvent(
                                        getResources().getString(R.string.AnalyticsCategories_SlidingMenu),
                                        getResources().getString(R.string.AnalyticsEventAction_MenuHome),
                                        getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                        1L);

                        if (MobileVoipApplication.instance != null) {
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    getResources()
                                            .getString(R.string.FirebaseAnalyticsEvent_Menu),
                                    getResources().getString(
                                            R.string.AnalyticsEventAction_MenuHome),
                                    getResources().getString(
                                            R.string.AnalyticsEventAction_UserStateLoggedOn));
                        }
                    }
                    break;
                case 1: // Buy credit
                    // Listed only with buy_credit permission. Its listener holds CLock's lock
                    // while it sends the purchase events and starts the purchase flow, and
                    // releases the lock and the Debug marker in finally.
                    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit))
                    {
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                CLock.getInstance().myLock();
                                Debug.EnterFunction();
                                try {
                                    // send google analytics event
                                    if (MobileVoipApplication.instance != null) {
                                        // Buy credit (menu)
                                        MobileVoipApplication.instance
                                                .getDefaultTracker()
                                                .sendEvent(
                                                        getResources()
                                                                .getString(
                                                                        R.string.FirebaseAnalyticsEvent_Menu),
                                                        getResources()
                                                                .getString(
                                                                        R.string.AnalyticsEventAction_BuyCredit),
                                                        getResources()
                                                                .getString(
                                                                        R.string.AnalyticsEventAction_UserStateLoggedOn));
                                        // Buy credit events - Menu
                                        // Buy credit
                                        String advertisingId = MobileVoipApplication.instance.getAdvertisingId();
                                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                                getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
                                                getResources().getString(R.string.AnalyticsEventAction_BuyCreditMenu),
                                                advertisingId);
                                    }
                                    // Runs after the events and still under the lock; an exception
                                    // here still reaches the finally.
                                    getApp().mUserControl.StartBuyCredit();
                                }finally
                                {
                                    Debug.ExitFunction();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        };
                    }
                    break;
                // Caller id, local access and volume control get no listener. A click only shows
                // the fragment that getLoggedOnDrawerFragment returns for the same index.
                case 2: // caller id
                    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.caller_id))
                    {
                        bLoggedOnItemPermission = true;
                    }
                    break;
                case 3: // local access
                {
                   if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.local_access))
                   {
                       bLoggedOnItemPermission = true;
                   }
                    break;
                }
                case 4: // Volume control
                    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_volumecontrol))
                    {
                        bLoggedOnItemPermission = true;
                    }
                    break;
                case 5: // proximity sensor
                     // The listener flips the sensor setting, tells the user, then relabels this
                     // drawer entry in place without rebuilding the menu.
                     if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.proximity))
                     {
                         bLoggedOnItemPermission = true;
                         lisener = new View.OnClickListener()
                         {
                             @Override
                             public void onClick(View view)
                             {
                                 CLock.getInstance().myLock();
                                 Debug.EnterFunction();
                                 try {
                                     // The new state is the inverse of the one DeviceSpecific
                                     // reports now, and the toast text follows it.
                                     boolean bProximitySensorEnabled = !DeviceSpecific.Instance().isProximitySensorEnabled();
                                     DeviceSpecific.Instance().toggleProximitySensor(bProximitySensorEnabled);
                                     getApp().mUserControl.PopupToast("Proximity Sensor is " + (bProximitySensorEnabled ? "enabled" : "disabled"), Toast.LENGTH_LONG, 0);
                                     IConfigurationStorage.ApplicationType appType = MobileApplication.instance.getApplicationType();
                                     // proximity sensor is at position 4 in the YourDialer and SipGo applications
                                     int proximityPosition = 5;
                                     if(appType == IConfigurationStorage.ApplicationType.YourDialer || appType == IConfigurationStorage.ApplicationType.SipGo)
                                         proximityPosition = 4;
                                     // The fixed guess is replaced by the first adapter item whose
                                     // drawer title contains the ProximitySensor string, because
                                     // skipped entries shift adapter indices. The guess is kept
                                     // only when no title matches.
                                     int position = proximityPosition;
                                     // mAdapter is searched, so the entry changed is the one in
                                     // the list currently shown.
                                     for (int p = 0; p < mAdapter.getCount(); p++) {
                                         NavDrawerItem candidate = (NavDrawerItem) mAdapter.getItem(p);
                                         // Items or titles that are null are skipped rather than
                                         // matched.
                                         if (candidate != null && candidate.getDrawerTitle() != null && candidate.getDrawerTitle().contains(getResources().getString(R.string.ProximitySensor))) {
                                             position = p;
                                             break;
                                         }
                                     }
                                     NavDrawerItem item = (NavDrawerItem) mAdapter.getItem(position);
                                     if(item != null){
                                         // index 5 of the icon arrays is the proximity entry
                                         if(bProximitySensorEnabled) {
                                             // Each icon array is obtained only for this one
                                             // lookup and recycled right after.
                                             TypedArray navMenuIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_on);
                                             item.setDrawerTitle(getResources().getString(R.string.ProximitySensorOn));
                                             // Icon index 5 is fixed in both arrays, wherever the
                                             // entry sits in the adapter.
                                             item.setIcon(navMenuIconsLoggedOn.getResourceId(5, -1));
                                             navMenuIconsLoggedOn.recycle();
                                         } else {
                                             TypedArray navMenuIconsLoggedOn = getResources().obtainTypedArray(R.array.nav_drawer_icons_logged_on_prox_off);
                                             item.setDrawerTitle(getResources().getString(R.string.ProximitySensorOff));
                                             item.setIcon(navMenuIconsLoggedOn.getResourceId(5, -1));
                                             navMenuIconsLoggedOn.recycle();
                                         }
                                         // updateItem replaces the entry in the adapter, and
                                         // setting the adapter again makes the list redraw with
                                         // the new title and icon.
                                         mAdapter.updateItem(item, position);
                                         mDrawerList.setAdapter(mAdapter);

                                         // Proximity Sensor
                                         if (MobileVoipApplication.instance != null) {
                                             MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                                     getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                                     getResources().getString(R.string.AnalyticsEventAction_ProximitySensor),
                                                     getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                                         }
                                     }
                                 }finally
                                 {
                                     Debug.ExitFunction();
                                     CLock.getInstance().myUnlock();
                                 }
                             }
                         };
                    }
                    break;
                case 6: // notibox
                    // The notibox listener only sends an event; the screen comes from the
                    // NotiboxFragment mapped to index 6.
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.notifications)) {
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                if (MobileVoipApplication.instance != null) {
                                    // Click => Menu => Notibox
                                    MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                            getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                            getResources().getString(R.string.AnalyticsEventAction_Notibox),
                                            getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                                }
                            }
                        };
                    }
                    break;
                // Diagnose and feedback have no listener; their permission alone decides whether
                // they appear.
                case 7: // diagnose
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.diagnose)) {
                        bLoggedOnItemPermission = true;
                    }
                    break;
                case 8: // feedback
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.feedback)) {
                        bLoggedOnItemPermission = true;
                    }
                    break;
                case 9: // share
                    // With share permission the listener only sends an event under the lock. Index
                    // 9 has no fragment, so a click shows CallHistoryFragment through
                    // displaySlideView's fallback first.
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.share)) {
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                CLock.getInstance().myLock();
                                Debug.EnterFunction();
                                try {
                                    if (MobileVoipApplication.instance != null) {
                                        // Send Menu -> Share
                                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                                getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                                getResources().getString(R.string.AnalyticsEventAction_Share),
                                                getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                                    }
                                }finally
                                {
                                    Debug.ExitFunction();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        };
                    }
                    break;
                // Always listed. A click first shows CallHistoryFragment, since index 10 has no
                // fragment, then this listener signs out under the lock. Navigation to the login
                // entry runs only after finally releases the lock, since displaySlideView(int)
                // takes the same lock. It finds that entry only if mAdapter holds an item with
                // LoginDetailFragment by then.
                case 10: // log out
                    bLoggedOnItemPermission = true;
                    lisener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            CLock.getInstance().myLock();
                            Debug.EnterFunction();
                            try {
                                // Click => Menu =>
                                // Log Out
                                if (MobileVoipApplication.instance != null) {
                                    MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                            getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                            getResources().getString(R.string.AnalyticsEventAction_LogOut),
                                            getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                                }
                                getApp().mUserControl.SignOut(); // logout the user, but not exit the app.
                            }finally
                            {
                                Debug.ExitFunction();
                                CLock.getInstance().myUnlock();
                            }
                            // set LogIn menu
                            displaySlideView(LoginDetailFragment.class);
                        }
                    };
                    break;
                case 11: // privacy
                    // Always listed; its listener only sends an event, and with no fragment for
                    // index 11 a click lands on CallHistoryFragment.
                    bLoggedOnItemPermission = true;
                    lisener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (MobileVoipApplication.instance != null) {
                                // Send Menu -> Registration Privacy
                                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                        getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                        getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy),
                                        getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                            }
                        }
                    };
                    break;
                case 12: // logcat
                    // add by default in debug builds
                    if(BuildConfig.DEBUG){
                        // Listed only in debug builds; the click goes to sendLogcat, which still
                        // requires file traces to be enabled.
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                sendLogcat();
                            }
                        };
                    }
                    break;
                case 13: // close app
                    // Always listed; after the event the click goes to askForExit.
                    bLoggedOnItemPermission = true;
                    lisener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if (MobileVoipApplication.instance != null) {
                                // Send Menu -> Close App
                                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                        getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                        getResources().getString(R.string.AnalyticsEventAction_CloseApp),
                                        getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));
                            }
                            askForExit();
                        }
                    };
                    break;
            }

            if(bLoggedOnItemPermission) {
                // An allowed entry takes its title, action bar title and icon from the same index
                // i, and getResourceId gives -1 when index i holds no resource. The action bar
                // title array must be at least as long as the title array, or this indexing
                // throws.
                drawerItemsLoggedOn.add(new NavDrawerItem(actionBarTitlesLoggedOn[i], navMenuTitlesLoggedOn[i], navMenuIconsLoggedOn.getResourceId(i, -1), getLoggedOnDrawerFragment(i), lisener));
            }
        }

        // Logged-off entries use their own numbering: 0 home, 1 login, 2 forgot username, 3 forgot
        // password, 4 notibox, 5 diagnose, 6 feedback, 7 privacy, 8 logcat and 9 close.
        // getLoggedOffDrawerFragment uses the same numbering.
        for (int i = 0; i < navMenuTitlesLoggedOff.length; i++) {
            bLoggedOnItemPermission = false;
            lisener = null;
            switch (i)
            {
                case 0: // home
                    bLoggedOnItemPermission = true;
                    if (MobileVoipApplication.instance != null) {
                        // Get tracker.
                        MobileVoipApplication.instance.getDefaultTracker()
                                .sendEvent(
                                        getResources().getString(R.string.AnalyticsCategories_SlidingMenu),
                                        getResources().getString(R.string.AnalyticsEventAction_MenuHome),
                                        getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                        1L);

                        if (MobileVoipApplication.instance != null) {
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    getResources()
                                            .getString(R.string.FirebaseAnalyticsEvent_Menu),
                                    getResources().getString(
                                            R.string.AnalyticsEventAction_MenuHome),
                                    getResources().getString(
                                            R.string.AnalyticsEventAction_UserStateLoggedOff));
                        }
                    }
                    break;
                case 1: // LOGIN/SIGNUP
                    // Always listed with no listener; its fragment is LoginDetailFragment, which
                    // the log-out listener also searches for.
                    bLoggedOnItemPermission = true;
                    break;
                case 2: // Forgot username
                    // Forgot username and forgot password appear only with their permissions, and
                    // their listeners only send events. With no fragment for indices 2 and 3, a
                    // click shows CallHistoryFragment.
                    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_username))
                    {
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Send Menu -> Forgot Username
                                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                        getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                        getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                                        getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                            }
                        };
                    }
                    break;
                case 3: // Forgot password
                    if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_password))
                    {
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Send Menu -> Forgot Password
                                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                        getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                        getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                                        getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                            }
                        };
                    }
                    break;
                case 4: // notibox
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.notifications)) {
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Send Menu -> Notibox
                                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                        getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                        getResources().getString(R.string.AnalyticsEventAction_Notibox),
                                        getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                            }
                        };
                    }
                    break;
                case 5: // diagnose
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.diagnose)) {
                        bLoggedOnItemPermission = true;
                    }
                    break;
                case 6: // feedback
                    if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.feedback)) {
                        bLoggedOnItemPermission = true;
                    }
                    break;
                case 7: // privacy
                    bLoggedOnItemPermission = true;
                    lisener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Send Menu -> Registration Privacy
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                    getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy),
                                    getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));

                        }
                    };
                    break;
                case 8: // logcat
                    // add by default in debug builds
                    if(BuildConfig.DEBUG){
                        bLoggedOnItemPermission = true;
                        lisener = new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                sendLogcat();
                            }
                        };
                    }
                    break;
                case 9: // close the app
                    bLoggedOnItemPermission = true;
                    lisener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Send Menu -> Close APP
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                    getResources().getString(R.string.AnalyticsEventAction_CloseApp),
                                    getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                            askForExit();
                        }
                    };
                    break;
            }

            if(bLoggedOnItemPermission) {
                // Same assembly as for logged-on entries, but the fragment comes from the
                // logged-off mapping.
                drawerItemsLoggedOff.add(new NavDrawerItem(actionBarTitlesLoggedOff[i], navMenuTitlesLoggedOff[i], navMenuIconsLoggedOff.getResourceId(i, -1), getLoggedOffDrawerFragment(i), lisener));
            }
        }
        // Recycle the typed array
        navMenuIconsLoggedOn.recycle();
        // Both icon arrays are recycled only after both loops, since every entry reads its icon
        // from them; they must not be read after recycling.
        navMenuIconsLoggedOff.recycle();

        // setting the nav drawer list item click listener
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView titleView = (TextView) view.findViewById(R.id.hamburger_item_title);
                // Receives the raw list position, which counts the header row, and leaves the
                // adjustment to displaySlideView(int).
                displaySlideView(position);
            }
        });
        // Adding the header also fills it from the current user.
        addHeaderView(mDrawerList);

        // initialize two adapters
        mAdapterLoggedOn = new NavDrawerListAdapter(getApplicationContext(), drawerItemsLoggedOn);
        // Both adapters hold the application context rather than the activity.
        mAdapterLoggedOff = new NavDrawerListAdapter(getApplicationContext(), drawerItemsLoggedOff);

        // The current user state is read and handed on while CLock's lock is held.
        CLock.getInstance().myLock();
        Log.d("MobileVOIP", "Setting initial drawer");

        AppUserControl userCtrl = ((MobileVoipApplication) getApplication()).mUserControl;
        IUserAccount.UserState userState = userCtrl.GetCurrentUserState();
        handleUserState(userState);
        CLock.getInstance().myUnlock();

        ActionBar actionBar = getSupportActionBar();
        // With no action bar or no drawer layout, mDrawerToggle stays null and badge, sync and
        // back handling skip it.
        if ((actionBar != null) && (mDrawerLayout != null))
        {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            // These make the toolbar home icon clickable; onOptionsItemSelected passes that click
            // to the toggle.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // Subclassed so that the drawer settling open or closed sends analytics events, each
            // only when the application instance exists.
            mDrawerToggle = new BadgeDrawerToggle(this, //host Activity
                    mDrawerLayout, //DrawerLayout object
                    R.string.hello, //resource name for “open drawer” acc. description
                    R.string.app_name) { //resource name for “close drawer” acc. description
                /**
                 * Called when a drawer has settled in a completely closed state.
                 */
                @Override
                public void onDrawerClosed(View view)
                {
                    if (MobileVoipApplication.instance != null) {
                        // Send Title bar -> Menu Closed
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.AnalyticsCategories_TitleBar),
                                getResources().getString(R.string.AnalyticsEventAction_MenuClosed),
                                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);

                        //menu - Close
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                getResources().getString(R.string.AnalyticsEventAction_MenuClosed));
                    }
                }
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    if (MobileVoipApplication.instance != null) {
                        // Send Title bar -> Menu Opened
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.AnalyticsCategories_TitleBar),
                                getResources().getString(R.string.AnalyticsEventAction_MenuOpened),
                                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                        //menu - Open
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                getResources().getString(R.string.AnalyticsEventAction_MenuOpened));
                    }
                }
            };
            // The badge starts hidden in the notification colour; updateBadgeCount turns it on
            // when the count is positive.
            mDrawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(),  R.color.PushInboxBadgeColor));
            mDrawerToggle.setBadgeEnabled(false);
            // As drawer listener, the toggle animates the home icon and receives the opened and
            // closed callbacks.
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    /**
     * Stores the count even when notifications are not allowed, so setupBadge can still show it in
     * the toolbar; only the toggle badge and navigation view text are skipped then. A count above
     * 0 shows the toggle badge with the exact number, and 0 or below hides it. Without a toggle
     * the update is only logged.
     */
    public void updateBadgeCount(int iCount){
        mBadgeCounter = iCount;

        Log.d("DRAWERACTIVITY", "[updateBadgeCount] counter: " + iCount);
        if(! getApp().mPermissionControl.isAllowed(PermissionControl.Permission.notifications)){
            return; // if notiboxes are disabled - skip this method
        }

        if (mDrawerToggle != null)
        {
            if (iCount > 0)
            {
                mDrawerToggle.setBadgeEnabled(true);
                mDrawerToggle.setBadgeText(Integer.toString(iCount));
            }
            else
            {
                mDrawerToggle.setBadgeEnabled(false);
            }
        }
        else
        {
            Log.d("DRAWERACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + iCount);
        }

        if (mNavigationView == null) {
            return;
        }
        // Requires the navigation menu to hold nav_notifications with a TextView action view. It
        // shows the uncapped count, so 150 appears as "150" here but "99" in setupBadge.
        TextView txt_notify = (TextView) mNavigationView.getMenu().findItem(R.id.nav_notifications).getActionView();

        txt_notify.setGravity(Gravity.CENTER_VERTICAL);
        txt_notify.setTypeface(null, Typeface.BOLD);
        txt_notify.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
        txt_notify.setText(Integer.toString(iCount));
        float textSize =  txt_notify.getTextSize();
    }

    // get the fragment depending on the menu item
    private Class<?> getLoggedOnDrawerFragment(int position){
        // Maps a logged-on array index, not an adapter index, to its fragment class. Null means
        // the entry has no screen of its own, and displaySlideView then shows CallHistoryFragment.
        // Indices outside 0 to 12, such as 13 for close app, also give null.
        Class<?> fragment = null;
        switch (position) {
            case 0:
                break;
            case 1:
                break;
            case 2: // caller id
                fragment = CallerIDFragment.class;
                break;
            case 3: // local access
                fragment = LocalAccessFragment.class;
                break;
            case 4: // volume control
                fragment = VolumeControlFragment.class;
                break;
            case 5: // proximity sensor
                break;
            case 6: // notibox
                fragment = NotiboxFragment.class;
                break;
            case 7: // diagnose
                fragment = DiagnoseFragment.class;
                break;
            case 8: // feedback
                fragment = FeedbackFragment.class;
                break;
            case 9: // share
                break;
            case 10: // Log out
                break;
            case 11: // privacy
                break;
            case 12: // logcat
                break;
        }
        return fragment;
    }

    // get the fragment depending on the menu item
    private Class<?> getLoggedOffDrawerFragment(int position){
        // Maps logged-off array indices: 0 opens TabControlFragment and 1 opens
        // LoginDetailFragment. Entries that give null fall back to CallHistoryFragment when
        // clicked.
        Class<?> fragment = null;
        switch (position) {
            case 0:
                fragment = TabControlFragment.class;
                break;
            case 1: // login/signup
                fragment = LoginDetailFragment.class;
                break;
            case 2: // Forgot username
                break;
            case 3: // Forgot Password
                break;
            case 4: // Notiboxes
                fragment = NotiboxFragment.class;
                break;
            case 5: // diagnose
                fragment = DiagnoseFragment.class;
                break;
            case 6: // feedback
                fragment = FeedbackFragment.class;
                break;
            case 7: // privacy
                break;
            case 8: // logcat
                break;
            case 9: // close app
                break;
        }
        return fragment;
    }

    /**
     * Searches the current adapter for the first item whose fragment class has the same fully
     * qualified name. It passes that adapter index on, shifted by one for the header row while the
     * drawer is open. If nothing matches, it only logs.
     */
    public void displaySlideView(Class<?> fragment) {
        // Walks mAdapter in order and stops at the first match, so when two entries share a
        // fragment class only the earlier one is shown.
        for(int i = 0; i < mAdapter.getCount(); i++){
            NavDrawerItem item = (NavDrawerItem) mAdapter.getItem(i);
            // Class names are compared, not class objects, and items without a fragment are
            // skipped.
            if(item.getFragment() != null && item.getFragment().getName().contentEquals(fragment.getName())) {
                Log.d("DRAWERBASEACTIVITY", "[displaySlideView] fragment: " + fragment.getName() + ", found -> pos: " + i);
                int pos = i;
                // displaySlideView(int) removes the header row while the drawer is open
                if(mHeaderView != null && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)){
                    // Example: a match at adapter index 2 with the drawer open is sent as 3, which
                    // displaySlideView(int) turns back into 2; with the drawer closed, 2 is sent
                    // unchanged.
                    pos++;
                }
                displaySlideView(pos);
                return;
            }
        }
        // With no match, nothing is shown and the drawer stays as it is.
        Log.d("DRAWERBASEACTIVITY", "[displaySlideView] item: " + fragment.getName() + " not found!");
    }

    /**
     * Turns a list position into an adapter item, shows its fragment, then runs the item's own
     * listener. With the header present and the drawer open, it subtracts one for the header row:
     * a click on the first item arrives as 1 and becomes 0. Only copying mAdapter happens under
     * CLock's lock.
     */
    private void displaySlideView(int position) {
        // update the main content by replacing fragments
        Class<?> fragmentClass = null;
        CLock.getInstance().myLock();
        // get the current adapter
        NavDrawerListAdapter adapter = mAdapter;
        // Later reads use this local copy, but the logged-on check further down reads the field
        // again.
        CLock.getInstance().myUnlock();

        // if headerView is inserted and the drawer is open, than adjust the pos by -1
        if(mHeaderView != null && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)){
            position--;
        }

        // Example: with five items and the drawer open, list position 5 becomes 4 and passes; with
        // the drawer closed, position 5 fails and nothing happens.
        if ((position >= 0) && (position < adapter.getCount()))
        {
            NavDrawerItem item = (NavDrawerItem) adapter.getItem(position);
            if (item != null) {
                fragmentClass = item.getFragment();
                String sAppBarTitle = item.getActionBarTitle();

                // Entries without a fragment show CallHistoryFragment with its class name as
                // title, so log out, share and privacy still open a screen before their listener
                // runs.
                if (fragmentClass == null) {
                    fragmentClass = CallHistoryFragment.class;
                    sAppBarTitle = fragmentClass.getName();
                }

                // When showFragment returns false, nothing below runs: no analytics, no listener
                // call, no selection change, no drawer close.
                if (showFragment(fragmentClass, mDrawerLayout, mDrawerList, sAppBarTitle, null))
                {
                    if (MobileVoipApplication.instance != null) {
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                getResources().getString(R.string.AnalyticsCategories_SlidingMenu),
                                item.getDrawerTitle(),
                                getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                        // Comparing the adapter reference decides which user-state label goes with
                        // the event.
                        if(mAdapter == mAdapterLoggedOn){
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                    item.getDrawerTitle(),
                                    getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));

                        } else {
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                    item.getDrawerTitle(),
                                    getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
                        }
                    }

                    // call the "onClicked" callback function if it is declared
                    item.clicked(null);
                    // Follows clicked(null), which calls the item's listener with a null view;
                    // none of the listeners here read that view. The selection uses the
                    // header-adjusted position.
                    mDrawerList.setSelection(position); // set the selected item
                    // This is a substring test on the drawer title, so both the on and the off
                    // titles keep the drawer open when they contain the ProximitySensor string.
                    if((mDrawerLayout != null) && (! item.getDrawerTitle().contains(getResources().getString(R.string.ProximitySensor)))) { // close the drawer if proximity item is not selected
                        mDrawerLayout.closeDrawer( mDrawerList);
                    }
                }
            }
            else{
                Log.d("DRAWERBASEACTIVITY", "displaySlideView -> position: " + position + ", item not found!");
            }
        }
    }

    /**
     * Builds a send intent only when the FileTraces_enabled general setting is true, with false as
     * the default; otherwise it shows the file-trace-disabled toast. Each readable file among the
     * logcat dump and the trace file becomes a FileProvider content URI under the app's authority.
     * A file that fails is logged and left out, and the mail is still offered with what remains.
     * The chooser starts with request code 1.
     */
    private void sendLogcat()
    {
        if (MobileApplication.instance.mConfigurationControl.GetGeneralSetting("FileTraces_enabled", false)) {
            String subject = "Logcat: Android [" + Build.MODEL + " " + Build.VERSION.RELEASE + "]";
            File outputFile = getLogcatAttachment();
            // The trace file is taken as it is; a missing or unreadable one is left out below.
            File traceFile = getTaceFile();
            ArrayList<Uri> attachments = new ArrayList<Uri>();

            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("plain/text");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@maker.example" });

            if (outputFile != null && outputFile.canRead()) {
                try {
                    // getUriForFile throws when the file lies outside the paths configured for the
                    // authority; the catch then drops only this attachment.
                    Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), getString(R.string.file_provider_authority), outputFile);
                    attachments.add(uri);
                } catch (Exception e) {
                    Log.e("LOGCAT", "Exception occured: " + e.getMessage());
                }
            }

            if (traceFile != null && traceFile.canRead()) {
                try {
                    Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), getString(R.string.file_provider_authority), traceFile);
                    attachments.add(uri);
                } catch (Exception e) {
                    Log.e("LOGCAT", "Exception occured: " + e.getMessage());
                }
            }

            // EXTRA_STREAM is added only with at least one URI, so with no readable files the mail
            // carries subject and text alone.
            if (attachments.size() > 0) {
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "See attachment for logcat files." );

            // With no matching activity, or when starting the chooser throws
            // ActivityNotFoundException, the no-mail-client toast is shown; any other failure is
            // only logged.
            if (isIntentAvailable(this, sendIntent)) {
                try {
                    startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
                } catch (ActivityNotFoundException ex) {
                    getApp().mUserControl.PopupToast(getResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
                } catch (Exception e) {
                    Log.e("LOGCAT", "Exception occured: " + e.getMessage());
                }

            } else {
                getApp().mUserControl.PopupToast(getResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
            }
        } else {
            getApp().mUserControl.PopupToast(getResources().getString(R.string.toast_filetrace_disabled), Toast.LENGTH_LONG, 0);
        }
    }

    /**
     * Creates a temp file whose name starts with logcat and ends in .txt in the cache directory,
     * then runs logcat with -d, which dumps the current buffer and exits, and -f to write to that
     * file. If createTempFile throws, null is returned; if only exec throws, the empty temp file
     * is still returned.
     */
    public File getLogcatAttachment() {
        File file = null;
        try {
            // createTempFile inserts a unique part between prefix and suffix, so an earlier dump
            // is not overwritten.
            file = File.createTempFile("logcat", ".txt", this.getApplicationContext().getCacheDir());
            String cmd = "logcat -d -f" + file.getAbsolutePath();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Wraps the path Trace reports in a File without checking that it exists; sendLogcat attaches
     * it only when it can be read.
     */
    public File getTaceFile() {
        return new File(Trace.getInstance().getTraceFile());
    }

}
