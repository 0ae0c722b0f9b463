/*
 * Hosts a tabbed home screen: a ViewPager backed by a private FragmentStatePagerAdapter that keeps
 * an ordered list of TabPage entries, with a SlidingTabLayout strip drawn over it. onViewCreated
 * builds that list: Call always, Message when SMS is allowed, and MobileTopUp only for a logged-on
 * user who is permitted. Later, user-state broadcasts and onResume add or drop the MobileTopUp tab
 * through updateMobileTopUpTab. The pager's current item is used directly as an index into the
 * adapter's list, which is how the detail, body and current-tab methods reach the fragment on
 * screen. The selected tab and title are stored in the arguments bundle on pause and read back on
 * resume.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.main.ContainerFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class TabControlFragment extends BaseFragment {

	/**
	 * Each onViewCreated replaces them.
	 */
	private ViewPager 		mPager;
	private SlidingTabLayout mSlidingTabLayout;
	/**
	 * Owns the tab list; every method that maps a pager position to a fragment goes through it,
	 * and only goToTab checks whether it exists yet.
	 */
	private TabPagerAdapter	mAdapter;

	//---------------------------------------------------------------------------
		public static int getLayoutIds()
	{
		return R.layout.fragment_tabcontrol;
	}

	//---------------------------------------------------------------------------
		public TabControlFragment() 
	{
		// Default title until onViewCreated replaces it with the string resource.
		mTitle								= "Home";

		// A fresh instance has no arguments, so an empty bundle is attached here; onPause and
		// onResume store the selected tab and title in it.
		if(this.getArguments()==null)
			 this.setArguments(new Bundle());
	}

	//---------------------------------------------------------------------------
		@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>>  onCreateView() <<<<<<<<<<");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getLayoutIds(), container, false);
	}

	//---------------------------------------------------------------------------
		@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		FragmentManager  mFragmentManager;
		boolean			 smsAllowed;

		boolean 		 mobileTopUpAllowed;
		boolean 		 mobileTopUpUserPermitted;
		UserControl.Denial topUpDenial;

		// Tab fragments are children of this fragment, and addTab searches this manager for ones
		// that already exist before creating new ones.
		mFragmentManager = getChildFragmentManager();
		topUpDenial      = new UserControl.Denial();

		smsAllowed 		 		  = getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sms);
		mobileTopUpAllowed 		  = getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up);
		mobileTopUpUserPermitted  = getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.MobileTopUp, topUpDenial);

		mTitle 							  = this.getResources().getString(R.string.tabcontrol_fragment_title);

		Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>>  onViewCreated() <<<<<<<<<<");

		mPager = (ViewPager)    view.findViewById(R.id.pager);
		mSlidingTabLayout = (SlidingTabLayout)  view.findViewById(R.id.sliding_tabs);

		Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");
		mAdapter = new TabPagerAdapter(mFragmentManager);
		mPager.setAdapter(mAdapter);
		// Keeps up to two pages on each side of the current one alive, so with at most three tabs
		// every page stays created.
		mPager.setOffscreenPageLimit(2);

		// Call is added first, so it is always at position 0; Message follows, and MobileTopUp,
		// when present, comes last.
		mAdapter.addTab(TabFragmentType.Call);

		if(smsAllowed)
		{
			mAdapter.addTab(TabFragmentType.Message);
		}

		// remove MobileTopUp from fragments if logged off
		boolean tabAvailable = containsTabFragment(TabFragmentType.MobileTopUp);
		Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: "+mobileTopUpAllowed+" IsUserPermitted: "+mobileTopUpUserPermitted+" isTabAvailable: "+tabAvailable);

		if(getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
		{
			Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");
			if(mobileTopUpAllowed && mobileTopUpUserPermitted)
				mAdapter.addTab(TabFragmentType.MobileTopUp);
		}
		else
		{
			Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>> onViewCreated() -> current state: "+getApp().mUserControl.GetCurrentUserState().toUserFriendlyString()+" HIDE MobileTopUp TabPage");

			// getItem returns null for a position at or beyond the tab count, and destroyItem is
			// then skipped; removeTab does nothing when no MobileTopUp entry is in the list.
			Fragment fragment = mAdapter.getItem(TabFragmentType.MobileTopUp.getValue());
			if(fragment != null)
				mAdapter.destroyItem(mPager,  TabFragmentType.MobileTopUp.getValue(),  fragment);
			mAdapter.removeTab(TabFragmentType.MobileTopUp);
		}

		// The strip is hidden only when both the SMS and the top-up permissions are off, in which
		// case the only tab added is Call.
		if(!smsAllowed && !mobileTopUpAllowed)
			mSlidingTabLayout.setVisibility(View.GONE);

		Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");
		// Attached after all tabs are added, so the strip reads the titles of the complete list.
		mSlidingTabLayout.setViewPager(mPager);

		Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");
		// The adapter listens for page changes and, through setVisiblePage, hides the previous
		// page's fragment and shows the new one.
		mSlidingTabLayout.setOnPageChangeListener(mAdapter);

		// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every page
		// from the current list.
		mAdapter.notifyDataSetChanged();
	}

	//---------------------------------------------------------------------------
		@Override
	public void onPause() 
	{
		super.onPause();
		int    seletctedTab;
		Bundle bundle;
		
		// The arguments bundle created in the constructor is reused as storage, so a later
		// onResume on this instance can restore the tab.
		bundle = getArguments();
		if(bundle!=null)
		{
			seletctedTab = mPager.getCurrentItem();
			bundle.putInt("SelectedTab", seletctedTab);
			bundle.putCharSequence("Title", mTitle);
			Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>>  onPause() > seletctedTab: "+seletctedTab);
		}
		else
			Log.w("TABCONTROL","["+getClass().getName()+"] >  onPause() > No bundle available!!");
	}

	//---------------------------------------------------------------------------
		@Override
	public void onResume() 
	{
		super.onResume();
		MobileVoipApplication app;
		int					  currentUserStateId;

		app 			   = ((MobileVoipApplication)this.getBaseActivity().getApplication());
		// The top-up tab is brought in line with the current user state before the stored tab
		// index is applied.
		currentUserStateId = app.mUserControl.GetCurrentUserState().getId();

		updateMobileTopUpTab(currentUserStateId);

		int    seletctedTab;
		Bundle bundle;

		bundle = this.getArguments();
		if(bundle!=null)
		{
			// -1 means nothing has been stored yet, for example on the first resume before any
			// pause; the pager then keeps its current item.
			seletctedTab = bundle.getInt("SelectedTab", -1);
			mTitle       = bundle.getCharSequence("Title", mTitle);
			if(seletctedTab>=0)
			{
				// set current tab
				mPager.setCurrentItem(seletctedTab);
				Log.d("TABCONTROL","["+getClass().getName()+"] >>>>>>>>  onResume() > seletctedTab: "+seletctedTab);
			}
		}
		getBaseActivity().checkForDelayedNotifications();
	}

	//---------------------------------------------------------------------------
		@Override 
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// mPager is null until onViewCreated has run, so the tab index is written only once a view
		// exists.
		if(mPager!=null)
			bundle.putInt("SelectedTab", mPager.getCurrentItem());
		bundle.putCharSequence("Title", mTitle); 
	}

	//---------------------------------------------------------------------------
		@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	//-------------------------------------------------------------------------
	private boolean containsTabFragment(TabFragmentType eFragmentType)
	{
		TabPage cTabPage;
		boolean	bFound  = false;

		// A linear scan that skips null entries and stops at the first entry whose type matches.
		Iterator<TabPage> itrTabPages 	= mAdapter.getItems().iterator();
		while(itrTabPages.hasNext())
		{
			cTabPage = itrTabPages.next();
			if((cTabPage != null) && (cTabPage.getType() == eFragmentType))
			{
				bFound = true;
				break;
			}
		}
		return bFound;
	}

	//---------------------------------------------------------------------------
		public void setDetailFragment(BaseFragment fragment)
	{
		// The cast requires the current page's fragment to be a ContainerFragment; getItem returns
		// null only for a position past the end of the list.
		ContainerFragment c = (ContainerFragment)mAdapter.getItem(mPager.getCurrentItem());
		if(c!=null)
			c.setDetailFragment(fragment);
	}

	//---------------------------------------------------------------------------
		public void setMainFragment(BaseFragment fragment, Intent intent)
	{
		ContainerFragment c = (ContainerFragment)mAdapter.getItem(mPager.getCurrentItem());
		if(c!=null)
			c.setBodyFragment(fragment, intent);
	}

	//---------------------------------------------------------------------------
		public TabFragmentType getCurrentFragmentType()
	{
		BaseFragment c = (BaseFragment)mAdapter.getItem(mPager.getCurrentItem());
		// Dereferences the fragment directly, so a fragment must exist at the current position.
		return c.m_eTabFragmentType;
	}

	//---------------------------------------------------------------------------
		public void goToTab(TabFragmentType eFragmentType)
	{
		TabPage	 cTabPage;
		List<TabPage> lstTabPages;
		boolean	 bFound;
		int		 iCounter;

        // Check if pager adapter is initialized yet
        if(mAdapter == null)
            return;

		lstTabPages = mAdapter.getItems();
		bFound      = false;
		iCounter    = 0;
		// iCounter counts every entry, null ones included, so it matches the entry's position in
		// the pager.
		Iterator<TabPage> itrTabPages = lstTabPages.iterator();
		cTabPage =null;
		while(itrTabPages.hasNext())
		{
			cTabPage = itrTabPages.next();
			if((cTabPage != null) && (cTabPage.getType() == eFragmentType))
			{
				if(cTabPage.getFragment() == null)
				   mAdapter.getItem(iCounter);

				if(mPager != null)
				{
					// The loop exits only when a pager exists; without one the scan goes on and
					// ends with the not-found log.
					mPager.setCurrentItem(iCounter);
					bFound = true;
					break;
				}
			}
			iCounter++;
		}
		if(!bFound)
			Log.d("TABCTRL","TabPage NOT found! ("+eFragmentType.toString()+")");
	}

	//---------------------------------------------------------------------------
		@Override
	public void removeDetailFragment(Intent intent)
	{
		ContainerFragment c = (ContainerFragment)mAdapter.getItem(mPager.getCurrentItem());
		if(c!=null)
			c.removeDetailFragment(intent);
	}

	//---------------------------------------------------------------------------
		public BaseFragment getCurrentTabFragment()
	{
		return (BaseFragment)mAdapter.getItem(mPager.getCurrentItem());
	}

	//---------------------------------------------------------------------------
	/**
	 * Listens for user state changes to show or hide the MobileTopUp tab
	 */
		@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		super.registerBroadcastReceivers(broadcastSubscription);

		// The CURRENT_USER_STATE broadcast drives the same update that onResume performs.
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// -1 is used when the extra is missing; any id that does not parse to LoggedOn is
				// handled as logged off, which removes the tab.
				int currentUserStateId = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
				updateMobileTopUpTab(currentUserStateId);
			}
		});
	}



	//---------------------------------------------------------------------------
	private void updateMobileTopUpTab(int currentUserStateId)
	{
		boolean 		mobileTopUpAllowed;
		boolean 		mobileTopUpUserPermitted;
		UserControl.Denial topUpDenial;
		boolean 		tabAvailable;

		topUpDenial               = new UserControl.Denial();
		mobileTopUpAllowed 		  = getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up);
		mobileTopUpUserPermitted  = getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.MobileTopUp, topUpDenial);
		// Checked first so that a logged-on update never adds a second MobileTopUp entry.
		tabAvailable              = containsTabFragment(TabFragmentType.MobileTopUp);

		if(IUserAccount.UserState.parse(currentUserStateId) == IUserAccount.UserState.LoggedOn)
		{
			Log.d("TABCONTROL","["+getClass().getName()+"] > receive() < LOGGED ON, show MobileTopUp");
			// The tab is added only when the app-wide permission and the user permission both hold
			// and the tab is not already listed.
			if(mobileTopUpAllowed && mobileTopUpUserPermitted && !tabAvailable)
			{
				Log.d("TABCONTROL","["+getClass().getName()+"] > receive() < Add MobileTopUp Tab");
				mAdapter.addTab(TabFragmentType.MobileTopUp);
				mAdapter.notifyDataSetChanged();
				// The strip is reattached so it rebuilds its titles from the changed list.
				mSlidingTabLayout.setViewPager(mPager);
			}
		}
		else
		{
			Log.d("TABCONTROL","["+getClass().getName()+"] > receive() < LOGGED OFF, hide MobileTopUp ("+mAdapter.getCount()+")");
			if(tabAvailable)
			{
				// The tab's position in the adapter's list is used as the pager position.
				int position = 0;
				// The loop cannot run past the end because tabAvailable guarantees a matching
				// entry exists; with the tabs Call, Message and MobileTopUp it stops at position
				// 2.
				while(mAdapter.getItems().get(position) == null || mAdapter.getItems().get(position).getType() != TabFragmentType.MobileTopUp)
					position++;
				Fragment fragment = mAdapter.getItem(position);
				if (fragment != null)
				{
					// The fragment at that position is destroyed in the pager before its entry is
					// removed, while the position still refers to it.
					mAdapter.destroyItem(mPager, position, fragment);
				}
				mAdapter.removeTab(TabFragmentType.MobileTopUp);

				// If the removed tab was visible, the visible index moves back one; for example,
				// it goes from 2 to 1, so the pager then shows Message.
				if (mAdapter.mVisiblePage == position)
					mAdapter.mVisiblePage--;

				mAdapter.notifyDataSetChanged();
				mSlidingTabLayout.setViewPager(mPager);
				// Moves the pager to the adjusted visible page after the rebuild.
				mPager.setCurrentItem(mAdapter.mVisiblePage);

				Log.d("TABCONTROL","["+getClass().getName()+"] > receive() -> REMOVED from tabs ("+mAdapter.getCount()+")");
			}
		}
	}

	//---------------------------------------------------------------------------
		private class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		/**
		 * -1 means no page has been shown yet; setVisiblePage then hides nothing.
		 */
		private int mVisiblePage;
		/**
		 * The order of this list is the order of the tabs and of the pager positions.
		 */
		private List<TabPage> 	mTabPages;
		FragmentManager  		mFragmentManager;

		//-----------------------------------------------------------------------------
			public TabPagerAdapter(FragmentManager fm) 
		{
			super(fm);
			mFragmentManager = fm;
			// The field is always null when the constructor runs, so each adapter starts with an
			// empty list.
			if(mTabPages == null) 
				mTabPages = new ArrayList<TabPage>();
			else
				mTabPages.clear();

			mVisiblePage = -1;
		}


		//-----------------------------------------------------------------------------
			public List<TabPage> getItems() 
		{
			return mTabPages;
		}

		//-----------------------------------------------------------------------------
			public void addTab(TabFragmentType fragmentType) 
		{
			String			  fragmentName = "";
			List<Fragment>	  fragmentList;
			Fragment          fragment   = null;

			// Child fragments already held by the manager, such as ones restored after recreation,
			// are reused by matching tab type; each of them must be a BaseFragment because of the
			// cast.
			fragmentList = mFragmentManager.getFragments();
			if(fragmentList != null)
			{
				for(Fragment c:fragmentList)
				{
					if((c!=null) && (((BaseFragment)c).getTabFragmentType() == fragmentType))
					{
						fragment = c;
						break;
					}
				}
			}

			// A tab type not listed in the switch keeps an empty name and a fragment that may be
			// null.
			switch (fragmentType) 
			{
				case Call:
					fragmentName 	= getBaseResources().getString(R.string.tab_title_call);
					if(fragment == null)
						fragment    = CallTabControlFragment.newInstance(fragmentType);
					break;
				case Message:
					fragmentName 	= getBaseResources().getString(R.string.tab_title_message);
					if(fragment == null)
						fragment    = ContainerFragment.newInstance(fragmentType, false);
					break;
				case MobileTopUp:
					fragmentName 	= getBaseResources().getString(R.string.tab_title_topup);
					if(fragment == null)
						fragment    = ContainerFragment.newInstance(fragmentType, false);
					break;
			}

			// The entry is appended, so tabs appear in the order addTab is called.
			TabPage tabPage = TabPage.newInstance(fragment, fragmentName, fragmentType);
			try { mTabPages.add(tabPage); } catch(Exception ex) { Log.d("ADAPTER","["+getClass().getName()+"] addTab > Exception: "+ex.getMessage()); };

		}

		//-----------------------------------------------------------------------------
		public void removeTab(TabFragmentType fragmentType)
		{
			// Breaking right after remove stops the iteration over the changed list; only the
			// first entry of the given type is removed.
			for (TabPage c : mTabPages)
			{
				if(c.getType() == fragmentType)
				{
					mTabPages.remove(c);
					break;
				}
			}
		}

		//-----------------------------------------------------------------------------
			@Override
		public Fragment getItem (int position)
		{
			Fragment 	itemFragment;
			String		sFragmentName 	= null;

			itemFragment = null;
			if(mTabPages == null)
				itemFragment = null;
			else
			{
				// A position at or beyond the count returns null instead of throwing; callers such
				// as onViewCreated and goToTab rely on this.
				if(position < getCount())
				{
					// getFragment creates a ContainerFragment for the entry's type when the entry
					// has no fragment yet, so this call can instantiate one.
					itemFragment = mTabPages.get(position).getFragment();
					sFragmentName = mTabPages.get(position).getName();
				}
			}
			if(itemFragment != null)
			   Log.d("ADAPTER","["+getClass().getName()+"] >>>>>>>>  getItem > pos: "+position+" fragment: "+itemFragment.getClass().getName()+" name: "+sFragmentName);

			return itemFragment;
		}

		//-----------------------------------------------------------------------------
			@Override
		public CharSequence getPageTitle(int position)
		{
			String pageTitle = mTabPages.get(position).getName();
			Log.d("ADAPTER","["+getClass().getName()+"] >>>>>>>>  getPageTitle > pos: "+position+" name: "+pageTitle);

			return pageTitle;
		}

		//-----------------------------------------------------------------------------
			@Override
		public int getCount() 
		{
			return mTabPages.size();
		}

		//-----------------------------------------------------------------------------
			@Override
		public void onPageScrollStateChanged(int state) 
		{
		}

		//-----------------------------------------------------------------------------
			@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
		} 

		//-----------------------------------------------------------------------------
			@Override
		public void onPageSelected(int position) 
		{
			Log.d("ADAPTER","["+getClass().getName()+"] >>>>>>>>  onPageSelected("+Integer.toString(position)+") <<<<<<<<<<");
			setVisiblePage(position);
		}

		//-----------------------------------------------------------------------------
			@Override
		public int getItemPosition(Object object) 
		{
			// POSITION_NONE tells the pager that every existing page is gone after
			// notifyDataSetChanged, so it destroys the pages and asks getItem again; this is what
			// makes added or removed tabs appear.
			return POSITION_NONE;
		}

		//-----------------------------------------------------------------------------
			public void setVisiblePage(int iPosition) 
		{
			BaseFragment fragment;
			BaseFragment newFragment;
			String		 viewName;
			if(mVisiblePage>=0)
			{
				// The previous page is looked up by its stored index before mVisiblePage is
				// overwritten, so its fragment can be hidden.
				fragment = (BaseFragment)getItem(mVisiblePage);
				Log.d("ADAPTER","["+getClass().getName()+"] >>>>>>>>  setVisiblePage("+Integer.toString(iPosition)+"), old visible page: "+mVisiblePage+" fragment: "+fragment.getClass().getName());
				fragment.setVisibility(false);
			}
			newFragment = (BaseFragment)getItem(iPosition);
			Log.d("ADAPTER","["+getClass().getName()+"] >>>>>>>>  setVisiblePage("+Integer.toString(iPosition)+"), set visible page: "+iPosition+" fragment: "+newFragment.getClass().getName());
			newFragment.setVisibility(true);
			mVisiblePage = iPosition;

			// Analytics implementation
			Log.d("FRAGMENT","["+getClass().getName()+"], Current fragment name: "+newFragment.getFragmentTag());
			// For a container, the screen name is its body fragment's tag rather than the
			// container's own tag.
			if(newFragment instanceof ContainerFragment)
				viewName = ((ContainerFragment)newFragment).getBodyFragmentTag();
			else
				viewName = newFragment.getFragmentTag();

			// Sends one event per page selection, with the tab type as the action and a value of
			// 1.
			mTracker.sendEvent(
					getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl),
					newFragment.getTabFragmentType().toString(),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
			mTracker.setScreenName(viewName);


		}
	}

	/**
	 * Pairs a tab's fragment, its title and its type; the adapter's list of these defines the
	 * tabs.
	 */
	public static class TabPage 
	{
		private Fragment 			fragment;
		private String 				name;
		private TabFragmentType 	type;

		//-----------------------------------------------------------------------------
		public static final TabPage newInstance(Fragment fragment, String name, TabFragmentType type) 
		{
			TabPage tabPage = new TabPage(fragment, name, type);
			// The log line dereferences the fragment, so newInstance needs a non-null fragment.
			Log.d("ADAPTER","["+tabPage.getClass().getName()+"] >>>>>>>>  newInstance > fragment: "+fragment.getClass().getName()+" name: "+name);
			return tabPage;
		}

		//-----------------------------------------------------------------------------
		public TabPage() 
		{
			fragment = null;
			name 	 = null;
			type 	 = null;
		}

		//-----------------------------------------------------------------------------
		public TabPage(Fragment fragment, String name, TabFragmentType type) 
		{
			this.fragment = fragment;
			this.name 	  = name;
			this.type 	  = type;
		}

		//-----------------------------------------------------------------------------
		public Fragment getFragment() 
		{
			// Lazily creates a ContainerFragment for this entry's type, so this getter never
			// returns null.
			if(fragment == null)
				fragment = ContainerFragment.newInstance(type, false);

			return fragment;
		}

		//-----------------------------------------------------------------------------
		public void setFragment(Fragment fragment) 
		{
			this.fragment = fragment;
		}

		//-----------------------------------------------------------------------------
		public String getName() 
		{
			return name;
		}

		//-----------------------------------------------------------------------------
		public void setName(String name) 
		{
			this.name = name;
		}

		//-----------------------------------------------------------------------------
		public TabFragmentType getType() 
		{
			return type;
		}

		//-----------------------------------------------------------------------------
		public void setType(TabFragmentType type) 
		{
			this.type = type;
		}
	}
}
