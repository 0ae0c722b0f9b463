/*
 * Drives the auto-verify caller-ID step of a verification wizard: it shows the number to verify,
 * starts an auto-verification call and acts on the result that waits in the "autoverify_prefs"
 * preferences. onCreate opens those preferences, and onCreateView builds the info text and wires
 * the two buttons. Either the Proceed button or a VERIFICATION_REQUEST_UPDATE broadcast calls
 * startAutoVerify. Each onResume loads the stored result, sends it through update,
 * verificationSuccess or verificationFailed, and then clears it. Outcomes leave as
 * "Verification_Done" broadcasts, and on some failures the parent wizard's child back stack is
 * rewound; mParent must be set by onAttach before any of that.
 */
package solredor.MobileVoip.ui.fragments.wizard.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AutoVerifyCallerIdFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AutoVerifyCallerIdFragment extends BaseFragment
{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle and onCreate
     * reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copies of the argument strings, filled in onCreate when arguments exist.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Enclosing wizard fragment, set in onAttach and cleared in onDetach; addCallerId and
     * verificationFailed dereference it, so they expect the fragment to be attached.
     */
    private VerificationWizardDetailFragment mParent = null;

    private TextView mTextViewInfo1;
    private Button mButtonProceed;
    private Button mButtonOtherNumber;
    /**
     * Set only through setAutoVerifyNumber and not kept in the arguments bundle, so it must be set
     * before onCreateView formats the info text and before startAutoVerify passes it on.
     */
    private String mAutoVerifyNumber;

    /**
     * These fields mirror the keys of "autoverify_prefs": getStoredResult fills them,
     * cleanStoredResult resets most of them, and the broadcast builders read them. The Boolean
     * fields are unboxed in onResume, which is safe only because getStoredResult always assigns
     * them first.
     */
    Boolean mVerificationAvailable;
    Boolean mVerifySuccess;
    UserControl.VerificationRequest.ResultCode mVerifyResultCode;
    String mVerifyNumber;
    int mVerifyPhoneType;
    String mVerifyAlert;
    String mVerifyTitle;

    /**
     * No code in this fragment writes these keys; it only reads them in getStoredResult and
     * removes them in cleanStoredResult.
     */
    SharedPreferences mVerifyPreferences;

    public AutoVerifyCallerIdFragment()
    {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the arguments so that onCreate can recover them after the
     * fragment is recreated.
     */
    public static AutoVerifyCallerIdFragment newInstance(String param1, String param2)
    {
        AutoVerifyCallerIdFragment fragment = new AutoVerifyCallerIdFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, so the layout id is available without an instance; onCreateView inflates this
     * layout.
     */
    public static int getLayoutIds()
    {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // getContext() is non-null here because onCreate runs after onAttach; the name and private
        // mode must match whatever writes the result keys.
        mVerifyPreferences = getContext().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        View view = inflater.inflate(getLayoutIds(), container, false);

        mTextViewInfo1 = (TextView)view.findViewById(R.id.textView);

        // Masking with 0xFFFFFF drops the alpha byte and %06X prints the remaining RGB, for
        // example 0xFF336699 becomes "#336699".
        String strColor = String.format(Locale.US,"#%06X", (0xFFFFFF & getResources().getColor(R.color.COLOR16)));

        // The five arguments fill the resource's placeholders in order: color, color, number,
        // color, color; reordering them would misplace the number.
        String info1 = String.format(Locale.US, getResources().getString(R.string.LayoutCurphone_InfoText1),
                 strColor, strColor, mAutoVerifyNumber, strColor, strColor);

        // fromHtml turns the formatted markup into styled text, so the injected colors take
        // effect.
        mTextViewInfo1.setText(Html.fromHtml(info1));

        mButtonProceed = (Button)view.findViewById(R.id.button_proceed);
        mButtonOtherNumber = (Button)view.findViewById(R.id.button_other_number);


        // Proceed places the verification call; the other button switches the wizard to manual
        // number entry, with the failed flag set to false.
        mButtonProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAutoVerify();
            }
        });
        mButtonOtherNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCallerId( false);
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs each time the fragment comes back to the foreground, for example after the
        // verification call, so a result stored meanwhile is picked up.
        getStoredResult();

        if (mVerificationAvailable)
        {
            Log.d("AUTOVERIFY", "New Verified number available: " +
                    mVerifyNumber + ", success: " + mVerifySuccess +
                    " , mVerifyResultCode: " + mVerifyResultCode);

            // Success and already-verified codes are checked again through update. Among the other
            // codes only rcAccountUsernameVelocityExceeded gets a dialog; the rest are logged and
            // then cleared at the end.
            if (mVerifyResultCode != UserControl.VerificationRequest.ResultCode.rcSuccess
                    && mVerifyResultCode != UserControl.VerificationRequest.ResultCode.rcAlreadyVerified)
            {
                Log.d("AUTOVERIFY", "Verification FAILED, success: " + mVerifySuccess +
                        "\n , mVerifyResultCode: " + mVerifyResultCode +
                        "\n , mVerificationAvailable: " + mVerificationAvailable);


                if ( mVerifyResultCode == UserControl.VerificationRequest.ResultCode.rcAccountUsernameVelocityExceeded )
                {
                    // Additional action required, show dialog and remove number after OK
                    final  UserControl.VerificationRequest.ResultCode resultCode = mVerifyResultCode;
                    // The code and number are copied into finals because cleanStoredResult below
                    // resets mVerifyNumber before the user can press OK.
                    final String number = mVerifyNumber;
                    getApp().mUserControl.ShowAlertDialog( mVerifyTitle, mVerifyAlert,
                            new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    verificationFailed(resultCode, number);
                                }
                            }), null );
                }
            }
            else
            {
                update();
            }

            // Removing the keys stops the same result from being handled again on the next
            // onResume.
            cleanStoredResult();
        }
        else
        {
            Log.d("AUTOVERIFY", "NO Verified number available, success: " +
                    mVerifySuccess + "\n , mVerifyResultCode: " + mVerifyResultCode +
                    "\n , mVerificationAvailable: " + mVerificationAvailable);
        }

    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // The cast requires the parent fragment to be a VerificationWizardDetailFragment; any
        // other parent throws ClassCastException.
        mParent = (VerificationWizardDetailFragment) getParentFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mParent = null;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        // The number and type carried by the intent are only logged; the call itself always uses
        // mAutoVerifyNumber.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {

                String sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int type = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);

                Log.d( "AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE, mAutoVerifyNumber: " +
                        mAutoVerifyNumber + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + type + ")" );
                startAutoVerify();
            }
        });

        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * Puts the parent into the addCallerId state and swaps the entry fragment into the wizard
     * container, tagged with its class name, which verificationFailed later searches for.
     */
    public void addCallerId( boolean bVerificationFailed )
    {
        AddCallerIDEnterInformationFragment addCallerIDEnterInformationFragment = new AddCallerIDEnterInformationFragment();

        mParent.setVerificationState( VerificationState.addCallerId );

        addCallerIDEnterInformationFragment.setParent(mParent);
        addCallerIDEnterInformationFragment.setVerificationFailed( bVerificationFailed );

        FragmentManager fm = mParent.getChildFragmentManager();
        fm.getFragments();

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.verification_wizard, addCallerIDEnterInformationFragment, addCallerIDEnterInformationFragment.getClass().getName());
        // replace has already assigned the tag, so this back-stack entry is named with the class
        // name, the name that verificationFailed pops back to.
        ft.addToBackStack(addCallerIDEnterInformationFragment.getTag());

        // commit only schedules the transaction; the fragment manager applies it later on the main
        // thread.
        ft.commit();
    }

    public void startAutoVerify()
    {
        // Only starts the call; the result arrives later through the preferences that onResume
        // reads.
        getApp().mCommunicationControl.StartAutoVerificationCall(mAutoVerifyNumber);
    }

    public void setAutoVerifyNumber(String autoVerifyNumber) {
        mAutoVerifyNumber = autoVerifyNumber;
    }

    private void getStoredResult()
    {
        // Defaults apply when no result was stored: Available false makes onResume just log, and
        // the strings default to "".
        mVerificationAvailable =  mVerifyPreferences.getBoolean("Available", false);
        mVerifySuccess = mVerifyPreferences.getBoolean("Success", false);
        mVerifyResultCode = UserControl.VerificationRequest.ResultCode.parse(
                mVerifyPreferences.getInt("ResultCode", 0));
        mVerifyNumber = mVerifyPreferences.getString("AutoVerifyNumber",  "");
        mVerifyPhoneType = mVerifyPreferences.getInt("PhoneType",  0);
        mVerifyAlert = mVerifyPreferences.getString("Alert",  "");
        mVerifyTitle = mVerifyPreferences.getString("Title",  "");
    }

    private void cleanStoredResult()
    {
        // commit() writes synchronously, so the keys are already gone when onResume returns;
        // mVerifyAlert and mVerifyTitle keep their values in memory.
        mVerifyPreferences.edit()
                .remove("Available")
                .remove("Success")
                .remove("ResultCode")
                .remove("AutoVerifyNumber")
                .remove("PhoneType")
                .remove("Alert")
                .remove("Title")
                .commit();

        mVerifySuccess = mVerificationAvailable = false;
        mVerifyResultCode = UserControl.VerificationRequest.ResultCode.rcUnknown;
        mVerifyNumber = "";
        mVerifyPhoneType = 0;
    }

    private void update()
    {
        // Holds the global CLock while reading the last request; the finally block releases it
        // even if a handler throws. Nothing happens when the request is null or not yet finished.
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            UserControl.VerificationRequest lastVerificationRequest = getApp().mUserControl.GetLastVerificationRequest();
            if (lastVerificationRequest != null && lastVerificationRequest.isFinished())
            {
                if (lastVerificationRequest.isSuccess())
                {
                    verificationSuccess();
                }
                else
                {
                    verificationFailed(lastVerificationRequest.getResultCode(), lastVerificationRequest.getPhoneNumber());
                }
            }
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Adds the stored number to the account first, then broadcasts success with the values that
     * getStoredResult loaded.
     */
    public void verificationSuccess()
    {
        addPhoneNumber();

        Intent iIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");

        iIntent.putExtra(
                "MobibleVoipApplication_Broadcast_Verification_Success", true);
        iIntent.putExtra(
                "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", mVerifyNumber);
        iIntent.putExtra(
                "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mVerifyPhoneType);
        iIntent.putExtra(
                "MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", mVerifyResultCode.getId());
        iIntent.putExtra(
                "MobibleVoipApplication_Broadcast_Verification_Value_Alert", mVerifyAlert);
        iIntent.putExtra(
                "MobibleVoipApplication_Broadcast_Verification_Value_Title", mVerifyTitle);

        getBaseActivity().sendBroadcast(iIntent);


    }

    private void verificationFailed(UserControl.VerificationRequest.ResultCode resultCode, String phoneNumber)
    {
        // An invalid code or an account lock sends no result
        if( resultCode == UserControl.VerificationRequest.ResultCode.rcValidateInvalidCode)
            return;

        if ( resultCode == UserControl.VerificationRequest.ResultCode.rcAccountLockVelocityExceeded )
            return;

        // These three codes broadcast with Clean_Backstack true and Remove_Number false, carry the
        // phoneNumber argument, and leave the navigation untouched.
        if ( resultCode == UserControl.VerificationRequest.ResultCode.rcAlreadyVerified ||
             resultCode == UserControl.VerificationRequest.ResultCode.rcAccountUsernameVelocityExceeded ||
             resultCode == UserControl.VerificationRequest.ResultCode.rcAccountCliVelocityExceeded )
            {
            boolean bCleanBackstack = true;
            boolean bRemoveNumber = false;

            Intent iIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");

            iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", bCleanBackstack);
            iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", bRemoveNumber);
            iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", phoneNumber);
            iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mVerifyPhoneType);
            iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getId());

            getBaseActivity().sendBroadcast(iIntent);
            return;
        }

        // Every other code rewinds the wizard. If the entry screen is on the back stack, the stack
        // pops back to it and keeps it (flag 0); otherwise, if the select-method screen is there,
        // the stack pops past it. If neither is found, nothing moves.
        try
        {
            FragmentManager fm = mParent.getChildFragmentManager();

            Fragment fr = fm.findFragmentByTag(AddCallerIDEnterInformationFragment.class.getName());
            if (fr != null)
            {
                fm.popBackStack(AddCallerIDEnterInformationFragment.class.getName(), 0);
            }
            else
            {
                fr = fm.findFragmentByTag(VerificationSelectMethodFragment.class.getName());
                if (fr != null)
                {
                    // The VerificationSelectMethodFragment entry is removed too, and
                    // addCallerId(true) then pushes a fresh entry screen flagged as failed.
                    fm.popBackStack(VerificationSelectMethodFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    mParent.addCallerId(true);
                }
            }
        }
        catch (Exception e)
        {
            // A navigation error is only logged, so the failure broadcast below is still sent.
            Log.e("VERIFY", "Error: " + e.getMessage());
        }

        // This broadcast asks for the number to be removed and keeps the back stack, and it
        // carries mVerifyNumber rather than the phoneNumber argument.
        boolean bCleanBackstack = false;
        boolean bRemoveNumber = true;

        Intent iIntent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");

        iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
        iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", bCleanBackstack);
        iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", bRemoveNumber);
        iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", mVerifyNumber);
        iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mVerifyPhoneType);
        iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", resultCode.getId());

        getBaseActivity().sendBroadcast(iIntent);
    }

    /**
     * Rebuilds the whole phone list with the newly verified number added and hands it to
     * SetPhoneNumbers, holding CLock for the whole rebuild.
     */
    private void addPhoneNumber()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            UserAccount.PhoneNumberInfo numberInfo = getApp().mUserControl.GetPhoneNumberInfo();
            // One slot longer than the existing verify list: with 2 entries, length is 3, indices
            // 0 and 1 copy the existing phoneInfo, and index 2 receives the new number with its
            // parsed type.
            UserAccount.PhoneInfo[] numbers = new UserAccount.PhoneInfo[numberInfo.phoneVerifyInfoList.size() + 1];

            for (int i = 0; i < numbers.length; ++i)
            {
                if (i == numbers.length - 1)
                    numbers[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(mVerifyPhoneType), mVerifyNumber);
                else
                    numbers[i] = numberInfo.phoneVerifyInfoList.get(i).phoneInfo;
            }

            // numbers always has at least one element, so numbers[0] exists even when the existing
            // list is empty.
            Log.d("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + numbers.length + "], number[0]: " + numbers[0].phoneNr );
            getApp().mUserControl.SetPhoneNumbers(numbers, false);

        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }


}
