/*
 * Stand-in for Google Pay's client library (com.google.android.gms:play-services-wallet), which
 * cannot be had here. Only the members the app calls exist. resolveTask hands the outcome of the
 * task to the activity's onActivityResult on the main thread: RESULT_OK with the payment data, or
 * RESULT_ERROR with the failure's Status. There is nothing to resolve with the user.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(Task<TResult> task, final Activity activity, final int requestCode) {
        // Listeners run on the main thread
        task.addOnCompleteListener(activity, new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> completedTask) {
                Intent data = new Intent();
                int resultCode;
                if (completedTask.isSuccessful()) {
                    resultCode = Activity.RESULT_OK;
                    TResult result = completedTask.getResult();
                    if (result instanceof PaymentData) {
                        data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) result).toJson());
                    }
                } else {
                    resultCode = RESULT_ERROR;
                    Exception exception = completedTask.getException();
                    Status status = (exception instanceof ApiException)
                            ? ((ApiException) exception).getStatus()
                            : new Status(CommonStatusCodes.INTERNAL_ERROR);
                    data.putExtra(EXTRA_STATUS, status);
                }
                deliverResult(activity, requestCode, resultCode, data);
            }
        });
    }

    /**
     * Null when the intent carries no status.
     */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableExtra(EXTRA_STATUS);
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing()) {
            return;
        }
        try {
            // onActivityResult is protected; called as if the result came back from an activity
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not deliver the Google Pay result", e);
        }
    }
}
