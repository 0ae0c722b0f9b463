/*
 * Drives a multi-page setup wizard for the local access calling feature, hosted in a single
 * ViewFlipper whose pages are switched through the static Flipper helper. onCreateView inflates
 * the layout, wires every page's buttons to Flipper.flipTo and hands the flipper to Flipper, while
 * onResume fills in the receiver, SIM country, calling country and permission text each time the
 * fragment returns. The user's own number moves from the SIM or stored settings into the step-one
 * field (fillphonenumber), is validated and saved (validateInputWizardStep1), and is copied to the
 * summary page, where wizardFinished reads it back to extend the caller ID list and optionally
 * start a call. Flipper keeps its ViewFlipper in a static field, so the flipper from the most
 * recent onCreateView is the one every flipTo acts on.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.ConfigurationControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

public class LocalAccessFragment extends BaseFragment {
    /**
     * Inflated wizard layout; every view field below is looked up from it in onCreateView and is
     * null before that runs.
     */
    View rootView;
    /**
     * Same ViewFlipper that is handed to Flipper; page changes go through Flipper.flipTo rather
     * than through this field.
     */
    ViewFlipper mVF;

    /**
     * The f1 to f6 prefixes follow the flipper pages in Flip order: f1 intro (index 0), f2
     * explanation (1), f3 to f6 setup steps one to four (2 to 5).
     */
    TextView f1_textview_more_information;
    RelativeLayout f1_relative_layout_header;
    TextView f1_textview_how_description;
    Button f1_button_next;

    Button f2_button_back;
    RelativeLayout f2_relative_layout_header;

    EditText f3_edittext_phonenumber;
    RelativeLayout f3_relative_layout_header;
    Button f3_button_next;
    Button f3_button_previous;

    TextView f4_textview_simcard_country;
    RelativeLayout f4_relative_layout_header;
    Button f4_button_next;
    Button f4_button_previous;

    TextView f5_textview_calling_country;
    RelativeLayout f5_relative_layout_header;
    Button f5_button_next;
    Button f5_button_previous;

    /**
     * The f6 views form the summary page; its text is filled by validateInputWizardStep1 and
     * onResume and read back by wizardFinished and addPhoneNumberToCallerID.
     */
    TextView f6_textview_receiver;
    TextView f6_textview_receiver_label;
    TextView f6_textview_phonenumber;
    TextView f6_textview_sim_country;
    TextView f6_textview_call_country;
    RelativeLayout f6_relative_layout_header;
    Button f6_button_previous;
    Button f6_button_finish;
    ImageView f6_imageview_call;

    TextView f2_local_access_moreinfoexplained;
    ImageView f2_local_access_explained;

    /**
     * Set once the SIM number has been put in the field or offered in a dialog, so fillphonenumber
     * offers it at most once per resume; onResume resets it to false.
     */
    Boolean FillFromSim;

    /**
     * Static, so the layout id can be read without an instance.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_localaccess_wizard;
    }

    /**
     * An empty Bundle is attached when none exists, so onResume always finds a non-null arguments
     * bundle unless a caller replaces it later.
     */
    public LocalAccessFragment() {
        mTitle = "Local Access";
        if (getArguments() == null)
            setArguments(new Bundle());
    }

    /*
      ============= Overriding Android Framework event methods =============
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Disable the touch events within the main fragment
        rootView = inflater.inflate(getLayoutIds(), container, false);
        // Setting a click listener makes the root clickable, so touches on empty parts of the
        // wizard are consumed here instead of falling through to views underneath.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Registers this flipper with the static Flipper; every flipTo call below acts on it.
        Flipper.setViewFlipper(mVF = rootView.findViewById(R.id.layout_local_access_view_flipper));

        // Loads the back and forward arrow icons and tints them with the content image colour
        // using SRC_IN, which keeps the icon shape and replaces its colour.
        Drawable drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp);
        drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        // Insert the application name into the explanation text
        f2_local_access_moreinfoexplained = rootView.findViewById(R.id.layout_local_access_text_view_what_description_f2);
        // The resource string is a format pattern with a placeholder for the app name, filled
        // using US locale rules.
        String appName = getApp().getApplicationName();
        String moreInfoExplainedFormat = getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained);
        String moreInfoExplained = String.format(Locale.US, moreInfoExplainedFormat.toString(), appName);
        f2_local_access_moreinfoexplained.setText(moreInfoExplained);

        // Change tint image into different color
        f2_local_access_explained = rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        // Tints the explanation image with the same content image colour used for the arrow icons.
        f2_local_access_explained.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        f1_relative_layout_header = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        f2_relative_layout_header = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        f3_relative_layout_header = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        f4_relative_layout_header = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        f5_relative_layout_header = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        f6_relative_layout_header = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        /*********************************************************************************
         *LocalAccessSetupIntro
         * ********************************************************************************/


        f1_button_next = rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        // Moving on from the intro needs the LocalAccess permission; without it the click does
        // nothing, and onResume already hides this button in that case.
        f1_button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
		// validate localpermission
		if( getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess) )
		{
                	// Logs one "start" analytics click, then pre-fills the phone number field
                	// before the step-one page is shown.
                	mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
	                fillphonenumber();
	                // Jumps two pages forward, from index 0 to index 2, passing over the
	                // explanation page.
	                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep1);
		}
            }
        });

        f1_textview_more_information = rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        // Opens the explanation page (index 1) and records a "more info" analytics click.
        f1_textview_more_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L);
                Flipper.flipTo(Flipper.Flip.LocalAccessExplained);
            }
        });

        // Back to LocalAccessSetupIntro
        f2_button_back = rootView.findViewById(R.id.layout_local_access_button_back_f2);
        // From the explanation page (index 1) goes back to the intro, one showPrevious.
        f2_button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupIntro);
            }
        });

        /*********************************************************************************
         *LocalAccessSetupStep1
         * ********************************************************************************/


        f3_button_previous = rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        // Goes back from step one (index 2) to the intro (index 0), skipping the explanation page
        // on the way back.
        f3_button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupIntro);
            }
        });

        f3_button_next = rootView.findViewById(R.id.layout_local_access_button_next_f3);
        // Step two is shown only when the phone number passes validateInputWizardStep1, which also
        // saves the number and copies it to the summary page.
        f3_button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(validateInputWizardStep1()) {
                    Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep2);
                }
            }
        });

        // Phone number input: show the keyboard while it has focus, hide it otherwise
        f3_edittext_phonenumber = rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        // Keeps the soft keyboard in step with focus on the number field.
        f3_edittext_phonenumber.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    // Adjust-pan moves the window so the focused field stays visible above the
                    // keyboard; on focus loss the mode goes back to unspecified and the keyboard
                    // is hidden.
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(f3_edittext_phonenumber, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(f3_edittext_phonenumber.getWindowToken(), 0);
                }
            }

        });
        /*********************************************************************************
         *LocalAccessSetupStep2
         * ********************************************************************************/

        f4_button_previous = rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        // Going back to step one fills the number field again, so a SIM or stored number replaces
        // whatever was typed there before.
        f4_button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillphonenumber();
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep1);
            }
        });

        f4_button_next = rootView.findViewById(R.id.layout_local_access_button_next_f4);
        // Step two only shows the SIM country that onResume filled in, so moving on needs no
        // check.
        f4_button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep3);
            }
        });
        f4_textview_simcard_country = rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        /*********************************************************************************
         *LocalAccessSetupStep3
         * ********************************************************************************/

        f5_button_previous = rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        f5_button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep2);
            }
        });

        f5_button_next = rootView.findViewById(R.id.layout_local_access_button_next_f5);
        // Step three only shows the network calling country from onResume, so moving on needs no
        // check.
        f5_button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep4);
            }
        });

        f5_textview_calling_country = rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);



        /*********************************************************************************
         *LocalAccessSetupStep4
         * ********************************************************************************/

        f6_button_previous = rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        // Returns from the summary page (index 5) to step three (index 4).
        f6_button_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Flipper.flipTo(Flipper.Flip.LocalAccessSetupStep3);
            }
        });

        f6_button_finish = rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        // Both the finish button and the call image finish the wizard with bCall set to true;
        // whether a call is actually placed depends on the receiver text set in onResume.
        f6_button_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wizardFinished(true);
            }
        });

        f6_imageview_call = rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        f6_imageview_call.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                wizardFinished(true);
            }
        });

        f6_textview_receiver = rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        f6_textview_receiver_label = rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        f6_textview_phonenumber = rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        f6_textview_sim_country = rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        f6_textview_call_country = rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);

        f1_textview_how_description = rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);
        // get the close button


        FloatingActionButton fabClose = (FloatingActionButton) rootView.findViewById(R.id.close_subview);

        // Closing uses the activity's back handling instead of removing the fragment here.
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * After the wizard is finished, a message is shown and the local access feature is marked to successful.
     */
    private void wizardFinished(boolean bCall) {
		/* Hide keyboard after wizard is finished */
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the step-one field's window token, which belongs to the
        // same window as the rest of the wizard.
        imm.hideSoftInputFromWindow(f3_edittext_phonenumber.getWindowToken(), 0);

        // Runs before the thank-you toast and before the completion flag, so the number is added
        // even if the call step below stops early.
        addPhoneNumberToCallerID();

        getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
        // Marks the wizard completed in the communication control before any call or permission
        // request.
        getApp().mCommunicationControl.SetLocalAccessWizardCompleted();

        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard),
                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                1L);

        // A call is attempted only when bCall is set and onResume found a "phonenumber" argument,
        // which makes the receiver text non-empty.
        if (bCall) {
            if (!f6_textview_receiver.getText().toString().isEmpty()) {
                BaseActivity activity = getBaseActivity();
                /*
                 * If SDK v23+, check if we've been granted the CALL_PHONE permission
                 * AFTER that we can perform telephony functions
                 */
                if (Build.VERSION.SDK_INT >= 23) {
                    // On API 23 and newer CALL_PHONE must be granted at runtime; a null activity
                    // skips the check and goes straight to the call.
                    if(activity != null) {
                        // When denied, this fragment is stored on the activity, the permission is
                        // requested with the call-phone request code, and the method returns: no
                        // call is started and the fragment stays shown.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                            Log.e("PERMISSION", "[" + getClass().getName() + "] wizardFinished() -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");
                            // Let the BaseActivity know which fragment requested the permission
                            activity.mRequestPermissionsFragment = this;
                            // Since Android v23+ we need to request permission during runtime
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CALL_PHONE},
                                    BaseActivity.PERMISSION_REQUEST_CODE_CALL_PHONE);

                            return;
                        }
                    }
                }
                // The call is started with the receiver number and an empty string as the third
                // argument.
                getApp().mCommunicationControl.StartLocalAccessCall(getBaseActivity(), f6_textview_receiver.getText().toString(),"");
            }
        }
	    // Reached after a started call, when no call was needed, or when the receiver is empty;
	    // the fragment removes itself from the activity by its own tag.
	    solredor.MobileVoip.logging.Log.d("FRAGMENT", String.format(Locale.US, "Removing LocalAccessFragment with tag %s", getFragmentTag()));
        getBaseActivity().removeMainFragment(getFragmentTag());
    }

    /**
     * Add the phone number to CallerId if not yet in there.
     */
    private void addPhoneNumberToCallerID() {
        // The number comes from the summary page, which validateInputWizardStep1 fills; if step
        // one was never passed the text is empty and nothing is changed.
        String sPhoneNumber = f6_textview_phonenumber.getText().toString();
        if (sPhoneNumber.isEmpty()) {
            return;
        }

        // The global lock is taken before the try block, so the finally block releases it on every
        // exit, including the early return for a duplicate number.
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            UserAccount.PhoneNumberInfo info = getApp().mUserControl.GetPhoneNumberInfo();

            // One more slot than the stored list: for example, 2 stored numbers give an array of
            // 3, with indexes 0 and 1 copied and index 2 holding the new number.
            UserAccount.PhoneInfo[] numbers = new UserAccount.PhoneInfo[info.phoneVerifyInfoList.size() + 1];
            for (int i = 0; i < numbers.length; ++i) {
                // The last slot always gets the new number, typed as Mobile.
                if (i == numbers.length - 1) {
                    numbers[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, sPhoneNumber);

                } else {
                    // Check if number already there
                    if (sPhoneNumber.equals(info.phoneVerifyInfoList.get(i).phoneInfo.phoneNr)) {
                        // An equal stored number ends the method before SetPhoneNumbers, so the
                        // stored list is left as it was and no duplicate is added.
                        return;
                    }
                    // Existing entries are copied in their stored order, so the new number always
                    // ends up last.
                    numbers[i] = info.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }
	        solredor.MobileVoip.logging.Log.d("LOCALACCESS", "[LocalAccessFragment::addPhoneNumber]  getApp().mUserControl.SetPhoneNumbers()[" + numbers.length + "], number[" + (numbers.length - 1) + "]: " + numbers[numbers.length - 1].phoneNr);
            // Sends the whole list, old entries plus the new one, to the user control with the
            // flag set to false.
            getApp().mUserControl.SetPhoneNumbers(numbers, false);
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Validate the input of the fist wizard step.
     *
     * @return true if the input is correct
     */
    private boolean validateInputWizardStep1() {
        // Accepts any text longer than two characters: "12" is rejected with a toast, "123" is
        // accepted. No other format check is made here.
        if (f3_edittext_phonenumber.getText().length() > 2) {
	        // Set number directly, as it's validated as number which is used in wizard next too
            this.getApp().mCommunicationControl.SetOwnNumber(f3_edittext_phonenumber.getText().toString());
            // Copies the number to the summary page, where addPhoneNumberToCallerID reads it when
            // the wizard finishes.
            f6_textview_phonenumber.setText(f3_edittext_phonenumber.getText());
            return true;
        } else {
            // Uses the application context for the toast, and the wizard stays on step one.
            Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Find and add phone number
     */
    protected void fillphonenumber() {
        // Stays null below API 23 and whenever READ_PHONE_STATE is not granted; in that case only
        // the stored own number can fill the field.
        String sPhoneNumber= null;

        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (getBaseActivity() != null) {
                    if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        
                        TelephonyManager tMgr = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
                        // The line number reported by the SIM; it may be null or empty, and both
                        // cases are handled below.
                        sPhoneNumber = tMgr.getLine1Number();
                    }
                }
            }
            
            // A stored own number longer than one character takes priority and is put in the field
            // first.
            if (getApp().mCommunicationControl.GetOwnNumber().length() > 1) {
                f3_edittext_phonenumber.setText(getApp().mCommunicationControl.GetOwnNumber());

                // If the SIM reports a different, non-empty number and none has been offered since
                // the last resume, the user is asked whether to use it; "Yes" overwrites the field
                // and "No" keeps the stored number.
                if (sPhoneNumber != null && sPhoneNumber.length() > 0 && getApp().mCommunicationControl.GetOwnNumber().compareTo(sPhoneNumber) != 0 && !FillFromSim) {
                    FillFromSim = true;
                    // Copied into a final local so the dialog callback can use it after this
                    // method has returned.
                    final String number = sPhoneNumber;
                    getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber), String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), sPhoneNumber), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                f3_edittext_phonenumber.setText(number);
                        }
                    }), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextNo), null));
                }
            } else if (sPhoneNumber != null && sPhoneNumber.length() > 0) {
                FillFromSim = true;
                f3_edittext_phonenumber.setText(sPhoneNumber);
            }
        } catch (Throwable th) {
            Log.e("FRAGMENT", "Unable to get phone number, error: " + th.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting here lets fillphonenumber offer the SIM number once more after each resume.
        FillFromSim = false;

        Bundle bundle = getArguments();
        // A "phonenumber" argument turns on the receiver row and the call image on the summary
        // page; without one they are hidden and the receiver text is cleared, so wizardFinished
        // places no call.
        if (bundle != null && bundle.getString("phonenumber") != null) {
            f6_textview_receiver.setText(bundle.getString("phonenumber"));
            f6_textview_receiver.setVisibility(View.VISIBLE);
            f6_imageview_call.setVisibility(View.VISIBLE);
            f6_textview_receiver_label.setVisibility(View.VISIBLE);
        } else {
            f6_textview_receiver.setText("");
            f6_textview_receiver.setVisibility(View.GONE);
            f6_imageview_call.setVisibility(View.GONE);
            f6_textview_receiver_label.setVisibility(View.GONE);
        }

        TelephonyManager tMgr = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO code is looked up in the configuration; when no country matches, the
        // name from the communication control is used for both step two and the summary page.
        ConfigurationControl.Country cSIMCountry = getApp().mConfigurationControl.GetCountry(tMgr.getSimCountryIso());
        if (cSIMCountry != null) {
            f4_textview_simcard_country.setText(cSIMCountry.Name);
            f6_textview_sim_country.setText(cSIMCountry.Name);
        } else {
            f4_textview_simcard_country.setText(getApp().mCommunicationControl.GetSIMCountryName());
            f6_textview_sim_country.setText(getApp().mCommunicationControl.GetSIMCountryName());
        }

        // The calling country uses the same lookup with the network country ISO code, with the
        // same kind of fallback, for step three and the summary page.
        ConfigurationControl.Country cNetworkCountry = getApp().mConfigurationControl.GetCountry(tMgr.getNetworkCountryIso());
        if (cNetworkCountry != null) {
            f5_textview_calling_country.setText(cNetworkCountry.Name);
            f6_textview_call_country.setText(cNetworkCountry.Name);
        } else {
            f5_textview_calling_country.setText(getApp().mCommunicationControl.GetCallIsoCountryName());
            f6_textview_call_country.setText(getApp().mCommunicationControl.GetCallIsoCountryName());
        }

        // The denial object receives the reason when permission is refused, and the reason text
        // picks the intro message.
        UserControl.Denial denial = new UserControl.Denial();
        if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess, denial)) {
            f1_textview_how_description.setText(R.string.LayoutLocalAccess_HowMessage);
        } else {
            // Compares the reason with the "no phone country" text to pick the no-SIM message; any
            // other reason shows the general sorry message.
            if (getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(denial.YouCannotDoThatBecauseReason)) {
                f1_textview_how_description.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
            } else {
                f1_textview_how_description.setText(R.string.LayoutLocalAccess_HowMessageSorry);
            }
            // Hiding the start button keeps a user without the permission on the intro page.
            f1_button_next.setVisibility(View.GONE);
        }

        // The action bar title is set again on each resume from mTitle, which the constructor
        // sets.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onStart() {
        // Only calls through to BaseFragment; no extra start or stop work is done here.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /*
    ============= Overriding virtual methods of BaseFragment =============
    */
    /**
     * Call this method to register and override the broadcast receivers
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
	    // Adds no receivers of its own: it logs and then registers whatever BaseFragment
	    // registers.
	    solredor.MobileVoip.logging.Log.v("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");

        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /*
     * Start a local access call to the receiver number.
     */
    public void startLocalAccessCall() {
        // Start the call.
        getApp().mCommunicationControl.StartLocalAccessCall(getBaseActivity(), f6_textview_receiver.getText().toString(),"");
    }

    /**
     * Holds the wizard's ViewFlipper in a static field and moves it to a page named by Flip.
     */
    public static class Flipper {
        static ViewFlipper mVF;

        /**
         * Must run before any flipTo, or flipTo fails on a null flipper.
         */
        static void setViewFlipper(ViewFlipper vf) {
            mVF = vf;
        }

        public static void flipTo(Flip eFlipTo) {
            // Targets whose index is not below the flipper's child count are ignored; with six
            // children, LocalAccessOverview (6) does nothing.
            if (eFlipTo.getId() >= mVF.getChildCount()) {
                return;
            }

            // The current page is mapped back to a Flip; a child index outside 0 to 6 makes parse
            // throw InvalidParameterException.
            Flip currentFlip = Flip.parse(mVF.getDisplayedChild());
            // The difference between the two indexes decides how far to step: from Explained (1)
            // to Step2 (3) gives 2, so showNext runs twice; from Step1 (2) to Intro (0) gives -2,
            // so showPrevious runs twice; 0 leaves the page as it is.
            int iNrOfFlips = eFlipTo.getId() - currentFlip.getId();
            if (iNrOfFlips < 0) {
                for (int i = 0; i > iNrOfFlips; --i) {
                    mVF.showPrevious();
                }
            } else if (iNrOfFlips > 0) {
                for (int i = 0; i < iNrOfFlips; ++i) {
                    mVF.showNext();
                }
            }
        }

        /**
         * Each id must match the child index of its page in the flipper layout, because flipTo
         * counts its steps from these ids.
         */
        private enum Flip {
            LocalAccessSetupIntro(0),
            LocalAccessExplained(1),
            LocalAccessSetupStep1(2),
            LocalAccessSetupStep2(3),
            LocalAccessSetupStep3(4),
            LocalAccessSetupStep4(5),
            LocalAccessOverview(6)
            ;

            private final int id;

            Flip(int id) {
                this.id = id;
            }

            public int getId()  { return id; }
            /**
             * Turns a displayed-child index back into its Flip; the cases must match the ids given
             * to the constants above.
             */
            public static Flip parse(int id) {
                Flip flip = null; // Default
                switch(id) {
                    case 0:
                        flip = LocalAccessSetupIntro;
                        break;
                    case 1:
                        flip = LocalAccessExplained;
                        break;
                    case 2:
                        flip = LocalAccessSetupStep1;
                        break;
                    case 3:
                        flip = LocalAccessSetupStep2;
                        break;
                    case 4:
                        flip = LocalAccessSetupStep3;
                        break;
                    case 5:
                        flip = LocalAccessSetupStep4;
                        break;
                    case 6:
                        flip = LocalAccessOverview;
                        break;
                    default:
                        // Any index without a Flip constant throws instead of returning null,
                        // which flipTo would otherwise fail on.
                        throw new InvalidParameterException();
                }
                return flip;
            }
        }
    }

}
