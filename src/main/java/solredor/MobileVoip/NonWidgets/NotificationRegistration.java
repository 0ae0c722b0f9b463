/*
 * Fetches the Firebase instance-ID push token when an intent arrives and stores it in the user
 * account and the general settings. Each intent passed through onStartCommand reaches
 * onHandleIntent on the IntentService worker thread, which only starts the asynchronous token
 * request. The completion listener later reads the token, persists it under the CLock lock and
 * passes it to subscribeTopics, which just logs it. The request and the listener body both
 * synchronize on the same TAG constant, so the two never overlap within one process.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Log;

import java.io.IOException;

public class NotificationRegistration extends IntentService {

	/**
	 * Besides tagging log lines, TAG is the monitor for the synchronized blocks in onHandleIntent
	 * and getToken; being a string literal, it is one shared instance.
	 */
	private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global", "url"};
    
    public NotificationRegistration() {
        super(TAG);
    	}
    
    @Override
	public int onStartCommand(Intent intent,
			int flags, int startId) {
        Log.d(TAG, "SERVICE STARTING!!");
        // The super call queues the intent for onHandleIntent on the worker thread and supplies
        // the restart mode; without it the intent would never be handled.
        return super.onStartCommand(intent, flags, startId);
    	}
    
    @Override
    protected void onHandleIntent(Intent intent) {

    	Log.d(TAG, "[onHandleIntent]");
    	
        try {
            // getToken returns as soon as the listener is registered, so this lock covers only
            // starting the request, not the later token handling.
            synchronized(TAG) {
            	// Get the Push Token
                getToken();
            	}
            
        	} 
        catch (Exception e) {
            Log.d(TAG, "Failed to get the PushToken", e);
            e.getLocalizedMessage();
        	}
    	}
    
    private void configureNotificationChannel() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
            
        String channelId = getResources().getString(R.string.default_notification_channel_id);
        String channelName = "My Notifications";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        chan.setDescription("Channel description");
        chan.enableLights(true);
        chan.setLightColor(Color.RED);
        chan.enableVibration(false);
        
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(chan);
            }
        
        Log.d(TAG, "configureNotificationChannel READY");
    	}
    
    /**
     * Persist the push token in the user account and the general settings.
     *
     * @param token The new token.
     */
    private void storePushToken(String token) {

        Log.d(TAG, "Store the PushToken: " + token);
    	String pkgName = getApplication().getPackageName();
    	CLock.getInstance().myLock();
    	
    	try {
        	// A null token is only logged and nothing is written.
        	if (token != null) {
        		UserAccount.getInstance().SetPushToken(token, pkgName, 0);
        		MobileVoipApplication.instance.mConfigurationControl.SetGeneralSetting("PushToken", token);
        		}
        	else
            	Log.d(TAG, "Unable to Store the PushToken, Token: " + token);
        	}
        catch (Exception e) {
            Log.w(TAG, "Unable to Store the PushToken, Token: " + token, e);
        	}
        finally {
        	// Released in finally, so an exception from either setter still frees the lock taken
        	// above.
        	CLock.getInstance().myUnlock();
        	}
    	}
    
    // Only logs the token; no topic subscription is performed.
    private void subscribeTopics(String token) throws IOException {
        Log.d(TAG, "Subscribe Topics, Token: " + token);
        }
    
    private void getToken() {
    	
    	FirebaseInstanceId.getInstance().getInstanceId()
		        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
		            @Override
		            public void onComplete(Task<InstanceIdResult> task) {
		                // On failure the exception is logged and no token is stored; nothing in
		                // this listener retries the request.
		                if (task.isSuccessful() == false) {
		                    Log.w(TAG, "getInstanceId failed", task.getException());
		                    return;
		                	}
		                
		                // Get the InstanceID token.
		                try {
		                    // Same monitor as in onHandleIntent, so storing a token cannot run
		                    // while another intent is starting a request.
		                    synchronized(TAG) {
		                        
		                    	String token = task.getResult().getToken();
	                        	Log.d(TAG, "GCM Registration Token: " + token);
	
	                        	// Store the Firebase Push Token
	                        	storePushToken(token);
	                        
	                        	subscribeTopics(token);
	                        	}
		                	} 
		                catch (Exception e) {
		                    Log.d(TAG, "Failed to get the PushToken. Exception: ", e);
		                	}
		            	}
		        	});
    	}

	}
