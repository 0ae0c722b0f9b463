/*
 * Shows a credit-purchase screen for one payment method chosen through newInstance, and fills a
 * product dropdown from the allowed payment methods held in the app's phone data. Picking a
 * product asks Payment for a cost calculation. That result comes back as a broadcast and fills the
 * amount, fee, VAT and total rows, which requestPayment later reads back as the price. Google Pay
 * first opens the Google Pay sheet and passes its token to Payment.StartPaymentGooglePay, while
 * the other methods call Payment.StartPayment directly. The PAYMENT_START_PAYMENT_REDIRECT handler
 * then POSTs into the embedded WebView, whose client stops at URLs containing "PaymentResult=" and
 * shows the result in a dialog; m_GoolePayResultFinished, shared by the client callbacks and
 * IGetUrlSuccess, decides which branch handles each page.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;
import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentError;
import GarleLin.Payment.PaymentMethod;
import GarleLin.Payment.PaymentRedirectParameters;
import GarleLin.Payment.PaymentStatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.AppUserControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.services.GooglePay;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Fragment that also receives URLs through UserControl.IGetUrl and loads them into the same
 * WebView used for payment redirects.
 */
public class GooglePayFragment extends BaseFragment implements UserControl.IGetUrl {

    /**
     * Bundle key under which newInstance stores the payment method id that onCreate parses back.
     */
    private static final String ARG_PARAM_PAYMENT_METHOD = "PaymentMethod";

    private WebViewClient m_WebViewClient;
    private WebView m_WebView;
    /**
     * While true, onPageStarted handles a "PaymentResult=" URL in its first branch. Any other page
     * start, and each new URL accepted by IGetUrlSuccess, sets it to false. That makes
     * shouldOverrideUrlLoading block "buy_credit" URLs and lets onPageFinished show "Transaction"
     * pages.
     */
    private boolean m_GoolePayResultFinished = true;
    /**
     * System.nanoTime() of the last URL accepted by IGetUrlSuccess, reset to 0 by IGetUrlFailed.
     */
    private long m_LastUrlTime = 0;

    private TableRow mNoPaymentMethodHolder;
    private TableRow mPaymentMethodHolder;
    private TextView mPaymentMethodValue;
    private ImageView mPaymentMethodIcon;
    /**
     * Method parsed from the fragment arguments; onCreateView dereferences it without a check, so
     * the fragment has to be built with newInstance.
     */
    private PaymentMethod mPaymentMethodParameter;

    /**
     * Replaced as a whole by the list from mPhoneDataControl whenever that list is non-null.
     */
    private ArrayList<PaymentAllowedMethod> mAllowedPaymentsMethods = new ArrayList<>();
    private TextView mGooglePayStatusText;
    private TextView mGooglePayToken;
    /**
     * Gateway name and merchant id copied from the matching allowed-method entry and passed into
     * the Google Pay payment data request.
     */
    private String mPaymentGatewayName;
    private String mPaymentGatewayMerchantId;
    private TextInputLayout mGooglePayDropdownHandler;
    private AutoCompleteTextView mGooglePayProductList;
    /**
     * Created in onCreate only for eGooglePay, so it is null for every other method.
     * possiblyShowGooglePayButton checks for null, and getLoadPaymentDataTask is reached only from
     * the eGooglePay branch of requestPayment.
     */
    private PaymentsClient mPaymentsClient;
    private RelativeLayout googlePayButton;
    private AppCompatButton payButton;

    private TextView mPaymentDetailsFreeDaysValue;

    private TextView mPaymentDetailsAmountReceiveLabel;
    private TextView mPaymentDetailsAmountReceiveCurrency;
    private TextView mPaymentDetailsAmountReceiveValue;

    private TextView mPaymentDetailsHandlingFeeLabel;
    private TextView mPaymentDetailsHandlingFeeCurrency;
    private TextView mPaymentDetailsHandlingFeeValue;

    private TextView mPaymentDetailsVatLabel;
    private TextView mPaymentDetailsVatCurrency;
    private TextView mPaymentDetailsVatValue;

    private TextView mPaymentDetailsTotalCostsLabel;
    private TextView mPaymentDetailsTotalCostsCurrency;
    private TextView mPaymentDetailsTotalCostsValue;

    private TableRow mRowFreeDays;

    /**
     * Three-letter code of the label currency, passed to the Google Pay request; stays null until
     * a label currency has been loaded.
     */
    private String mCurrencyCode;
    /**
     * Credit amount in currency units, read back from the amount-received row. requestPayment
     * refuses to pay while it is 0, and both payment calls send Math.round(mPrice * 100) cents.
     */
    private double mPrice;
    /**
     * Result of the isReadyToPay check; false until that task reports otherwise.
     */
    private boolean mGooglePayAvaliable;

    public GooglePayFragment() {
        // Required empty public constructor
        super();
        // Title kept in the BaseFragment field mTitle.
        mTitle = "Buy Credits";
    }

    /**
     * Puts the payment method id into the arguments; build the fragment here rather than with the
     * constructor, so that onCreate finds the method.
     */
    public static GooglePayFragment newInstance(int paymentMethod) {
        GooglePayFragment fragment = new GooglePayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_PAYMENT_METHOD, paymentMethod);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same layout that onCreateView inflates.
     */
    public static int getLayoutIds() {

        return R.layout.fragment_google_pay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Maps the stored int back to its PaymentMethod value.
            mPaymentMethodParameter = PaymentMethod.parse(getArguments().getInt(ARG_PARAM_PAYMENT_METHOD));
        }

        if(mPaymentMethodParameter == PaymentMethod.eGooglePay) {
            // Only Google Pay needs a PaymentsClient; the other methods go through
            // handlePaymentMethod and the WebView redirect.
            mPaymentsClient = GooglePay.createPaymentsClient(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_google_pay, container, false);

        mNoPaymentMethodHolder = (TableRow) view.findViewById(R.id.rowNoPaymentMethod);
        mPaymentMethodHolder = (TableRow) view.findViewById(R.id.rowPaymentMethod);

        mPaymentMethodValue = (TextView) view.findViewById(R.id.txtPaymentMethodValue);
        mPaymentMethodIcon = (ImageView) view.findViewById(R.id.imagePaymentIcon);
        mGooglePayStatusText = (TextView)view.findViewById(R.id.google_pay_status);
        mGooglePayToken = (TextView)view.findViewById(R.id.google_pay_token);
        googlePayButton = view.findViewById(R.id.googlePayButton);
        // Both buttons call requestPayment, which branches on mPaymentMethodParameter, so the
        // switch below only decides which button the user sees.
        googlePayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                requestPayment(view);
            }
        });
        mGooglePayAvaliable = false;
        // Starts the asynchronous isReadyToPay check; its callback touches only the status text
        // and mGooglePayAvaliable.
        possiblyShowGooglePayButton();
        payButton = view.findViewById(R.id.idealButton);
        payButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                requestPayment(view);
            }
        });

        // Default caption and button text use the enum's toString; the switch below overrides them
        // per method and decides which of the two buttons starts visible.
        mPaymentMethodValue.setText(mPaymentMethodParameter.toString());
        googlePayButton.setVisibility(View.INVISIBLE);
        payButton.setVisibility(View.VISIBLE);
        payButton.setText("Buy with "+ mPaymentMethodParameter.toString());
        switch (mPaymentMethodParameter){
            case eiDEAL:
                mPaymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ideal_logo_24dp));
                break;
            // For eMisterCash, "Bancontact" is shown instead of the enum name, both as the method
            // text and on the button.
            case eMisterCash:
                mPaymentMethodValue.setText("Bancontact");
                payButton.setText("Buy with Bancontact");
                mPaymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_bancontact_original_logo_rgb_32dp));
                break;
            case eVisa:
                mPaymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_visa_48dp));
                break;
            case eMastercard:
                mPaymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_mastercard_24dp));
                break;
            case ePayPal:
                mPaymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_paypal_24dp));
                break;
            // Google Pay uses its own branded button, so the generic pay button is hidden.
            case eGooglePay:
                mPaymentMethodIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.google_pay_mark_24));
                googlePayButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                break;
            // Any unlisted method hides the icon and both buttons, and the alert title stands as
            // the method text.
            default:
                mPaymentMethodValue.setText(getResources().getString(R.string.google_pay_alert_title));
                mPaymentMethodIcon.setVisibility(View.INVISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                googlePayButton.setVisibility(View.INVISIBLE);
                break;
        }

        mRowFreeDays = (TableRow) view.findViewById(R.id.rowFreeDays);
        mPaymentDetailsFreeDaysValue = (TextView) view.findViewById(R.id.txtFreeDaysValue);

        mPaymentDetailsAmountReceiveLabel = (TextView) view.findViewById(R.id.txtAmountReceiveLabel);
        mPaymentDetailsAmountReceiveCurrency = (TextView) view.findViewById(R.id.txtAmountReceiveCurrency);
        mPaymentDetailsAmountReceiveValue = (TextView) view.findViewById(R.id.txtAmountReceiveValue);

        mPaymentDetailsHandlingFeeLabel = (TextView) view.findViewById(R.id.txtHandlingFeeLabel);
        mPaymentDetailsHandlingFeeCurrency = (TextView) view.findViewById(R.id.txtHandlingFeeCurrency);
        mPaymentDetailsHandlingFeeValue = (TextView) view.findViewById(R.id.txtHandlingFeeValue);

        mPaymentDetailsVatLabel = (TextView) view.findViewById(R.id.txtVatLabel);
        mPaymentDetailsVatCurrency = (TextView) view.findViewById(R.id.txtVatCurrency);
        mPaymentDetailsVatValue = (TextView) view.findViewById(R.id.txtVatValue);

        mPaymentDetailsTotalCostsLabel = (TextView) view.findViewById(R.id.txtTotalCostsLabel);
        mPaymentDetailsTotalCostsCurrency = (TextView) view.findViewById(R.id.txtTotalCostsCurrency);
        mPaymentDetailsTotalCostsValue = (TextView) view.findViewById(R.id.txtTotalCostsValue);

        mGooglePayDropdownHandler = (TextInputLayout) view.findViewById(R.id.dropdown_layout_handler);
        mGooglePayDropdownHandler.setBoxBackgroundMode(2);
        mGooglePayDropdownHandler.setBoxCornerRadii(5, 5, 5, 5);
        mGooglePayProductList = (AutoCompleteTextView) view.findViewById(R.id.dropdown_field_google_pay_products);
        mGooglePayProductList.setDropDownBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.bottomsheet_background)));

        // Fill labels
        AppUserControl nUserControl = getApp().mUserControl;

        // Replace currency sign;
        String currency = nUserControl.GetCurrencySymbol();
        // Puts the app's own currency symbol on all four cost rows; a loaded label currency later
        // overwrites it in getLoadedPaymentMethodDetails.
        setCurrencySign(currency);

        // Set Payment specific string value
        String labelName = nUserControl.getLabelName();
        String amountDescription = String.format(Locale.US, getResources().getString(R.string.google_pay_label_credit));
        SpannableString text =  new SpannableString(labelName + " " + amountDescription);
        // Bolds only the label name, e.g. a 6-character name gives the span 0 to 6, and the
        // description after it keeps normal weight.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, labelName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPaymentDetailsAmountReceiveLabel.setText(text);


        // Starts every row at zero: values "0.00", VAT label "0%" and the free-days row hidden.
        // requestPayment relies on this "0.00" to reject a click before a product is chosen. The
        // following calls disable the dropdown and then enable it again if the payment methods are
        // already loaded.
        fillPaymentDetails(0, 0, 0, 0, 0, 0);
        // Hide Google pay button
        setGPlayAvailable(View.GONE);
        // Check if allowed payment methods has been received
        getLoadedPaymentMethodDetails();

        // Add listener for update payment details based on the product
        mGooglePayProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops the first two characters written by the "%s %.2f" entry format, which
                // expects a one-character sign plus a space, then converts to cents: "<sign>
                // 12.50" gives "12.50", then 12.5, then 1250.0.
                double creditInCents = (Double.parseDouble(mGooglePayProductList.getText().toString().substring(2)) * 100.00);
                // The cost calculation always uses the Google Pay method id, whatever method this
                // fragment shows; the answer arrives through the PAYMENT_CALCULATED_COSTS
                // broadcast.
                Payment.getInstance().CalculateCosts(PaymentMethod.eGooglePay.getId(), (long)creditInCents);
            }
        });

        // Never forward onTouch events to elements behind this view
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });

        // Has to run before any payment starts, since both payment paths read the WebView's user
        // agent.
        createWebView(view);

        FloatingActionButton fabClose = (FloatingActionButton) view.findViewById(R.id.close_subview);
        fabClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Closing goes through the activity's back handling, as the success dialog does.
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        // Keeps the base subscriptions; each Add below binds a broadcast id string to a handler.
        super.registerBroadcastReceivers(broadcastSubscription);

        // ==============================================================================
        //      On Payment Methods Loaded
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_LOADED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_METHODS_LOADED -> getAllowedPaymentsMethods()");
                // Get payment details
                getLoadedPaymentMethodDetails();

                // After the shared refresh above, this handler rebuilds the list from the Google
                // Pay entries only, whatever method was chosen. The sign defaults to the dollar
                // string, and codes 978, 840 and 826 pick the euro, dollar and pound strings.
                String currency = getResources().getString(R.string.google_pay_dollar);

                PaymentCurrency currencyTest = getApp().mPhoneDataControl.getLabelPaymentCurrency();
                ArrayList<PaymentAllowedMethod> allowedPaymentsMethods = getApp().mPhoneDataControl.getAllowedPaymentsMethods();
                if (currencyTest != null) {
                    if (currencyTest.m_hIsoCode == 978) {
                        currency = getResources().getString(R.string.google_pay_euro);
                    } else if (currencyTest.m_hIsoCode == 840) {
                        currency = getResources().getString(R.string.google_pay_dollar);
                    } else if (currencyTest.m_hIsoCode == 826) {
                        currency = getResources().getString(R.string.google_pay_pound);
                    }

                    // Replace currency sign;
                    setCurrencySign(currency);

                    mCurrencyCode = currencyTest.m_s3CharCode;
                }

                // With several Google Pay entries there is no break, so the last entry that has
                // amounts supplies the final list and the gateway values.
                if (allowedPaymentsMethods != null) {

                    // Update allowed payments methods
                    mAllowedPaymentsMethods = allowedPaymentsMethods;

                    // Fill the product list from the Google Pay entries
                    for (PaymentAllowedMethod nMethod : mAllowedPaymentsMethods) {
                        // Entries with an empty amount array are skipped and leave the visibility
                        // unchanged.
                        if (PaymentMethod.eGooglePay == PaymentMethod.parse(nMethod.m_ePaymentMethod)
                                && nMethod.m_lsCreditAmountInCents.length > 0) {
                            String[] arreglo = new String[nMethod.m_lsCreditAmountInCents.length];

                            for(int i=0; i < nMethod.m_lsCreditAmountInCents.length; i++)
                            {
                                long amount = nMethod.m_lsCreditAmountInCents[i];
                                // e.g. 2500 cents gives 25.0, formatted as "<sign> 25.00".
                                double creditInMoneyFormat = (double)amount / 100;
                                arreglo[i] = String.format(Locale.US, "%s %.2f", currency, creditInMoneyFormat);
                            }

                            if(arreglo.length > 0) {
                                setGPlayAvailable(View.VISIBLE);
                                fillPaymentProducts(arreglo);
                            }
                            else{
                                setGPlayAvailable(View.GONE);
                            }

                            mPaymentGatewayName = nMethod.m_sGooglePay_Gateway;
                            mPaymentGatewayMerchantId = nMethod.m_sGooglePay_GatewayMerchantID;
                        }
                    }
                } else {
                    // A null list disables buying and shows the no-products text.
                    setGPlayAvailable(View.GONE);
                }
            }
        });

        // ==============================================================================
        //      On Payment Calculated Costs
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_CALCULATED_COSTS");

                // Missing extras read as 0, so an absent field just shows as zero.
                long uiFreeDays = intent.getLongExtra("FreeDays", 0);
                long uiCreditAmountCents = intent.getLongExtra("CreditAmountCents", 0);
                long ui64TransCostMilliCents = intent.getLongExtra("TransCostMilliCents", 0);
                long ui64ExclusiveAmount = intent.getLongExtra("ExclusiveAmount", 0);
                long ui64VatCostMilliCents = intent.getLongExtra("VatCostMilliCents", 0);
                long ui64VatPercentage = intent.getLongExtra("VatPercentage", 0);
                long uiIncassoAmount = intent.getLongExtra("IncassoAmount", 0);

                // Unit conversions: cents are divided by 100, and milli-cents by 100000 (100 cents
                // of 1000 milli-cents each). The VAT percentage is divided by 1000, e.g. 21000
                // becomes 21.0 and shows as "21%". IncassoAmount in cents becomes the displayed
                // total.
                fillPaymentDetails(uiFreeDays, uiCreditAmountCents / 100.0, ui64TransCostMilliCents / 100000.0, ui64VatPercentage / 1000.0, ui64VatCostMilliCents / 100000.0, uiIncassoAmount / 100.0);

            }
        });

        // ==============================================================================
        //      On Payment Result
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_RESULT");

                // When the extras are missing, -1 and 9999 are what reach the parse methods.
                PaymentStatus eStatus = PaymentStatus.parse(intent.getIntExtra("Status", -1));
                long i64PaymentId = intent.getLongExtra("PaymentId", 0);
                PaymentError eError = PaymentError.parse(intent.getIntExtra("Error",9999));

                if (BuildConfig.DEBUG) {
                    // Create spannable string with bold text
                    SpannableStringBuilder spanTxt = new SpannableStringBuilder("Payment result:\n\nPaymentId: " + i64PaymentId + "\nStatus: " + eStatus.toString() + "\nError: " + eError.toString());
                    // Characters 0 to 14 are exactly "Payment result", the bold heading; the text
                    // is shown in debug builds only.
                    spanTxt.setSpan(new StyleSpan(Typeface.BOLD),0,14, spanTxt.SPAN_EXCLUSIVE_EXCLUSIVE);

                    mGooglePayToken.setText(spanTxt);
                    mGooglePayToken.setVisibility(View.VISIBLE);
                }
            }
        });

        // ==============================================================================
        //      Start Payment Redirect
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_START_PAYMENT_REDIRECT");

                // URL and POST body are read from mPhoneDataControl at the moment the broadcast
                // arrives.
                String sRedirectURL = getApp().mPhoneDataControl.getPaymentRedirectURL();
                String sPostData = getApp().mPhoneDataControl.getPaymentRedirectPostData();

                // DOM storage is turned on just before the POST. getBytes() encodes the body in
                // the platform default charset.
                m_WebView.getSettings().setDomStorageEnabled(true);
                m_WebView.postUrl(sRedirectURL, sPostData.getBytes()); // POST the query items.
            }
        });

        // ==============================================================================
        //      On Payment Methods Failed
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_METHODS_FAILED");

                // Failure broadcasts only show a toast; no view state is reset.
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.google_pay_allowed_payment_methods_failed),
                        Toast.LENGTH_LONG).show();

            }
        });

        // ==============================================================================
        //      On Start Payment Failed
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_START_FAILED");

                Toast.makeText(getActivity(),
                        getResources().getString(R.string.google_pay_start_payment_failed),
                        Toast.LENGTH_LONG).show();

            }
        });

        // ==============================================================================
        //      On Calculating Costs Failed
        // ==============================================================================

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_CALCULATED_COSTS_FAILED");

                Toast.makeText(getActivity(),
                        getResources().getString(R.string.google_pay_costs_calculation_failed),
                        Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Takes a View visibility constant: View.GONE means no products and shows the no-products
     * text; any other value hides that row and enables the dropdown. In both cases the value is
     * also applied to the payment-method row and to the Google Pay button, whichever method the
     * fragment shows.
     */
    private void setGPlayAvailable(int iViewId){
        if(iViewId == View.GONE){
            String sNoProducts = String.format(Locale.US, getResources().getString(R.string.google_pay_no_products));
            mGooglePayStatusText.setText(sNoProducts);
            mNoPaymentMethodHolder.setVisibility(View.VISIBLE);
            mGooglePayDropdownHandler.setEnabled(false);
        }
        else {
            mNoPaymentMethodHolder.setVisibility(View.GONE);
            mGooglePayDropdownHandler.setEnabled(true);
        }
        mPaymentMethodHolder.setVisibility(iViewId);
        googlePayButton.setVisibility(iViewId);
    }
    /**
     * Refreshes the currency and product list from mPhoneDataControl for the chosen method. It is
     * called at view creation and again on PAYMENT_METHODS_LOADED, so it must cope with data not
     * yet loaded: a null list disables buying.
     */
    private void getLoadedPaymentMethodDetails(){
        // Get payment details
        String currency = getResources().getString(R.string.google_pay_dollar);

        PaymentCurrency currencyTest = getApp().mPhoneDataControl.getLabelPaymentCurrency();
        ArrayList<PaymentAllowedMethod> allowedPaymentsMethods = getApp().mPhoneDataControl.getAllowedPaymentsMethods();
        // Without a label currency the dollar string stays in place and mCurrencyCode keeps its
        // earlier value.
        if (currencyTest != null) {
            if (currencyTest.m_hIsoCode == 978) {
                currency = getResources().getString(R.string.google_pay_euro);
            } else if (currencyTest.m_hIsoCode == 840) {
                currency = getResources().getString(R.string.google_pay_dollar);
            } else if (currencyTest.m_hIsoCode == 826) {
                currency = getResources().getString(R.string.google_pay_pound);
            }

            // Replace currency sign;
            setCurrencySign(currency);

            mCurrencyCode = currencyTest.m_s3CharCode;
        }

        if (allowedPaymentsMethods != null) {

            // Update allowed payments methods
            mAllowedPaymentsMethods = allowedPaymentsMethods;

            // The first entry whose method id matches and has at least one amount wins, because of
            // the break. Matching entries with no amounts are passed over, and if nothing matches
            // the visibility is left as it was.
            for (PaymentAllowedMethod nMethod : allowedPaymentsMethods) {
                if (mPaymentMethodParameter.getId() == nMethod.m_ePaymentMethod) {
                    if(nMethod.m_lsCreditAmountInCents.length > 0) {
                        String[] arreglo = new String[nMethod.m_lsCreditAmountInCents.length];

                        for(int i=0; i < nMethod.m_lsCreditAmountInCents.length; i++)
                        {
                            long amount = nMethod.m_lsCreditAmountInCents[i];
                            // e.g. 1000 cents becomes 10.0 and the entry "<sign> 10.00"; the item
                            // click handler parses this text back into cents.
                            double creditInMoneyFormat = (double)amount / 100;
                            arreglo[i] = String.format(Locale.US, "%s %.2f", currency, creditInMoneyFormat);
                        }


                        if(arreglo.length > 0) {
                            setGPlayAvailable(View.VISIBLE);
                            fillPaymentProducts(arreglo);
                        }
                        else{
                            setGPlayAvailable(View.GONE);
                        }

                        // Copied for any matching method, though only the Google Pay request reads
                        // them.
                        mPaymentGatewayName = nMethod.m_sGooglePay_Gateway;
                        mPaymentGatewayMerchantId = nMethod.m_sGooglePay_GatewayMerchantID;

                        break;
                    }
                }
            }
        } else {
            setGPlayAvailable(View.GONE);
        }
    }

    /**
     * Each call installs a new adapter over the given array, using the google_pay_list_item row
     * layout.
     */
    private void fillPaymentProducts(String[] paymentList){
        ArrayAdapter<String> paymentAdapter = new ArrayAdapter<>(getContext(), R.layout.google_pay_list_item, paymentList);
        mGooglePayProductList.setAdapter(paymentAdapter);
    }

    /**
     * Same sign on all four cost rows. String.format with no arguments returns the text as is, as
     * long as it holds no format specifiers.
     */
    private void setCurrencySign(String currency){
        // Replace currency sign;
        mPaymentDetailsAmountReceiveCurrency.setText(String.format(Locale.US, currency));
        mPaymentDetailsHandlingFeeCurrency.setText(String.format(Locale.US, currency));
        mPaymentDetailsVatCurrency.setText(String.format(Locale.US, currency));
        mPaymentDetailsTotalCostsCurrency.setText(String.format(Locale.US, currency));
    }

    /**
     * Takes display-ready values in currency units, with vatValue as a whole percentage; the
     * callers do the cent and milli-cent conversions.
     */
    private void fillPaymentDetails(double freeDaysValue, double amountReceiveValue, double handlingFeeValue, double vatValue, double vatCostValue, double totalCostsValue)
    {
        // "%.0f" rounds to a whole number, e.g. 21.0 gives "21".
        String sPercentage = String.format(Locale.US, "%.0f", vatValue);

        // The google_pay_vat resource receives the percentage with a "%" appended, e.g. "21%".
        String sVatLabel = String.format(Locale.US, getResources().getString(R.string.google_pay_vat), sPercentage + "%");
        mPaymentDetailsVatLabel.setText(sVatLabel);

        mPaymentDetailsFreeDaysValue.setText(String.format(Locale.US, "%.0f", freeDaysValue));

        mPaymentDetailsAmountReceiveValue.setText(String.format(Locale.US, "%.2f", amountReceiveValue));
        mPaymentDetailsHandlingFeeValue.setText(String.format(Locale.US, "%.2f", handlingFeeValue));
        mPaymentDetailsVatValue.setText(String.format(Locale.US, "%.2f", vatCostValue));
        mPaymentDetailsTotalCostsValue.setText(String.format(Locale.US, "%.2f", totalCostsValue));

        // The free-days row appears only for a positive value, so a zero calculation hides it.
        if(freeDaysValue > 0) {
            mRowFreeDays.setVisibility(View.VISIBLE);
        }
        else{
            mRowFreeDays.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the readiness request from the JSON of the GooglePay helper. A failure at any step
     * writes the failure text to the status view and stops. The task callback runs later and calls
     * getActivity() at that time.
     */
    private void possiblyShowGooglePayButton() {

        final JSONObject isReadyToPayJson = GooglePay.getIsReadyToPayRequest();
        if (isReadyToPayJson == null) {
            mGooglePayStatusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
            return;
        }

        final IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        if (request == null) {
            mGooglePayStatusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
            return;
        }

        // For non-Google Pay methods the client is null and no check is made.
        if(mPaymentsClient != null){
            Task<Boolean> task = mPaymentsClient.isReadyToPay(request);
            task.addOnCompleteListener(
                    new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                // A successful task can still report false, which
                                // setGooglePayAvailable turns into the unavailable text.
                                setGooglePayAvailable(task.getResult());
                            } else {
                                mGooglePayStatusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
                                Log.d("isReadyToPay failed", task.getException().getMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Set the availabilty of Google Pay through the button
     */
    private void setGooglePayAvailable(boolean available) {

        // Only the unavailable case changes the UI; true leaves the status text as it is.
        mGooglePayAvaliable = available;

        if (!available) {
            mGooglePayStatusText.setText(getActivity().getString(R.string.google_pay_unavailable));
        }
    }

    /**
     * The amount-received text, which is "0.00" until a cost calculation arrives, must parse to
     * more than 0. The Google Pay sheet is then given the displayed total, e.g. "12.10", while the
     * later payment calls send the credit amount mPrice in cents.
     */
    public void requestPayment(View view) {

        String price = mPaymentDetailsAmountReceiveValue.getText().toString();
        mPrice = Double.parseDouble(price);

        if(mPrice > 0) {
            price = mPaymentDetailsTotalCostsValue.getText().toString();

            switch (mPaymentMethodParameter){
                case ePayPal:
                case eiDEAL:
                case eVisa:
                case eMastercard:
                case eMisterCash:
                    // Disables the button to prevent multiple clicks.
                    payButton.setClickable(false);
                    // handlePaymentMethod runs synchronously and makes payButton clickable again
                    // at its end.
                    handlePaymentMethod(mPaymentMethodParameter.getId());
                    break;
                case eGooglePay:
                    // Made clickable again in onActivityResult once request 991 returns.
                    googlePayButton.setClickable(false);
                    // price now holds the total-costs text, not the credit amount.
                    Task<PaymentData> task = getLoadPaymentDataTask(price, mCurrencyCode, mPaymentGatewayName, mPaymentGatewayMerchantId);
                    // The sheet's result comes back under request code 991, which onActivityResult
                    // below matches.
                    AutoResolveHelper.resolveTask(
                            task, getActivity(), 991);
                    break;
                default:
                    payButton.setClickable(false);
                    break;
            }
        }else{
            Toast.makeText(getActivity(), "Please select credit amount.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the helper gives no JSON; otherwise returns the task from mPaymentsClient,
     * which exists only for eGooglePay.
     */
    public Task<PaymentData> getLoadPaymentDataTask(String priceCents, String currencyCode, String paymentGatewayName, String paymentGatewayMerchantId) {

        final JSONObject paymentDataRequestJson = GooglePay.getPaymentDataRequest(priceCents, currencyCode, paymentGatewayName, paymentGatewayMerchantId);
        if (paymentDataRequestJson == null) {
            return null;
        }
        PaymentDataRequest request =
                PaymentDataRequest.fromJson(paymentDataRequestJson.toString());
        return mPaymentsClient.loadPaymentData(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // value passed in AutoResolveHelper
        switch (requestCode) {

            case 991:
                // Every result code of request 991, cancel included, ends by making the Google Pay
                // button clickable again.
                switch (resultCode) {

                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        handlePaymentSuccess(paymentData);
                        break;

                    case Activity.RESULT_CANCELED:
                        // Nothing to here normally - the user simply cancelled without selecting a
                        // payment method.
                        break;

                    case AutoResolveHelper.RESULT_ERROR:
                        // RESULT_ERROR carries a Status whose code is logged and shown in a toast.
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        handleError(status.getStatusCode());
                        break;

                    default:
                        // Do nothing.
                }

                // Re-enables the Google Pay payment button.
                googlePayButton.setClickable(true);
                break;
        }
    }

    /**
     * Pulls the token and card info out of the PaymentData JSON. A missing key throws
     * JSONException, which is only printed, so no payment starts and the WebView is not made
     * visible.
     */
    private void handlePaymentSuccess(PaymentData paymentData) {

        try {

            String paymentInformation = paymentData.toJson();

            if (paymentInformation == null) {
                return;
            }
            // Keys read: paymentMethodData.tokenizationData.token, plus cardNetwork, cardDetails
            // and billingAddress.name under paymentMethodData.info.
            JSONObject paymentMethodData = new JSONObject(paymentInformation).getJSONObject("paymentMethodData");

            String sToken = paymentMethodData.getJSONObject("tokenizationData").getString("token");

            String sBillingName = paymentMethodData.getJSONObject("info").getJSONObject("billingAddress").getString("name");
            String sCardNetwork = paymentMethodData.getJSONObject("info").getString("cardNetwork");
            String sCardDetails = paymentMethodData.getJSONObject("info").getString("cardDetails");

            if (BuildConfig.DEBUG) {
                // Create spannable string with bold text
                SpannableStringBuilder spanTxt = new SpannableStringBuilder("Google pay token: \n\n " + sToken);
                // Characters 0 to 16 are exactly "Google pay token", the bold heading.
                spanTxt.setSpan(new StyleSpan(Typeface.BOLD),0,16, spanTxt.SPAN_EXCLUSIVE_EXCLUSIVE);

                mGooglePayToken.setText(spanTxt);
                mGooglePayToken.setVisibility(View.VISIBLE);
            }

            Log.d("Google Pay", "Price: " + mPrice + ", cardNetwork: " + sCardNetwork+", cardDetails: " + sCardDetails);

            PaymentRedirectParameters nRedirectParams = new PaymentRedirectParameters();

            String sBrowserInfoUserAgent = m_WebView.getSettings().getUserAgentString();
            String sLabelName = getApp().mUserControl.getLabelName();

            nRedirectParams.m_sBrowserInfoUserAgent = sBrowserInfoUserAgent;
            nRedirectParams.m_sBrowserInfoAcceptHeader = "text/html";
            // Each result URL ends in "PaymentResult=<state>", the marker that onPageStarted
            // watches for to stop the WebView and show the dialog.
            nRedirectParams.m_sUrlSuccess = "https://www." + sLabelName + "/PaymentResult=Success";
            nRedirectParams.m_sUrlFailed = "https://www." + sLabelName + "/PaymentResult=Failed";
            nRedirectParams.m_sUrlCancelled = "https://www." + sLabelName + "/PaymentResult=Cancelled";
            nRedirectParams.m_sUrlProcessing = "https://www." + sLabelName + "/PaymentResult=Processing";

            m_WebView.setVisibility(View.VISIBLE);

            // Sends the credit amount in cents. Rounding matters: 0.29 * 100 is 28.999999999999996
            // as a double, and Math.round gives 29 where a plain cast would give 28.
            Payment.getInstance().StartPaymentGooglePay(Math.round(mPrice * 100), nRedirectParams, sToken, sCardNetwork, sCardDetails);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the code and shows it in a long toast; nothing else is reset here.
     */
    private void handleError(int statusCode) {
        Log.e("loadPaymentData failed", String.format("Error code: %d", statusCode));

        Toast.makeText(getActivity(),
                String.format(Locale.US, "Payment Request Failed -> Error code: %d", statusCode),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the same redirect parameters as the Google Pay path, then calls StartPayment with the
     * method id. Pages reach the WebView through the PAYMENT_START_PAYMENT_REDIRECT handler.
     */
    private void handlePaymentMethod(int paymentMethod) {

        PaymentRedirectParameters nRedirectParams = new PaymentRedirectParameters();

        String sBrowserInfoUserAgent = m_WebView.getSettings().getUserAgentString();
        String sLabelName = getApp().mUserControl.getLabelName();

        nRedirectParams.m_sBrowserInfoUserAgent = sBrowserInfoUserAgent;
        nRedirectParams.m_sBrowserInfoAcceptHeader = "text/html";
        nRedirectParams.m_sUrlSuccess = "https://www." + sLabelName + "/PaymentResult=Success";
        nRedirectParams.m_sUrlFailed = "https://www." + sLabelName + "/PaymentResult=Failed";
        nRedirectParams.m_sUrlCancelled = "https://www." + sLabelName + "/PaymentResult=Cancelled";
        nRedirectParams.m_sUrlProcessing = "https://www." + sLabelName + "/PaymentResult=Processing";

        m_WebView.setVisibility(View.VISIBLE);

        Payment.getInstance().StartPayment(Math.round(mPrice * 100), nRedirectParams, paymentMethod);
        // The button is clickable again as soon as StartPayment returns.
        payButton.setClickable(true);
    }


    /**
     * Configures the WebView only if the layout has one; otherwise m_WebView stays null and the
     * IGetUrl callbacks return early.
     */
    private void createWebView(View view) {
        m_WebView = (WebView) view.findViewById(R.id.webViewGooglePay);

        if (m_WebView != null) {
            m_WebView.setWebChromeClient(new WebChromeClient());

            // Start javascript:
            m_WebView.getSettings().setJavaScriptEnabled(true);

            // Start transparent:
            m_WebView.setBackgroundColor(Color.TRANSPARENT);
            // Start with software rendering:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Software rendering, set again in onPageFinished after every page.
                m_WebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Set WebViewclient for detecting URL changes.
            m_WebViewClient = new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returns true, which blocks the load, only while a flow is in progress (flag
                    // false) and the URL contains "buy_credit"; every other URL loads normally.
                    // Before Lollipop the view's current URL is tested instead of the request URL.
                    String sHandlingUrl = "buy_credit";
                    String sUrl;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        sUrl = request.getUrl().toString();
                    } else {
                        sUrl = view.getUrl();
                    }

                    boolean bOverrideScheme = (!m_GoolePayResultFinished && sUrl.contains(sHandlingUrl));

                    Log.d("PAYMENTFRAGMENT", "[shouldOverrideUrlLoading] url: " + sUrl + " -> Stop loading WebView!");
                    return bOverrideScheme;    // True = WebView shouldn't load URL, False = WebView can handle it.
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Both branches stop at "PaymentResult=". With the flag true the dialog gets
                    // the tail from the marker on, e.g. "PaymentResult=Success"; otherwise it gets
                    // only the part after the marker, e.g. "Success". Both forms pass the dialog's
                    // "success" check.
                    String sFinishedUrl = "PaymentResult=";

                    if (m_GoolePayResultFinished && url.contains(sFinishedUrl)) {
                        Log.d("PAYMENTFRAGMENT", "onPageStarted: " + url + " -> Stop loading WebView!");
                        view.stopLoading();

                        view.setVisibility(View.INVISIBLE);

                        // lastIndexOf takes the final marker if the URL contains more than one.
                        int iindex = url.lastIndexOf("PaymentResult=");
                        String sResult = url.substring(iindex, url.length());

                        showPaymentResultDialog(sResult);
                    }
                    else {
                        String sFinishedUrl2 = "PaymentResult=";

                        Log.d("PAYMENTFRAGMENT", "onPageStarted: " + url + ", m_GoolePayResultFinished: " + m_GoolePayResultFinished);

                        // Any page start outside the first branch marks a flow as in progress,
                        // which enables the "buy_credit" block and the "Transaction" reveal.
                        m_GoolePayResultFinished = false;

                        // Stop at the payment result page and show the result.
                        if (url.contains(sFinishedUrl2)) {
                            Log.d("PAYMENTFRAGMENT", "onPageStarted: " + url + " -> Stop loading WebView!");
                            view.stopLoading();

                            view.setVisibility(View.INVISIBLE);

                            int iindex = url.lastIndexOf("PaymentResult=");
                            String sResult = url.substring(iindex + "PaymentResult=".length(), url.length());

                            showPaymentResultDialog(sResult);

                        } else {
                            super.onPageStarted(view, url, favicon);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Reapplies the software layer after each page load.
                    super.onPageFinished(view, url);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        // Keep software rendering.
                        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    Log.d("PAYMENTFRAGMENT", "[onPageFinished] Web Page is loaded: " + url + ", m_GoolePayResultFinished: " + m_GoolePayResultFinished);
                    // Pages whose URL contains "Transaction" are made visible while a flow is in
                    // progress.
                    if (!m_GoolePayResultFinished && url.contains("Transaction")) {
                        m_WebView.setVisibility(View.VISIBLE);
                    }
                }
            };

            m_WebView.setWebViewClient(m_WebViewClient);
        }
    }

    /**
     * The OK handler closes the fragment only when the result contains "success" in any letter
     * case, e.g. "PaymentResult=Success" or "Success". Failed, cancelled or processing results
     * keep the screen open.
     */
    private void showPaymentResultDialog(final String sResult) {
        String sTitle = getResources().getString(R.string.google_pay_alert_title);
        String sBodyText = "Payment Result: " + sResult;
        UserControl.Alert.Button diagOkButton = new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(sResult.toLowerCase(Locale.US).contains("success")){
                          getActivity().onBackPressed();
                        }
                    }
                });

        AppUserControl nUserControl = getApp().mUserControl;
        nUserControl.ShowAlertDialog(sTitle, sBodyText, diagOkButton, null);
    }

    /**
     * Start loading this new URL
     */
    @Override
    public void IGetUrlSuccess(final String url) {
        Log.d("GOOGLEPAYFRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);

        // Returns before taking the lock when there is no WebView.
        if (m_WebView == null) return;

        // The lock covers only recording the time and handing the runnable to runOnUiThread.
        // Called off the UI thread, the load itself runs later on the UI thread, outside the lock.
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            m_LastUrlTime = System.nanoTime();

            MainActivity.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("GOOGLEPAYFRAGMENT", "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + m_WebView.getUrl() + ", new: " + url);
                    // Loads only a URL that differs, ignoring case, from the current one, so
                    // repeated callbacks with the same URL do not reload; each real load clears
                    // the flag first.
                    if (m_WebView.getUrl() == null || !m_WebView.getUrl().equalsIgnoreCase(url)) {
                        m_GoolePayResultFinished = false;
                        m_WebView.loadUrl(url);
                    }
                }
            });
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void IGetUrlFailed() {
        Log.d("GOOGLEPAYFRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");

        if (m_WebView == null) return;

        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            // Clears the last URL time under the same lock that IGetUrlSuccess uses.
            m_LastUrlTime = 0;

            if (MainActivity.mActivity != null) {
                MainActivity.mActivity.runOnUiThread(new Runnable() {
                    MainActivity mainActivity = MainActivity.mActivity;

                    @Override
                    public void run() {


                    }
                });
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void refreshPage(boolean bVisible) {
        // Only delegates to BaseFragment.
        super.refreshPage(bVisible);
    }
}
