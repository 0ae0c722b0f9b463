/*
 * Shows the SMS conversation list in a ListView, opens a compose detail view when a row or the
 * floating button is tapped, and offers a remove action through a row context menu. The
 * conversation list lives in mSmsThreadConversationList and is refetched from
 * getApp().mPhoneDataControl in onCreateView (through getSmsHistory), onResume, refreshPage and on
 * the SMS_LOADED broadcast. Each refetch that yields a list goes through fillView, which builds a
 * new adapter and toggles the empty-list view. Detail views are requested through
 * m_onItemSelectedListener, which onAttach takes from the host and onDetach clears, so navigation
 * only works while the fragment is attached. In landscape a compose view is requested at creation
 * when no detail fragment exists yet; in portrait the back key pops the child back stack and
 * hideMainPane hides the list pane.
 */
package solredor.MobileVoip.ui.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.SmsStorage;
import solredor.MobileVoip.controls.SmsThreads;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Fragment for the messages tab; the constructor tags it with the Message tab and body types and
 * the title that onResume puts in the action bar.
 */
public class MessagesFragment extends BaseFragment
{
    /**
     * Provides a ListView Adapter which shows the
     * SMS conversation history
     */
    public class SmsHistoryAdapter extends ArrayAdapter<SmsThreads.Conversation>
    {
        /**
         * Layout inflated for a row whenever the ListView offers no recycled view to reuse.
         */
        private int rowResourceId;
        /**
         * The list object given to the constructor, so getCount and getItem read the caller's list
         * directly; it may be null.
         */
        private List<SmsThreads.Conversation> smsHistoryList;

        /**
         * Views of the row being bound, looked up again on every getView call, so they only ever
         * refer to the last row bound.
         */
        private TextView viewName;
        private TextView viewPreview;
        private TextView viewDate;

        /**
         * The same list goes both to ArrayAdapter and to smsHistoryList; the overrides below read
         * only smsHistoryList.
         */
        public SmsHistoryAdapter(Context context, int rowResourceId, List<SmsThreads.Conversation> objects) {
            super(context, rowResourceId, objects);

            this.rowResourceId = rowResourceId;
            smsHistoryList = objects;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView draws nothing instead of failing on
            // size().
            if (smsHistoryList == null)
            {// no valid list
                return 0;
            }

            return smsHistoryList.size();
        }

        @Nullable
        @Override
        public SmsThreads.Conversation getItem(int position) {

            // Returning null here makes getView skip binding and hand back the row unchanged.
            if (smsHistoryList == null)
            {// no valid list
                return null;
            }

            // Position must lie in 0..size-1; ListView only asks for positions below getCount,
            // which comes from this same list.
            return smsHistoryList.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View view = convertView;
            // A recycled row is reused as is; a new one is inflated with attachToRoot false
            // because the ListView adds the row to itself.
            if (view == null)
            {// no view available
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(rowResourceId, parent, false);
            }

            SmsThreads.Conversation smsElem = getItem(position);
            if (smsElem !=null)
            {// row view element
                viewName = view.findViewById(R.id.history_sms_row_textview_contact);
                viewPreview = view.findViewById(R.id.history_sms_row_textview_preview);
                viewDate = view.findViewById(R.id.history_sms_row_textview_date);

                // The last SMS of the conversation supplies both the date and the preview text, so
                // a conversation must hold at least one SMS here.
                SmsStorage.Sms sms = smsElem.getLastSms();

                // set contact display name
                viewName.setText(smsElem.getContactDescriptor());

                // set date string
                final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                // Medium date style with US month names, whatever the device locale, so every row
                // shows its date in the same format.
                String dateStr = dateFormat.format(sms.mDate);
                viewDate.setText(dateStr);

                // set sms preview
                String previewStr = sms.mSms;
                viewPreview.setText(previewStr);
            }

            // The row is returned even when no item was found, in which case it keeps whatever
            // text it showed before.
            return view;
        }
    }


    private ListView mHistoryListView;
    /**
     * Placeholder view shown when there are no conversations and hidden when there is at least
     * one.
     */
    private View mEmptyConversationsList;

    private com.google.android.material.floatingactionbutton.FloatingActionButton mNewMessageFabButton;

    /**
     * Null until the first fetch; click and context-menu handlers index into it by row position.
     */
    private ArrayList<SmsThreads.Conversation> mSmsThreadConversationList;

    /**
     * Constructor
     */
    public MessagesFragment()
    {
        // Tab and body types are read through BaseFragment; the list stays null until a fetch
        // fills it.
        m_eTabFragmentType = TabFragmentType.Message;
        m_eBodyFragmentType  = BodyFragmentType.Message;
        mSmsThreadConversationList = null;
        mTitle = "Message";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d("VIEW", "Creating Messages Fragment");

        // Layout id comes from the static getLayoutIds so the id is defined in one place.
        View result = inflater.inflate(MessagesFragment.getLayoutIds(), container, false);

        mEmptyConversationsList = result.findViewById(R.id.empty_conversation_list);

        /*
         * WidgetView: SMS History
         */
        // Find History ListView from Layout
        mHistoryListView = (ListView) result.findViewById(R.id.ListViewHistory);
        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position is checked against the current list size because the list can be
                // replaced or null between drawing the row and the tap.
                if (mSmsThreadConversationList != null && mSmsThreadConversationList.size() > position) {
                    SmsThreads.Conversation sms = mSmsThreadConversationList.get(position);

                    /*
                    * Request the first level of the Messages navigator
                     * Each view request the previous level and the next level
                     * Add to backstack to enable the back navigation.
                    */
                    Bundle args = new Bundle();
                    args.putBoolean("new",true);
                    // The number of the last SMS identifies the conversation for the compose view,
                    // and the contact descriptor is passed as its display name.
                    args.putString("number",sms.getLastSms().mBnr.GetOriginalNumber());
                    args.putString("name",sms.getContactDescriptor());

                    // Relies on m_onItemSelectedListener, which is only set between onAttach and
                    // onDetach.
                    m_onItemSelectedListener.onDisplayDetailFragment(args,MessagesFragment.this, new ComposeMessageDetailFragment(), null, true);
                }
            }
        });

        // register context menu
        mHistoryListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu clickMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The cast relies on ListView supplying AdapterContextMenuInfo for its rows, which
                // carries the long-pressed position.
                final AdapterView.AdapterContextMenuInfo itemMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

                if (mSmsThreadConversationList != null && mSmsThreadConversationList.size() > itemMenuInfo.position)
                {// valid sms list
                    final SmsThreads.Conversation smsElem = mSmsThreadConversationList.get(itemMenuInfo.position);

                    // A single remove entry with item id 1 and order 1 in group 0.
                    final int menuItemIndex = 1;
                    MenuItem menuItem = clickMenu.add(0, menuItemIndex, 1, R.string.context_menu_remove_conversation);
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // remove history element
                            if (MobileVoipApplication.instance != null)
                            {
                                // Deletes by the phone number of the conversation's last SMS; the
                                // listener returns true to mark the click as consumed.
                                MobileVoipApplication.instance.mPhoneDataControl.deleteSms(smsElem.getLastSms().mBnr);
                            }
                            return true;
                        }
                    });

                    // Index 0 is the remove entry added just above when the menu starts empty; its
                    // whole title is turned red with a color span.
                    MenuItem removeItem = clickMenu.getItem(0);
                    SpannableString s = new SpannableString(removeItem.getTitle().toString());
                    s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                    removeItem.setTitle(s);
                }
            }
        });

        /*
         * Create a new Multimedia message
         */
        mNewMessageFabButton = (com.google.android.material.floatingactionbutton.FloatingActionButton) result.findViewById(R.id.new_message_button);
        mNewMessageFabButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
				/*
			   	 *  Request the first level of the Messages navigator
				 * Each view request the previous level and the next level
				 * Add to backstack to enable the back navigation.
				 */
                Bundle args = new Bundle();
                args.putBoolean("new",true);
                // Hides the button while the compose view is up; refreshPage and showMainPane make
                // it visible again.
                view.setVisibility(View.INVISIBLE);

                m_onItemSelectedListener.onDisplayDetailFragment(args,MessagesFragment.this, new ComposeMessageDetailFragment(), null, true);

                // Sends one analytics event per tap, with value 1 and category, action and label
                // taken from string resources.
                mTracker.sendEvent(MessagesFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        MessagesFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewMessage),
                        MessagesFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        (long)1);
            }
        });

        // In landscape the detail pane sits next to the list, so something must be shown there
        // from the start.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {// landscape view
            // detail pane part is always displayed
            Fragment parent = getParentFragment();
            if (parent != null) {
                // The detail pane is looked up in the parent's child fragment manager; a compose
                // view is requested only when that pane is still empty.
                Fragment detailFragment = parent.getChildFragmentManager().findFragmentById(R.id.detail_pane);
                if (detailFragment == null) {

                    /*
                     * No detail displayed yet: show the compose view
                     */
                    Bundle args = new Bundle();
                    args.putBoolean("new", true);
                    m_onItemSelectedListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageDetailFragment(), null, true);
                }
            }
            else
            {// show compose view
                // Without a parent fragment there is no pane to check, so a compose view is always
                // requested.
                Bundle args = new Bundle();
                args.putBoolean("new", true);
                m_onItemSelectedListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageDetailFragment(), null, true);
            }
        }

        // Initial load; it fills the list only when the app instance is available and a list comes
        // back.
        getSmsHistory();
        return result;
    }

    /**
     * View inflater for the fragment's view
     * @return the layout id
     */
    public static int getLayoutIds()
    {
        return R.layout.fragment_messages;
    }

    /**
     * Display a compose detail fragment using the arguments of the given fragment
     * @param fragment the fragment whose arguments are passed on
     */
    public void setDetailFragment(Fragment fragment)
    {
        // The arguments of the given fragment are passed on unchanged and may be null if it was
        // created without any.
        Bundle args = fragment.getArguments();
        m_onItemSelectedListener.onDisplayDetailFragment(args, MessagesFragment.this, new ComposeMessageDetailFragment(), null, true);
    }
	
    
    
    
    //////////////////////////////////////////////////////////////
    // Broadcast Receivers
    //////////////////////////////////////////////////////////////

    /**
     * register the required broadcast receiver
     * @param broadcastSubscription the BroadcastSubscription instance
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        // On SMS_LOADED the list is refetched with getConversations and refilled only when the
        // result is not null.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.SMS_LOADED", new MobileApplicationBroadcastReceiver.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
                // load sms history
                getBaseActivity();

                mSmsThreadConversationList = getApp().mPhoneDataControl.getConversations();
                if (mSmsThreadConversationList != null)
                {
                    fillView(mSmsThreadConversationList);
                }
            }
        });
    }

    @Override
    public void refreshPage(boolean bVisible)
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] refreshPage() -> Check Messages Permission -> visible: " + bVisible);

        // Here the detail pane is looked up in this fragment's own child manager, and its title
        // replaces the action bar title.
        BaseFragment detailFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.detail_pane);
        if (detailFragment != null)
        {
            // update title
            getBaseActivity().getSupportActionBar().setTitle(detailFragment.mTitle);
        }

        // The list is refreshed only when the page becomes visible and no detail view is on the
        // child back stack, that is, while the list itself is on top.
        if (bVisible && getChildFragmentManager().getBackStackEntryCount() <= 0) {
            updateSmsConversations(true);
            if (mSmsThreadConversationList != null) {
                fillView(mSmsThreadConversationList);
            }

            // display fab
            mNewMessageFabButton.setVisibility(View.VISIBLE);

            // refresh page
            super.refreshPage(bVisible);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // update title
        getBaseActivity().getSupportActionBar().setTitle(mTitle);

        // update conversations
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] onResume() -> getSmsConversations()");
        // Refetches on every resume; a null result leaves the adapter untouched but shows the
        // empty-list placeholder.
        updateSmsConversations(false);

        if (mSmsThreadConversationList != null) {
            fillView(mSmsThreadConversationList);
        }
        else
        {
            if (mEmptyConversationsList != null) mEmptyConversationsList.setVisibility(View.VISIBLE);
        }

    }

    private void updateSmsConversations(boolean bAskPermission)
    {
		/*
		 * fetch the sms conversation list
		 */
        if (getApp() != null) {
            Log.d("FRAGMENT", "[" + this.getClass().getName() + "] refreshPage() -> call getSmsConversations()");
            mSmsThreadConversationList = getApp().mPhoneDataControl.getSmsConversations();
        }
    }

    private void fillView(ArrayList<SmsThreads.Conversation> smsElementList)
    {
        // Logs zero for a null list, matching the count used below.
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] fillView() -> Refresh List -> smsElementList: " + ((smsElementList != null) ? smsElementList.size() : 0));

        // create sms conversation adapter
        SmsHistoryAdapter arrayAdapter = new SmsHistoryAdapter(getActivity(),R.layout.listview_row_history_messages, smsElementList);
        // associate adapter to the list view
        mHistoryListView.setAdapter(arrayAdapter);

        // show or hide the empty list view
        int conversationCount = (smsElementList != null) ? smsElementList.size() : 0;
        if (conversationCount > 0) {
            if (mEmptyConversationsList != null) mEmptyConversationsList.setVisibility(View.GONE);
        }
        else
        {
            if (mEmptyConversationsList != null) mEmptyConversationsList.setVisibility(View.VISIBLE);
        }
    }


    /*
     * get sms/mms history
     */
    public void getSmsHistory()
    {
        // Same fetch as updateSmsConversations, but it also fills the view when a list comes back.
        if (getApp() != null)
        {
            mSmsThreadConversationList = getApp().mPhoneDataControl.getSmsConversations();
            if (mSmsThreadConversationList != null) {
                fillView(mSmsThreadConversationList);
            }
        }
    }


    /*
     * Catch the back key event only in portrait mode to
     * pop the child back stack
     */
    @Override
    public boolean onBackPressed()
    {
        Boolean bHandled = false;

        // Only portrait handles the key; in landscape false is returned and the caller deals with
        // it.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {// portrait view
            try
            {                 //check if a fragment is on the back stack
                // One back press pops one entry; if it fails the error is logged and the press
                // counts as not handled.
                if(getChildFragmentManager().getBackStackEntryCount() > 0)
                {   //pop it
                    getChildFragmentManager().popBackStack();
                    bHandled = true;
                }
            }
            catch (Exception e)
            {
                Log.e("MESSAGE", "onBackPressed() Failed -> error: " + e.getMessage());
            }
        }

        return bHandled;
    }

    @Override
    public void onAttach(android.content.Context activity)
    {
        super.onAttach(activity);

        // The host must implement OnDisplayDetailFragmentListener, otherwise attaching fails at
        // once with a ClassCastException.
        if (!(activity instanceof OnDisplayDetailFragmentListener))
        {
            throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
        }
        m_onItemSelectedListener = (OnDisplayDetailFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to the host after detaching.
        m_onItemSelectedListener = null;
    }

    
    ///////////////////////////////////////////////////////////////////////
    // Visibility Control
    ///////////////////////////////////////////////////////////////////////
    /**
	 * Called from parent(Or Any Other Fragment) function to Disable the view on Parent View 
	 * (Or Any other Fragment) only for Portrait mode is handles
	 */
	@Override
	public void 	 hideMainPane()
	{
		// Only portrait hides the list pane, because in landscape list and detail are shown side
		// by side; the button is hidden in both orientations.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if(getView() != null) 
			{
				View view_Main = getView().findViewById(R.id.main_pane);
		    	if(view_Main != null)
		    	{
			    	view_Main.setVisibility(View.GONE);
		    	}
		    }
		}

		mNewMessageFabButton.setVisibility(View.INVISIBLE);
	}
    
	/**
	 * Called from parent(Or Any Other Fragment) function to Enable the view on Parent View 
	 * (Or Any other Fragment)
	 */
	@Override
	public void 	 showMainPane()
	{
		// Unlike hideMainPane this does not check orientation, so it shows both the button and the
		// list pane in any orientation.
		mNewMessageFabButton.setVisibility(View.VISIBLE);

		if(getView() != null) 
		{
			View view_Main = getView().findViewById(R.id.main_pane);
	    	if(view_Main != null)
	    	{
		    	view_Main.setVisibility(View.VISIBLE);
	    	}
	    }
	}
	
}
