/*
 * Abstract base for tab activities that starts the shared MobileApplication and wires up broadcast
 * receivers. onCreate obtains and starts the application, lets subclasses add subscriptions
 * through onSetupReceivers, and then registers the receivers. Whenever the VCCB control reports
 * Stopping or Stopped, checkVCCBState unregisters the receivers and finishes the activity. This
 * check runs on resume and again on each VCCB_STATE broadcast. mReceiversRegistered is shared by
 * onCreate, onResume, checkVCCBState and onDestroy so that registering and unregistering each
 * happen only once. CLock is held while application state is read.
 */
package solredor.MobileVoip.ui.activities;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import solredor.MobileVoip.controls.VCCBControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

abstract public class MobileApplicationTabActivity extends DrawerBaseActivity 
{
	/**
	 * Built with this activity at field initialisation; its subscriptions must be filled by
	 * onSetupReceivers before RegisterReceivers is called.
	 */
	protected MobileApplicationBroadcastReceiver mBroadcastReceiver = new MobileApplicationBroadcastReceiver(this);
	protected MobileApplication mApplication;
	/**
	 * True only between RegisterReceivers and UnregisterReceivers, so neither call is repeated.
	 */
	private boolean mReceiversRegistered = false; 
	/**
	 * Last hint stored by updateSettingsHint; it starts as none.
	 */
	private EHint mCurrentHint = EHint.none;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The lock is released in finally, even if the trace call throws.
		CLock.getInstance().myLock();
		try
		{
			Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		super.onCreate(savedInstanceState);
	
		Log.d("MOBAPPTABACTIVITY", "[" + getClass().getName() + "] Start MobileApplication");
		// The cast requires the application class to be a MobileApplication; otherwise it throws
		// ClassCastException.
		mApplication = (MobileApplication)this.getApplication();
		mApplication.Start();
		
		// Subclasses that override this must call super to keep the VCCB_STATE handling, and it
		// must run before RegisterReceivers.
		onSetupReceivers(mBroadcastReceiver);
		
		mBroadcastReceiver.RegisterReceivers();
		mReceiversRegistered = true;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
	}
	
	@Override
	protected void onResume()
	{
		Log.d("AppTabActivity", getClass().getName() + ":onResume()");
		super.onResume();
		
		// A false result means the activity is already finishing, so re-registering receivers and
		// updating the hint are skipped.
		if (this.checkVCCBState())
		{
			if (!mReceiversRegistered)
			{
				mBroadcastReceiver.RegisterReceivers();
				mReceiversRegistered = true;
			}
			
			updateSettingsHint();
		}
	}
	
	@Override
	protected void onPause()
	{
		Log.d("AppTabActivity", getClass().getName() + ":onPause()");
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		Log.d("AppTabActivity", getClass().getName() + ":onStop()");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("AppTabActivity", getClass().getName() + ":onDestroy()");
		super.onDestroy();

		// Unregisters only if still registered, since checkVCCBState may already have done it.
		if (mReceiversRegistered)
		{
			mBroadcastReceiver.UnregisterReceivers();
			mReceiversRegistered = false;
		}
	}
	
	/**
	 * Stores the hint and returns true only when it differs from the stored one;
	 * updateSettingsHint ignores the result.
	 */
	private boolean checkHint(EHint eHint)
	{
		if (mCurrentHint != eHint)
		{
			// State changed 
			mCurrentHint = eHint;
			return true;
		}
		
		return false;
	}

	/**
	 * Updates Settings hint based on the current application state 
	 */
	private void updateSettingsHint()
	{
		// Maps the user state to a hint: LoggedOn gives none; LoggedOff, LoggedOnFailed and
		// NoInternet give userActionNeeded; every other state gives processBusy.
		CLock.getInstance().myLock();
		try
		{
			IUserAccount.UserState usCurrentUserState =  mApplication.mUserControl.GetCurrentUserState(); 
			
			switch (usCurrentUserState)
			{
			case LoggedOn:
				
				this.checkHint(EHint.none);
				break;
				
			case LoggedOff:
			case LoggedOnFailed:
			case NoInternet:
				this.checkHint(EHint.userActionNeeded);
				break;

			default:
				this.checkHint(EHint.processBusy);
				break;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	protected void onSetupReceivers(BroadcastSubscription broadcastSubscription)
	{
        // Re-runs the stop check whenever the VCCB state broadcast arrives, so a visible activity
        // closes as soon as the control stops.
        broadcastSubscription.Add("solredor.MobileVoip.Value.VCCB_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
            	checkVCCBState();
            }
        });

        // listen to UI_STATE events
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.UI_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver()
        {
            @Override
            public void receive(Intent intent)
            {
            }
        });
	}

	/**
	 * Returns false and finishes the activity for Stopping or Stopped, and true for any other
	 * state; the finally block also releases the lock on the early return.
	 */
	private boolean checkVCCBState()
	{
		CLock.getInstance().myLock();
		
		try
		{
			VCCBControl.EVCCBState eCurrentVCCBState = mApplication.mVCCBControl.GetVCCBState();
			
			switch(eCurrentVCCBState)
			{
			case Stopping:
			case Stopped:
				
				// Stop any more processing, and close this activity.
				if (mReceiversRegistered)
				{
					mBroadcastReceiver.UnregisterReceivers();
					mReceiversRegistered = false;
				}
				
				finish();
				
				return (false);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
		return (true);
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
		return super.onOptionsItemSelected(item);
	}

	public enum EHint
	{
		none,
		userActionNeeded,
		processBusy
	}
}
