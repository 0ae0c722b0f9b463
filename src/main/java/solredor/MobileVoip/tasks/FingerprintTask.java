package solredor.MobileVoip.tasks;

import android.os.AsyncTask;

import solredor.MobileVoip.logging.Log;

import shared.MobileVoip.MobileApplication;

/**
 * Started after each log-on. The server tunes contact fingerprints through the phone-specific
 * client settings NumberOfFingerprints, ContactsPerFingerprint and
 * AllowOverlapWithOtherFingerprints, but nothing in the app or the core takes fingerprints, so
 * the task only reports those settings; with NumberOfFingerprints 0 (the default) nothing is due.
 */
public class FingerprintTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "FINGERPRINTTASK";

    private final MobileApplication mApplication;

    public FingerprintTask(MobileApplication application) {
        mApplication = application;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (mApplication != null && mApplication.mConfigurationControl != null) {
                int iNumberOfFingerprints = mApplication.mConfigurationControl.GetSettingsPhoneSpecific("NumberOfFingerprints", 0);
                int iContactsPerFingerprint = mApplication.mConfigurationControl.GetSettingsPhoneSpecific("ContactsPerFingerprint", 0);
                int iAllowOverlap = mApplication.mConfigurationControl.GetSettingsPhoneSpecific("AllowOverlapWithOtherFingerprints", 0);

                Log.d(TAG, "[" + getClass().getName() + "] doInBackground() -> NumberOfFingerprints: " + iNumberOfFingerprints
                        + ", ContactsPerFingerprint: " + iContactsPerFingerprint + ", AllowOverlapWithOtherFingerprints: " + iAllowOverlap
                        + " (no fingerprint receiver available)");
            }
        } catch (Throwable t) {
            Log.e(TAG, "[" + getClass().getName() + "] doInBackground() -> error", t);
        }
        return null;
    }
}
