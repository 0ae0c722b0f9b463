package solredor.MobileVoip.services;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Constants for building Google Pay requests. They are shared static state, so changing them
 * affects every request.
 */
public class GooglePayConstants {

    /**
     * Arbitrarily-picked constant integer you define to track a request for payment data activity.
     * Value passed in to AutoResolveHelper
     */
    public static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;

    public static final String COUNTRY_CODE = "US";
    public static final String CURRENCY_CODE = "USD";
    /**
     * Arrays.asList gives a fixed-size list. Adding or removing an element throws
     * UnsupportedOperationException.
     */
    public static final List<String> SUPPORTED_NETWORKS =
            Arrays.asList("AMEX", "DISCOVER", "JCB", "MASTERCARD", "VISA");
    public static final List<String> SUPPORTED_METHODS =
            Arrays.asList("PAN_ONLY", "CRYPTOGRAM_3DS");

    /**
     * Name of the payment gateway used for tokenization.
     */
    public static final String PAYMENT_GATEWAY_TOKENIZATION_NAME = "example";

    /**
     * Custom parameters required by the processor/gateway.
     */
    public static final HashMap<String, String> PAYMENT_GATEWAY_TOKENIZATION_PARAMETERS =
            new HashMap<String, String>() {{
                put("gateway", PAYMENT_GATEWAY_TOKENIZATION_NAME);
                put("gatewayMerchantId", "exampleGatewayMerchantId");
            }};

    public static final List<String> SHIPPING_SUPPORTED_COUNTRIES =
            Arrays.asList("US", "GB");

    private GooglePayConstants() {
    }
}
