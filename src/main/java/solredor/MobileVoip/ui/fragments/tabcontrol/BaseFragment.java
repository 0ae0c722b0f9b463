/*
 * Abstract base class for the app's fragments. It logs each lifecycle step, reports a screen name
 * to the analytics tracker on resume, and keeps one broadcast receiver registered only between
 * onResume and onPause. A fragment marked by remove() pops the activity back stack on its next
 * resume instead of showing itself. The class finds its hosting BaseActivity through any chain of
 * parent fragments, builds fragments from layout ids, and offers helpers for the clipboard, the
 * login dialog, system bar heights and the app settings page. Subclasses fill in empty hooks such
 * as registerBroadcastReceivers, onBackPressed and the pane and menu methods.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.AnalyticsTracker;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallbackDetailFragment;
import solredor.MobileVoip.ui.fragments.details.ComposeMessageDetailFragment;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsDetailFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.main.CallHistoryFragment;
import solredor.MobileVoip.ui.fragments.main.ContactsFragment;
import solredor.MobileVoip.ui.fragments.main.ContainerFragment;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;
import solredor.MobileVoip.ui.fragments.main.MessagesFragment;
import solredor.MobileVoip.ui.fragments.main.MobileTopUpFragment;
import solredor.MobileVoip.ui.fragments.settings.CallerIDFragment;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.settings.NotiboxFragment;
import solredor.MobileVoip.ui.fragments.settings.SettingsFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.AddCallerIDEnterInformationFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.AutoVerifyCallerIdFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.VerificationEnterCodeFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.VerificationSelectMethodFragment;

import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public abstract class BaseFragment extends Fragment
{
    /**
     * Created on the first resume that is not a removal and reused on later resumes. onPause calls
     * into it with no null check, so it relies on that earlier resume having created it.
     */
    private MobileApplicationBroadcastReceiver mBroadcastReceiver=null;
    /**
     * Set only by remove(), and nothing here resets it, so every later onResume takes the
     * back-stack-pop branch.
     */
    private boolean	mRemoved=false;
    /**
     * Subclasses set this. onPause copies it into the arguments bundle and onSaveInstanceState
     * copies it into the saved state, both under the key "ShowDetailFragment".
     */
    protected boolean mShowDetailFragment = false;

    /**
     * Both types stay Unknown unless a subclass assigns them, and they are read back only through
     * the getters below.
     */
    protected TabFragmentType m_eTabFragmentType = TabFragmentType.Unknown;
    protected BodyFragmentType m_eBodyFragmentType = BodyFragmentType.Unknown;

    public interface OnDisplayDetailFragmentListener
    {
        public void onDisplayDetailFragment(Bundle a_data, BaseFragment sourcefragment, BaseFragment a_fragment, Class<?> detailfragmentClass, Boolean blnAddToBackStack);
    }

    public interface OnDetailChangeListener
    {
        public void onDetailChanged(Boolean a_blnDetailOpened, BaseFragment a_fragment);
    }

    public interface OnUpdateVerifiedNumberListener
    {
        public void onUpdateVerifiedNumber(BaseFragment  a_fragment, UserAccount.PhoneNumberInfo a_data);
    }

    /**
     * These callbacks start as null and this class never invokes them. Only subclasses or hosts
     * that assign and call them give them any effect.
     */
    protected OnDisplayDetailFragmentListener m_onItemSelectedListener = null;
    protected OnDetailChangeListener m_onDetailChangeListener = null;
    protected OnUpdateVerifiedNumberListener m_onUpdatVerifiedNumberListener = null;

    public interface OnContainerItemChangedListener
    {
        public void onContainerItemChanged(int iPos, BaseFragment a_fragment);
    }

    public interface OnContactsFilterListener
    {
        public void OnContactsFilterChanged(BaseFragment a_fragment, Bundle a_data);
    }

    protected OnContainerItemChangedListener m_onContainerItemChangedListener = null;

    protected OnContactsFilterListener m_onContactsFilterChangedListener=null;

    public interface OnFooterVisibilityListener
    {
        public void onViewFooterVisibilityListener(BaseFragment a_fragment, int iVisible);
    }

    protected OnFooterVisibilityListener m_onFooterVisibilityListener = null;

    public static final String BROADCASTID_SWITCH_DETAILS_VIEW  =  "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";

    /**
     * This only sets the flag. The fragment is actually taken off the screen in onResume, by
     * popping the activity's back stack.
     */
    public void remove()
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  remove() <<<<<<<<<<");
        mRemoved=true;
    }

    /**
     * When this is non-null, onResume shows it as the support action bar title. When it is null,
     * the bar keeps whatever title it already had.
     */
    public CharSequence mTitle;

    public void setFragmentTitle(String title)
    {
    	mTitle = title;
    }

    /**
     * The tracker comes from the application, reached through getBaseActivity. It must be set here
     * because onResume uses it without a check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
        super.onCreate(savedInstanceState);

        mTracker = getApp().getDefaultTracker();
    }
    
    /**
     * Passes the keyboard change down to child fragments that are both visible and added, and
     * stops at the first one that returns true. For children [A hidden, B visible returning false,
     * C visible returning true], A is skipped, B is asked, and C ends the loop with true. The base
     * returns false when no child handles the change.
     */
    public boolean onKeyboardVisibilityChanged(boolean isVisible)
    {
        if (getChildFragmentManager() != null)
        {
            List<Fragment> lstFragments = getChildFragmentManager().getFragments();

            if (lstFragments != null)
            {
                for (Fragment fragment : lstFragments)
                {
                    if ((fragment != null) &&  fragment.isVisible() && fragment.isAdded())
                    {
                        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible +") <<<<<<<<<< (" + fragment.getClass().getName() + ")");

                        // The cast means every visible child in the child manager has to be a
                        // BaseFragment. Each child recurses the same way into its own children.
                        if (((BaseFragment)fragment).onKeyboardVisibilityChanged(isVisible))
                            return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * These lifecycle overrides only log the concrete class name and then defer to the framework.
     */
    @Override
    public void onDestroy() 
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        super.onDestroy();
    }

    @Override
    public void onStart() 
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");
        super.onStart();
    }

    @Override
    public void onStop() 
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
        super.onStop();
    }

    @Override
    public void onAttach(Context activity) 
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onAttach() <<<<<<<<<<");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() 
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDetach() <<<<<<<<<<");
        super.onDetach();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroyView() <<<<<<<<<<");
        super.onDestroyView();
    }

    /**
     * The order of steps is: track the screen, refresh the options menu, then either pop a removed
     * fragment or apply the title and register receivers. super.onResume runs last.
     */
    @Override
    public void onResume()
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "], Current fragment name: " + getFragmentTag());

        // Matching is done on the lowercased tag, which by default is the full class name. For
        // example, "...ui.fragments.main.containerfragment" contains ".container", and anything in
        // the tabcontrol package contains ".tabcontrol", so neither is reported as a screen.
        if ( !getFragmentTag().toLowerCase().contains(".container")
          && !getFragmentTag().toLowerCase().contains(".tabcontrol"))
        {
            // Tracking screen
            mTracker.setScreenName(getFragmentTag());
        }

        // The menu is invalidated so that it is rebuilt for the fragment that has just come to the
        // front.
        getBaseActivity().invalidateOptionsMenu();
        if (mRemoved)
        {
            Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
            try
            {
                FragmentManager fm = getBaseActivity().getSupportFragmentManager();
                // This pops the top entry of the activity's manager at once, not the child
                // manager. Any exception is logged and swallowed, so the resume goes on.
                fm.popBackStackImmediate();
            }
            catch (Exception ex)
            {
                Log.e("FRAGMENT", "Error: " + ex.getMessage());
            }
        }
        else
        {

            Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

            if (mTitle!=null)
            {
                ActionBar actionBar = getBaseActivity().getSupportActionBar();
                if (actionBar!=null)
                {
                    actionBar.setTitle(mTitle);
                    final Window window = getBaseActivity().getWindow();
                    window.getDecorView();
                }
            }
            // registerBroadcastReceivers lets subclasses add their subscriptions to the receiver
            // before RegisterReceivers activates them, so those two calls must stay in this order.
            if (mBroadcastReceiver == null)
                mBroadcastReceiver = new MobileApplicationBroadcastReceiver(getActivity());
            registerBroadcastReceivers(mBroadcastReceiver);
            mBroadcastReceiver.RegisterReceivers();
        }
        super.onResume();
    }

    /**
     * Walks the view tree depth-first. It gives the bold font asset, named by a string resource,
     * to every TextView whose direct parent is a Toolbar; a Toolbar is itself a ViewGroup, so the
     * walk enters it. Any failure, such as a missing asset, is ignored.
     */
    private void overrideHeaderFont(final View v)
    {
        try
        
        {
            if (v instanceof ViewGroup)
            {
                final ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++)
                {
                    final View child = vg.getChildAt(i);
                    overrideHeaderFont(child);
                }
            }
            else if (v instanceof TextView && v.getParent() instanceof Toolbar)
            {
                ((TextView) v).setTypeface(Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold)));
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Receivers are unregistered here to match the registration in onResume.
     */
    @Override
    public void onPause()
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

        mBroadcastReceiver.UnregisterReceivers();

        // Only fragments created with arguments get the flag written here. The arguments bundle
        // stays with the fragment instance, so the flag is kept even when no instance state is
        // saved.
        Bundle saveState = this.getArguments();
        if (saveState != null)
        {
            saveState.putBoolean("ShowDetailFragment", mShowDetailFragment);
        }

        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");
        super.onSaveInstanceState(bundle);

        if (bundle != null)
        {
            bundle.putBoolean("ShowDetailFragment", mShowDetailFragment);
        }
    }

    /**
     * Climbs to the outermost parent fragment and returns that fragment's activity. For example, a
     * dialer nested in a container nested in a tab fragment resolves through the tab fragment. The
     * cast fails if the host is not a BaseActivity, and the result is null when the top fragment
     * is detached.
     */
    protected BaseActivity getBaseActivity()
    {
        Fragment parentFragment = this.getParentFragment();
        Fragment lastParentFragment = null;
        while (parentFragment != null)
        {
            lastParentFragment = parentFragment;
            parentFragment = parentFragment.getParentFragment();
        }

        if (lastParentFragment != null)
        {
            return ((BaseActivity) lastParentFragment.getActivity());
        }
        else
        {
            return ((BaseActivity) getActivity());
        }
    }

    /**
     * Unlike most helpers here, this uses getActivity() directly rather than getBaseActivity.
     */
    public Resources getBaseResources()
    {
        return getActivity().getResources();
    }

    /**
     * These empty hooks do nothing unless a subclass overrides them.
     */
    public void setFilter(Intent intent)
    {

    }

    public void setActivceCall(Intent intent)
    {

    }

    public void setLastTabItem(int iTabItem)
    {

    }

    public TabFragmentType getTabFragmentType()
    {
        return m_eTabFragmentType;
    }

    public BodyFragmentType getBodyFragmentType()
    {
        return m_eBodyFragmentType;
    }


    /**
     * Reads the "tag" string array from the intent and looks for matching names in this fragment's
     * child back stack. The scan runs from top to bottom and each match overwrites popto, so the
     * lowest match wins. For the stack [A, B, C, D] with tags {B, D}, D matches first and then B,
     * so popto is B and only A is left. Every entry must have a name, because each one is compared
     * with equals.
     */
    public void removeDetailFragment(Intent intent)
    {
        String[] tags = intent.getStringArrayExtra("tag");

        FragmentManager fm = getChildFragmentManager();

        String popto = null;
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--)
        {
            String t1 = fm.getBackStackEntryAt(i).getName();

            for (String t2 : tags)
            {
                if (t1.equals(t2))
                {
                    popto = t1;
                    break;
                }
            }
        }

        // When nothing matches, the stack is left as it is.
        if (popto != null)
        {
            try
            {
                // The named entry is popped along with everything above it. With [A, B, C] and
                // popto B, only A stays.
                fm.popBackStack(popto, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (Exception ex)
            {
                Log.e("FRAGMENT", "Error: " + ex.getMessage());
            }
        }
    }

    /**
     * This method returns the current app instance.
     * @return MobileVoipApplication
     */
    protected MobileVoipApplication getApp()
    {
        // Returns null when no BaseActivity is found, and getPackageName then returns null as
        // well.
        Activity activity = getBaseActivity();
        return activity != null ? (MobileVoipApplication) activity.getApplication() : null;
    }

    /**
     * This method is executed to retrieve the package name.
     * @return String
     */
    protected String getPackageName()
    {
        MobileVoipApplication app = getApp();
        return (app != null ? app.getPackageName() : null);
    }

    /**
     * This hook is called from onResume with the shared receiver, just before its receivers are
     * registered. Subclasses override it to add their subscriptions, while the base only logs.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
    }

    /**
     * The full class name serves as the analytics screen name and as the input to the
     * ".container"/".tabcontrol" filter in onResume. An override changes both.
     */
    public String getFragmentTag()
    {
        return this.getClass().getName();
    }

	/**
	 * Every call builds a new, unattached instance for the given layout id. An id not listed
	 * returns null, so callers must check the result.
	 */
	public static BaseFragment getFragmentById(int id)
	{
		BaseFragment fragment = null;
		
		// Create a new Fragment to be placed in the activity layout
		switch (id)
		{
			case R.layout.detail_fragment_overview:
				fragment = new OverviewDetailFragment();
				break;

			case R.layout.fragment_call_history:
				fragment = new CallHistoryFragment();
				break;

			case R.layout.fragment_contacts:
				fragment = new ContactsFragment();
				break;

			case R.layout.detail_fragment_dialer:
				fragment = new DialerFragment();
				break;

			case R.layout.detail_fragment_eventlist:
				fragment = new EventListDetailFragment();
				break;

			case R.layout.detail_fragment_activecall:
                fragment = new ActiveCallDetailFragment();
                break;

            case R.layout.detail_fragment_callback:
                fragment = new ActiveCallbackDetailFragment();
                break;

			// Both bottom-sheet layouts and the settings layout all produce a SettingsFragment.
			case R.layout.bottom_sheet_layout:
			case R.layout.bottomsheet_persistent:
			case R.layout.fragment_settings:
                fragment = new SettingsFragment();
                break;

			case R.layout.detail_fragment_contactdetails:
				fragment = new ContactDetailsDetailFragment();
				break;

			case R.layout.fragment_messages:
				fragment = new MessagesFragment();
				break;

			case R.layout.fragment_mobiletopup:
                fragment = new MobileTopUpFragment();
				break;

			case R.layout.detail_fragment_compose_message:
				fragment = new ComposeMessageDetailFragment();
				break;
			
			case R.layout.fragment_notibox:
				fragment = new NotiboxFragment();
				break;

			case R.layout.fragment_callerid:
				fragment = new CallerIDFragment();
				break;

			case R.layout.fragment_localaccess:
				fragment = new LocalAccessFragment();
				break;

			case R.layout.fragment_diagnose:
				fragment = new DiagnoseFragment();
				break;

            case R.layout.fragment_login:
                fragment = new LoginDetailFragment();
                break;

			case R.layout.detail_fragment_debugsettings:
				fragment = new DebugSettingsDetailFragment();
				break;

			case R.layout.wizard_fragment_add_callerid_enterinformation:
				fragment = new AddCallerIDEnterInformationFragment();
				break;
			
			case R.layout.wizard_fragment_verification_entercode:
				fragment = new VerificationEnterCodeFragment();
				break;
			
			case R.layout.wizard_fragment_verification_selectmethod:
				fragment = new VerificationSelectMethodFragment();
				break;

			case R.layout.wizard_fragment_autoverify_callerid:
				fragment = new AutoVerifyCallerIdFragment();
				break;

			case R.layout.fragment_volume_control:
				fragment = new VolumeControlFragment();
				break;
		}

		return fragment;
	}

    /**
     * These are not the framework's onCreateOptionsMenu or onOptionsItemSelected. They run only
     * where other code calls them directly, and the base versions are empty.
     */
    public void CreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

    }
    
    public void OptionsItemSelected(MenuItem item)
    {

    }
    
    /**
     * Logs a numbered list of the fragments for debugging. Null entries are skipped and do not use
     * up a number; for [Container, null, Dialer] the log shows "0. ContainerFragment: …" and then
     * "1. …DialerFragment". Every non-null entry is cast to BaseFragment. Only the exact
     * ContainerFragment class, not a subclass, logs its fragment type.
     */
    protected void ListAllFragments(String sTag, List<Fragment> lstFragments)
    {
        if (lstFragments != null)
        {
            Iterator<Fragment> FragIt = lstFragments.iterator();

            int iCounter = 0;

            while (FragIt.hasNext())
            {
                BaseFragment fragment = (BaseFragment) FragIt.next();

                if (fragment != null)
                {
                    if (fragment.getClass() == ContainerFragment.class)
                    {
                        ContainerFragment contfrag = (ContainerFragment) fragment;

                        Log.d(sTag, Integer.toString(iCounter) + ". ContainerFragment: " + contfrag.getFragmentType().toString());
                    }
                    else
                    {
                        Log.d(sTag, Integer.toString(iCounter) + ". " + fragment.getClass().getName());
                    }

                    iCounter++;
                }
            }

            if (iCounter == 0)
            {
                Log.d(sTag, "No fragments available");
            }

        }
    }

    /**
     * Compares class names without regard to case, so any instance of the same class counts as
     * added, not just the same object. A null list gives false, but oToBeAdded must not be null
     * because its class name is logged.
     */
    public boolean IsFragmentAdded(List<Fragment> lstFragments, Fragment oToBeAdded)
    {
        boolean bResult = false;

        if (lstFragments != null)
        {
            Iterator<Fragment> FragIt = lstFragments.iterator();

            while (FragIt.hasNext())
            {
                Fragment fragment = FragIt.next();

                if ((fragment != null) && (fragment.getClass().getName().equalsIgnoreCase(oToBeAdded.getClass().getName())))
                {
                    bResult = true;
                    break;
                }

            }
        }

        Log.d("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IsFragmentAdded > fragment: " + oToBeAdded.getClass().getName()+ " bResult: " + bResult);

        return bResult;
    }

    /**
     * The base handles nothing and returns false. Subclasses override this to take part in back
     * handling.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * The bVisible argument is ignored here. When a view exists, the soft keyboard is hidden from
     * its window, and the 0 passes no extra flags.
     */
    public void refreshPage(boolean bVisible)
    {
        if (getView() != null)
        {
            InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

    }

    /**
     * Returns the first clip item only when it looks like a dialable number, and null otherwise.
     * The text must be shorter than 30 characters before spaces are removed; after that it must be
     * one or more digits, '*', '#' or '+'. For example, "+31 20 123" becomes "+3120123", while
     * "call 123" or text made only of spaces gives null. A clip with no text throws inside the try
     * and also gives null.
     */
    protected String getClipboardString()
    {
        String result = null;

        try
        {
            ClipboardManager clipboardManager = (ClipboardManager)getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboardManager != null)
            {
                ClipData clipboardData = clipboardManager.getPrimaryClip();

                if (clipboardData != null)
                {
                    ClipData.Item clipboardItem = clipboardData.getItemAt(0);

                    if (clipboardItem != null)
                    {
                        if ( clipboardItem.getText().length() < 30)
                        {
                            result = clipboardItem.getText().toString();

                            // Remove spaces
                            result = result.replace(" ", "");

                            if ( result != null )
                            {
                                // Only digits and dialer symbols are accepted
                                if (!result.matches("([0-9\\*#\\+]+)"))
                                {
                                    result = null;
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Throwable throwable)
        {
            //no task
        }

        return result;
    }

    /**
     * Null or empty numbers are ignored. sTag becomes the clip's label, and any failure is
     * silently dropped.
     */
    protected void setClipboardString(String sTag, String sNumber)
    {
        if ((sNumber != null) && !sNumber.isEmpty())
        {
            try
            {
                ClipboardManager clipboardManager = (ClipboardManager) getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboardManager != null)
                {
                    ClipData clipData = ClipData.newPlainText(sTag, sNumber);
                    clipboardManager.setPrimaryClip(clipData);
                }

            }
            catch (Throwable throwable)
            {
                //no task
            }
        }
    }

    /**
     * Replaces the activity-level main pane, not a child container. The class name is used both as
     * the fragment tag and as the back-stack entry name, so Back restores the previous main
     * fragment. The commit is asynchronous.
     */
    protected void replaceMainFragment(BaseFragment fragment)
    {
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            FragmentManager fm = activity.getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());

            transaction.addToBackStack(fragment.getClass().getName());
            transaction.commit();
        }
    }

    /**
     * The system status_bar_height dimension is returned only when the window's visible frame
     * starts below the top of the screen. A window whose frame top is 0, such as a full-screen
     * one, gives 0, and so does a missing resource.
     */
    protected int getStatusBarHeight()
    {
        int statusBarHeight = 0;

        Rect rectangle = new Rect();
        Window window = getBaseActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        if (rectangle.top > 0)
        {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return statusBarHeight;
    }

    /**
     * The landscape or portrait system dimension is chosen by the current orientation. The value
     * comes only from resources, not from whether a navigation bar is actually shown, and a
     * missing resource gives 0.
     */
    protected int getNavigationBarHeight()
    {

        int navigationBarHeight = 0;
        int resourceId = 0;

        if (getBaseActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resourceId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        } else {
            resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        }

        if (resourceId > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    /**
     * Assigned in onCreate and used in onResume to report screen names.
     */
    protected AnalyticsTracker mTracker;

    /**
     * Shows a cancelable dialog. Its positive button opens a new login fragment in the main pane
     * through the back stack, and its negative button only closes the dialog.
     */
    protected void showLoginPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle));
        String message = getBaseResources().getString(R.string.AppUserControl_NotLoggedOn);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn) ,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        BaseFragment fragment = BaseFragment.getFragmentById(R.layout.fragment_login);
                        replaceMainFragment(fragment);
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * First tries this app's own details page in system settings. If no activity can handle that
     * intent, it falls back to the general list of applications, and that second start has no
     * guard.
     */
    protected void openAppInfoPage()
    {
        try
        {
            //Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);

        }
        catch ( ActivityNotFoundException e )
        {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);

        }
    }

    /**
     * Both pane methods only log an error in the base class. Fragments that control a main pane
     * must override them.
     */
    public void showMainPane()
    {
        Log.e("FRAGMENT", "[" + this.getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
    }

    public void hideMainPane()
    {
        Log.e("FRAGMENT", "[" + this.getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
    }

	/**
	 * Returns the position of the last item equal to sTag, or 0 when none matches, so a missing
	 * tag cannot be told apart from a match at position 0. For the items ["A","B","A"] and the tag
	 * "A", the result is 2.
	 */
	protected int getSpinnerItemIndex(Spinner cSpinner, String sTag)
	{
		int iIndex=0;

		for (int iCounter=0; iCounter<cSpinner.getCount(); iCounter++)
		{
			if (cSpinner.getItemAtPosition(iCounter).equals(sTag))
				iIndex=iCounter;
		}

		return iIndex;
	}

	/**
	 * This empty hook does nothing unless a subclass overrides it.
	 */
	public void setVisibility(boolean bVisible)
	{

	}
}
