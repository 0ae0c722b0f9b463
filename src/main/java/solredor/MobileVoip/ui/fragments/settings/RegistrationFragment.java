/*
 * Collects the details needed to create a new account with a chosen provider and hands them to the
 * user control's CreateMVUser call. The screen has a main pane with a list of provider labels and
 * a detail pane with the form fields for user name, password, email, country and phone. Picking a
 * list row copies that provider's brand, product and wxx product numbers into fields, and the
 * register button later sends them along with the form text. Broadcasts about the provider-list
 * state and the registration result drive one shared ProgressDialog and the result alerts. Form
 * state is written to the arguments bundle on pause and read back in onCreate; onResume then
 * refills the views from those fields, the telephony service and the cached provider list.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.AppUserControl;
import solredor.MobileVoip.controls.ConfigurationControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.providers.ProviderInfo;
import solredor.MobileVoip.providers.ProviderList;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Also acts as the token listener of the country field, so adding or removing a country token
 * updates mSelectedCountry and the phone prefix field in one place.
 */
public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<ConfigurationControl.Country>{
    /**
     * Layout inflated by onCreateView; it must contain every view id looked up there, except the
     * labels button, which is null-checked.
     */
    private static int layoutIds = R.layout.fragment_register_label;

    public static int getLayoutIds() {
        return layoutIds;
    }

    /**
     * The title set here is replaced by a string resource in onCreateView. The empty Bundle gives
     * saveInputValues a non-null arguments bundle to write into, since it writes nothing when
     * getArguments() returns null.
     */
    public RegistrationFragment(){
        super();
        mTitle= "Registration";
        setArguments(new Bundle());
    }

    /**
     * Null means the provider list has not been obtained yet. onResume fills it with
     * getAllProviders(true) only while it is null, and the Received state in setProviderList
     * replaces it with getAllProviders(false).
     */
    private ArrayList<UserControl.CProvider> mCacheProviderList = null;
    /**
     * Only set from restored state in the shown code; while true, showProgress(true) records
     * loading without opening the dialog, and back in portrait leads from the list to the form.
     */
    private boolean mDefaultWxxNumberIsSet = false;         // a default wxx number is set -> label list is not displayed
    private boolean mDisplayProviderHint = false;           // a hint must be shown when the provider list is displayed
    /**
     * Set by showProgress(true) and cleared only by clearProgress; the labels button and
     * onBackPressed check it to decide whether a loading dialog belongs on screen.
     */
    private boolean mLoadingProviders = false;
    /**
     * Null until a country token with a non-null prefix is added; checkParameters refuses to
     * register while it, or its Name, is null.
     */
    private ConfigurationControl.Country mSelectedCountry;
    /**
     * A value of -1 means no provider has been chosen. mWxxProduct is the key that
     * setSelectedProviderName uses to look the provider up again after a restore.
     */
    private int mBrand = -1, mProduct = -1, mWxxProduct = -1;
    /**
     * mLabel is the chosen provider's description, used for the header, analytics and the URL
     * builders; mUserName and mPhoneNumber only carry restored text that onResume writes back into
     * the fields.
     */
    private String mLabel = null, mUserName = null, mPhoneNumber = null;
    /**
     * Tells which pane is shown in portrait: true for the detail form, false for the provider
     * list; it is saved and restored so a rotation or restart keeps the same pane.
     */
    private Boolean m_bDetailIsVisible = false;

    private Button mButtonRegister, mButtonRates, mButtonLabels;
    private CheckBox mCheckboxPolicy;
    private TextView mTextViewHeader, mTextViewTerms, mTextViewPolicy;
    private CountryTextView mEditTextCountry;
    private EditText mEditTextPhoneNumber, mEditTextPhoneNumberPrefix, mEditTextUserName, mEditTextEmail, mEditTextPassword, mEditTextRepeatPassword ;
    private ProgressDialog mProgressBarWait;
    private ListView mListViewLabels;
    private View mMainPaneView, mDetailPaneView;

    /**
     * Attached to both password fields, so typing in either one re-checks the pair. The comparison
     * is exact and case-sensitive: "abc" against "abC" paints the repeat field in the incorrect
     * colour, and equal text restores the normal colour.
     */
    private TextWatcher mPasswordMatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            if (mEditTextPassword.getText().toString().compareTo(mEditTextRepeatPassword.getText().toString()) != 0) {
                mEditTextRepeatPassword.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentTextIncorrect));
            } else {
                mEditTextRepeatPassword.setTextColor(ContextCompat.getColor(getBaseActivity(), R.color.ContentText));
            }
        }
    };

    /**
     * On a first start the saved state is null and nothing is restored. On re-creation the values
     * are taken from the arguments bundle that saveInputValues filled, not from the
     * system-supplied bundle itself.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            savedInstanceState = getArguments();

        if (savedInstanceState != null)
            restoreInputValues(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.Trace(this, "onCreateView - Start");
        mTitle = getResources().getString(R.string.register_fragment_title);

        // Views are looked up and wired in order; the listeners below read fields such as
        // mTextViewHeader and mButtonRegister that are assigned later in this method, which works
        // because they only run after onCreateView returns.
        View view = inflater.inflate(getLayoutIds(), container, false);

        // An empty click listener makes the root view clickable, so taps on blank areas are
        // consumed here instead of passing through to whatever lies underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
            }
        });

        //Listview for showing labels
        mListViewLabels = view.findViewById(R.id.ListViewSelectLabel);
        mMainPaneView = view.findViewById(R.id.main_pane);
        mDetailPaneView = view.findViewById(R.id.detail_pane);
        // A row click makes that provider the current choice by copying its three numbers and its
        // description into the fields that the register button and the URL builders read.
        mListViewLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                UserControl.CProvider cProvider = mLabelAdapter.getItem(position);
                mBrand = cProvider.iBrand;
                mProduct = cProvider.iProduct;
                mWxxProduct = cProvider.iWxxProduct;
                mLabel = cProvider.sDescription;

                // The header and the analytics event are only updated for a non-empty label, so a
                // provider without a description is still selected but leaves the old title.
                if (mLabel != null && mLabel.compareToIgnoreCase("") != 0)
                {
                    mTextViewHeader.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), mLabel));
                    mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationLabelSelected), mLabel, 1L);

                }

                // Only portrait swaps from the list to the form; in other orientations the pane
                // visibility is left as the layout set it.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mMainPaneView.setVisibility(View.GONE);
                    mDetailPaneView.setVisibility(View.VISIBLE);
                    m_bDetailIsVisible = true;
                }
            }
        });

        //Header
        mTextViewHeader = view.findViewById(R.id.RegistrationTextViewHeader);

        //Fields
        mEditTextUserName = view.findViewById(R.id.RegistrationEditTextUserName);
        mEditTextPassword = view.findViewById(R.id.RegistrationEditTextPassword);
        mEditTextRepeatPassword = view.findViewById(R.id.RegistrationEditTextRepeatPassword);
        // The same watcher instance is added to both fields so that a change on either side
        // triggers the comparison.
        mEditTextPassword.addTextChangedListener(mPasswordMatcher);
        mEditTextRepeatPassword.addTextChangedListener(mPasswordMatcher);
        mEditTextEmail = view.findViewById(R.id.RegistrationEditTextEmail);

        // prefill user`s email address:
        mEditTextCountry = view.findViewById(R.id.textview_registration_country);
        Account[] accounts = AccountManager.get(getApp()).getAccountsByType("com.google");
        for (Account account : accounts) {
            Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(account.name);
            if (matcher.matches()) {
                mEditTextEmail.setText(account.name, TextView.BufferType.EDITABLE);
                break;
            }
        }

        // The country field holds at most one token with no duplicates, and a threshold of 1
        // starts suggestions after the first typed character.
        mEditTextCountry.allowCollapse(true);
        mEditTextCountry.allowDuplicates(false);
        mEditTextCountry.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEditTextCountry.setTokenLimit(1);
        mEditTextCountry.setTokenListener(this);
        mEditTextCountry.setThreshold(1);
        // Each text change sends the COUNTRY_CHANGED broadcast; the receiver registered in
        // registerBroadcastReceivers answers it by calling notifyDataSetChanged on this same
        // field.
        mEditTextCountry.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(iIntent);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // split phone number in prefix and number
        mEditTextPhoneNumberPrefix = view.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
        mEditTextPhoneNumber = view.findViewById(R.id.RegistrationEditTextPhoneNumber);

        //Terms and policy
        mCheckboxPolicy = view.findViewById(R.id.checkBoxTermsPolicy);
        // The register button is enabled only while the terms box is checked. On API 26 and later,
        // checking commits the pending autofill session and unchecking cancels it. Failures while
        // getting the services or hiding the keyboard are swallowed, so the button state still
        // follows the checkbox.
        mCheckboxPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AutofillManager afm = null;
                try {
                    // commit or cancel autofill depending on the checkbox state
                    if (Build.VERSION.SDK_INT >= 26) {
                        afm = requireContext().getSystemService(AutofillManager.class);
                    }

                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } catch (Exception e) {
                }

                if (mCheckboxPolicy.isChecked()) {
                    if (Build.VERSION.SDK_INT >= 26 && afm != null) {
                        afm.commit();
                    }

                    mButtonRegister.setEnabled(true);
                } else {
                    if (Build.VERSION.SDK_INT >= 26 && afm != null) {
                        afm.cancel();
                    }

                    mButtonRegister.setEnabled(false);
                }
            }
        });

        mTextViewTerms = view.findViewById(R.id.textViewTerms);
        // Both links pass the current label, which may still be null; openTermsOfUsePrivacyPolicy
        // falls back to a default label in that case.
        mTextViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsOfUsePrivacyPolicy(mLabel, false);
            }
        });

        mTextViewPolicy = view.findViewById(R.id.textViewPolicy);
        mTextViewPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsOfUsePrivacyPolicy(mLabel, true);
            }
        });

        //Buttons
        mButtonRegister = view.findViewById(R.id.RegistrationButtonRegister);
        // Nothing is sent unless checkParameters passes, which also guarantees mSelectedCountry is
        // non-null for the Iso read below. The waiting dialog opened afterwards stays up until the
        // registration broadcast reaches handleCreateNewUserResult, which clears it.
        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                if (checkParameters()) {

                    // Builds the number sent to the server. With prefix "+44" and number
                    // "7700900123" the result is "+447700900123"; a number that already starts
                    // with "+44" is sent unchanged, and an empty number stays empty. An empty
                    // prefix matches every number, so the number is then sent as typed.
                    String prefixedPhoneNumber;
                    if (mEditTextPhoneNumber.getText().toString().contentEquals("")) {
                        prefixedPhoneNumber = "";           // not fill in any number
                    } else if (mEditTextPhoneNumber.getText().toString().startsWith(mEditTextPhoneNumberPrefix.getText().toString())) {
                        prefixedPhoneNumber = mEditTextPhoneNumber.getText().toString(); // number already has a prefix
                    } else {
                        prefixedPhoneNumber = mEditTextPhoneNumberPrefix.getText().toString() + mEditTextPhoneNumber.getText().toString(); // add prefix to number
                    }

                    getApp().mUserControl.CreateMVUser(mWxxProduct, mProduct, mBrand, mEditTextUserName.getText().toString(),
                            mEditTextPassword.getText().toString(),
                            mSelectedCountry.Iso,
                            mEditTextEmail.getText().toString(),
                            prefixedPhoneNumber);
                    showProgress(false);
                }

            }
        });

        mButtonRates = view.findViewById(R.id.RegistrationButtonRates);
        // Without a label an alert asks for a provider. Otherwise three known labels map to fixed
        // addresses, two others use a .de or .net host, and any other label has its spaces removed
        // and becomes the host name with a .com ending, so "My Voip" gives the host part "MyVoip".
        // Both ways of failing to open the page show the same alert.
        mButtonRates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLabel != null) {
                    Uri url;
                    Intent myIntent;

                    if (mLabel.compareToIgnoreCase("discountvoip uk") == 0) {
                        url = Uri.parse("https://www.provider-alpha.example/rates");
                    } else if (mLabel.compareToIgnoreCase("voipcheapcom") == 0) {
                        url = Uri.parse("http://www.provider-beta.example/mobile_info/");
                    } else if (mLabel.compareToIgnoreCase("voipcheapuk") == 0) {
                        url = Uri.parse("http://www.provider-gamma.example/mobile_info/");
                    } else if (mLabel.compareToIgnoreCase("sparvoip") == 0) {
                        url = Uri.parse(String.format(Locale.US, "http://www.%s.de/mobile_info/", mLabel.replace(" ", "")));
                    } else if (mLabel.compareToIgnoreCase("nonoh") == 0) {
                        url = Uri.parse(String.format(Locale.US, "http://www.%s.net/mobile_info/", mLabel.replace(" ", "")));
                    } else {
                        url = Uri.parse(String.format(Locale.US, "http://www.%s.com/mobile_info/", mLabel.replace(" ", "")));
                    }

                    myIntent = new Intent("android.intent.action.VIEW", url);

                    if (BaseActivity.isIntentAvailable(getBaseActivity(), myIntent)) {
                        try {
                            mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationRates), mLabel, 1L);
                            getBaseActivity().startActivity(myIntent);
                        } catch (ActivityNotFoundException ex) {
                            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        }
                    } else
                        getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                } else
                    getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
        });

        // The labels button exists only in some layouts, hence the null check. It returns to the
        // list and, if a provider load is still running, brings back the loading dialog; otherwise
        // it shows the deferred provider hint.
        mButtonLabels = view.findViewById(R.id.RegistrationButtonLabels);
        if (mButtonLabels != null)
            mButtonLabels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMainPaneView.setVisibility(View.VISIBLE);
                    mDetailPaneView.setVisibility(View.GONE);
                    m_bDetailIsVisible = false;

                    if (mLoadingProviders)
                        showProgressLoadingProviders();
                    else if (mDisplayProviderHint)
                        showProviderHint();
                }
            });

        Debug.Trace(this, "onCreateView - End");
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The section up to myUnlock reads and updates the provider and registration state;
        // setProviderList brackets its work with the same myLock and myUnlock pair.
        CLock.getInstance().myLock();

        if (mWxxProduct == -1) {
            mWxxProduct = -1;
        }

        // The list is only fetched while no copy is cached; if none is available yet and the form
        // is not showing, the loading state is entered and the Received broadcast fills the list
        // later.
        if (mCacheProviderList == null) {
            mCacheProviderList = getApp().mUserControl.getAllProviders(true);
        }
        if (mCacheProviderList != null) {
            fillView(mCacheProviderList, getApp().mUserControl.GetFavoriteWxxProductNr());
        } else if (!m_bDetailIsVisible) {
            showProgress(true);
        }
        // Re-derives the header and the provider numbers from the restored mWxxProduct now that a
        // provider list may be available.
        setSelectedProviderName();

        // onPause dismissed the waiting dialog, so if a registration is still being created it is
        // reopened here and stays up until the result broadcast arrives.
        IUserAccount.RegistrationResult RegistrationResult = getApp().mUserControl.GetRegistrationState();
        if (RegistrationResult.mCreating) {
            showProgress(false);
        }

        CLock.getInstance().myUnlock();

        // The telephony work runs after the lock is released and inside a catch-all, so a failure
        // while prefilling only gets logged and does not abort onResume.
        try {
            TelephonyManager tMgr =(TelephonyManager) MobileApplication.instance.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tMgr != null){
                // Pre-set phone number
                if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
                    mEditTextPhoneNumber.setText(mPhoneNumber);
                } else {
                    boolean permission_granted = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (getBaseActivity() != null && ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                            Log.e("PERMISSION","[" + getClass().getName() + "] Start() -> We've not been granted the READ_PHONE_STATE");
                            permission_granted = false;
                        }
                    }

                    if (permission_granted) {
                        String lineNumber = tMgr.getLine1Number();
                        if (lineNumber != null && !lineNumber.isEmpty())
                            mEditTextPhoneNumber.setText(lineNumber);
                    }
                }

                // Removes a leading country prefix so the field shows only the local part: with
                // prefix "+49", "+491701234567" becomes "1701234567". With an empty prefix,
                // substring(0) leaves the text unchanged.
                if (mEditTextPhoneNumber.getText().toString().startsWith(mEditTextPhoneNumberPrefix.getText().toString())) {
                    mEditTextPhoneNumber.setText(mEditTextPhoneNumber.getText().toString().substring(mEditTextPhoneNumberPrefix.getText().toString().length()));
                }

                // pre-set country / area
                if (mSelectedCountry == null)
                {
                    String mCountryIsoLetters = tMgr.getSimCountryIso();
                    if (mCountryIsoLetters != null && !mCountryIsoLetters.contentEquals("")) {
                        mSelectedCountry = getApp().mConfigurationControl.GetCountry(mCountryIsoLetters);
                        if (mSelectedCountry != null) {
                            mEditTextCountry.addObject(mSelectedCountry);
                            onTokenAdded(mSelectedCountry);
                        }
                    }
                }
            }

            // set user name and or provider name
            if (mUserName != null && !mUserName.isEmpty()) {
                mEditTextUserName.setText(mUserName);
            }
            if (mLabel != null && !mLabel.isEmpty()) {
                mTextViewHeader.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), mLabel));
            }

            // display buttons depending on current display orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the pane flags decide what is shown; other orientations keep the
                // layout's visibility.
                setViewVisibility();
            }

        } catch (Throwable t) {
            Log.e("mobilevoip", "onCreate - Exception caught", t);
        }
    }

    /**
     * Shows exactly one pane according to m_bDetailIsVisible. When a default wxx number is set,
     * the labels button is hidden on the list and shown on the form; otherwise its visibility is
     * left untouched.
     */
    private void setViewVisibility() {
        if (mMainPaneView != null && mDetailPaneView != null) {
            if (!m_bDetailIsVisible) {
                mMainPaneView.setVisibility(View.VISIBLE);
                mDetailPaneView.setVisibility(View.GONE);

               if (mDefaultWxxNumberIsSet && mButtonLabels != null)
                    mButtonLabels.setVisibility(View.GONE);
            } else {
                mMainPaneView.setVisibility(View.GONE);
                mDetailPaneView.setVisibility(View.VISIBLE);

                if (mDefaultWxxNumberIsSet && mButtonLabels != null)
                    mButtonLabels.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks mWxxProduct up in the cached server list first and stops at the first match. Only when
     * that finds nothing is the local ProviderList scanned; that loop has no break, so the last
     * matching entry wins. With mWxxProduct at -1, only entries whose number is -1 can match.
     */
    private void setSelectedProviderName() {
        boolean bTryLocal = true;

        if (mCacheProviderList != null)
            for (UserControl.CProvider provider : mCacheProviderList) {
                if (provider.iWxxProduct == mWxxProduct) {
                    mBrand = provider.iBrand;
                    mProduct = provider.iProduct;
                    mWxxProduct = provider.iWxxProduct;
                    mLabel = provider.sDescription;

                    bTryLocal = false;
                    break;
                }
            }

        if (bTryLocal) {
            ArrayList<ProviderInfo> alProvider = ProviderList.getInstance().getProviderList();

            for (ProviderInfo provider : alProvider) {
                if (provider.getWxxProductNr() == mWxxProduct) {
                    mBrand = provider.getBrandNr();
                    mProduct = provider.getProductNr();
                    mWxxProduct = provider.getWxxProductNr();
                    mLabel = provider.getProviderName();
                }
            }
        }

        if (mLabel != null && mLabel.compareToIgnoreCase("") != 0) {
            mTextViewHeader.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), mLabel));
        }
    }

    /**
     * clearProgress both closes the dialog and ends the loading state, whereas hideProgress alone
     * keeps mLoadingProviders so the dialog can be shown again later.
     */
    private void clearProgress() {
        hideProgress();

        mLoadingProviders = false;
    }

    /**
     * Dropping the reference after dismissing makes the next show call build a fresh dialog rather
     * than reuse a dismissed one.
     */
    private void hideProgress() {
        if (mProgressBarWait != null) {
            if (mProgressBarWait.isShowing())
                mProgressBarWait.dismiss();

            mProgressBarWait = null;
        }
    }

    /**
     * With true, this only marks the provider load and shows the loading dialog while the list is
     * in use, that is when no default wxx number is set. With false it shows the registration wait
     * dialog. Both paths share mProgressBarWait, so an open loading dialog is reused and just gets
     * its message switched.
     */
    private void showProgress(boolean bRetrieveLabelList) {
        if (bRetrieveLabelList) {
            mLoadingProviders = true;

            if (!mDefaultWxxNumberIsSet)
                showProgressLoadingProviders();
        } else {
            if (mProgressBarWait == null) {
                mProgressBarWait = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                mProgressBarWait.setTitle(getBaseResources().getString(R.string.hello));
                mProgressBarWait.setMessage(getBaseResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
                mProgressBarWait.setIndeterminate(true);
                mProgressBarWait.setCancelable(true);
                mProgressBarWait.setCanceledOnTouchOutside(false);
                mProgressBarWait.show();
            }

            if (!mProgressBarWait.isShowing()) {
                mProgressBarWait.show();
            }

            mProgressBarWait.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
        }
    }

    /**
     * Same build-or-reuse pattern as the registration branch of showProgress, but it sets the
     * provider-loading message; the message is set again at the end so that a reused dialog shows
     * the right text.
     */
    private void showProgressLoadingProviders() {
        if (mProgressBarWait == null) {
            mProgressBarWait = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            mProgressBarWait.setTitle(getBaseResources().getString(R.string.hello));
            mProgressBarWait.setMessage(getBaseResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
            mProgressBarWait.setIndeterminate(true);
            mProgressBarWait.setCancelable(true);
            mProgressBarWait.setCanceledOnTouchOutside(false);
            mProgressBarWait.show();
        }

        if (!mProgressBarWait.isShowing())
            mProgressBarWait.show();

        mProgressBarWait.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
    }

    /**
     * A new adapter is built on every call so that the section letters, which the adapter computes
     * once in its constructor, match the current list and favourite.
     */
    private void fillView(ArrayList<UserControl.CProvider> providerList, int iFavoriteWxxProductNr) {
        if (providerList != null) {
            mLabelAdapter = new RegistrationFragment.LabelAdapter(getApp(), R.layout.listview_row_provider_item, providerList, iFavoriteWxxProductNr);
            mListViewLabels.setAdapter(mLabelAdapter);
            mLabelAdapter.notifyDataSetChanged();
        } else {
            mListViewLabels.setAdapter(null);
        }
    }

    /**
     * Stops any running provider download and closes the dialog before saving, because onResume
     * restarts the load and reopens the dialog if the state still needs it.
     */
    @Override
    public void onPause(){
        super.onPause();
        getApp().mUserControl.CancelGetProviderList();
        hideProgress();
        saveInputValues();
    }

    /**
     * The values go into the fragment's arguments bundle, not into saveState; onCreate reads them
     * back from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);
        saveInputValues();
    }

    /**
     * If any field of the form has focus, the detail pane is marked visible so that a restore
     * returns to the form. The keys must match those read in restoreInputValues. Password and
     * email fields are not written, and the phone number is stored as the field shows it, which
     * after onResume may lack the prefix.
     */
    private void saveInputValues()
    {
        Bundle saveState = getArguments();

        if (saveState != null) {
            if (mTextViewHeader.hasFocus() ||
                    mEditTextUserName.hasFocus() ||
                    mEditTextPassword.hasFocus() ||
                    mEditTextRepeatPassword.hasFocus() ||
                    mEditTextPhoneNumberPrefix.hasFocus() ||
                    mEditTextEmail.hasFocus() ||
                    mEditTextPhoneNumber.hasFocus() ||
                    mEditTextCountry.hasFocus())
                m_bDetailIsVisible = true;

            saveState.putBoolean("DetailVisible", m_bDetailIsVisible);
            saveState.putInt("Brand", mBrand);
            saveState.putInt("Product", mProduct);
            saveState.putInt("WxxProduct", mWxxProduct);
            saveState.putString("Label", mLabel);
            saveState.putString("UserName", mEditTextUserName.getText().toString());
            saveState.putString("PhoneNumber", mEditTextPhoneNumber.getText().toString());
            saveState.putSerializable("Country", mSelectedCountry);
            saveState.putBoolean("DefaultWxxSet", mDefaultWxxNumberIsSet);
            saveState.putBoolean("DisplayProviderHint", mDisplayProviderHint);
        }
    }

    /**
     * Defaults on missing keys: DetailVisible is false and WxxProduct is -1, but Brand and Product
     * become 0 and the strings and the country become null.
     */
    private void restoreInputValues(final Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            m_bDetailIsVisible = savedInstanceState.getBoolean("DetailVisible", false);
            mBrand = savedInstanceState.getInt("Brand");
            mProduct = savedInstanceState.getInt("Product");
            mWxxProduct = savedInstanceState.getInt("WxxProduct", -1);
            mLabel = savedInstanceState.getString("Label");
            mUserName = savedInstanceState.getString("UserName");
            mPhoneNumber = savedInstanceState.getString("PhoneNumber");
            mSelectedCountry = (ConfigurationControl.Country) savedInstanceState.getSerializable("Country");
            mDefaultWxxNumberIsSet = savedInstanceState.getBoolean("DefaultWxxSet");
            mDisplayProviderHint = savedInstanceState.getBoolean("DisplayProviderHint");
        }
    }

    /**
     * Subscribes to three broadcasts: provider-list progress, the account creation result, and the
     * country change that the country field's text watcher sends itself.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                setProviderList(intent);
            }
        });

        broadcastSubscription.Add("solredor.Scydo.BroadCastId.REGISTRATION", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                // Missing extras default to failure, error code 0 and null texts, so a bare intent
                // is handled as a failed registration.
                boolean bRegistrationResult = intent.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
                int iRegistrationError = intent.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
                String sRegistrationErrorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String sRegistrationErrorHeader = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");

                handleCreateNewUserResult(bRegistrationResult, iRegistrationError, sRegistrationErrorString, sRegistrationErrorHeader);
            }
        });

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                mEditTextCountry.notifyDataSetChanged();
            }
        });
    }



    private boolean checkParameters()
    {
        if (mLabel == null || mLabel.length() == 0) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mEditTextUserName.getText().toString().length() == 0) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mEditTextUserName.getText().toString().length() < 4) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mEditTextUserName.getText().toString().length() > 39) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mEditTextPassword.getText().toString().length() == 0) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mEditTextPassword.getText().toString().compareTo(mEditTextRepeatPassword.getText().toString()) != 0) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mEditTextEmail.getText().toString().length() == 0) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (!mEditTextEmail.getText().toString().contains("@") || !mEditTextEmail.getText().toString().contains(".")) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mSelectedCountry == null || mSelectedCountry.Name == null) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_SelectYourCountryToast), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else if (mCheckboxPolicy != null && !mCheckboxPolicy.isChecked()) {
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Global_DialogTitleWarning), getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy), new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Assigned by fillView; the list's item click listener reads the chosen row from it, so a
     * click is only meaningful once fillView has run.
     */
    private LabelAdapter mLabelAdapter;

    /**
     * Shows provider rows with an index letter above the first row of each section. The sections
     * are computed once in the constructor and stored by position in letterLabels.
     */
    public class LabelAdapter extends ArrayAdapter<UserControl.CProvider> {
        private String lastLetterLabel = null;
        private String currentLetter = null;
        int pos = 0;

        HashMap<Integer, String> letterLabels = new HashMap<>();
        private int rowResourceId;
        private List<UserControl.CProvider> mProviderList;

        /**
         * A section starts whenever the current letter differs, ignoring case, from the previous
         * one, and the favourite provider gets "*" instead. With "Alpha", "apex", "Beta" and no
         * favourite the map is {0:"A", 2:"B"}; with "Alpha" as favourite followed by "Beta" and
         * "Bravo" it is {0:"*", 1:"B"}. Null providers are skipped without advancing pos.
         */
        public LabelAdapter(Context context, int rowResourceId, List<UserControl.CProvider> objects, int iFavoriteWxxProductNr) {
            super(context, rowResourceId, objects);
            this.rowResourceId = rowResourceId;
            mProviderList = objects;

            for (UserControl.CProvider provider : objects) {
                if (provider != null && provider.toString() != null) {
                    if (provider.iWxxProduct == iFavoriteWxxProductNr)
                        currentLetter = "*";
                    else
                        currentLetter = provider.toString().substring(0, 1);

                    if (lastLetterLabel == null || lastLetterLabel.compareToIgnoreCase(currentLetter) != 0) {
                        letterLabels.put(pos, currentLetter);
                        lastLetterLabel = currentLetter;
                    }

                    pos++;
                }
            }
        }

        /**
         * Reads from the list reference passed to the constructor, so the row indices are the same
         * ones the section map uses.
         */
        @Override
        public UserControl.CProvider getItem(int index) {
            return mProviderList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Appends to the backing list only; it neither notifies the view nor recomputes
         * letterLabels.
         */
        public void addProvider(UserControl.CProvider provider) {
            mProviderList.add(provider);
        }

        /**
         * Row views are recycled, so both branches must set the letter and the separator
         * visibility; otherwise a recycled header row would keep showing its old letter. The
         * stored letter is upper-cased when shown.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                view = inflater.inflate(rowResourceId, null);
            }

            View vProviderLine = view.findViewById(R.id.ProviderLine);

            TextView tvName = view.findViewById(R.id.TextViewProviderName);
            TextView tvLetter = view.findViewById(R.id.TextViewIndexLetter);

            UserControl.CProvider provider = getItem(position);

            if (provider != null) {
                tvName.setText(provider.sDescription);

                // show letter labels
                if (letterLabels.containsKey(position) && letterLabels.get(position) != null) {
                    tvLetter.setVisibility(View.VISIBLE);
                    vProviderLine.setVisibility(View.VISIBLE);

                    tvLetter.setText(letterLabels.get(position).toUpperCase());
                } else {
                    tvLetter.setVisibility(View.GONE);
                    vProviderLine.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Ends any progress state first. Analytics uses the current activity, or else the previous
     * one, and is skipped if both are null. On success the activity result is set to OK, a success
     * alert is shown (with a buy-credit button when that permission is allowed), and this fragment
     * is removed. On failure an event is logged and the server's header and message are shown.
     */
    void handleCreateNewUserResult(boolean bRegistrationResult, int iRegistrationError, String sRegistrationErrorString, String sRegistrationErrorHeader) {
        clearProgress();

        BaseActivity activity;

        if (BaseActivity.currentActivity != null) {
            activity = BaseActivity.currentActivity;
        } else {
            activity = BaseActivity.previousActivity;
        }

        if (bRegistrationResult) {
            getActivity().setResult(Activity.RESULT_OK);

            getApp().mCommunicationControl.userHasBeenWarnedAboutCallingWithoutCallerId(false);
            final AppUserControl userControl = getApp().mUserControl;

            if (activity != null) {
                mTracker.sendEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                mTracker.sendEvent(activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk));
            }

            if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)) {
                final BaseActivity activity2 = activity;

                getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), mEditTextUserName.getText(), mLabel), new UserControl.Alert.Button(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Buying credit only starts if the new account is logged on by the time
                        // the button is pressed; otherwise the click does nothing.
                        if (userControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                            if (activity2 != null) {
                                mTracker.sendEvent(activity2.getResources().getString(R.string.AnalyticsCategories_Registration), activity2.getResources().getString(R.string.AnalyticsEventAction_BuyCredit), activity2.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                            }

                            CLock.getInstance().myLock();
                            userControl.StartBuyCredit();
                            CLock.getInstance().myUnlock();
                        }
                    }
                }), new UserControl.Alert.Button(getResources().getString(R.string.close), null));
            } else {
                getApp().mUserControl.ShowAlertDialog(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle), String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), mEditTextUserName.getText(), mLabel), new UserControl.Alert.Button("Ok", null), null);
            }

            getBaseActivity().removeMainFragment(getFragmentTag());
        } else {
            // Records the server message with its code, for example "Create result: name taken
            // (3)".
            EventDbs.instance.Add(EventDbs.EventType.Creation, String.format(Locale.US, "Create result: %s (%d)", sRegistrationErrorString, iRegistrationError));

            if (activity != null) {
                mTracker.sendEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                mTracker.sendEvent(activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration), activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk));
            }

            getApp().mUserControl.ShowAlertDialog(sRegistrationErrorHeader, sRegistrationErrorString, new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), null), null);
        }
    }

    /**
     * Sets the prefix field to "+" and the country's prefix, so prefix "44" gives "+44". A country
     * without a prefix is rejected by clearing mSelectedCountry, which makes checkParameters ask
     * for a country; the prefix field then keeps its previous text.
     */
    @Override
    public void onTokenAdded(ConfigurationControl.Country token) {
        mSelectedCountry = token;
        if (token.Prefix != null) {
            mEditTextPhoneNumberPrefix.setText("+" + mSelectedCountry.Prefix);
        } else {
            mSelectedCountry = null;
        }
    }

    /**
     * Clears both the selection and the prefix so that no stale prefix is prepended when
     * registering.
     */
    @Override
    public void onTokenRemoved(ConfigurationControl.Country token) {
        mSelectedCountry = null;
        mEditTextPhoneNumberPrefix.setText("");
    }

    /**
     * Only handles back in portrait and returns true when it switched panes. With a default wxx
     * number, back from the list goes to the form and hides the loading dialog but keeps the
     * loading flag. Without one, back from the form returns to the list and repeats the provider
     * hint if one is pending. All other cases return false and leave back to the caller.
     */
    @Override
    public boolean onBackPressed() {
        Boolean done = false;
        // In portrait, switch between the provider list and the detail pane
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mDefaultWxxNumberIsSet) {
                if (!m_bDetailIsVisible) {
                    if (mLoadingProviders) {
                        hideProgress();
                    }
                    mMainPaneView.setVisibility(View.GONE);
                    mDetailPaneView.setVisibility(View.VISIBLE);
                    m_bDetailIsVisible = true;

                    done = true;
                }
            } else {
                if (m_bDetailIsVisible) {
                    mMainPaneView.setVisibility(View.VISIBLE);
                    mDetailPaneView.setVisibility(View.GONE);
                    m_bDetailIsVisible = false;
                    if (mDisplayProviderHint)
                        showProviderHint();

                    done = true;
                }
            }
        }

        return done;
    }

    /**
     * The help text is formatted with the application name, and its only button is passed in the
     * second button slot with the first left null.
     */
    private void showProviderHint() {
        String hintHeader = getResources().getString(R.string.RegistrationActivity_Hint);
        String hintText = getResources().getString(R.string.RegistrationActivity_ProviderHelp);
        String appName = getApp().getApplicationName();

        hintText = String.format(hintText, appName);
        String alertOkText = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);

        getApp().mUserControl.ShowAlertDialog(hintHeader, hintText, null, new UserControl.Alert.Button(alertOkText, null));
    }

    /**
     * The state comes from an int extra, with -1 when it is missing. Receiving enters the loading
     * state, Idle ends it, and Received ends it, reloads the list and refills the view. The
     * provider hint is shown at once when the list is in use; otherwise it is kept for later and
     * the selected provider is looked up again in the new list.
     */
    public void setProviderList(Intent intent) {
        CLock.getInstance().myLock();

        UserControl.EProviderListState eProviderListState = UserControl.EProviderListState.parse(intent.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1));

        switch (eProviderListState) {
            case Idle:
                clearProgress();
                break;
            case Receiving:                   // loading provider list
                showProgress(true);
                break;
            case Received:                   // finished loading provider list
                clearProgress();

                mCacheProviderList = getApp().mUserControl.getAllProviders(false);
                if (mCacheProviderList != null) {
                    fillView(mCacheProviderList, getApp().mUserControl.GetFavoriteWxxProductNr());
                    if (!mDefaultWxxNumberIsSet) {
                        showProviderHint();
                    }
                    else { // will be displayed later
                        mDisplayProviderHint = true;
                        setSelectedProviderName();
                    }
                }
                break;
            default:
                break;
        }

        CLock.getInstance().myUnlock();
    }

    /**
     * A null or empty label becomes "defaultlabel", which getUrlString turns into a .com host of
     * that name; "privacy" or "terms_of_use" is appended after the trailing slash. The analytics
     * event is sent before the page is opened, and either way of failing to open it shows the same
     * warning toast near the top.
     */
    private void openTermsOfUsePrivacyPolicy(String label, boolean bPolicy) {
        if (label == null || (label != null && label.isEmpty()))
            label = "defaultlabel"; // if no provider was selected, take the default
        Uri url;
        String sUrl = getUrlString(label);
        Intent myIntent;

        if (bPolicy) {
            url = Uri.parse(sUrl + "privacy");
            mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy), label, 1L);
        } else {
            url = Uri.parse(sUrl + "terms_of_use");
            mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationTermOfUse), label, 1L);
        }

        myIntent = new Intent("android.intent.action.VIEW", url);

        if (BaseActivity.isIntentAvailable(getBaseActivity(), myIntent)) {
            try {
                startActivity(myIntent);
            } catch (ActivityNotFoundException ex) {
                Toast toast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        }
        else {
            Toast toast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    /**
     * Uses the same label mapping as the rates button but with https and the site root, and it
     * always ends in "/" so callers can append a path. A label such as "My Voip" loses its spaces
     * and becomes the host part "MyVoip" with a .com ending.
     */
    private String getUrlString(String label) {
        String sUrl;

        if (label.compareToIgnoreCase("discountvoip uk") == 0) {
            sUrl = "https://www.provider-alpha.example/";
        } else if (label.compareToIgnoreCase("voipcheapcom") == 0) {
            sUrl = "https://www.provider-beta.example/";
        } else if (label.compareToIgnoreCase("voipcheapuk") == 0) {
            sUrl = "https://www.provider-gamma.example/";
        } else if (label.compareToIgnoreCase("sparvoip") == 0) {
            sUrl = String.format(Locale.US, "https://www.%s.de/", label.replace(" ", ""));
        } else if (label.compareToIgnoreCase("nonoh") == 0) {
            sUrl = String.format(Locale.US, "https://www.%s.net/", label.replace(" ", ""));
        } else {
            sUrl = String.format(Locale.US, "https://www.%s.com/", label.replace(" ", ""));
        }
        return sUrl;
    }
}
