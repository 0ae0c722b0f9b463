/*
 * Splash screen that sets the screen orientation, waits briefly and then forwards to the next
 * screen. onCreate hides the title for the Callmi application type and requests portrait on phones
 * or sensor orientation on tablets. Each onResume starts a thread that waits up to 500 ms; a touch
 * ends the wait early. The thread then picks MainActivity, GetStartedActivity or
 * PermissionsActivity and finishes the splash. mSplashThread is shared by the UI thread and the
 * worker: onPause sets it to null, and a worker that is no longer current does nothing.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Log;

public class SplashScreenActivity extends BaseActivity {
	
	/**
	 * volatile so the worker sees onPause's null, or a newer thread, written by the UI thread.
	 */
	private volatile Thread mSplashThread;
	public static SplashScreenActivity mActivity = null;
	/**
	 * Starts false; while it stays false, the tablet flag decides the orientation.
	 */
	boolean mFixedOrientation = false;
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		Log.d("ACTIVITY","["+ getClass().getName()+"] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(bundle);
		
		mActivity = this;
		
		setContentView(R.layout.activity_splash);
        // For the Callmi application type the splash title is hidden.
        if (((MobileVoipApplication)getApplication()).mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
        {
            ((TextView)findViewById(R.id.splashscreen_title)).setVisibility(View.GONE);
        }


		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// dp = pixels / density; for example, 1080 px at density 3.0 gives 360 dp. The values are
		// only logged.
		float fDeviceWidthDp = displaymetrics.widthPixels / displaymetrics.density;
		float fDeviceHeightDp = displaymetrics.heightPixels / displaymetrics.density;
		Log.w("METRICS", "Width: dp"+fDeviceWidthDp+" Height: "+fDeviceHeightDp+"dp");

		if (mFixedOrientation)
		{
			int orientation = getResources().getConfiguration().orientation;
			
			// Only landscape and portrait are handled; any other value leaves the requested
			// orientation unchanged.
			switch (orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
			}
		}
		else
		{
			boolean bTablet = getResources().getBoolean(R.bool.isTablet);
			if (!bTablet)
			{
				// On smaller devices we only utilize portrait orientation
				SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
			{
				// On tablets we support all orientations.
				SetCurrentOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	@Override
	void SetCurrentOrientation(int orientation)
	{
		// setRequestedOrientation is called only when the requested value actually changes, and
		// either outcome is logged.
		int currentOrientation = getRequestedOrientation();
		if (currentOrientation != orientation){
			setRequestedOrientation(orientation);
			Log.d("Orientation", ">>> SplashActivity -> SET orientation, current: " + currentOrientation + ", new: " + orientation + "<<<");
		}else {
			Log.d("Orientation", ">>> SplashActivity -> SKIP setting orientation, current: " + currentOrientation + ", new: " + orientation + "<<<");
		}
	}
	
	@Override
	public void onResume()
	{
		Log.d("ACTIVITY","["+ getClass().getName()+"] >>>>>>>>  onResume() <<<<<<<<<<");
	    super.onResume();
	    final SplashScreenActivity activity = this;
	    
	    // A new thread starts on every onResume; onPause cancels the one before it.
	    mSplashThread =  new Thread()
	    {
	        @Override
	        public void run()
	        {
	            try
	            {
	                // Waits on the thread object itself, which is the same monitor that
	                // onTouchEvent notifies.
	                synchronized(this)
	                {
	                    // Wait given period of time or exit on touch
	                    wait(500);
	                }
	            }
	            catch(InterruptedException ex)
	            {                    
	            }
	            // Whether the wait ended by timeout, touch or interrupt, the thread forwards only
	            // if it is still the current one; a null set by onPause or a newer thread from a
	            // later resume makes it return.
	            if (activity.mSplashThread != this)
	            {
	            	return;
	            }
	            
	            // The checks run in priority order: the callmi app name, then first-time policy,
	            // then first-time permission, and otherwise MainActivity.
	            if (skipPermissions())
	            {
	            	nextActivity(activity, MainActivity.class);
	            }
	            else if (isFirstTimePolicy())
	            {
	            	nextActivity(activity, GetStartedActivity.class);
	            }
	            else if(isFirstTimePermission())
	            {
                    Class<?> cActivity;
                    // Runtime permission requests exist only from API 23 (M); on older versions
                    // the permission screen is skipped and MainActivity opens.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        cActivity = PermissionsActivity.class;
                    }
                    else
                    {
                        cActivity = MainActivity.class;
                    }

                    nextActivity(activity, cActivity);
	            }
				else
				{
					nextActivity(activity, MainActivity.class);
				}
	        }

	    };
	    
	    mSplashThread.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mSplashThread = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
	    // Only ACTION_DOWN wakes the wait, while there is one (none while paused), and every touch
	    // is consumed.
	    if(evt.getAction() == MotionEvent.ACTION_DOWN && mSplashThread != null){
	        // Locks the same thread object the worker waits on, so notifyAll wakes it before the
	        // 500 ms timeout.
	        synchronized(mSplashThread){
	            mSplashThread.notifyAll();
	        }
	    }
	    return true;
	}
	
	@Override
	public void finish()
	{
		mActivity = null;
		super.finish();
	}
	
	/**
	 * True when the lower-cased app_name string contains "callmi"; for example, "Callmi" gives
	 * true.
	 */
	private boolean skipPermissions()
    {
		boolean bSkip = false;
        String appName = getString(R.string.app_name);
        if(appName.toLowerCase().contains("callmi")){
        	bSkip = true;
        } 
       
        return bSkip;
    }
	
	private void nextActivity (SplashScreenActivity activity, Class<?> cActivity) {
	
	    Intent intent = new Intent(activity, cActivity);
	    // NEW_TASK is set on the intent that starts the next activity from the worker thread.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Copies the extras of the intent that launched the splash, so they reach the next
	    // activity.
	    intent.putExtras(getIntent());
	    startActivity(intent);
	    // Finishing removes the splash from the back stack and clears mActivity through the finish
	    // override.
	    finish();
	}
}
