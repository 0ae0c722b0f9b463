/*
 * Shows the user's phone numbers as a caller ID picker and drives adding, verifying, selecting and
 * removing them. updateInformation rebuilds mPhoneNumbers from the user control's phone number
 * info and adds the fixed No CallerId and Add CallerId rows. It then hands the list to
 * PhoneAdapter, which marks the current caller id with a checked radio icon. Taps either set the
 * caller id or open VerificationWizardDetailFragment through the host activity, in a state chosen
 * by the tapped row. Broadcasts from the wizard and from phone verification updates then remove
 * failed numbers, pop the wizard off the child back stack and select a newly verified number. Most
 * edits of the shared list and caller id happen while holding the CLock instance lock.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class CallerIDFragment extends BaseFragment {

    /**
     * Intent action sent when the verification wizard finishes. Its extras carry the number, type,
     * result code, alert and title, plus the flags named by the next three constants.
     */
    public static final String BROADCAST_VERIFICATION_DONE = "MobibleVoipApplication_Broadcast_Verification_Done";
    /**
     * Used as the name of a boolean extra. When it is absent the receiver treats it as true and
     * removes a failed number.
     */
    public static final String BROADCAST_VERIFICATION_REMOVE_NUMBER = "MobibleVoipApplication_Broadcast_Verification_Remove_Number";
    /**
     * Boolean extra key. When true, the wizard is popped from the child back stack even on
     * failure. It defaults to false.
     */
    public static final String BROADCAST_VERIFICATION_CLEAN_BACKSTACK = "MobibleVoipApplication_Broadcast_Verification_Clean_Backstack";
    /**
     * Boolean extra key for the wizard's outcome. A missing extra counts as failure.
     */
    public static final String BROADCAST_VERIFICATION_SUCCESS = "MobibleVoipApplication_Broadcast_Verification_Success";
    private static final int MAX_VERIFIED_NUMBERS = 5;

    /**
     * Sentinel row for clearing the caller id. The adapter shows a string resource instead of its
     * number text, and every check compares it by reference. It is never verified.
     */
    private final static UserAccount.PhoneVerifyInfo sNoCallerId = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "No CallerId"), false);
    /**
     * Sentinel row that opens the add-number wizard. Like sNoCallerId it is identified by
     * reference, and it is left out when saving.
     */
    private final static UserAccount.PhoneVerifyInfo sAddCallerId = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "Add CallerId"), false);


    /**
     * Rows shown in the list, rebuilt by updateInformation. PhoneAdapter and the click handler
     * read rows from this list by position, so it must stay in step with the adapter.
     */
    private ArrayList<UserAccount.PhoneVerifyInfo> mPhoneNumbers = new ArrayList<>(MAX_VERIFIED_NUMBERS + 1);
    /**
     * Number from the last successful or already-verified wizard result. phoneVerificationUpdate
     * selects it as caller id once it shows as verified, then clears it.
     */
    private String mPhoneNumber;

    private ListView mListViewPhoneNumbers;
    /**
     * Row currently used as caller id, matched by reference in the adapter. Null means the No
     * CallerId row is checked.
     */
    private UserAccount.PhoneVerifyInfo mCallerId;

    public CallerIDFragment() {
        mTitle = "Caller ID";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement both listener interfaces, otherwise attaching fails
        // with ClassCastException.
        if (!(activity instanceof OnDisplayDetailFragmentListener))
            throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
        m_onItemSelectedListener = (OnDisplayDetailFragmentListener) activity;
        if (!(activity instanceof OnUpdateVerifiedNumberListener))
            throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnUpdateVerifiedNumberListener");
        m_onUpdatVerifiedNumberListener = (OnUpdateVerifiedNumberListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listeners are cleared so the fragment holds no reference to a detached activity.
        // updateInformation and the item clicks call them, so those must not run after detach.
        m_onItemSelectedListener = null;
        m_onUpdatVerifiedNumberListener = null;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_callerid;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(getLayoutIds(), container, false);
        // An empty click listener makes the root view clickable, so touches on it are consumed
        // rather than passed to views underneath.
        inflatedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        if (savedInstanceState == null) {
            getArguments();
        }


        // This must be set before updateInformation runs below, since fillView sets the adapter on
        // it.
        mListViewPhoneNumbers = (ListView) inflatedView.findViewById(R.id.pnListViewPhoneList);
        mListViewPhoneNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions map directly onto mPhoneNumbers because the adapter wraps the
                // same list.
                UserAccount.PhoneVerifyInfo verifyInfo = mPhoneNumbers.get(position);

                // Verified numbers and the two fixed rows are handled here. Any unverified number
                // goes to the verification wizard in the else branch.
                if (verifyInfo.verified || verifyInfo == sAddCallerId || verifyInfo == sNoCallerId) {
                    if (verifyInfo == sAddCallerId) {
                        // The count includes the fixed rows, so with both present, seven rows
                        // means five other entries. At that count a toast is shown instead of the
                        // wizard.
                        if (parent.getCount() >= 7)
                        {
                            getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), Toast.LENGTH_LONG, 0);
                        }
                        else
                        {

                            Bundle arg = new Bundle();
                            // With a SIM present the wizard starts in the automatic verification
                            // state, otherwise in the plain add-caller-id state. isSimAvailable
                            // treats every SIM state except absent as present.
                            if(isSimAvailable(getContext())){
                                arg.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationAutoVerify.getValue());
                            }
                            else{
                                arg.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
                            }

                            mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

                            // Opens the wizard through the host activity, with the chosen state as
                            // its only argument.
                            m_onItemSelectedListener.onDisplayDetailFragment(arg, CallerIDFragment.this, new VerificationWizardDetailFragment(), null, true);
                        }
                    } else {

                        setCallerId(verifyInfo);
                    }
                } else {
                    // Asks the user control for the allowed verification types of this number
                    // before opening the wizard in its method selection state.
                    getApp().mUserControl.GetAllowedVerificationTypesRequest(verifyInfo.phoneInfo.phoneNr);
                    switchToVerificationSelection(verifyInfo);
                }
            }
        });
        mListViewPhoneNumbers.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View vTarget, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The row's tag is set by PhoneAdapter.getView, so it is the same object held in
                // mPhoneNumbers, and the reference checks against the sentinels work.
                final UserAccount.PhoneVerifyInfo number = (UserAccount.PhoneVerifyInfo) info.targetView.getTag();

                // Only real numbers get a remove item; the VoIPIn number is excluded.
                if (number != sNoCallerId && number != sAddCallerId && number != null && number.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                    menu.add(Menu.NONE, 1, 1, R.string.context_menu_remove_call_history).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The list edit, save and rebuild all happen under the lock. The
                            // unlock sits in finally so an exception in any step does not leave
                            // the lock held.
                            CLock.getInstance().myLock();
                            try {
                                // Clearing mCallerId first keeps a removed number from staying
                                // selected. updateInformation then recomputes it from the stored
                                // caller id.
                                if (number == mCallerId) {
                                    mCallerId = null;
                                }
                                mPhoneNumbers.remove(number);
                                mTracker.sendEvent(getResources().getString(R.string.AnalyticsCategories_CallerID), getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove), getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                                Log.d("PHONENUMBER","[CallerIDFragment::setOnMenuItemClickListener] call -> savePhoneNumbers");
                                // savePhoneNumbers also resets the stored caller id when the
                                // removed number was that id.
                                savePhoneNumbers();
                                updateInformation();
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                            return true;
                        }
                    });
                    // Color for deleting menu item
                    MenuItem deleteItem = menu.getItem(0);
                    SpannableString deleteMenuItemTitle = new SpannableString(deleteItem.getTitle().toString());
                    deleteMenuItemTitle.setSpan(new ForegroundColorSpan(Color.RED), 0, deleteMenuItemTitle.length(), 0);
                    deleteItem.setTitle(deleteMenuItemTitle);
                }
            }
        });
        FloatingActionButton fabClose =  (FloatingActionButton) inflatedView.findViewById(R.id.close_subview);
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button defers to the activity's back handling rather than popping
                // anything itself.
                getActivity().onBackPressed();
            }
        });
        updateInformation();
        return inflatedView;
    }

    /**
     * Opens the wizard in its method selection state for an unverified number. It passes the
     * number and its type id so the wizard result can later be matched back with findNumber.
     */
    private void switchToVerificationSelection(UserAccount.PhoneVerifyInfo verfiedInfo) {
        Bundle arguments = new Bundle();
        arguments.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
        arguments.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", verfiedInfo.phoneInfo.phoneNr);
        arguments.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", verfiedInfo.phoneInfo.phoneNrType.getId());



        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

        m_onItemSelectedListener.onDisplayDetailFragment(arguments, this, new VerificationWizardDetailFragment(), null, true);

    }

    /**
     * Sends every number except VoIPIn entries and the two fixed rows to SetPhoneNumbers, then
     * checks whether the stored caller id still matches one of them. The match ignores case.
     */
    private void savePhoneNumbers() {
        // The lock is held for the whole read, filter and write, so the list cannot change between
        // reading the caller id and resetting it.
        CLock.getInstance().myLock();
        try {
            Log.d("PHONENUMBER","[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.GetCallerId()");
            String currentCallerId = getApp().mUserControl.GetCallerId();
            boolean currentCallerIdInPhoneNumbers = false;
            Log.d("PHONENUMBER","[CallerIDFragment::savePhoneNumbers] call -> use callerid: "+currentCallerId);
            ArrayList<UserAccount.PhoneInfo> numbers = new ArrayList<UserAccount.PhoneInfo>();
            for (UserAccount.PhoneVerifyInfo verifyInfo : mPhoneNumbers) {
                if (verifyInfo != sNoCallerId && verifyInfo != sAddCallerId && verifyInfo.phoneInfo != null && verifyInfo.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn) {
                    numbers.add(verifyInfo.phoneInfo);
                    // A null caller id skips matching, and then the reset below is skipped too.
                    if(currentCallerId!=null){
                        if (currentCallerId.compareToIgnoreCase(verifyInfo.phoneInfo.phoneNr)==0){
                            currentCallerIdInPhoneNumbers=true;
                        }
                    }
                }
            }

            UserAccount.PhoneInfo[] array = new UserAccount.PhoneInfo[numbers.size()];
            numbers.toArray(array);

            if(array.length>0){
                Log.d("PHONENUMBER","[CallerIDFragment::savePhoneNumbers] call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: "+array[0].phoneNr);
            }
            // The numbers are sent as unverified. The sentinel rows and the VoIPIn entry were
            // excluded above, so the stored list holds only the real non-VoIPIn numbers.
            getApp().mUserControl.SetPhoneNumbers(array, /*verified*/false);

            // when the current callerId does not excist in the phonenumber list
            // reset/delete current user CallerId Setting.
            if(currentCallerId!=null){
                // Example: with caller id "123" and a list holding only "456", the id is reset to
                // an empty string without forcing a synchronize. An empty caller id is left alone.
                if (currentCallerId.compareTo("") != 0 && !currentCallerIdInPhoneNumbers) {
                    getApp().mUserControl.SetCallerId("",/*forceSynchronize*/false);
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Sets the caller id when given the No CallerId row or a verified number, then redraws. An
     * unverified number only triggers the redraw. Clearing the id forces a synchronize; selecting
     * a number does not.
     */
    private void setCallerId(UserAccount.PhoneVerifyInfo verifyInfo) {
        CLock.getInstance().myLock();
        try {
            if (verifyInfo == sNoCallerId) {
                mCallerId = null;
                getApp().mUserControl.SetCallerId("", /*forceSynchronize*/true);
            } else if (verifyInfo.verified) {
                mCallerId = verifyInfo;
                getApp().mUserControl.SetCallerId(verifyInfo.phoneInfo.phoneNr,/*forceSynchronize*/false);
            }
            // updateInformation recomputes mCallerId from the stored caller id, picking the row
            // whose number equals it.
            updateInformation();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Registers two receivers on the subscription passed in: one for phone verification
        // updates and one for wizard results.
        super.registerBroadcastReceivers(subscription);
        subscription
                .Add("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {

                    @Override
                    public void receive(Intent intent) {
                        phoneVerificationUpdate();
                    }
                });

        subscription
                .Add(BROADCAST_VERIFICATION_DONE, new MobileApplicationBroadcastReceiver.IntentReceiver() {

                    @Override
                    public void receive(Intent intent) {
                        PhoneAdapter adapter = (PhoneAdapter) mListViewPhoneNumbers.getAdapter();
                        String phoneNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                        UserAccount.PhoneNumberType phoneNumberType = UserAccount.PhoneNumberType.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
                        boolean success = intent.getBooleanExtra(BROADCAST_VERIFICATION_SUCCESS, false);
                        boolean cleanbackstack = intent.getBooleanExtra(BROADCAST_VERIFICATION_CLEAN_BACKSTACK, false);
                        boolean removenumber = intent.getBooleanExtra(BROADCAST_VERIFICATION_REMOVE_NUMBER, true);
                        // A missing result code falls back to rcUnknown, which is not
                        // rcAlreadyVerified, so no number is remembered unless success is set.
                        UserControl.VerificationRequest.ResultCode resultCode = UserControl.VerificationRequest.ResultCode.parse(intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", UserControl.VerificationRequest.ResultCode.rcUnknown.getId()));

                        String alert = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert");
                        String title = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title");

                        int iDisplayAmount = 0;
                        for (int iCounter = 0; iCounter < adapter.getCount(); iCounter++) {
                            UserAccount.PhoneVerifyInfo verifyInfo = adapter.getItem(iCounter);
                            if (verifyInfo.phoneInfo != null) {
                                iDisplayAmount++;

                                if (iDisplayAmount >= MAX_VERIFIED_NUMBERS) {
                                    break;
                                }
                            }
                        }

                        //
                        // Verification did not succeed
                        //
                        if (!success && phoneNumber != null) {
                            boolean removed = false;
                            // When removal is not requested, the list is still saved and rebuilt
                            // as if a removal had happened. A failed result without a number
                            // changes nothing here.
                            if (removenumber) {
                                // Matching ignores case but requires the same number type.
                                UserAccount.PhoneVerifyInfo number = findNumber(phoneNumber, phoneNumberType, true);
                                if (number != null)
                                    removed = mPhoneNumbers.remove(number);
                            } else {
                                removed = true;
                            }
                            //
                            // Persist the list when the number was removed
                            //
                            if (removed) {
                                Log.d("PHONENUMBER","[CallerIDFragment::receive] Event: BROADCAST_VERIFICATION_DONE , call -> savePhoneNumbers");
                                savePhoneNumbers();
                                updateInformation();
                            } else {
                                // A failed number that cannot be found is only logged, and the
                                // list is left as it is.
                                Log.w("FRAGMENT","[" + getClass().getName() + "] number: " + phoneNumber + " not removed!");
                            }

                        }

                        //
                        // Pop the wizard off the backstack on success or when requested
                        //
                        if (success || cleanbackstack)
                            removeWizardFromBackstack();
                        // An already-verified result counts as success here, so the number is
                        // remembered. The wizard stays on the back stack, though, unless
                        // cleanbackstack was set.
                        if(success || resultCode==UserControl.VerificationRequest.ResultCode.rcAlreadyVerified){
                            mPhoneNumber = phoneNumber;

                            // The alert is shown only when both title and text are non-empty, with
                            // a single OK button.
                            if (alert != null && !alert.isEmpty() && title != null && !title.isEmpty()) {
                                getApp().mUserControl.ShowAlertDialog(title, alert,
                                        new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null),
                                        null);
                            }
                        }
                    }
                });
    }

    /**
     * Returns the first row whose number matches ignoring case and, when bCheckType is true, whose
     * type also matches. Rows with no phoneInfo are skipped, and null means no match.
     */
    private UserAccount.PhoneVerifyInfo findNumber(String sPhoneNumber, UserAccount.PhoneNumberType ePhoneNumberType, boolean bCheckType) {
        UserAccount.PhoneVerifyInfo retval = null;
        CLock.getInstance().myLock();
        try {
            for (UserAccount.PhoneVerifyInfo phoneNumber : mPhoneNumbers) {
                if (phoneNumber.phoneInfo != null) {
                    if (phoneNumber.phoneInfo.phoneNr.equalsIgnoreCase(sPhoneNumber)) {
                        if (phoneNumber.phoneInfo.phoneNrType == ePhoneNumberType || !bCheckType) {
                            retval = phoneNumber;
                            break;
                        }
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        return retval;
    }

    /**
     * Runs on a phone verification update. If the remembered number is now verified, it becomes
     * the caller id and is forgotten. The list is rebuilt either way.
     */
    private void phoneVerificationUpdate() {
        CLock.getInstance().myLock();
        // Only the read is locked. The loop below works on the returned info without the lock.
        UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().mUserControl.GetPhoneNumberInfo();
        CLock.getInstance().myUnlock();
        for (UserAccount.PhoneVerifyInfo phoneNr : phoneNumberInfo.phoneVerifyInfoList) {
            // This match is case-sensitive, unlike findNumber. A match that is still unverified
            // stops the search but keeps mPhoneNumber for a later update.
            if (phoneNr.phoneInfo.phoneNr.equals(mPhoneNumber)) {
                if (phoneNr.verified) {
                    setCallerId(phoneNr);
                    mPhoneNumber = "";
                }
                break;
            }
        }
        updateInformation();
    }

    /**
     * Rebuilds mPhoneNumbers in a fixed order: the VoIPIn number if assigned, every entry of
     * phoneVerifyInfoList, No CallerId, then Add CallerId unless the application type is Callmi.
     * mCallerId becomes the last row whose number equals the stored caller id, so a list entry
     * wins over an equal VoIPIn number. With no match it stays null, which checks No CallerId.
     */
    private void updateInformation() {
        CLock.getInstance().myLock();
        try {
            mCallerId = null;
            mPhoneNumbers.clear();
            String callerId = getApp().mUserControl.GetCallerId();
            // add VoIPIn number when assigned
            UserAccount.PhoneNumberInfo phoneNumberInfo = getApp().mUserControl.GetPhoneNumberInfo();
            if (phoneNumberInfo.VoipInNr != null && phoneNumberInfo.VoipInNr.length() > 0) {
                // The VoIPIn row is built as verified so it can be chosen as caller id. It gets no
                // remove item and is not saved.
                UserAccount.PhoneVerifyInfo phoneNr = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.VOIPIn,
                        phoneNumberInfo.VoipInNr), true);
                if (phoneNr.phoneInfo.phoneNr.equals(callerId))
                    mCallerId = phoneNr;
                mPhoneNumbers.add(phoneNr);
            }
            // search for normale verified numbers to match the current callerId
            for (UserAccount.PhoneVerifyInfo phoneNr : phoneNumberInfo.phoneVerifyInfoList) {
                if (phoneNr.phoneInfo.phoneNr.equals(callerId))
                    mCallerId = phoneNr;
            }
            mPhoneNumbers.addAll(phoneNumberInfo.phoneVerifyInfoList);

            mPhoneNumbers.add(sNoCallerId);

            // Without the Add CallerId row there is no way to open the add wizard from this list.
            if (getBaseActivity().getApp().mUserControl.GetApplicationType() != IConfigurationStorage.ApplicationType.Callmi)
                mPhoneNumbers.add(sAddCallerId);
            fillView(mPhoneNumbers);

            // The host is told about the fresh phone number info after every rebuild.
            m_onUpdatVerifiedNumberListener.onUpdateVerifiedNumber(this, phoneNumberInfo);

        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * A new adapter is created on each rebuild, wrapping the same mPhoneNumbers list. Verifying is
     * off, so the not-verified label stays visible.
     */
    private void fillView(ArrayList<UserAccount.PhoneVerifyInfo> phoneNumbers) {
        PhoneAdapter adapter = new PhoneAdapter(getActivity(), R.layout.listview_row_callerid_item, phoneNumbers, /*verifying*/false);
        mListViewPhoneNumbers.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Offers the back press to the last non-null child fragment, and pops the child back stack if
     * that fragment does not handle it. Returns false when the child back stack is empty, leaving
     * the press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        Boolean done = false;
        FragmentManager fm = getChildFragmentManager();

        if (fm.getBackStackEntryCount() > 0) {
            final List<Fragment> fragments = fm.getFragments();

            // Notify the active fragment of the back press

            Fragment lastFragment = null;
            if (fragments != null) {
                Iterator<Fragment> fragIt = fragments.iterator();
                Fragment nextFragment;
                while (fragIt.hasNext()) {
                    nextFragment = fragIt.next();
                    if (nextFragment != null)
                        lastFragment = nextFragment;
                }
            }
            // Check if the fragment handled the back press, if not pop the
            // backstack
            if (lastFragment != null)
                done = ((BaseFragment) lastFragment).onBackPressed();
            if (!done) {
                try {
                    // A pop failure is logged, and the press is reported as unhandled.
                    fm.popBackStack();
                    done = true;
                } catch (Exception e) {
                    Log.e("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        }
        return done;
    }

    /**
     * Removes the Wizard fragment from the back stack of the current fragment
     */
    private void removeWizardFromBackstack() {
        try {
            FragmentManager fragMan = getChildFragmentManager();
            if (fragMan.getBackStackEntryCount() > 0) {
                //
                // Pop everything up to and including the first back stack entry
                //
                fragMan.popBackStackImmediate(fragMan.getBackStackEntryAt(0).getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the calling receiver goes on to its alert
            // handling.
            Log.e("VERIFY", "Error: " + e.getMessage());
        }
    }


    @Override
    public void hideMainPane() {
        // In landscape this does nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (getView() != null) {
                View vMainPane = getView().findViewById(R.id.main_pane);
                if (vMainPane != null) {
                    vMainPane.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void showMainPane() {
        // Shows the pane regardless of orientation. Both pane methods do nothing before the view
        // exists or when the layout has no main_pane.
        if (getView() != null) {
            View vMainPane = getView().findViewById(R.id.main_pane);
            if (vMainPane != null) {
                vMainPane.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row adapter over mPhoneNumbers that draws each sentinel and each number differently and
     * marks the selected caller id.
     */
    private class PhoneAdapter extends ArrayAdapter<UserAccount.PhoneVerifyInfo> {


        /**
         * When true, the not-verified label is hidden for every row. fillView always passes false.
         */
        private boolean mVerifying;

        public PhoneAdapter(Context context, int textViewResourceId,
                ArrayList<UserAccount.PhoneVerifyInfo> items, boolean verifying) {
            super(context, textViewResourceId, items);

            mVerifying = verifying;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View row = v;
            // A recycled row is reused as is, so each branch below sets the label visibility it
            // needs.
            if (v == null) {
                LayoutInflater vi = getLayoutInflater(null);
                row = vi.inflate(R.layout.listview_row_callerid_item, parent, false);
            }

            // Reads the row from mPhoneNumbers rather than through getItem; both refer to the same
            // list.
            UserAccount.PhoneVerifyInfo verifyInfo = mPhoneNumbers.get(position);
            // The tag lets the context menu find the row's object from its view.
            row.setTag(verifyInfo);
            TextView tvType = (TextView) row.findViewById(R.id.phone_type);
            TextView tvNumber = (TextView) row.findViewById(R.id.phone_number);
            TextView tvVerified = (TextView) row.findViewById(R.id.phone_verified);
            TextView tvNotVerified = (TextView) row.findViewById(R.id.phone_notverified);
            ImageView ivIcon = (ImageView) row.findViewById(R.id.notification_icon);


            RelativeLayout rlRow = (RelativeLayout) row.findViewById(R.id.phonerowlayout);

            if (verifyInfo == sAddCallerId) {
                tvNumber.setVisibility(View.GONE);
                tvVerified.setVisibility(View.GONE);
                tvNotVerified.setVisibility(View.GONE);
                tvType.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
                ivIcon.setImageResource(R.drawable.ic_add_white_48dp);

                rlRow.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
            } else if (verifyInfo == sNoCallerId) {
                tvNumber.setVisibility(View.GONE);
                tvVerified.setVisibility(View.GONE);
                tvNotVerified.setVisibility(View.GONE);
                tvType.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));

                rlRow.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
                // No CallerId is checked exactly when no row matched the stored caller id.
                if (mCallerId == null) {
                    ivIcon.setImageResource(R.drawable.btn_radio_checked_24dp);
                } else {
                    ivIcon.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                }
            } else {
                tvNumber.setVisibility(View.VISIBLE);
                tvType.setText(verifyInfo.phoneInfo.phoneNrType.toString());
                tvNumber.setText(verifyInfo.phoneInfo.phoneNr);

                if (verifyInfo.verified) {
                    tvNotVerified.setVisibility(View.GONE);
                    tvVerified.setVisibility(View.VISIBLE);

                    // The check is by reference, so only the object chosen in updateInformation
                    // shows as selected.
                    if (verifyInfo == mCallerId) {
                        ivIcon.setImageResource(R.drawable.btn_radio_checked_24dp);
                    } else {
                        ivIcon.setImageResource(R.drawable.btn_radio_unchecked_24dp);
                    }
                } else {
                    tvNotVerified.setVisibility(View.VISIBLE);
                    tvVerified.setVisibility(View.GONE);
                    // Unverified numbers get a disabled radio icon, since tapping them opens
                    // verification instead of selecting them.
                    ivIcon.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
                }

                // The VoIPIn number shows neither label, overriding the branch above.
                if (verifyInfo.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn) {
                    tvVerified.setVisibility(View.GONE);
                    tvNotVerified.setVisibility(View.GONE);
                }
            }
            if (mVerifying)
                tvNotVerified.setVisibility(View.GONE);
            return row;
        }

    }

    /**
     * Reports a SIM as available for every state except SIM_STATE_ABSENT, so locked, not-ready or
     * unknown states still count as available.
     */
    public static boolean isSimAvailable(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return false;
        }
        return true;
    }
}
