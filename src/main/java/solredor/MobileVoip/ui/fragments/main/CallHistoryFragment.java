/*
 * Shows the device's call history as a list and reacts to taps, long-presses and back presses. The
 * list comes from the application's PhoneDataControl as grouped history elements, is bound through
 * a CallLogAdapter, and an empty-list view is toggled around it. A tap hands the row's name and
 * number to the hosting activity's listener so it can open a ContactDetailsDetailFragment. A
 * long-press offers a red item that closes matching detail fragments and deletes that number's
 * calls in the element's date range. The list is reloaded on resume, when the page is refreshed
 * while visible, and when a call-log-changed broadcast arrives; the last two also request the
 * call-log permissions if they are missing.
 */
package solredor.MobileVoip.ui.fragments.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.CallLogAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PhoneDataControl;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Hosted as the History tab and body; the host activity must implement
 * OnDisplayDetailFragmentListener, which onAttach enforces.
 */
public class CallHistoryFragment extends BaseFragment
{
	//UI
	private View                                                    mEmptyHistoryListView = null;
	private                                                         ListView mListViewHistory;
	private FloatingActionButton                                    mFabDialPad;
	/**
	 * Last loaded history, shared by the click and context-menu handlers, which index it by
	 * adapter position. It must stay the same list the adapter shows, and null means nothing has
	 * been loaded yet.
	 */
	private java.util.ArrayList<PhoneDataControl.HistorySequenceCallElement> mHistorySequenceCallElementList = null;


	/**
	 * Placeholder in the detail pane, found only in layouts that contain empty_detail_pane_text
	 * (the two-pane case), so every use checks for null.
	 */
	private View mEmptyDetailViewText = null;

	/**
	 * The list starts null, so onResume shows the empty-list view until history is loaded.
	 */
	public CallHistoryFragment()
	{
		m_eTabFragmentType = TabFragmentType.History;
		m_eBodyFragmentType = BodyFragmentType.History;
		mHistorySequenceCallElementList = null;
		mTitle = "Recent";
	}

	public static int getLayoutIds()
	{
		return R.layout.fragment_call_history;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        Log.d("VIEW", "Creating Calls Fragment");

		View view = inflater.inflate(getLayoutIds(),container, false);
        mEmptyHistoryListView = view.findViewById(R.id.empty_history_list);

        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener()
		{
            @Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// A position past the end of the list, or a null list, is ignored rather than
				// opening a detail for the wrong row.
				if ((mHistorySequenceCallElementList != null) && (mHistorySequenceCallElementList.size() > position))
				{
					PhoneDataControl.HistorySequenceCallElement element = mHistorySequenceCallElementList.get(position);
					Bundle bundle = new Bundle();
					bundle.putString("ContactName", element.mName);
					bundle.putString("ContactNumber", element.mNumber);

					bundle.putInt("ContactDetailType", ContactDetailType.History.getValue());
					bundle.putInt("Contact", ContactDetailType.History.getValue());


					// Hide the detail placeholder before the detail fragment takes the pane.
					if (mEmptyDetailViewText != null)
						mEmptyDetailViewText.setVisibility(View.GONE);

					m_onItemSelectedListener.onDisplayDetailFragment(bundle, CallHistoryFragment.this, new ContactDetailsDetailFragment(), null, true);
				}
			}
        };

        mListViewHistory = view.findViewById(R.id.ListViewHistory);
		mListViewHistory.setOnItemClickListener(itemListener);
		View.OnCreateContextMenuListener listener = new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				// ListView supplies AdapterContextMenuInfo for a long-pressed row, which gives the
				// row position used below.
				final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				if ((mHistorySequenceCallElementList != null) && (mHistorySequenceCallElementList.size() > info.position))
				{
					final PhoneDataControl.HistorySequenceCallElement element = mHistorySequenceCallElementList.get(info.position);
					// Title is the remove label followed by ": number", or the bare label if the
					// element is null.
					String menuTitle = new StringBuilder().append(getResources().getString(R.string.context_menu_remove_call_history)).append((element != null) ? (": " + element.mNumber) : "").toString();
					MenuItem item = menu.add(Menu.NONE, 1, 1, String.format(Locale.US, menuTitle));
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {

							if (element != null)
							{
								// First drops any open detail fragment for this number, then
								// deletes that number's calls, passing the element's earliest and
								// latest dates as millisecond timestamps.
								removeDetailHistory(element.mNumber);
								if (MobileVoipApplication.instance.mPhoneDataControl != null)
									MobileVoipApplication.instance.mPhoneDataControl.deleteAllCallsFrom(element.mNumber, element.mMinDate.getTime(), element.mMaxDate.getTime());

							}

							return true;
						}
					});

					// Colours the first menu item red, which is the item added above when nothing
					// precedes it.
					MenuItem menuItem = menu.getItem(0);
					SpannableString spn = new SpannableString(menuItem.getTitle());
					// fill the color
					spn.setSpan(new ForegroundColorSpan(Color.RED), 0, spn.length(), 0);
					menuItem.setTitle(spn);
				}
			}
		};
		mListViewHistory.setOnCreateContextMenuListener(listener);


		mEmptyDetailViewText = view.findViewById(R.id.empty_detail_pane_text);
		if (mEmptyDetailViewText != null)
		{
			FragmentManager  fm = getChildFragmentManager();
			Fragment detailPane = fm.findFragmentById(R.id.detail_pane);
			// With no detail fragment in the pane yet, the placeholder is made visible.
			if (detailPane == null)
			{
				Drawable drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
				drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

				mEmptyDetailViewText.setVisibility(View.VISIBLE);
			}
		}

		mFabDialPad = view.findViewById(R.id.fab_dialpad);
		mFabDialPad.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Uses the parent manager because main_pane belongs to the host rather than to
				// this fragment's children. Adding to the back stack lets Back return to the
				// history list.
				FragmentManager fragmentManager = getParentFragmentManager ();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				// Replace whatever is in the main pane with the dialer fragment.
				BaseFragment fragment = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());

				ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());
				ft.addToBackStack(fragment.getClass().getName());
				ft.commit();
			}
		});

		return view;
	}

	/**
	 * Walks the child fragments and pops the child back stack once for each
	 * ContactDetailsDetailFragment whose ContactNumber argument equals number. A missing argument
	 * reads as "", so it never matches a non-empty number. Any error, including a null number
	 * throwing inside compareTo, is caught and logged.
	 */
	private void removeDetailHistory(final String number)
	{
		try
		{
			FragmentManager fm = getChildFragmentManager();
			if ((fm != null) && (fm.getFragments() != null))
			{
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				for (Fragment fragment : fm.getFragments())
				{
					if (fragment instanceof ContactDetailsDetailFragment)
					{
						ContactDetailsDetailFragment detailsFragment = (ContactDetailsDetailFragment) fragment;
						Bundle args = detailsFragment.getArguments();
						if (args != null)
						{
							String detailNumber = args.getString("ContactNumber", "");
							if (number.compareTo(detailNumber) == 0)
							{
								try
								{
									fm.popBackStack();
								}
								catch (Exception ex)
								{
									Log.e("VERIFY", "Error: " + ex.getMessage());
								}
							}
						}
					}
				}
				fragmentTransaction.commit();
			}
		}
		catch (Throwable e)
		{
			Log.e("HISTORY", e.toString());
		}
	}

	/**
	 * Adds a CALL_LOG_CHANGED handler on top of the base class subscriptions.
	 */
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		super.registerBroadcastReceivers(broadcastSubscription);
        Log.d("CALLHISTORY",  "CallHistoryFragment - registerBroadcastReceivers");
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
                Log.d("CALLLOG",  "[receive] Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");

                BaseActivity activity = getBaseActivity();
                if (activity != null)
				{
                    // Check if we have Call Log permission
                    int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG);
                    int permissionWrite = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG);

                    // A denial of either permission requests both. The runtime request is only
                    // made on API 23 and above.
                    if ((permission == PackageManager.PERMISSION_DENIED) || (permissionWrite == PackageManager.PERMISSION_DENIED)) {
                        Log.e("PERMISSION", "[" + getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // Records this fragment on the activity before the request, so
                            // mRequestPermissionsFragment points here when the
                            // PERMISSION_REQUEST_CODE_CALL_LOG result comes back.
                            activity.mRequestPermissionsFragment = CallHistoryFragment.this;
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, BaseActivity.PERMISSION_REQUEST_CODE_CALL_LOG);
                        }
                    }
                }

				Log.d("CALLHISTORY",  "[" + getClass().getName() + "] receive() < BROADCASTID_CALL_LOG_CHANGED > Call GetHistorySequenceCalls()");
                // The permission request is asynchronous, so this reload runs with whatever
                // permissions are currently held. It reads getApp() without the null check that
                // checkPermission uses.
                mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();
                if (mHistorySequenceCallElementList != null)
                    fillView(mHistorySequenceCallElementList);
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {

		// Initialises the call-log state before the base class setup runs.
		getApp().mPhoneDataControl.InitCallLogState(false);
		super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void refreshPage(boolean bVisible)
    {
		// Permission check and reload happen before the base refresh.
		checkPermission(bVisible);

        super.refreshPage(bVisible);
		// When a detail fragment fills the detail pane, its title replaces the action bar title.
		BaseFragment detailsPane = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.detail_pane);
		if (detailsPane != null)
		{
			getBaseActivity().getSupportActionBar().setTitle(detailsPane.mTitle);
		}
    }

	/**
	 * Does nothing while hidden. When visible, it requests any missing call-log permissions and
	 * then reloads the list.
	 */
	private void checkPermission(boolean bVisible) {
		BaseActivity activity = getBaseActivity();
		Log.d("FRAGMENT",  "[" + getClass().getName() + "] Check History Permission -> visible: " + bVisible);
		if (!bVisible)
			return;

		if (activity != null) {
			// Check if we have Call Log permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG);
			int permissionWrite = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG);

			if ((permission == PackageManager.PERMISSION_DENIED) || (permissionWrite == PackageManager.PERMISSION_DENIED)) {
				Log.e("PERMISSION", "[" + getClass().getName() + "] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					activity.mRequestPermissionsFragment = CallHistoryFragment.this;
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, BaseActivity.PERMISSION_REQUEST_CODE_CALL_LOG);
				}
			}
		}

		if (getApp() != null)
		{
			mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();
			// fillView needs the list view, so the fill is skipped until onCreateView has set
			// mListViewHistory.
			if ((mHistorySequenceCallElementList != null) && (mListViewHistory != null))
				fillView(mHistorySequenceCallElementList);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

        if (mHistorySequenceCallElementList == null)
        	Log.d("HISTORY", " mHistorySequenceCallElementList is EMPTY!!");

		getHistory();
		// A null result from getHistory leaves the list unfilled, so the empty message is shown
		// here instead.
		if ((mHistorySequenceCallElementList == null) && (mEmptyHistoryListView != null))
        {
            Log.d("HISTORY", "[onResume] SHOW EMPTY LIST MESSAGE!!");
            mEmptyHistoryListView.setVisibility(View.VISIBLE);
        }

		getBaseActivity().getSupportActionBar().setTitle(mTitle);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Callers pass the field itself, so the parameter and mHistorySequenceCallElementList are the
	 * same list. A new adapter is built on every call. A non-null but empty list still hides the
	 * empty message and shows an empty list.
	 */
	private void fillView(java.util.ArrayList<PhoneDataControl.HistorySequenceCallElement> historySequenceCallElementList)
	{
        Log.d("HISTORY", "[fillView()]");
		if (historySequenceCallElementList != null)
		{
			int iSize = historySequenceCallElementList.size();
			Log.d("HISTORY", "[fillView()] -> historySequenceCallElementList: " + iSize + "(" + mHistorySequenceCallElementList.size() + ")");
            if (mEmptyHistoryListView != null)
            {
                Log.d("HISTORY", "[fillView] HIDE EMPTY LIST MESSAGE!!");
                mEmptyHistoryListView.setVisibility(View.GONE);
            }
			// The adapter wraps the field list directly, which is what keeps click positions
			// aligned with mHistorySequenceCallElementList.
			CallLogAdapter adapter = new CallLogAdapter(getApp(), R.layout.listview_row_history_calls, mHistorySequenceCallElementList, this);
			mListViewHistory.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else
		{
			mListViewHistory.setAdapter(null);
            if (mEmptyHistoryListView != null)
            {
                Log.d("HISTORY", "[fillView] SHOW EMPTY LIST MESSAGE!!");
                mEmptyHistoryListView.setVisibility(View.VISIBLE);
            }
		}
	}
	/**
	 * Only logs a missing READ_CALL_LOG permission and never requests it; the load is attempted
	 * either way.
	 */
	public void getHistory()
	{
		BaseActivity activity = getBaseActivity();
		if (activity != null)
		{
			// Check if we have Call Log permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG);
			if (permission == PackageManager.PERMISSION_DENIED) {
				Log.e("PERMISSION", "[" + getClass().getName() + "] getHistory() -> We've not been granted the READ_CALL_LOG permission");
			}
		}

        MobileVoipApplication app = getApp();
        if (app != null)
        {
            mHistorySequenceCallElementList = getApp().mPhoneDataControl.GetHistorySequenceCalls();
            if (mHistorySequenceCallElementList != null)
				fillView(mHistorySequenceCallElementList);
        }
	}


	/**
	 * Consumes Back only while the child back stack has entries. For example, with one detail open
	 * the count is 1, so the placeholder is shown, that detail is popped and true is returned.
	 * With a count of 0 it returns false so the host handles Back.
	 */
	@Override
	public boolean onBackPressed()
	{
		Boolean     done = false;

		int iBackStackCount = getChildFragmentManager().getBackStackEntryCount();
		if ((mEmptyDetailViewText != null) && (iBackStackCount == 1))
			mEmptyDetailViewText.setVisibility(View.VISIBLE);

		if (iBackStackCount > 0)
		{
			try
			{
				getChildFragmentManager().popBackStack();
				done =  true;
			}
			catch (Exception ex)
			{
				Log.e("HISTORY", "onBackPressed() Failed -> error: " + ex.getMessage());
			}
		}

		return done;
	}

	/**
	 * Fails fast with ClassCastException when the host cannot receive detail requests, since the
	 * row click handler calls the listener without a null check.
	 */
	@Override
	public void onAttach(@NonNull Context activity) {
		super.onAttach(activity);
		if(activity instanceof OnDisplayDetailFragmentListener)
		{
			// The hosting activity Implements the OnDisplayDetailFragmentListener interface
			m_onItemSelectedListener = (OnDisplayDetailFragmentListener)activity;
		}
		else
		{
			throw new ClassCastException(activity.toString()
					+ " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Clears the listener so the detached fragment no longer refers to the activity.
		m_onItemSelectedListener = null;
	}

	/**
	 * The list is hidden only in portrait, where the detail takes the whole screen; in landscape
	 * it stays beside the detail. INVISIBLE keeps the FAB's layout space.
	 */
	@Override
	public void hideMainPane() 
	{
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (getView() != null)
			{
				View vListView = getView().findViewById(R.id.ListViewHistory);
				if (vListView != null)
					vListView.setVisibility (View.GONE);
			}
		}

		mFabDialPad.setVisibility(View.INVISIBLE);
	}

	@Override
	public void showMainPane() 
	{
		// Restores both the FAB and the list whatever the orientation, undoing either branch of
		// hideMainPane.
		mFabDialPad.setVisibility(View.VISIBLE);
		if (getView() != null)
		{
			View vListView = getView().findViewById(R.id.ListViewHistory);
			if (vListView != null)
				vListView.setVisibility(View.VISIBLE);
		}
	}
}
