package solredor.MobileVoip.tasks;

import android.os.AsyncTask;

import solredor.MobileVoip.logging.Log;

import shared.MobileVoip.MobileApplication;

/**
 * Refreshes the notibox: reloads the stored push messages of the current user (the result is
 * broadcast as PUSH_MESSAGES_LOADED) and recounts the unread ones for the badge. The messages
 * themselves arrive from the core through INotiboxMessage and are stored by the phone data
 * control.
 */
public class PushMessagesTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "PUSHMESSAGESTASK";

    private final MobileApplication mApplication;

    public PushMessagesTask(MobileApplication application) {
        mApplication = application;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "[" + getClass().getName() + "] doInBackground()");
        try {
            if (mApplication != null && mApplication.mPhoneDataControl != null && !mApplication.isShutdown()) {
                mApplication.mPhoneDataControl.requestPushMessages();
                mApplication.mPhoneDataControl.getNrOfUnreadPushMessages(true);
            } else {
                Log.d(TAG, "[" + getClass().getName() + "] doInBackground() -> no phone data control, nothing fetched");
            }
        } catch (Throwable t) {
            Log.e(TAG, "[" + getClass().getName() + "] doInBackground() -> error", t);
        }
        return null;
    }
}
