package solredor.MobileVoip.ui.fragments.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import solredor.MobileVoip.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsDetailFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;

import shared.MobileVoip.BroadcastSubscription;

// ********************************************************************
//
//		ContainerFragment : Fragment (Parent) > BaseFragment
//		=====================================================
//
// ********************************************************************
public class ContainerFragment extends BaseFragment
{
	/**
	 * This is null for tab types other than Call, Message and MobileTopUp, and it is replaced by
	 * setBodyFragment and by back navigation.
	 */
	private BaseFragment mBodyFragment = null; // Main fragment of this tab
	private View mEmptyDetailViewText = null;

	private boolean mIsVisible = false;

	// -------------------------------------------------------------------------
	// ContainerFragment(): 
	// --------------------
	//		Empty constructor required for fragment re-creation
	// -------------------------------------------------------------------------
	public ContainerFragment()
	{
		Log.d("CONTAINER", "[" + getClass().getName() + "]Constructor Container Fragment > Id: " + getId());
	}


	public static final ContainerFragment newInstance(TabFragmentType eTabFragmentType, boolean bIsVisible)
	{
		Log.d("CONTAINER", "ContainerFragment > newInstance Container type: " + eTabFragmentType.toString() + ", visible: " + bIsVisible);

		final ContainerFragment newFragment = new ContainerFragment();
		Bundle bundle = new Bundle(1);

		// onCreateView reads this key to pick the body fragment, and onPause may overwrite it
		// later.
		bundle.putSerializable("TabFragmentType", eTabFragmentType);
		newFragment.setArguments(bundle);

		return newFragment;
	}

	// ********************************************************************
	// ********************************************************************
	// Methods from BaseFragment
	public static int getLayoutIds()
	{
		return R.layout.fragment_container;
	}

	// ********************************************************************
	// ********************************************************************
	@Override
	public boolean onKeyboardVisibilityChanged(boolean isVisible)
	{
		// The superclass gets the first chance, and if it consumes the change the footer stays
		// untouched.
		if (super.onKeyboardVisibilityChanged(isVisible))
			return true;
		
		// View to refresh afterwards: the footer when it is shown, otherwise the whole view
		View currentView = getView();

		if (currentView != null)
		{
			View footerView = getView().findViewById(R.id.footer_pane);

			if (isVisible)
			{
				// Hide the footer
				Log.d("Footer", "Hiding footer");

				if (footerView != null)
				{	
					footerView.setVisibility(View.GONE);
				}
			}
			else
			{
				// Show the footer
				Log.d("Footer", "Showing footer");

				if (footerView != null)
				{
					footerView.setVisibility(View.VISIBLE);
					// When the footer is shown, only the footer is refreshed; when it is hidden,
					// the whole view is.
					currentView = footerView;
				}
			}
		}

		if (currentView != null)
		{
			final View viewToRefresh = currentView;

			// The relayout is posted, 1 ms later, so it runs after the visibility change has been
			// handled rather than inside the current pass.
			getView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// isInLayout exists only from API 18 (JELLY_BEAN_MR2). There it keeps
					// requestLayout from being issued while the view is being laid out, and older
					// versions always request it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						if (!viewToRefresh.isInLayout())
						{
							viewToRefresh.requestLayout();
						}
					}
					else
					{
						viewToRefresh.requestLayout();
					}
					viewToRefresh.invalidate();
				}
			}, 1);
		}

		// This returns false even when the footer was toggled, so callers do not treat the change
		// as consumed.
		return false;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		super.registerBroadcastReceivers(broadcastSubscription);
	}

	// ********************************************************************
	// ********************************************************************
	// onCreate(): Entry point for this class
	// -------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Check saved state for change in the configuration.
		if (savedInstanceState != null)
		{
			m_eTabFragmentType = (TabFragmentType) savedInstanceState.getSerializable("TabFragmentType");
			if (m_eTabFragmentType == null)
			{
				// Get Bundle object used to create the Fragment    
				Bundle myBundle = this.getArguments();

				// Get argument sent to Fragment
				m_eTabFragmentType = (TabFragmentType) myBundle.getSerializable("TabFragmentType");
				m_eBodyFragmentType = (BodyFragmentType) myBundle.getSerializable("BodyFragmentType");
			}

			// Unknown stands in for absent keys, so later code never sees a null type.
			if (m_eTabFragmentType == null)
				m_eTabFragmentType = TabFragmentType.Unknown;
			if (m_eBodyFragmentType == null)
				m_eBodyFragmentType = BodyFragmentType.Unknown;
		}

		Log.d("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType);

		// Done until here, we are now waiting for onCreateView()
		// onPrepareOptionsMenu or onCreateOptionsMenu, so watch out
	}

	// -------------------------------------------------------------------------
	// onCreateView()
	// ==============
	// Called by Android to create a new fragment view to showed in the GUI.
	// Here, musst be the "init" for all.
	// -------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		// Arguments win over what onCreate read from saved state, and Unknown covers missing
		// arguments or a missing key.
		m_eTabFragmentType = TabFragmentType.Unknown;

		// Inflate the layout xml
		final View view = inflater.inflate(getLayoutIds(), container, false);

		// Our Activity have the Id as Argument
		Bundle arg = getArguments();
		if (arg != null)
			m_eTabFragmentType = (TabFragmentType) arg.getSerializable("TabFragmentType");
		if (m_eTabFragmentType == null)
			m_eTabFragmentType = TabFragmentType.Unknown;

		// The root view id comes from the tab type, so containers for different tabs get different
		// ids.
		view.setId(m_eTabFragmentType.getValue());

		Log.d("CONTAINER", "[" + getClass().getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString());

		// *******************************************************************
		// Create the main tab controller that selects the actual tab layout
		// *******************************************************************
		final FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		mEmptyDetailViewText = view.findViewById(R.id.empty_detail_pane_text);

		switch (m_eTabFragmentType)
		{
			case Call:
			{
				// The child FragmentManager restores its fragments on re-creation, so an existing
				// body is reused and no transaction step is queued.
				mBodyFragment = (BaseFragment) fm.findFragmentByTag(CallTabControlFragment.class.getName());
				if (mBodyFragment == null)
				{
					Log.d("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
					mBodyFragment = new CallTabControlFragment();
					// The tag is the class name, so after re-creation findFragmentByTag above
					// finds the child the FragmentManager restored instead of adding a second
					// body.
					transaction.replace(R.id.body_pane, mBodyFragment, mBodyFragment.getClass().getName());
				}

				// Store the type of the body fragment for easy access
				m_eBodyFragmentType = mBodyFragment.getBodyFragmentType();
				break;
			}
			case Message:
			{
				mBodyFragment = (BaseFragment) fm.findFragmentByTag(MessagesFragment.class.getName());
				if (mBodyFragment == null || mBodyFragment.getClass().getName() != MessagesFragment.class.getName()) //This extra check is needed, or a incorrect fragment is added.
				{
					Log.d("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
					mBodyFragment = new MessagesFragment();
					transaction.replace(R.id.body_pane, mBodyFragment, mBodyFragment.getClass().getName());
				}

				// Store the type of the body fragment for easy access
				m_eBodyFragmentType = mBodyFragment.getBodyFragmentType();
				break;
			}
			case MobileTopUp:
			{
				mBodyFragment = (BaseFragment) fm.findFragmentByTag(MobileTopUpFragment.class.getName());
				if (mBodyFragment == null || mBodyFragment.getClass().getName() != MobileTopUpFragment.class.getName())
				{
					Log.d("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
					mBodyFragment = new MobileTopUpFragment();
					transaction.replace(R.id.body_pane, mBodyFragment, mBodyFragment.getClass().getName());
				}

				// Store the type of the body fragment for easy access
				m_eBodyFragmentType = mBodyFragment.getBodyFragmentType();
				break;
			}
			default:
			{
				// Store the type of the body fragment for easy access
				mBodyFragment = null;
				m_eBodyFragmentType = BodyFragmentType.Unknown;
				break;
			}
		}

		// *******************************************************************
		// Change of fragment is possible now :-)
		// *******************************************************************
		// It is possible that the Activity's state is saved after this. When re-created will try to restore the old state again (with wrong order or across different fragments)
		transaction.commit();
		return view;
	}

	// ********************************************************************
	// Create the menu for the current fragment view
	// ********************************************************************
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Every container has options-menu callbacks enabled, so only the visible one may add
		// items, or hidden tabs would add theirs too.
		if (mIsVisible && mBodyFragment != null)
		{
			Log.d("CONTAINER", "onCreateOptionsMenu (" + mBodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(mIsVisible));
			mBodyFragment.CreateOptionsMenu(menu, inflater);
		}
	}

	// ********************************************************************
	// Prepare the menu for the current fragment view
	// ********************************************************************
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if (mBodyFragment != null)
			Log.d("CONTAINER", "onPrepareOptionsMenu (" + mBodyFragment.getTabFragmentType().toString() + ")");
		super.onPrepareOptionsMenu(menu);
	}

	// ********************************************************************
	// Evaluate menu items
	// ********************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mBodyFragment != null)
		{
			Log.d("CONTAINER", "onOptionsItemSelected (" + mBodyFragment.getTabFragmentType().toString() + ")");
			mBodyFragment.OptionsItemSelected(item);
		}
		// This always returns false, even after the body handled the item, so the selection keeps
		// propagating to other handlers.
		return false;
	}

	// ********************************************************************
	// ********************************************************************
	// onResume(): Called when we are Visible to user
	// -------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		final Bundle arguments = getArguments();

		// Check the arguments for change in the configuration.
		if (arguments != null)
		{
			TabFragmentType fragmenttype = TabFragmentType.Unknown;
			fragmenttype = (TabFragmentType) arguments.getSerializable("TabFragmentType");
			if (fragmenttype == null)
				fragmenttype = TabFragmentType.Unknown;

			// The view id is re-applied from the arguments, which onPause may have overwritten
			// with the body fragment's tab type.
			if (getView() != null)
				getView().setId(fragmenttype.getValue());
		}

		if (mBodyFragment != null)
			Log.d("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + mBodyFragment.getTabFragmentType().toString());

	}

	// ********************************************************************
	// onPause(): 
	// --------------------
	// ********************************************************************
	@Override
	public void onPause()
	{
		super.onPause();
		if (mBodyFragment != null)
		{
			Log.d("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + mBodyFragment.getTabFragmentType().toString());

			Bundle bundle = getArguments();
			if (bundle != null)
			{
				// Arguments are kept by the FragmentManager across re-creation, so the tab type
				// written here is what onCreateView and onResume read back.
				bundle.putSerializable("TabFragmentType", mBodyFragment.getTabFragmentType());
				bundle.putSerializable("SelectedTab", mBodyFragment.getBodyFragmentType());
			}
			else
				Log.w("CONTAINER", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
		}
	}

	// ********************************************************************
	// onSaveInstanceState(): On ConfigChange: Save Configuration of the current fragment Id
	// -------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Store only if available, but then it should be available here
		if (mBodyFragment != null)
		{
			// These keys are the ones onCreate reads from the saved state, and nothing is written
			// while there is no body.
			bundle.putSerializable("TabFragmentType", mBodyFragment.getTabFragmentType());
			bundle.putSerializable("BodyFragmentType", mBodyFragment.getBodyFragmentType());
		}
	}

	// ********************************************************************
	// getFragmentType(): Public that returns Base class
	// ********************************************************************
	public TabFragmentType getFragmentType()
	{
		// This is Unknown when no body is set.
		TabFragmentType type = TabFragmentType.Unknown;
		if (mBodyFragment != null)
		{
			Log.d("CONTAINER", "getFragmentType (" + mBodyFragment.getTabFragmentType().toString() + ")");
			type = mBodyFragment.getTabFragmentType();
		}
		return type;
	}

	// ********************************************************************
	// getBodyFragmentTag(): Public that returns Fragment tag, used for stacking
	// ********************************************************************
	public String getBodyFragmentTag()
	{
		// This is an empty string, never null, when no body is set.
		String tag = "";
		if (mBodyFragment != null)
		{
			Log.d("CONTAINER", "getBodyFragmentTag (" + mBodyFragment.getFragmentTag() + ")");
			tag = mBodyFragment.getFragmentTag();
		}
		return tag;
	}

	// ********************************************************************
	// Handles the fragment on top of the mainview
	// ********************************************************************
	public void setBodyFragment(BaseFragment bodyFragment, Intent intent)
	{
		Boolean addToBackstack = true;

		// On a phone this is used for whole body (problematic for tablet), add to backstack, on the phone only add certain fragmentes, like details for context menu
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Class<? extends BaseFragment> bodyClass = bodyFragment.getClass();
			if (bodyClass != DebugSettingsDetailFragment.class && bodyClass != EventListDetailFragment.class && bodyClass != OverviewDetailFragment.class)
				addToBackstack = false;
		}

		setBodyFragment(bodyFragment, intent, addToBackstack);
	}

	public void setBodyFragment(BaseFragment bodyFragment, Intent intent, boolean bAddToBackStack)
	{
		if (bodyFragment != null)
		{
			mBodyFragment = bodyFragment;
			m_eBodyFragmentType = mBodyFragment.getBodyFragmentType();
			Log.d("CONTAINER", "setBodyFragment (" + mBodyFragment.getTabFragmentType().toString() + ") to: " + mBodyFragment.getClass().getName());
			// Only Call and Message tabs run a transaction. A MobileTopUp body is only recorded in
			// the fields, and any other tab type is only logged.
			switch (mBodyFragment.getTabFragmentType())
			{
				//The following two should replace there own Fragment
				case Call:
				case Message:
				{
					final FragmentManager fm = getChildFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();

					// Pop any previous details from body stack
					BaseFragment currentBody = (BaseFragment) fm.findFragmentById(R.id.body_pane);
					if (currentBody != null)
					{
						try
						{
							// Portrait orientation handling
							if (currentBody.getClass() == DebugSettingsDetailFragment.class && bodyFragment.getClass() != OverviewDetailFragment.class
									|| currentBody.getClass() == OverviewDetailFragment.class && bodyFragment.getClass() != EventListDetailFragment.class
									|| currentBody.getClass() == EventListDetailFragment.class)
							{
								// Popping inclusively up to the name of the first entry empties
								// the whole child back stack. If the stack is empty,
								// getBackStackEntryAt throws, and the catch below logs it and goes
								// on with the replace.
								String fragentName = fm.getBackStackEntryAt(0).getName();
								fm.popBackStack(fragentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
						}
						catch (Exception e)
						{
							Log.e("CONTAINER", "Error: " + e.getMessage());
						}
					}

					// Make sure to add this option, it handles two things;
					// - Without it, it messes up the orientation, and the layout
					// - It handles the keyboard focus
					transaction.replace(R.id.body_pane, mBodyFragment, mBodyFragment.getClass().getName());

					if (bAddToBackStack)
						transaction.addToBackStack(this.mBodyFragment.getTag());

					transaction.commit();
					break;
				}
				case MobileTopUp:
				{
					break;
				}
				default:
				{
					Log.e("CONTAINER", " ******** setBodyFragment: Unsupported mTabFragmentType: " + mBodyFragment.getClass().getName() + ", " + mBodyFragment.getTabFragmentType().toString() + " ********, Should not be possible!");
					break;
				}
			}
		}
		else
		{
			Log.w("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");
		}
	}


	// ********************************************************************
	// setFilter(): Sets extra filter information on a BodyFragment
	// ********************************************************************
	public void setFilter(Class<?> fragment, Intent intent)
	{
		if (mBodyFragment != null)
			Log.d("CONTAINER", "setFilter (" + mBodyFragment.getTabFragmentType().toString() + ") filter on: " + fragment.getName());

		final FragmentManager fm = getChildFragmentManager();
		Fragment filterFragment = fm.findFragmentByTag(fragment.getName());
		if (filterFragment != null && mBodyFragment != null)
		{
			switch (mBodyFragment.getTabFragmentType())
			{
				case Call:
				case Message:
				{
					BaseFragment baseFragment = (BaseFragment) filterFragment;
					baseFragment.setFilter(intent);	// Set the filter for the main body 
					break;
				}
				case MobileTopUp:
				{
					break;
				}
				default:
				{
					Log.e("CONTAINER", " ******** setFilter: Filter not supported for used mTabFragmentType: " + mBodyFragment.getClass().getName() + "********");
					break;
				}
			}
		}
	}


	// ********************************************************************
	// setDetailFragment(): 
	// ********************************************************************
	public void setDetailFragment(Fragment detailFragment)
	{
		if (mBodyFragment != null)
		{
			Log.d("CONTAINER", "setDetailFragment (" + mBodyFragment.getTabFragmentType().toString() + ")");

			if (detailFragment != null)
			{
				// A detail is about to be shown, so the placeholder text is hidden for every tab
				// type.
				if (mEmptyDetailViewText != null)
					mEmptyDetailViewText.setVisibility(View.GONE);

				switch (mBodyFragment.getTabFragmentType())
				{
					case Call:
					{
						break;
					}
					case MobileTopUp:
					{
						break;
					}

					case Message:
					{
						// For the Message tab the body must be a MessagesFragment, or this cast
						// throws ClassCastException.
						MessagesFragment messagesFragment = (MessagesFragment) mBodyFragment;
						messagesFragment.setDetailFragment(detailFragment);
						break;
					}
					default:
					{
						Log.e("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + mBodyFragment.getClass().getName() + " ********, Should not be possible!");
						break;
					}
				}
			}
		}
		else
		{
			Log.w("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
		}
	}

	// ********************************************************************
	// removeDetailFragment(): Deletes a detail fragment through interface
	// ********************************************************************
	@Override
	public void removeDetailFragment(Intent intent)
	{
		if (mBodyFragment != null)
		{
			Log.d("CONTAINER", "removeDetailFragment ( " + mBodyFragment.getTabFragmentType().toString() + " )");

			if (intent != null)
			{
				switch (mBodyFragment.getTabFragmentType())
				{
					case Call:
					case Message:
					{
						mBodyFragment.removeDetailFragment(intent);
						break;
					}
					case MobileTopUp:
					{
						break;
					}
					default:
					{
						Log.e("CONTAINER", " ******** removeDetailFragment: Unsupported mTabFragmentType: " + mBodyFragment.getClass().getName() + " ********, Should not be possible!");
						break;
					}
				}
			}
		}
		else
		{
			Log.w("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");
		}
	}

	// -------------------------------------------------------------------------

	// Visibility property

	// -------------------------------------------------------------------------
	public boolean getVisibility()
	{
		return mIsVisible;
	}

	@Override
	public void setVisibility(boolean bVisible)
	{
		// With no body, mIsVisible keeps its old value, so the menu of this container stays as it
		// was.
		if (mBodyFragment != null)
		{
			mIsVisible = bVisible;
			Log.d("CONTAINER", "Refresh setVisibility (" + mBodyFragment.getTabFragmentType().toString() + "), " + Boolean.toString(mIsVisible));
			// The body is only refreshed when it becomes visible, not when it is hidden.
			if (bVisible)
				mBodyFragment.refreshPage(bVisible); // Call the main body
		}
		else
			Log.w("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
	}


	// -------------------------------------------------------------------------
	// onBackPressed(): Capture the BackKey event
	// -------------------------------------------------------------------------
	@Override
	public boolean onBackPressed()
	{
		Boolean done = false;

		if (getChildFragmentManager().getBackStackEntryCount() > 0)
		{
			// Handle FW BackButton
			try
			{
				final FragmentManager fm = getChildFragmentManager();
				// popBackStackImmediate runs the pop synchronously, so findFragmentById below
				// already sees the restored body.
				fm.popBackStackImmediate();
				// The body reference follows what the pop put back into body_pane, and it may
				// become null if the pane is now empty.
				mBodyFragment = (BaseFragment) fm.findFragmentById(R.id.body_pane);
				done = true;
			}
			catch (Exception ex)
			{
				// I really do not know where to go
				Log.e("CONTAINER", "onBackPressed() Failed -> error: " + ex.getMessage());
				done = false;
			}
		}

		// If no more fragments in the backstack, show the appropriate watermark background
		if (mBodyFragment != null && mBodyFragment.getBodyFragmentType() == BodyFragmentType.Message)
		{
			// The placeholder is shown only for a Message body with nothing left on the back
			// stack; any other body hides it.
			if (mEmptyDetailViewText != null && getChildFragmentManager().getBackStackEntryCount() == 0)
			{
				Drawable drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_create_white_96dp);
				drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
				mEmptyDetailViewText.setVisibility(View.VISIBLE);
			}
		}
		else if (mEmptyDetailViewText != null)
		{
			mEmptyDetailViewText.setVisibility(View.GONE);
		}

		Log.d("CONTAINER", "[" + getClass().getName() + "] onBackPressed > done: " + done);
		return done;
	}


	// ********************************************************************
	// hideMainPane(): Needed if a detail fragment needs to be shown
	// ********************************************************************
	@Override
	public void hideMainPane()
	{
		// The body pane is hidden only in portrait. The placeholder text is hidden in every
		// orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (getView() != null)
			{
				View vMainPane = getView().findViewById(R.id.body_pane);
				View vCenterOfLayout = getView().findViewById(R.id.center_of_layout);
				if (vMainPane != null)
					vMainPane.setVisibility(View.GONE);
				if (vCenterOfLayout != null)
					vCenterOfLayout.setVisibility(View.GONE);
			}
		}
		// The placeholder is hidden whenever a detail takes the screen.
		if (mEmptyDetailViewText != null)
			mEmptyDetailViewText.setVisibility(View.GONE);
	}


	// -------------------------------------------------------------------------
	// showMainPane(): Needed if a detail fragment needs to be hidden
	// -------------------------------------------------------------------------
	@Override
	public void showMainPane()
	{
		// Both panes are restored whatever the orientation, and this is a no-op before the view
		// exists.
		if (getView() != null)
		{
			View vMainPane = getView().findViewById(R.id.body_pane);
			View vCenterOfLayout = getView().findViewById(R.id.center_of_layout);
			if (vMainPane != null)
				vMainPane.setVisibility(View.VISIBLE);
			if (vCenterOfLayout != null)
				vCenterOfLayout.setVisibility(View.VISIBLE);
		}
	}
	
	// Set visbility of container detail and center of layout
	public void setContainerDetailVisibile(int iVisibility)
	{
		View view = getView();
		if (view != null)
		{
			View centerLayout = view.findViewById(R.id.center_of_layout);
			// The layout must define detail_pane as a FrameLayout, or this cast throws.
			FrameLayout containerDetail = (FrameLayout) view.findViewById(R.id.detail_pane);
			
			if (centerLayout != null)
				centerLayout.setVisibility(iVisibility);			
			if (containerDetail != null)
				containerDetail.setVisibility(iVisibility);
		}		
	}

	// Set visibility of the footer pane
	public void showFooter(int iVisibility)
	{
		View view = getView();
		if (view != null)
		{
			View footerView = view.findViewById(R.id.footer_pane);

			if (footerView != null)
				footerView.setVisibility(iVisibility);
		}
	}
}
