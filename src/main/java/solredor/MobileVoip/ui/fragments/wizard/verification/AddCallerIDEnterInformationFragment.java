/*
 * Collects a caller-ID phone number, its country and a number type, and hands them to the parent
 * wizard fragment for verification. The country comes from a country view that holds a single
 * token, and the prefix field shows that country's dialing prefix. On resume the fragment either
 * refills the form from the parent's stored number after a failed verification, or preselects a
 * country from the SIM or the account. The verify button checks, in order, the country, the
 * number, duplicates and the type before it passes the data to the parent. The parent reference
 * comes from setParent or onAttach and is cleared in onDetach.
 */
package solredor.MobileVoip.ui.fragments.wizard.verification;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.ConfigurationControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class AddCallerIDEnterInformationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigurationControl.Country>{
    private EditText mEditTextPhoneNumber;
    /**
     * Holds "+" followed by the selected country's prefix; onTokenAdded sets it and onTokenRemoved
     * empties it, and verify puts its text in front of the typed number.
     */
    private EditText mTextViewPrefix;
    private CountryTextView mEditTextCountry;
    private Button mButtonVerify;
    private Button mButtonMoreinfo;
    /**
     * Set by onTokenAdded, cleared by onTokenRemoved; verify refuses to continue while it is null,
     * and onResume only guesses a country while it is null.
     */
    private ConfigurationControl.Country mSelectedCountry;
    private VerificationWizardDetailFragment mParent = null;
    private ArrayAdapter<CharSequence> mTypeAdapter;
    private Spinner mSpinnerType;
    /**
     * Local part and country split out of the parent's number by deinternationaliseNumber, used by
     * onResume to refill the form.
     */
    private String m_sParsedPhoneNumber = null;
    private ConfigurationControl.Country m_cParsedCountry = null;
    /**
     * Set from outside through setVerificationFailed; onResume reads it and resets it, so the form
     * is refilled at most once per failure.
     */
    private boolean m_bVerificationFailed = false;

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutIds(), container, false);


        mEditTextPhoneNumber = (EditText) view.findViewById(R.id.phone_number);
        mTextViewPrefix = (EditText) view.findViewById(R.id.CallerIDPhoneNumberPrefix);
        mButtonVerify = (Button) view.findViewById(R.id.button_verify);
        mButtonMoreinfo = (Button) view.findViewById(R.id.button_moreinfo);
        mSpinnerType = (Spinner) view.findViewById(R.id.spinner_callerid_type);
        mEditTextCountry = (CountryTextView) view.findViewById(R.id.textview_callerid_country);

        mEditTextPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mTypeAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.type_array, R.layout.dropdown_item);
        mSpinnerType.setAdapter(mTypeAdapter);
        mSpinnerType.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);

        mEditTextCountry.allowCollapse(true);
        mEditTextCountry.allowDuplicates(false);
        mEditTextCountry.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // With a limit of one token and no duplicates, the view holds at most one country at a
        // time, which mSelectedCountry mirrors through the token callbacks.
        mEditTextCountry.setTokenLimit(1);
        mEditTextCountry.setTokenListener(this);
        mEditTextCountry.setThreshold(1);
        mEditTextCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each text change goes out as an app broadcast; the receiver registered in
                // registerBroadcastReceivers answers it by refreshing the country view's data.
                Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(iIntent);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and each failure shows its own toast and stops:
                // country, non-empty number, verified duplicate, then type.
                if (mSelectedCountry != null) {
                    String sPhoneNumber = mEditTextPhoneNumber.getText().toString();

                    if (sPhoneNumber != null && !sPhoneNumber.isEmpty()) {

                        // We default select "no preferred type".
                        UserAccount.PhoneNumberType ePhoneNumberType = UserAccount.PhoneNumberType.Unspecified;

                        // Builds the full number from the prefix field, e.g. "+31" and "612345678"
                        // give "+31612345678"; this combined string is what the duplicate check
                        // and the parent receive.
                        sPhoneNumber = mTextViewPrefix.getText().toString() + sPhoneNumber;

                        UserAccount.PhoneNumberInfo info = getApp().mUserControl.GetPhoneNumberInfo();

                        // Check duplicate
                        for (UserAccount.PhoneVerifyInfo nr : info.phoneVerifyInfoList) {
                            // Only an exact string match with an entry already marked verified
                            // blocks the request; an unverified entry with the same number lets
                            // verification go ahead again.
                            if (nr.phoneInfo.phoneNr.compareTo(sPhoneNumber) == 0 && nr.verified) {
                                getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDuplicatePhoneNumber), Toast.LENGTH_LONG, Gravity.CENTER);
                                return;
                            }
                        }


                        boolean bTypeSelected = mSpinnerType.getSelectedItem() != null;
                        if (bTypeSelected) {
                            // The spinner text must equal a PhoneNumberType constant name, as
                            // Enum.valueOf throws IllegalArgumentException for any other text.
                            ePhoneNumberType = UserAccount.PhoneNumberType.valueOf(mSpinnerType.getSelectedItem().toString());

                            // Tell analytics what action we take.
                            mTracker.sendEvent(
                                    getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerify),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                            // The parent receives the full number and the prefix separately, and
                            // verificationSelectMethod moves the wizard on to choosing a
                            // verification method.
                            mParent.setPhoneNumber(sPhoneNumber,mTextViewPrefix.getText().toString());
                            mParent.setPhoneNumberType(ePhoneNumberType);
                            mParent.verificationSelectMethod();

                        } else {
                            getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersSelectAType), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } else {
                        getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPhoneNumber), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                } else {
                    getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.RegistrationActivity_SelectYourbeforeVerification), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        });
        mButtonMoreinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics
                mTracker.sendEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActInfo),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // Lock from here
                CLock.getInstance().myLock();
                // The finally block releases the lock even if reading the account info or showing
                // the dialog throws.
                try {
                    getApp().mUserControl.ShowAlertDialog(
                            getBaseResources().getString(R.string.RegistrationActivity_Moreinfo),
                            String.format(Locale.US, getBaseResources().getString(R.string.CruPhoneActivity_PhonenumberFormatLong), getApp().mUserControl.GetCurrentAccountInfo().sUserName),
                            new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }),
                            null
                    );
                } finally {
                    CLock.getInstance().myUnlock();
                }

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(m_bVerificationFailed)
        {
            m_bVerificationFailed = false;

            // Only runs after a failed verification: the parent's last number is split back into
            // country and local part, and the fields are refilled only if the split and the
            // parent's type are both present.
            deinternationaliseNumber();
            if (m_sParsedPhoneNumber != null && !m_sParsedPhoneNumber.isEmpty() && m_cParsedCountry != null && mParent.getPhoneNumberType() != null) {


                // Restores the type the parent kept for the failed attempt by finding the spinner
                // item whose text matches it.
                mSpinnerType.setSelection(getSpinnerItemIndex(mSpinnerType, mParent.getPhoneNumberType().toString()));

                mEditTextPhoneNumber.setText(m_sParsedPhoneNumber);

                // Adding the token fires onTokenAdded through the token listener, which sets the
                // prefix field and mSelectedCountry.
                mEditTextCountry.addObject(m_cParsedCountry);

            }
        }

        try {
            TelephonyManager tMgr = (TelephonyManager)
                    MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // A country is guessed only when none is selected, so a country restored above or
            // chosen by the user is kept.
            if (tMgr != null && mSelectedCountry == null) {

                String mCountryIsoLetters = tMgr.getSimCountryIso();

                // The SIM's ISO country letters are used first; an empty result falls back to the
                // numeric country code of the current account, which is read under the shared
                // lock.
                if (mCountryIsoLetters != null && !mCountryIsoLetters.contentEquals("")) {
                    mSelectedCountry = getApp().mConfigurationControl.GetCountry(mCountryIsoLetters);
                } else {

                    CLock.getInstance().myLock();
                    int iCountryCode = UserAccount.getInstance().GetCurrentCountryCode();
                    CLock.getInstance().myUnlock();
                    mSelectedCountry = getApp().mConfigurationControl.GetCountry(iCountryCode);
                }

                if (mSelectedCountry != null) {
                    mEditTextCountry.addObject(mSelectedCountry);
                    // Called directly so the prefix field and mSelectedCountry are set at once for
                    // the guessed country.
                    onTokenAdded(mSelectedCountry);
                }
            }

        } catch (Throwable t) {
            Log.e("mobilevoip", "onCreate - Exception caught", t);

        }

    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                mEditTextCountry.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onTokenAdded(ConfigurationControl.Country token) {

        this.mSelectedCountry = token;
        // A country without a prefix is not kept as a selection, so verify will ask for a country
        // even though the token is still shown.
        if (mSelectedCountry.Prefix != null) {
            this.mTextViewPrefix.setText("+" + mSelectedCountry.Prefix);
            // Removes focus from the country view after a valid choice.
            this.mEditTextCountry.clearFocus();
        } else
            mSelectedCountry = null;

    }

    @Override
    public void onTokenRemoved(ConfigurationControl.Country token) {
        mSelectedCountry = null;
        this.mTextViewPrefix.setText("");

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A parent set earlier through setParent is kept; otherwise the enclosing fragment is
        // used, which must be a VerificationWizardDetailFragment or the cast throws.
        if (mParent == null)
            mParent = (VerificationWizardDetailFragment) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mParent = null;
    }

    // Splits the parent's international number into the longest matching country prefix and the local number.
    private void deinternationaliseNumber()
    {
        if(mParent != null  && mParent.getPhoneNumber()!= null && !mParent.getPhoneNumber().isEmpty())
        {
        // Drops the plus sign and normalizes the number so it can be compared digit by digit
        // against the country prefixes, which are stored without a plus.
        String sPhoneNumber = PhoneNumberUtils.normalizeNumber(mParent.getPhoneNumber().replace("+",""));
        ArrayList<ConfigurationControl.Country> lstCountry = (ArrayList) getApp().mConfigurationControl.GetCountryList();
        ConfigurationControl.Country cBestMatch = null;
        // Keeps the longest prefix that starts the number: for "12345" with prefixes "1" and "12",
        // "12" wins and the local part is "345"; among prefixes of equal length the first in list
        // order stays.
        for(ConfigurationControl.Country cCountry : lstCountry)
        {
            if(sPhoneNumber.startsWith(cCountry.Prefix))
            {
                if(cBestMatch == null)
                    cBestMatch = cCountry;
                else if(cBestMatch.Prefix.length() < cCountry.Prefix.length())
                    cBestMatch = cCountry;
            }
        }
        // With no matching prefix the parsed fields keep their earlier values, so onResume may
        // refill from an older split.
        if(cBestMatch != null)
        {
            m_sParsedPhoneNumber = sPhoneNumber.substring(cBestMatch.Prefix.length());
            m_cParsedCountry = cBestMatch;
        }
        }
    }
    /**
     * Set by the wizard before this fragment resumes again, so onResume knows to refill the form
     * from the parent's number.
     */
    public void setVerificationFailed(boolean bVerificationFailed)
    {
        m_bVerificationFailed = bVerificationFailed;
    }
    /**
     * Lets the owner supply the parent before attach; onAttach then keeps this reference instead
     * of looking up the parent fragment.
     */
    public void setParent(VerificationWizardDetailFragment parent)
    {
        mParent = parent;
    }
}
