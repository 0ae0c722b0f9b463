/*
 * Runs a footer bar of three image buttons (dialpad, contacts, history). The Call type shows all
 * three as sub-tab switches, while Dialer, Contacts and History each show only their own button.
 * The tab type and selected button id travel through the fragment's arguments bundle: newInstance
 * writes them, onCreateView reads them back from saved state or arguments, and onPause writes the
 * current values into the same arguments. A click logs an analytics event, then asks a
 * CallTabControlFragment found in the parent fragment to switch its body. updateTabState lets
 * outside code sync the highlight after the body changes.
 */
package solredor.MobileVoip.ui.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import solredor.MobileVoip.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;

public class ContainerFooterFragment extends BaseFragment
{

	private ImageButton btnDialpad = null;
	private ImageButton btnContacts = null;
	private ImageButton btnHistory = null;

	/**
	 * Set only in onCreateView from a bundle. While it is null, every button is hidden and no
	 * selection is restored or stored.
	 */
	private TabFragmentType	mTabFragmentType;

	public ContainerFooterFragment()
	{
		Log.d("CONTAINER", "[" + getClass().getName() + "] Constructor Container Footer Fragment");
				
		if(mTabFragmentType != null)
		{
			Log.d("CONTAINER", "Constructor Container Footer Fragment -> mTabFragmentType: " + mTabFragmentType);
			Log.d("CONTAINER", "[" + getClass().getName() + "] > Container type: " + mTabFragmentType.toString());	
		}
	}

	/**
	 * The dialer button is the default selection, so a fresh Call footer starts with the dialpad
	 * highlighted.
	 */
	public final static ContainerFooterFragment newInstance(TabFragmentType eTabFragmentType)
	{
		Log.d("CONTAINER", "ContainerFooterFragment > newInstance Container type: " + eTabFragmentType.toString());
		
		final ContainerFooterFragment fragment = new ContainerFooterFragment();
		final Bundle bundle = new Bundle(2);
		
		bundle.putSerializable("TabFragmentType", eTabFragmentType);
		bundle.putInt("SelectedTabId", R.id.imagebuttondialer);
			
		fragment.setArguments(bundle);

		return fragment;
	}

	public static int getLayoutIds()
	{
		return R.layout.fragment_container_footer;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Passes false for attachToRoot because the fragment machinery adds the returned view to
		// the container itself.
		final View rootView = inflater.inflate(getLayoutIds(), container, false);
		btnDialpad = (ImageButton)rootView.findViewById(R.id.imagebuttondialer);
		btnContacts = (ImageButton)rootView.findViewById(R.id.imagebuttoncontacts);
		btnHistory = (ImageButton)rootView.findViewById(R.id.imagebuttonhistory);
		
		/*
		 * First try to restore State
		 */
		Bundle savedState = savedInstanceState;
		// A saved-instance bundle takes priority, and arguments are read only when there is none.
		// If that bundle lacks the type, the block below re-reads both values from the arguments.
		if (savedState == null)
			savedState = getArguments();
		if (savedState != null)
		{
			mTabFragmentType = (TabFragmentType) savedState.getSerializable("TabFragmentType");

			// getInt gives 0 when the key is absent. Generated resource ids are nonzero, so 0
			// matches no button and setSelectedTabButton would only log a warning.
			int selectedTabId = savedState.getInt("SelectedTabId");
			if (mTabFragmentType == null)
			{
				Bundle args = getArguments();
				if (args != null)
				{
					mTabFragmentType = (TabFragmentType) args.getSerializable("TabFragmentType");
					// Here a missing key gives -1 instead, which likewise selects nothing.
					selectedTabId = args.getInt("SelectedTabId", -1);
				}
			}
			
			Log.d("CONTAINER", "[" + getClass().getName() + "] >  onCreateView() > State restored, mTabFragmentType: " + mTabFragmentType + ", selectedTabId: " + selectedTabId);
			
			// Single-button footers never restore a highlight.
			if(mTabFragmentType == TabFragmentType.Call)
				//Only in case we are in the "call" tab restore the previous selected sub tab
				setSelectedTabButton(selectedTabId);
		}
		else
			Log.d("CONTAINER", "[" + getClass().getName() + "] >  onCreateView() > NO State to restore!?");
		
		// A button is shown and wired when the type is Call or equals its own tab. Any other
		// type, including null, hides it.
		if (mTabFragmentType == TabFragmentType.Dialer || mTabFragmentType == TabFragmentType.Call)
		{			
			btnDialpad.setVisibility(View.VISIBLE);
		    btnDialpad.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{					
					Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Dialpad");
					// Track event
					mTracker.sendEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallTab),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Dialpad),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long)1);  
					
					// The view's id is the button's own id, which goToSubTab maps to a body type.
					goToSubTab(v.getId());
				}
			});
		}
		else
			btnDialpad.setVisibility(View.GONE);
		
		if (mTabFragmentType == TabFragmentType.Contacts || mTabFragmentType == TabFragmentType.Call)
		{
			btnContacts.setVisibility(View.VISIBLE);
		    btnContacts.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{					
					Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Contacts (id: ");
					// Track event
					mTracker.sendEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallTab),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Contacts),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long)1);  
					
					goToSubTab(v.getId());
				}
			});
		}
		else
			btnContacts.setVisibility(View.GONE);
		
		if (mTabFragmentType == TabFragmentType.History || mTabFragmentType == TabFragmentType.Call)
		{
			btnHistory.setVisibility(View.VISIBLE);
			btnHistory.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto History");
					// Track event
					mTracker.sendEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallTab),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Tab_Histoy),
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
						(long)1);  
					
					goToSubTab(v.getId());
				}
			});
		}
		else
			btnHistory.setVisibility(View.GONE);
		
		return rootView;
	}
		
	@Override
	public void onPause()
	{
		super.onPause();

		// Storing into the arguments bundle means a later onCreateView with no saved state picks
		// up the current values through the arguments fallback.
		if(mTabFragmentType != null)
			Log.d("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + mTabFragmentType.toString());
		Bundle args = getArguments();
		if (args != null)
		{
			args.putSerializable("TabFragmentType", mTabFragmentType);
			// For any type other than Call, the stored id stays at whatever was last written,
			// initially the dialer id from newInstance.
			if (mTabFragmentType == TabFragmentType.Call)
				args.putInt("SelectedTabId", getSelectedTabButtonId());
		}
		else
			Log.w("CONTAINER", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
	}
	
	/**
	 * Maps a body type to its button and highlights it without checking mTabFragmentType, so a
	 * hidden button can become selected. Body types other than the three listed change nothing,
	 * and a null bodyType throws in toString before the switch is reached.
	 */
	public void updateTabState(BodyFragmentType bodyType)
	{
		Log.d("CONTAINER", "[" + getClass().getName() + "] selectTab() > bodyType: " + bodyType.toString());
		
		switch(bodyType)
		{
			case Dialer:
				setSelectedTabButton(btnDialpad.getId());
				break;
			case Contacts:
				setSelectedTabButton(btnContacts.getId());
				break;
			case History:
				setSelectedTabButton(btnHistory.getId());
				break;
		}
	}
	
	/**
	 * Checks dialpad, then contacts, then history, and returns the first selected id, or -1 when
	 * none is selected. setSelectedTabButton leaves only one selected, so the order matters only
	 * if selection is changed elsewhere.
	 */
	private int getSelectedTabButtonId()
	{
		int selectedButtonId = -1;
		if (btnDialpad.isSelected())
			selectedButtonId = btnDialpad.getId();
		else if (btnContacts.isSelected())
			selectedButtonId = btnContacts.getId();
		else if (btnHistory.isSelected())
			selectedButtonId = btnHistory.getId();
		return selectedButtonId;
	}

	/**
	 * Makes the given button the only selected one. An id matching no button leaves the current
	 * selection as it was. It needs the button fields set by onCreateView.
	 */
	private void setSelectedTabButton(final int buttonId)
	{
		Log.d("CONTAINER", "[" + getClass().getName() + "] >  setSelectedTabButton() -> " + buttonId);
		
		if (buttonId == btnDialpad.getId())
		{
			btnDialpad.setSelected(true);
			btnContacts.setSelected(false);
			btnHistory.setSelected(false);
		}
		else if (buttonId == btnContacts.getId())
		{
			btnDialpad.setSelected(false);
			btnContacts.setSelected(true);
			btnHistory.setSelected(false);
		}
		else if (buttonId == btnHistory.getId())
		{
			btnDialpad.setSelected(false);
			btnContacts.setSelected(false);
			btnHistory.setSelected(true);
		}
		else
			Log.w("CONTAINER", "[" + getClass().getName() + "] >  setSelectedTabButton() -> button: " + buttonId + " not supported");
	}
	
	/**
	 * Needs this fragment to be nested, because a null parent fails at getChildFragmentManager. A
	 * fragment under that tag that is not a BaseFragment fails the cast.
	 */
	private BaseFragment findFragmentInParent(final String fragmentTag)
	{
		Fragment parent = getParentFragment();
		FragmentManager fm = parent.getChildFragmentManager();
		return (BaseFragment) fm.findFragmentByTag(fragmentTag);
	}
	
	private void goToSubTab(final int buttonId)
	{
		// The lookup tag is the class name, so the call-tab fragment must be added under exactly
		// that tag. If none is found, no body switch happens, but the highlight below is still
		// updated.
		CallTabControlFragment fragment = (CallTabControlFragment) findFragmentInParent(CallTabControlFragment.class.getName());
		
		if (fragment != null)
		{
			// A button id that matches none of the three throws ClassCastException.
			if(buttonId == btnDialpad.getId())
				fragment.goToTab(BodyFragmentType.Dialer);
			else if(buttonId == btnContacts.getId())
				fragment.goToTab(BodyFragmentType.Contacts);
			else if(buttonId == btnHistory.getId())
				fragment.goToTab(BodyFragmentType.History);
			else
				throw new ClassCastException("Button " + Integer.toString(buttonId) +  " not implemented");
		}
		
		// The -1 and 0 ids skip selection. For example, on a Call footer a contacts click switches
		// the body to Contacts and highlights contacts, while on a Contacts-only footer it
		// switches the body but only logs the type.
		if(buttonId > 0 && mTabFragmentType == TabFragmentType.Call)
			//Only in case we are in the "call" tab mark the selected sub tab
			this.setSelectedTabButton(buttonId);
		else
			Log.w("FRAGMENT", "mTabFragmentType: " + mTabFragmentType);
	}
}
