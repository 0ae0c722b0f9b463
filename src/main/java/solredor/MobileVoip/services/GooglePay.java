package solredor.MobileVoip.services;

import android.app.Activity;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Google Pay API (version 2.0) requests from GooglePayConstants and creates the
 * PaymentsClient. The request builders return null when the JSON cannot be built.
 */
public class GooglePay {

    private GooglePay() {
    }

    /**
     * The client works in Google's test environment, which goes with the test gateway in
     * GooglePayConstants.
     */
    public static PaymentsClient createPaymentsClient(Activity activity) {
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                .build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }

    /**
     * Asks whether the user can pay with one of the supported cards.
     */
    public static JSONObject getIsReadyToPayRequest() {
        try {
            JSONObject isReadyToPayRequest = getBaseRequest();
            isReadyToPayRequest.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
            return isReadyToPayRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The payment of the total price (a decimal string such as "10.50") in the currency, tokenized
     * for the gateway. A missing gateway name or merchant id is taken from
     * GooglePayConstants.PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS.
     */
    public static JSONObject getPaymentDataRequest(String priceCents, String currencyCode, String gatewayName, String gatewayMerchantId) {
        try {
            JSONObject paymentDataRequest = getBaseRequest();
            paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod(gatewayName, gatewayMerchantId)));
            paymentDataRequest.put("transactionInfo", getTransactionInfo(priceCents, currencyCode));
            return paymentDataRequest;
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject getBaseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    /**
     * Cards of the supported networks, paid with the supported methods. The billing address
     * (with the name) is asked for, since the payment is made in the card holder's name.
     */
    private static JSONObject getBaseCardPaymentMethod() throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", new JSONArray(GooglePayConstants.SUPPORTED_METHODS));
        parameters.put("allowedCardNetworks", new JSONArray(GooglePayConstants.SUPPORTED_NETWORKS));
        parameters.put("billingAddressRequired", true);
        parameters.put("billingAddressParameters", new JSONObject().put("format", "MIN"));

        return new JSONObject()
                .put("type", "CARD")
                .put("parameters", parameters);
    }

    private static JSONObject getCardPaymentMethod(String gatewayName, String gatewayMerchantId) throws JSONException {
        if (gatewayName == null || gatewayName.isEmpty()) {
            gatewayName = GooglePayConstants.PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS.get("gateway");
        }
        if (gatewayMerchantId == null || gatewayMerchantId.isEmpty()) {
            gatewayMerchantId = GooglePayConstants.PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS.get("gatewayMerchantId");
        }

        JSONObject tokenizationSpecification = new JSONObject()
                .put("type", "PAYMENT_GATEWAY")
                .put("parameters", new JSONObject()
                        .put("gateway", gatewayName)
                        .put("gatewayMerchantId", gatewayMerchantId));

        return getBaseCardPaymentMethod()
                .put("tokenizationSpecification", tokenizationSpecification);
    }

    private static JSONObject getTransactionInfo(String price, String currencyCode) throws JSONException {
        if (currencyCode == null || currencyCode.isEmpty()) {
            currencyCode = GooglePayConstants.CURRENCY_CODE;
        }
        return new JSONObject()
                .put("totalPrice", price)
                .put("totalPriceStatus", "FINAL")
                .put("countryCode", GooglePayConstants.COUNTRY_CODE)
                .put("currencyCode", currencyCode);
    }
}
