/*
 * Stand-in for Google Pay's client library (com.google.android.gms:play-services-wallet), which
 * cannot be had here. Only the members the app calls exist, and they answer as a phone on which
 * nothing can be paid: isReadyToPay gives false and loadPaymentData fails. Only a test's own call
 * of setPaymentDataForTests makes loadPaymentData hand over that payment data (its token).
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private static PaymentData sPaymentDataForTests = null;

    PaymentsClient() {
    }

    /**
     * For tests only: the payment data loadPaymentData delivers; null (the default) makes it
     * fail.
     */
    public static void setPaymentDataForTests(PaymentData paymentData) {
        sPaymentDataForTests = paymentData;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (sPaymentDataForTests != null) {
            return Tasks.forResult(sPaymentDataForTests);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available")));
    }
}
