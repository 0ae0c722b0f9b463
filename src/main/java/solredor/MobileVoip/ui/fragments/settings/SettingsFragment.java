/*
 * Shows the settings menu as a persistent bottom sheet with a four-column grid of items, each
 * keyed by an id that is either a settings layout id or a drawable id. onCreateView finds the
 * views, makes the toggle button and the outside area dismiss the menu, builds the item list with
 * its adapter, then expands the sheet. refreshPage shows the account-related items only when the
 * user is logged on, and the new-user and forgot items only when logged off. Dismissing reselects
 * the tab last stored through setLastTabItem, handing control back to the activity.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.UserAccount.IUserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.SettingsAdapter;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

public class SettingsFragment extends BaseFragment {

	BottomSheetBehavior mBottomSheetBehavior;
	/**
	 * Tab index reselected by dismiss; it stays 0 until setLastTabItem is called.
	 */
	private int mLastTabItem = 0;

	ImageView toggleButton;
	RecyclerView settingsList;
	RelativeLayout mTouchOutsideLayout;

	List<String> titles;
	List<Integer>images;
	List<ItemHolder> items;
	List<Integer> fragmentIds;
	SettingsAdapter adapter;

	private String mParam1;
	private String mParam2;
	private int mNavBarHeight;

	private String mTitle = "Settings";

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	public SettingsFragment() {
	}

	/**
	 * The height goes only into the field, not into the arguments Bundle, so only param1 and
	 * param2 are carried by setArguments.
	 */
	public SettingsFragment(int nav_bar_height) {
		mNavBarHeight = nav_bar_height;
	}
	public static SettingsFragment newInstance(String param1, String param2, int nav_bar_height) {
		SettingsFragment fragment = new SettingsFragment(nav_bar_height);

		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);

		return fragment;
	}

	public static int getLayoutIds() {
		return R.layout.bottomsheet_persistent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(getLayoutIds(), container, false);

		settingsList = view.findViewById(R.id.settingsList);
		toggleButton = view.findViewById(R.id.toggleBottomSheet);
		// Tints the toggle icon with the dropdown icon colour; getBaseActivity is used as the
		// context, so the fragment must be attached here.
		toggleButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.DropdownlistIcon));
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Click outside of layout to dismiss
		mTouchOutsideLayout = view.findViewById(R.id.touch_outside_layout);
		mTouchOutsideLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// createItemList needs settingsList from the lookup above and creates the adapter that
		// refreshPage uses, so it must run before any refreshPage call.
		createItemList();
		createBottomSheet(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		view.getHeight();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void refreshPage(boolean bVisible) {
		super.refreshPage(bVisible);

		// Reads the login state once, and every visibility choice below follows from it; items are
		// found in the adapter by the id given to their ItemHolder.
		IUserAccount.UserState user_state = getApp().mUserControl.GetCurrentUserState();
		boolean bLoggedOn = (user_state == IUserAccount.UserState.LoggedOn);

		// Buy credit
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)){
			// if logged on show buy_credit item
			adapter.setItemVisible(AccountFragment.getLayoutIds(), bLoggedOn ? View.VISIBLE : View.GONE);
		} else {
			// if feature disabled, always remove item.
			adapter.setItemVisible(AccountFragment.getLayoutIds(), View.GONE);
		}

		// Caller ID and Local Access follow the login state alone here; whether they are in the
		// list at all was settled in createItemList.
		adapter.setItemVisible(CallerIDFragment.getLayoutIds(), bLoggedOn ? View.VISIBLE : View.GONE);
		adapter.setItemVisible(LocalAccessFragment.getLayoutIds(), bLoggedOn ? View.VISIBLE : View.GONE);

		// Show forgot login items if not login in
		adapter.setItemVisible(R.drawable.ic_forgot_password_white_36dp, bLoggedOn ? View.GONE : View.VISIBLE);
		// These three items use their drawable ids as item ids, which is why drawable ids are
		// passed to setItemVisible.
		adapter.setItemVisible(R.drawable.ic_forgot_username_white_36dp, bLoggedOn ? View.GONE : View.VISIBLE);
		adapter.setItemVisible(R.drawable.ic_person_add_white_36dp, bLoggedOn ? View.GONE : View.VISIBLE);

	}

	@Override
	public boolean onBackPressed() {
		// Back goes through the same dismiss path as the toggle button, the outside tap and a
		// collapsed or hidden sheet.
		dismiss();
		return true;
	}

	private void createItemList(){
		items = new ArrayList<>();
		items.add(new ItemHolder(AccountFragment.getLayoutIds(), "Account", R.drawable.ic_account_circle));
		// Caller ID is added only when its feature permission is allowed; unlike the other checks,
		// this one reads the permission control through MobileApplication.instance.
		if( MobileApplication.instance.mPermissionControl.isAllowed(PermissionControl.Permission.caller_id))
			items.add(new ItemHolder(CallerIDFragment.getLayoutIds(), "Caller ID", R.drawable.ic_caller_id_white_48dp));


		UserControl.Denial denied = new UserControl.Denial();
		// Local Access needs both the feature permission and the user's own permission; && skips
		// the user check when the feature is off.
		if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.local_access) &&
		getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess, denied))
			items.add(new ItemHolder(LocalAccessFragment.getLayoutIds(), "Local Access", R.drawable.ic_language_white_36dp));

		// Add new user (register)
		items.add(new ItemHolder(R.drawable.ic_person_add_white_36dp, "New User", R.drawable.ic_person_add_white_36dp));

		// add forgot username item
		if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_username))
			items.add(new ItemHolder(R.drawable.ic_forgot_username_white_36dp, "Forgot Username", R.drawable.ic_forgot_username_white_36dp));

		// add forgot password item
		if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_password))
			items.add(new ItemHolder(R.drawable.ic_forgot_password_white_36dp, "Forgot Password", R.drawable.ic_forgot_password_white_36dp));

		items.add(new ItemHolder(VolumeControlFragment.getLayoutIds(), "Volume Control", R.drawable.ic_volume_up_white_36dp));

		// The icon follows the sensor's current state, but the item id is always the "on"
		// drawable, so the id stays fixed. For example, with the sensor disabled the id is
		// ic_proximity_on and the icon is ic_proximity_off.
		int proximity_id = (DeviceSpecific.Instance().isProximitySensorEnabled()) ? R.drawable.ic_proximity_on_36dp : R.drawable.ic_proximity_off_36dp;
		items.add(new ItemHolder(R.drawable.ic_proximity_on_36dp, "Proximity Sensor", proximity_id));
		items.add(new ItemHolder(DiagnoseFragment.getLayoutIds(), "Diagnose", R.drawable.ic_diagnose_white_48dp));
		items.add(new ItemHolder(FeedbackFragment.getLayoutIds(), "Customer Service", R.drawable.ic_comment_white_36dp));

		adapter = new SettingsAdapter(this, items);
		// Four columns, filled row by row: the list holds 6 to 10 items depending on permissions,
		// so 6 items take 2 rows (4 + 2) and 10 items take 3 rows (4 + 4 + 2).
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
		settingsList.setLayoutManager(gridLayoutManager);
		settingsList.setAdapter(adapter);

		// Applies the login-state visibility as soon as the adapter is attached, so the grid
		// starts out matching the current user.
		refreshPage(true);
	}


	private void createBottomSheet(View view) {
		RelativeLayout bottomSheet = view.findViewById(R.id.bottom_sheet_layout);

		//Use the bottom sheet behaviour
		mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
		// Start persistent modal menu fully expanded
		mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		// A sheet that reaches the hidden or collapsed state dismisses the menu, so dragging it
		// down closes it; all other states are left alone.
		mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
										@Override
										public void onStateChanged(View bottomSheet, int newState) {
											switch (newState) {
												case BottomSheetBehavior.STATE_HIDDEN:
													dismiss();
													break;
												case BottomSheetBehavior.STATE_COLLAPSED:
													dismiss();
													break;
												case BottomSheetBehavior.STATE_DRAGGING:
													break;
												case BottomSheetBehavior.STATE_EXPANDED: {
													break;
												}
												case BottomSheetBehavior.STATE_HALF_EXPANDED:
													break;
												case BottomSheetBehavior.STATE_SETTLING:
													break;
												default:
													break;
											}
										}

										@Override
										public void onSlide(View bottomSheet, float slideOffset) {

										}
									});

	}

	/**
	 * Does not remove the fragment itself; it casts the host to BaseActivity and reselects the
	 * saved tab, so it needs an attached BaseActivity.
	 */
	public void dismiss() {
		((BaseActivity) getActivity()).setTabItemStateSelected(mLastTabItem);
	}


	@Override
	public void setLastTabItem(int iItem) {
		mLastTabItem = iItem;
	}

	/**
	 * One grid entry: mId is the key that refreshPage and the adapter use to find the item, and
	 * mIcon is the image shown. Both are resource ids, and for some items they are the same value.
	 */
	public class ItemHolder{
		String mTitle;
		int mIcon;
		int mId;

		public ItemHolder(int fragmentId, String title, int icon) {
			mTitle = title;
			mIcon = icon;
			mId = fragmentId;
		}

		public int getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}

		public int getIcon() {
			return mIcon;
		}
	}

}
