/*
 * Screen that asks for the app's runtime permissions and then moves on to MainActivity. onCreate
 * builds a list of the still-denied permissions from a fixed set of seven. The button records the
 * FirstTimePermission flag and either requests the listed permissions or, if none are missing,
 * starts MainActivity at once. onRequestPermissionsResult sends one analytics event per reported
 * result for five of those permissions, then starts MainActivity whatever the outcome. The static
 * mActivity points at the live instance from onCreate until finish.
 */
package solredor.MobileVoip.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends BaseActivity 
{
	/**
	 * Set in onCreate and cleared in finish, so it is non-null only while this screen is active.
	 */
	public static PermissionsActivity mActivity = null;
	
	/**
	 * Filled once in onCreate and not refreshed before the button is pressed, so it reflects the
	 * permission state at creation.
	 */
	private List<String> mPermissionsNeeded = null;
	private Button mButtonGetPermissions;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions);
		
		mActivity = this;
        if (MobileVoipApplication.instance != null) MobileVoipApplication.instance.getDefaultTracker().setScreenName("Permissions");

        mPermissionsNeeded = new ArrayList<String>();

        mButtonGetPermissions = (Button) findViewById(R.id.permission_button);

		// Must run after the list is created and before the click handler can read it.
		initPermissions();
		mButtonGetPermissions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The flag is written before the request, so it is stored whether the user later
				// grants or denies.
				storeFirstTimePermission();
				checkAllPermissions();
			}
		});
	}	

    private void initPermissions()
    {
    	// Clearing first keeps repeated calls from adding the same permission twice.
    	mPermissionsNeeded.clear();
        addPermission(Manifest.permission.CALL_PHONE);
        addPermission(Manifest.permission.READ_PHONE_STATE);
        addPermission(Manifest.permission.READ_CALL_LOG);
        addPermission(Manifest.permission.WRITE_CALL_LOG);
        addPermission(Manifest.permission.READ_CONTACTS);
        addPermission(Manifest.permission.RECORD_AUDIO);
        addPermission(android.Manifest.permission.POST_NOTIFICATIONS);
    }
	
	/**
	 * Adds the permission only when checkSelfPermission reports it as denied, and returns whether
	 * it was added.
	 */
	private boolean addPermission(String permission)
    {
        boolean bPermissionAdded = false;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED)
        {
            bPermissionAdded = true;
        }

        if (bPermissionAdded)
        {
            mPermissionsNeeded.add(permission);
        }

        return bPermissionAdded;
    }

    private void checkAllPermissions()
    {
        // With an empty list no dialog is shown, and the flow goes straight to MainActivity.
        if (mPermissionsNeeded.size() > 0)
        {
            // The answer arrives in onRequestPermissionsResult with BaseActivity's shared request
            // code.
            ActivityCompat.requestPermissions(PermissionsActivity.this, mPermissionsNeeded.toArray(new String[mPermissionsNeeded.size()]), BaseActivity.PERMISSION_REQUEST_CODE_ASK_ALL_PERMISSIONS);
        }
        else
        {
			startMainActivity();
        }
    }

    private void startMainActivity()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack and, through the finish override,
		// clears mActivity.
		finish();
	}


	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // permissions and grantResults are parallel arrays paired by index; if the request is
        // cancelled both are empty, no events are sent, and MainActivity still starts.
        for (int i = 0; i < permissions.length; i++)
        {
        	// An empty action means no event is sent; READ_PHONE_STATE and WRITE_CALL_LOG have no
        	// branch, so their results are never reported.
        	String sAction = "";

        	Log.d("PERMISSIONS", "Permission: "+permissions[i] +", grantResults: "+grantResults[i]);
        	
        	 if (permissions[i].contentEquals(Manifest.permission.CALL_PHONE))
        	 {
        		 // Any result other than PERMISSION_GRANTED is reported as denied.
        		 if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
             	 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsAccepted);
             	 }
        		 else
        		 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsPhoneCallsDenied);
        		 }
        	 }
        	 else if (permissions[i].contentEquals(Manifest.permission.READ_CALL_LOG))
        	 {
        		 if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
             	 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogAccepted);
             	 }
        		 else
        		 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsCallLogDenied);
        		 }
        	 }
        	 else if (permissions[i].contentEquals(Manifest.permission.READ_CONTACTS))
        	 {
        		 if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
             	 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsAccepted);
             	 }
        		 else
        		 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsContactsDenied);
        		 }
        	 }
        	 else if (permissions[i].contentEquals(Manifest.permission.RECORD_AUDIO))
        	 {
        		 if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
             	 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecordAudioAccepted);
             	 }
        		 else
        		 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsRecoorAudioDenied);
        		 }
        	 }
        	 else if (permissions[i].contentEquals(android.Manifest.permission.POST_NOTIFICATIONS))
        	 {
        		 if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
             	 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsNotificationsAccepted);
             	 }
        		 else
        		 {
        			 sAction = getBaseContext().getResources().getString(R.string.AnalyticsEventAction_PermissionsNotificationsDenied);
        		 }
        	 }
        	 
        	 
        	 // Each event carries the Permissions category, the chosen action, the total-clicks
        	 // label and a count of 1.
        	 if (!sAction.isEmpty())
        	 {
        		 // May be the tracker is not initialized yet, so check for handle null value.
        		 if (MobileVoipApplication.instance != null) MobileVoipApplication.instance.getDefaultTracker().sendEvent(
        				 getBaseContext().getResources().getString(R.string.AnalyticsCategories_Permissions), 
        				 sAction,
        				 getBaseContext().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
        				 1L);
        	 }
        }
        
        // requestCode is not checked, so any permission result leads to MainActivity.
        startMainActivity();
    }

	private void storeFirstTimePermission()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Stores false under FirstTimePermission in the private startup_prefs file; commit writes
		// synchronously and its boolean result is ignored.
		editor.putBoolean("FirstTimePermission", false);
		editor.commit(); // commit changes
	}

	@Override
	public void finish()
	{
		mActivity = null;
		super.finish();
	}	
}
