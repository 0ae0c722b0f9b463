/*
 * Shows the device's contacts in a list, filtered by a contact view mode held in the app's phone
 * data control, and opens a detail fragment when a row is tapped. Resume, permission checks,
 * search text changes and several app broadcasts all end in update or reloadContacts. Those take
 * the shared CLock and pass the current view mode to updateContent, which picks the contact array,
 * builds a ContactDataAdapter and shows the list, an empty-result text or a VOIP denial message.
 * It also saves and restores a scroll position per view mode. A header fragment and a detail pane
 * are hosted through the child fragment manager, and hideMainPane/showMainPane switch between list
 * and detail.
 */
package solredor.MobileVoip.ui.fragments.main;

import GarleLin.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.ContactDataAdapter;
import solredor.MobileVoip.controls.PhoneDataControl.EContactView;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Arrays;
import java.util.HashMap;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver.IntentReceiver;

public class ContactsFragment extends BaseFragment
        implements SearchView.OnQueryTextListener
{
    /**
     * Request code matched in onActivityResult; the picked contact's URI is only traced there.
     */
    public  static final int PICK_ME_A_CONTACT_TO_MAKE_FAVORITE = 1983212;


    /**
     * Sentinel for "no stored scroll position"; setLastPosition stores only values of zero or
     * more, so it can never collide with a real index.
     */
    private static final int POSITION_UNKNOWN = -1;


    FloatingActionButton mFabDialPad;
    private ListView mListViewContacts;
    private View mEmptyContactListView;
    private TextView mTextViewErrorMessage;
    /**
     * Last query applied to the data control; starting empty means an empty query is ignored until
     * some text has been typed.
     */
    private String mPreviousTextQuery = "";

	/**
	 * First visible row per contact view mode, read and written under CLock, so switching filters
	 * returns each list to where it was scrolled.
	 */
	private HashMap<EContactView, Integer> viewPositions = new HashMap<>();

    /**
     * Header placed in header_pane through the child fragment manager and found again by
     * class-name tag after recreation.
     */
    private BaseFragment mHeaderFragment = null;
    private View mEmptyDetailViewText;
    /**
     * Set by hideMainPane in portrait while a contact detail is shown; updateContent checks it to
     * hide the list again after a refresh.
     */
    private boolean mDetailVisible = false;

	/**
	 * The title set here is applied to the action bar in onResume.
	 */
	public ContactsFragment()
	{
		super();
        m_eTabFragmentType = TabFragmentType.Contacts;
        m_eBodyFragmentType = BodyFragmentType.Contacts;
        mTitle = "Contacts";
	}

    /**
     * Layout inflated by onCreateView.
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_contacts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        Log.d("VIEW","Creating Contacts Fragment");
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

		// Turn off the search.
        getApp().mPhoneDataControl.setT9Search(false);
        getApp().mPhoneDataControl.SetSearchQuery("");

        mEmptyContactListView = view.findViewById(R.id.empty_contact_list);
        mTextViewErrorMessage = (TextView)view.findViewById(R.id.MultipleContactsErrorMessage);
        mListViewContacts = (ListView)view.findViewById(R.id.ListViewMultipleContact);
			// Fast-scroll thumb stays visible so long contact lists can be jumped through.
			mListViewContacts.setFastScrollEnabled(true);
            mListViewContacts.setFastScrollAlwaysVisible(true);
			mListViewContacts.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View item, int position, long id)
				{
					Log.d("FRAGMENT", "contacts.onclick");
					// Delegates so the row lookup and detail display run outside the anonymous
					// listener.
					onItemClicked(parent, item, position, id);
				}
			});

        // This transaction is committed only when a new header has to be added.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Check to see if we have retained the fragment.
        mHeaderFragment = (BaseFragment) fm.findFragmentByTag(ContainerHeaderFragment.class.getName());
        // After recreation the child manager restores the header under its tag; adding it again
        // here would create a second header.
        if (mHeaderFragment == null)
        {
			// Add a header fragment.
            mHeaderFragment = ContainerHeaderFragment.newInstance();
            transaction.replace(R.id.header_pane,
                    mHeaderFragment,
                    ContainerHeaderFragment.class.getName());
            // commit runs asynchronously, but mHeaderFragment is already assigned, so later calls
            // in this class can use it at once.
            transaction.commit();
        }


        // Null when the inflated layout has no detail placeholder.
        mEmptyDetailViewText = view.findViewById(R.id.empty_detail_pane_text);
        if (mEmptyDetailViewText != null) {
            // The placeholder is shown only when no detail fragment is already in detail_pane, for
            // example after recreation with a contact open.
            if (getChildFragmentManager().findFragmentById(R.id.detail_pane) == null) {
                final Drawable drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);

                drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

                mEmptyDetailViewText.setVisibility(View.VISIBLE);
            }
        }

        mFabDialPad = (FloatingActionButton)view.findViewById(R.id.fab_dialpad);
        // Replaces the whole main pane through the parent manager and adds a back stack entry, so
        // Back returns from the dialer to this fragment.
        mFabDialPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = ContactsFragment.this.getParentFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // Replace the main pane with the dialer.
                BaseFragment fragment = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());
                transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                transaction.addToBackStack(fragment.getClass().getName());
                transaction.commit();
            }
        });

		return view;
	}

    /** Called when the keyboard is shown or hidden */
    @Override
    public boolean onKeyboardVisibilityChanged(boolean bShown)
    {
        // Only with a header: on displays no taller than small_screen_height, the footer is hidden
        // while the keyboard is up to free space; the header's result is then returned.
        if (mHeaderFragment != null)
        {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            if (height <= (int)getResources().getDimension(R.dimen.small_screen_height))
            {
                View view = getView();
                if (view != null)
                {
                    View footer = view.findViewById(R.id.footer_pane);
                    if (bShown)
                    {
                        footer.setVisibility(View.GONE);
                    }
                    else
                    {
                        footer.setVisibility(View.VISIBLE);
                    }
                }
            }

            return mHeaderFragment.onKeyboardVisibilityChanged(bShown);
        }

        return super.onKeyboardVisibilityChanged(bShown);
    }

    /** Refreshes the page when it becomes visible */
    @Override
    public void refreshPage(boolean bVisible)
    {
        Log.v("FRAGMENT", "[" + this.getClass().getName() + "] Refresh Contacts -> bVisible: " + bVisible);

        // A page that is being hidden does nothing, not even the base refresh.
        if (!bVisible) return;

        // Either updates the list at once or requests READ_CONTACTS and leaves the update to the
        // permission result.
        checkPermission(bVisible);

        super.refreshPage(bVisible);

        if (mHeaderFragment != null)
        {
            mHeaderFragment.refreshPage(bVisible);
        }

        // An open contact detail keeps its own title in the action bar.
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.detail_pane);
        if (fragment != null) {
            getBaseActivity().getSupportActionBar().setTitle(fragment.mTitle);
        }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
		// The call-log state is set up before checkPermission, which may trigger the first update.
		this.getApp().mPhoneDataControl.InitCallLogState(false);
        checkPermission(true);

        super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Returns the stored first visible row for the view mode, or POSITION_UNKNOWN when none was
	 * saved. For example, Phone stored at 42 returns 42, and a never-stored Favorites returns -1.
	 */
	private int getLastPosition(EContactView view)
    {
        int result = POSITION_UNKNOWN;

		CLock.getInstance().myLock();
		try
		{
			Debug.Trace(this, "getLastPosition - view=%s, position=%d", view, result);
			if (viewPositions.containsKey(view))
			{
					result = viewPositions.get(view);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return result;
	}

    private void checkPermission(boolean bVisible)
    {
        // Stays true below API 23, where the permission is granted at install time, or when
        // READ_CONTACTS is already granted.
        Boolean bPermissionGranted = true;
        // check access to the contacts
        final BaseActivity activity = getBaseActivity();
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] Check History Permission -> visible: " + bVisible);

        if (!bVisible) return;

        //get the permission if needed
        if (Build.VERSION.SDK_INT >= 23 && activity != null)
        {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                // We don't have the permission -> request it
                Log.e("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");

                // The activity records this fragment as the one that asked for the permission.
                activity.mRequestPermissionsFragment = this;

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
                        BaseActivity.PERMISSION_REQUEST_CODE_READ_CONTACTS);

                //wait for the callback to continue
                bPermissionGranted = false;
            }
        }

        // if permission arrived immediately,
        // it is no more needed
        if ((bPermissionGranted) && (getApp() !=null)) {
            // Also skipped when getApp() is null, because update reads the app's data controls.
            update(null);
        }
    }

	/** Set the last position of the Listview (how far we have scrolled) */
	private void setLastPosition(EContactView view, int position)
	{
		CLock.getInstance().myLock();

		try
		{
			Debug.Trace(this, "setLastPosition - view=%s, position=%d", view, position);
			// Negative positions are ignored, so the map only ever holds real row indexes.
			if (position >= 0)
			{
				this.viewPositions.put(view, position);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

    private void onItemClicked(AdapterView<?> parent, View item, int position, long id) {
        ContactData contact = null;
        CLock.getInstance().myLock();
        try {
            // Read under the same lock that updateContent holds while swapping adapters, so the
            // row comes from a consistent adapter.
            contact = (ContactData) parent.getItemAtPosition(position);
        } finally {
            CLock.getInstance().myUnlock();
        }

        Bundle bundle = new Bundle();
        // Phone contacts are identified by ID, VOIP contacts by name; a null contact or another
        // type leaves only ContactDetailType in the bundle.
        if (contact != null) {
            switch (contact.getContactType()) {
                case Phone: {
                    bundle.putInt("ContactType", ContactData.EContactType.Phone.getId());
                    bundle.putString("ContactId", contact.getId());
                    break;
                }
                case Voip: {
                    bundle.putInt("ContactType", ContactData.EContactType.Voip.getId());
                    bundle.putString("ContactName", contact.getName());
                    break;
                }
            }
        }

        if (mEmptyDetailViewText != null)
        {
            // The detail fragment is about to fill the pane, so the empty placeholder is hidden.
            mEmptyDetailViewText.setVisibility(View.GONE);
        }

        bundle.putInt("ContactDetailType", ContactDetailType.Contact.getValue());
        // The listener is the host activity stored in onAttach; it places the
        // ContactDetailsDetailFragment using the bundle built above.
        m_onItemSelectedListener.onDisplayDetailFragment(bundle,
                this,
                new ContactDetailsDetailFragment(),
                null,
                true);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed picks are ignored.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case PICK_ME_A_CONTACT_TO_MAKE_FAVORITE:
				// This is the result returned to us via the contact picker when
				// an item has been selected.
				Uri contactData = data.getData();
				Debug.Trace(this, "contactData = %s", contactData);
				break;
			}
		}
	}

    @Override
    public void onResume()
    {
		super.onResume();
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] onResume()");
        // Reloads on each resume, so changes made while the fragment was away are shown, and
        // resets the title a detail view may have replaced.
        update(null);
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

	@Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        Log.v("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");

       	// User state changes refresh the list, for example for the VOIP permission check in
       	// updateContent.
       	broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new IntentReceiver()
       	{
       		@Override
       		public void receive(Intent intent)
       		{
				update(null);
			}
       	});

        // When the extra names a view other than Voip (the device contacts), READ_CONTACTS is
        // checked again on API 23+; if it is denied, the permission is requested and this update
        // is skipped. With Voip or no extra, the list updates directly.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", new IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                Log.d("CONTACTS", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

                // check we have access to the contacts
                EContactView eSelectedView = (EContactView)intent.getSerializableExtra("SelectedFilterView");
                BaseActivity activity = getBaseActivity();
                if ((eSelectedView!=null) && (eSelectedView!=EContactView.Voip))
                {
                    if (Build.VERSION.SDK_INT >= 23 && activity != null)
                    {
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                            // We don't have the permission -> request it
                            Log.e("PERMISSION", "[" + this.getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");

                            activity.mRequestPermissionsFragment = ContactsFragment.this;

                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},
                                    BaseActivity.PERMISSION_REQUEST_CODE_READ_CONTACTS);

                            //wait for the callback to continue
                            return;
                        }
                    }
                }
                update(null);
            }
        });

        // When UpdateContacts is true, SearchText (a null value becomes "") is applied and the
        // forced contact array is listed; otherwise update(null) reads the normal contacts.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", new IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                Log.d("CONTACTS", "[" + this.getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");
                ContactData[] forcedSorttedContacts = null;

                boolean bUpdateContacts = intent.getBooleanExtra("UpdateContacts", false);
                if (bUpdateContacts)
                {
                    String word = intent.getStringExtra("SearchText");
                    if (word != null)
                    {
                        getApp().mPhoneDataControl.SetSearchQuery(word);
                    }
                    else
                    {
                        getApp().mPhoneDataControl.SetSearchQuery("");
                    }

                    forcedSorttedContacts = getApp().mPhoneDataControl.getForcedContacts();
                }
                update(forcedSorttedContacts);
            }
        });

        // The filter arrives as a display string; a missing value is ignored.
        broadcastSubscription.Add("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER", new IntentReceiver()
        {
			@Override
			public void receive(Intent intent)
            {
				String sSelectedType = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
				if (sSelectedType != null)
                {
                    setFilter(sSelectedType);
				}
			}
        });

        // The base class adds its own subscriptions after these.
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * On update, we update the list view in the correct style.
     * If forcedContacts is not null, the caller can pass in the contact cache that we should list.
     */
    public void update(ContactData[] forcedContacts)
    {
        // The lock is held across reading the view mode and swapping the adapter, so row clicks
        // and the position map never see a half-finished update.
        CLock.getInstance().myLock();
        try
        {
            EContactView contentView = getApp().mPhoneDataControl.getContactView();

            updateContent(contentView, forcedContacts, false);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    /** Forces a reload of the contacts. */
    public void reloadContacts()
	{
		CLock.getInstance().myLock();
        try
        {
            // forceReload=true makes updateContent fetch getForcedContacts whatever array is
            // passed.
            EContactView contentView = getApp().mPhoneDataControl.getContactView();

            updateContent(contentView, null, true);
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
	}

    /** Return the contact view that is currently set in the list adapter. */
    private EContactView getCurrentListContactView()
    {
		// Cast holds because updateContent only ever installs ContactDataAdapter; callers check
		// that an adapter exists first.
		return  ((ContactDataAdapter) mListViewContacts.getAdapter()).GetContactView();
	}

    public void setFilter(String type)
    {
        // Matches are case-insensitive. Unmatched text leaves the view mode unchanged, but the
        // toast still appears. This method does not refresh the list itself.
        if (type.equalsIgnoreCase("Favorites"))
        {
            getApp().mPhoneDataControl.setContactView(EContactView.Favorites);
        }
        else if (type.equalsIgnoreCase("Phone"))
        {
            getApp().mPhoneDataControl.setContactView(EContactView.Phone);
        }
        else if (type.equalsIgnoreCase("VOIP Users"))
        {
            getApp().mPhoneDataControl.setContactView(EContactView.Voip);
        }
        else if (type.equalsIgnoreCase("ALL Contacts"))
        {
            getApp().mPhoneDataControl.setContactView(EContactView.All);
        }
        getApp().mUserControl.PopupToast(getResources().getString(R.string.toast_contact_filter_set) + "\n" + type, Toast.LENGTH_SHORT, 0);


    }

	/**
	 * Builds the adapter, updates visibility and saves and restores scroll positions for the given
	 * view mode; callers hold CLock.
	 */
	private void updateContent(EContactView contentView, ContactData[] contacts, boolean forceReload)
    {
        Boolean bShowList = false;
        BaseAdapter adapter = null;

        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] updateContent() -> contentView: " + contentView.toString() + ", contacts: " + contacts + ", forced: " + forceReload);

        // forceReload overrides any passed array; a null array falls back to getContacts; a
        // non-null array is listed as given.
        if (forceReload)
        {
            contacts = getApp().mPhoneDataControl.getForcedContacts();
        }
        else if (contacts == null)
        {
            contacts = getApp().mPhoneDataControl.getContacts();
        }

        // An empty array is handled like null: no adapter is built.
        if ((contacts != null) && (contacts.length > 0))
        {
            adapter = new ContactDataAdapter(contentView, getApp(), R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);
            if (null != mEmptyContactListView)
            {
                mEmptyContactListView.setVisibility(View.GONE);
            }
        }
        else if (null != mEmptyContactListView)
        {
            // The empty-search text is shown here only when the header's search field is in use.
            ContainerHeaderFragment headerFragment = (ContainerHeaderFragment) mHeaderFragment;
            if (headerFragment.searchFieldUsed())
            {
                ((TextView) mEmptyContactListView).setText(this.getBaseResources().getString(R.string.empty_search_result));
                mEmptyContactListView.setVisibility(View.VISIBLE);
            }
        }

        // Store the scroll position of the current contact view.
        if (mListViewContacts != null)
        {
            // Saved before the adapter is replaced and keyed by the old adapter's view. Switching
            // from Phone (scrolled to row 42) to Favorites stores 42 under Phone.
            if (mListViewContacts.getAdapter() != null)
            {
                setLastPosition(getCurrentListContactView(), mListViewContacts.getFirstVisiblePosition());
            }
        }

		// Favorites, Phone and All share one branch; only Voip needs a permission check.
		switch(contentView)
		{
            case Favorites:
			case Phone:
			case All:
                if (adapter != null)
                {
                    bShowList = true;
                    // A new adapter is set on every call, which also resets the scroll; the saved
                    // position is restored below.
                    mListViewContacts.setAdapter(adapter);
                    ((BaseAdapter) mListViewContacts.getAdapter()).notifyDataSetChanged();
                }
                else
                {
                    bShowList = false;
                    if (null != mEmptyContactListView)
                    {
                        ((TextView) mEmptyContactListView).setText(this.getBaseResources().getString(R.string.empty_search_result));
                        mEmptyContactListView.setVisibility(View.VISIBLE);
                    }
                }

                if (mListViewContacts!=null)
                {
                    if (bShowList)
                    {
                        mListViewContacts.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // INVISIBLE keeps the list's layout space while the empty text shows.
                        mListViewContacts.setVisibility(View.INVISIBLE);
					}
				}
                if (null != mTextViewErrorMessage)
                {
                    mTextViewErrorMessage.setVisibility(View.GONE);
                }
                break;
            case Voip:
                final UserControl.Denial denial = new UserControl.Denial();
                // Viewing VOIP contacts needs the user permission; denial receives the reason when
                // it is refused.
                if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.ViewVOIPContacts, denial))
                {
                    if (adapter != null)
                    {
                        bShowList = true;
                        mListViewContacts.setAdapter(adapter);
                        ((BaseAdapter) mListViewContacts.getAdapter()).notifyDataSetChanged();
                    }
                    else
                    {
                        bShowList = false;
                        if ((null != mEmptyContactListView))
                        {
                            ((TextView) mEmptyContactListView).setText(this.getBaseResources().getString(R.string.empty_search_result));
                            mEmptyContactListView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (mListViewContacts!=null)
                    {
                        if (bShowList)
                        {
                            mListViewContacts.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            mListViewContacts.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (null != mTextViewErrorMessage)
                    {
                        mTextViewErrorMessage.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // When VOIP access is refused, the list is removed and the error text shows
                    // the denial reason instead.
                    if ((mListViewContacts!=null) && (mTextViewErrorMessage!=null))
                    {
                        //no access to VOIP contacts
                        mListViewContacts.setVisibility(View.GONE);
                        mTextViewErrorMessage.setVisibility(View.VISIBLE);

                        mTextViewErrorMessage.setText(this.getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + denial.YouCannotDoThatBecauseReason);
                    }
                }
                break;
		}

        //now check for re-scrolling the list
        if (mListViewContacts!=null)
        {
            // Restores only into a visible list and only when the saved row exists. Saved 42 with
            // 30 rows does nothing; with 50 rows it selects row 42.
            if (mListViewContacts.getVisibility() == View.VISIBLE)
            {
                // Attempt to re-position to the last place we had scrolled to.
                int pos = this.getLastPosition(contentView);
                if (pos != POSITION_UNKNOWN)
                {
                    if (mListViewContacts.getAdapter() != null)
                    {
                        if (mListViewContacts.getAdapter().getCount() > pos)
                        {
                            mListViewContacts.setSelection(pos);
                        }
                    }
                }
            }
        }

        // The list may have been made visible above, so an open portrait detail hides it again.
        if (mDetailVisible) {
            hideMainPane();
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // User has entered text
        if (query!=null)
        {
            // Skips only when both the new and the previous query are empty. "ab" then "" still
            // updates, so clearing the field unfilters the list; "" then "" does not reload.
            if ((!query.isEmpty()) || (!mPreviousTextQuery.isEmpty()))
            {
                this.getApp().mPhoneDataControl.SetSearchQuery(query);
                mPreviousTextQuery = query;
                this.update(null);
            }
        }
        // false leaves SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // User has submitted the entered text
        if (query!=null)
        {
            // Same rule as onQueryTextChange, so submitting an unchanged empty query does nothing.
            if ((!query.isEmpty()) || (!mPreviousTextQuery.isEmpty()))
            {
                this.getApp().mPhoneDataControl.SetSearchQuery(query);
                mPreviousTextQuery = query;
                this.update(null);
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Pops the child back stack. With exactly one entry, popping empties the detail pane, so
        // the placeholder is shown again. Returns false when nothing was popped, so the host
        // handles Back.
        Boolean bBackPressHandled = false;

        int iBackStackCount = getChildFragmentManager().getBackStackEntryCount();

        if (mEmptyDetailViewText != null && iBackStackCount == 1) {
            mEmptyDetailViewText.setVisibility(View.VISIBLE);
        }

        if (iBackStackCount > 0) {
            try {
                getChildFragmentManager().popBackStack();
                bBackPressHandled = true;
            } catch (Exception e) {
                // A failed pop is logged and reported as not handled.
                Log.e("CONTACTS", "onBackPressed() Failed -> error: " + e.getMessage());
            }
        }

        return bBackPressHandled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof OnDisplayDetailFragmentListener) {
            m_onItemSelectedListener = (OnDisplayDetailFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement "+ this.getClass().getName() +".OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the fragment is detached.
        m_onItemSelectedListener = null;
    }

    @Override
    public void hideMainPane() {
        Configuration configuration = getResources().getConfiguration();

        // Only in portrait are header, list and empty text hidden and mDetailVisible set; in
        // landscape the list stays beside the detail. The FAB is hidden in every orientation.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final View view = getView();
            if (view != null) {
                View headerView = view.findViewById(R.id.header_pane);
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                View listView = view.findViewById(R.id.ListViewMultipleContact);
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }

                if (null != mEmptyContactListView) {
                    mEmptyContactListView.setVisibility(View.GONE);
                }

                mDetailVisible = true;
            }
        }
        mFabDialPad.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showMainPane() {
        // Restores the FAB, header and list and clears mDetailVisible; the empty-list text is left
        // for the next updateContent to manage.
        mFabDialPad.setVisibility(View.VISIBLE);
        final View view = getView();
        if (view != null) {
            View headerView = view.findViewById(R.id.header_pane);
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }

            View listView = view.findViewById(R.id.ListViewMultipleContact);
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            mDetailVisible = false;
        }
    }
}
