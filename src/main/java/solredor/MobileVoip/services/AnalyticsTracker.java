/*
 * Sends screen views and events to two analytics back ends at once: Google Analytics and Firebase
 * Analytics. The constructor stores the application and builds both clients through
 * getDefaultTracker. Each public method then sends to whichever client is non-null, so one missing
 * client does not stop the other. A category is used as the Google Analytics event category and
 * also as the Firebase event name, and the action, label and value go to Firebase as parameters.
 */
package solredor.MobileVoip.services;

import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import shared.MobileVoip.MobileApplication;

public class AnalyticsTracker {

    private MobileApplication mApplication;
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;


    public AnalyticsTracker(MobileApplication application) {
        Log.d("ANALYTICSTRACKER", "[" + this.getClass().getName() + "] Constructing AnalyticTracker Support");
        mApplication = application;
        getDefaultTracker();
    }
    /**
     * Synchronized, and guarded by null checks, so a repeated call reuses the existing clients
     * instead of building new ones.
     */
    synchronized private void getDefaultTracker() {
        Log.d("ANALYTICSTRACKER", "[" + this.getClass().getName() + "] Client is ALLOWED to start AnalyticsTracker");
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApplication);
            // With dry run off, hits are actually sent rather than only processed on the device.
            analytics.setDryRun(false);
            mTracker = analytics.newTracker("UA-00000000-0");

            // Turns on automatic activity screen tracking and uncaught-exception reporting for
            // this tracker.
            mTracker.enableAutoActivityTracking(true);
            mTracker.enableExceptionReporting(true);
        }

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(mApplication);
        }

        if (mFirebaseAnalytics != null) {
            Log.d("ANALYTICSTRACKER", "[" + this.getClass().getName() + "] >>>>>>> mFirebaseAnalytics Initialized");
        } else {
            Log.e("ANALYTICSTRACKER", "[" + this.getClass().getName() + "] >>>>>>> mFirebaseAnalytics NOT Initialized");
        }
    }
    /**
     * Google Analytics records this as a screen hit. Firebase records it as a view-item event
     * instead, with the screen name stored as the item name.
     */
    public void setScreenName(String screenName) {
        if (mTracker != null) {
            Log.d("ANALYTICSTRACKER", "screenName: " + screenName);
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        if (mFirebaseAnalytics != null) {
            Bundle params = new Bundle();

            // Log data for Firebase.
            // - Category name of the item.
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            // - Name of the item.
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);

            // Perform Firebase logging
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }
    /**
     * The category becomes the Firebase event name. For example, sendEvent("call", "start") sends
     * category call with action start to Google Analytics, and a Firebase event named call with
     * parameter action=start.
     */
    public void sendEvent(String category, String action) {
        if (mTracker != null) {
            Log.d("ANALYTICSTRACKER", "category: " + category + ", action: " + action);
            HitBuilders.EventBuilder cEventBuilder = new HitBuilders.EventBuilder();
            cEventBuilder.setAction(action).setCategory(category);
            mTracker.send(cEventBuilder.build());
        }
        if (mFirebaseAnalytics != null) {
            mApplication.getResources().getString(R.string.hello);
            Bundle params = new Bundle();
            params.putString("action", action);

            // Perform Firebase logging
            mFirebaseAnalytics.logEvent(category, params);
        }
    }

    /**
     * Same as the two-argument form, plus a label. The label goes to Google Analytics and is added
     * under the "label" key of the Firebase parameters.
     */
    public void sendEvent(String category, String action, String label) {
        if (mTracker != null) {
            Log.d("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label);
            HitBuilders.EventBuilder cEventBuilder = new HitBuilders.EventBuilder();
            cEventBuilder.setAction(action).setCategory(category).setLabel(label);
            mTracker.send(cEventBuilder.build());
        }
        if (mFirebaseAnalytics != null) {
            mApplication.getResources().getString(R.string.hello);
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);

            // Perform Firebase logging
            mFirebaseAnalytics.logEvent(category, params);
        }
    }
    /**
     * value must be non-null. Both setValue and putLong take a primitive long, so the Long is
     * unboxed, and a null value throws NullPointerException before anything is sent.
     */
    public void sendEvent(String category, String action, String label, Long value) {
        if (mTracker != null) {
            Log.d("ANALYTICSTRACKER", "category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
            HitBuilders.EventBuilder cEventBuilder = new HitBuilders.EventBuilder();
            cEventBuilder.setAction(action).setCategory(category).setLabel(label).setValue(value);
            mTracker.send(cEventBuilder.build());
        }
        if (mFirebaseAnalytics != null) {
            mApplication.getResources().getString(R.string.hello);
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("label", label);
            params.putLong("value", value);

            // Perform Firebase logging
            mFirebaseAnalytics.logEvent(category, params);
        }
    }
}
