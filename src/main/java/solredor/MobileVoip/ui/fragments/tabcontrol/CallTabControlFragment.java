/*
 * Hosts the call area's screens as tabs of a FragmentTabHost whose tab strip is hidden, so tabs
 * change only through goToTab. onCreateView inflates the host and registers dialer, contacts and
 * history tabs, plus a debug tab when the permission control allows it. It then reopens the tab
 * saved under the "BodyFragmentType" argument. goToTab records the chosen tab in that argument
 * bundle, sends an analytics event and selects the tab. Back presses and visibility changes go to
 * the child fragment found under the current tab's tag.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTabHost;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsDetailFragment;
import solredor.MobileVoip.ui.fragments.main.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.main.ContactsFragment;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;

/*
 * Tab control containing the following fragments:
 * 				Dialpad
 * 				Contacts
 * 				History
 * 			It creates a number of tabs whose fragments reside in the container of this tab control.
 */
public class CallTabControlFragment extends BaseFragment {
	private FragmentTabHost mTabHost;
	
	public static final CallTabControlFragment newInstance(TabFragmentType eTabFragmentType)
	{
		CallTabControlFragment f = new CallTabControlFragment();
		
		// The bundle starts empty; goToTab later writes the selected tab into it and onCreateView
		// reads it back, so a recreated view reopens the last tab.
		Bundle bundle = new Bundle(1);
		f.setArguments(bundle);
		
		return f;
	}
	
	public CallTabControlFragment(){
		// Sets the tab type field inherited from BaseFragment, marking this control as the call
		// tab.
		m_eTabFragmentType = TabFragmentType.Call;
	}	

	/**
	 * Get the layout id of the call tab container
	 * @return the layout id of fragment_container_calltab
	 */
	public static int getLayoutIds() {
		return R.layout.fragment_container_calltab;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("CALLTABCONTROL", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
		
		View v = inflater.inflate(getLayoutIds(), container, false);
		    

        // The layout's root view is itself the tab host, so the cast throws ClassCastException if
        // that root changes.
        mTabHost = (FragmentTabHost)v;
        // setup must run before any addTab; tab fragments go into android.R.id.tabcontent under
        // the child fragment manager, so they belong to this fragment.
        mTabHost.setup(getBaseActivity(), getChildFragmentManager(), android.R.id.tabcontent);
         
        // Each tab's tag is its fragment's class name; goToTab, onBackPressed and
        // getCurrentFragment find tabs and fragments by these same tags.
        mTabHost.addTab(mTabHost.newTabSpec(DialerFragment.class.getName()).setIndicator(BodyFragmentType.Dialer.toString()),
        		DialerFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(ContactsFragment.class.getName()).setIndicator(BodyFragmentType.Contacts.toString()),
        		ContactsFragment.class, null);
        mTabHost.addTab(mTabHost.newTabSpec(CallHistoryFragment.class.getName()).setIndicator(BodyFragmentType.History.toString()),
        		CallHistoryFragment.class, null);
        if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.display_custom_testscreen)){
        	mTabHost.addTab(mTabHost.newTabSpec(DebugSettingsDetailFragment.class.getName()).setIndicator(BodyFragmentType.DebugSettings.toString()),
            		DebugSettingsDetailFragment.class, null);
        }

        // hide tab widget
	    mTabHost.getTabWidget().setVisibility(View.GONE);
	       
	    // Select the tab passed in the arguments
        Bundle args = getArguments();
        if (args != null){
        	// Without a saved value the host keeps its first added tab, the dialer.
        	BodyFragmentType selectedTab = (BodyFragmentType)args.getSerializable("BodyFragmentType");
        	if (selectedTab != null){
    			// Going through goToTab here also sends the analytics event each time the view is
    			// created.
    			goToTab(selectedTab);
            }
        }
        return mTabHost;
	}
	
	/**
	 * Shows the desired fragment (tab) and stores it in the arguments
	 * @param eFragmentType the tab to show
	 */
	public void goToTab(BodyFragmentType eFragmentType){
		Bundle args = getArguments();
        if (args != null){
        	// Stored before switching so the choice survives even if the switch below fails.
        	args.putSerializable("BodyFragmentType", eFragmentType);
        }
        
        try
        {
            // For example, Contacts sends the CallTab category, the contacts action, the
            // total-clicks label and value 1, then selects the ContactsFragment tag; DebugSettings
            // sends no event. A null argument throws NullPointerException here, which the catch
            // below logs.
            switch (eFragmentType)
            {
                case Dialer:
                	mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallTab), 
                    		getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Dialpad),
                    		getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                	
    				mTabHost.setCurrentTabByTag(DialerFragment.class.getName()); 
                    break;                
                case Contacts:   	
                	mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallTab), 
                    		getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Contacts),
                    		getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
            		
    				mTabHost.setCurrentTabByTag(ContactsFragment.class.getName()); 

                    break;
                case History:
                	mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallTab), 
                    		getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Histoy),
                    		getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long)1);
                	
    				mTabHost.setCurrentTabByTag(CallHistoryFragment.class.getName()); 

                    break;
                case DebugSettings:
    				mTabHost.setCurrentTabByTag(DebugSettingsDetailFragment.class.getName());

                    break;
            }
        }
        catch (Exception ex)
        {
            // Any failure, such as mTabHost still being null before onCreateView, is only logged;
            // the argument update above is kept.
            Log.e("CALLTAB", "Error: " + ex.getMessage());
        }
	}
	

	@Override
	public boolean onBackPressed(){ // Delegates to the child fragment if there is one
		// First check child fragments for potential back press
		BaseFragment currentFragment = (BaseFragment)getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag()); 
		// The current tab's fragment decides alone, even when it returns false; the later checks
		// run only when no fragment has that tag.
		if (currentFragment != null){
			return currentFragment.onBackPressed();
		}							
		// Contact details are looked up by their class-name tag in the same child manager.
		currentFragment = (BaseFragment)getChildFragmentManager().findFragmentByTag(ContactDetailsDetailFragment.class.getName()); 
		if (currentFragment != null){
			return currentFragment.onBackPressed();
		}
		
		// Falls back to the base handling when neither child exists.
		return super.onBackPressed();	
	}
	
	@Override
	public void setVisibility(boolean visible){
		BaseFragment currentFragment = getCurrentFragment();
		// Nothing is refreshed before the tab's fragment is attached.
		if (currentFragment != null){
			currentFragment.refreshPage(visible);
		}
	}
	
	public BaseFragment getCurrentFragment(){
		// Returns null until a fragment exists under the current tag; throws ClassCastException if
		// that child is not a BaseFragment.
		return (BaseFragment)getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag()); 
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}
}
