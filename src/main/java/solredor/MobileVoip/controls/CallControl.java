/*
 * Routes a user's dial request by the chosen call type to callback, local access, messaging,
 * top-up or VoIP, or to the system dialer for emergency numbers. It keeps static state shared by
 * every caller: the last activity that started a call, an active call count that is broadcast on
 * each change, and a proximity wake lock. Stopping a call activity tears down the foreground
 * service binding and lowers the count.
 */
package solredor.MobileVoip.controls;

import GarleLin.CLock;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.NonWidgets.EchoCancelerSoundSave;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

public class CallControl
{
    /****************************
     *        THIS CLASS
     ***************************/
    private static CallControl m_cInstance = null;
    /**
     * The instance is created lazily on the first call and then reused; all the state is static
     * anyway.
     */
    public static CallControl getInstance()
    {
        if(m_cInstance == null) m_cInstance = new CallControl();
        return m_cInstance;
    }

    /****************************
     *        VARIABLES
     ***************************/
    private static int m_iActiveCallCount = 0;

    /**
     * Power manager and wake lock are created once by ProximityLock and cached for later calls.
     */
    private static PowerManager m_cPowerManager = null;
    private static PowerManager.WakeLock m_cWakeLock = null;
    /**
     * The activity from the last start call; decreaseActiveCallCount sends its broadcast through
     * it, and StopCallActivity stops it too.
     */
    private static BaseActivity m_cBaseActivity = null;
    /****************************
     *        CONSTRUCTOR
     ***************************/
    protected CallControl()
    {}

    /****************************
     *          METHODS
     ***************************/
    public void startCall(String sInitiator, int iCallType, String sNumberToCall, String sDirectoryName, BaseActivity activity)
    {
        // The activity's application must be MobileVoipApplication, or this cast throws.
        MobileVoipApplication application = (MobileVoipApplication)activity.getApplication();

        m_cBaseActivity = activity;

        boolean bEmergencyCall = false;

        //We have to check Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && m_cBaseActivity != null && ActivityCompat.checkSelfPermission( m_cBaseActivity , Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED)
        {
            // With the permission denied only this log is written: the emergency check is skipped
            // and the request still goes on to the dispatch below.
            Log.e("PERMISSION", "[" + this.getClass().getName() + "] startCall() -> We've not been granted the READ_PHONE_STATE permission");
        }
        else if (PhoneNumberUtils.isEmergencyNumber(sNumberToCall)==true)
        {
            // An emergency number is handed to the system dialer as a tel: call and never reaches
            // the app's own call paths.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + sNumberToCall));
            activity.startActivity(intent);
            return;
        }

        // bEmergencyCall is never set in this method, so this block runs for every request that
        // gets here.
        if (bEmergencyCall==false)
        {
            String sNumber = sNumberToCall;
            // sNumberToCall must not be null; an empty number does nothing at all, not even the
            // echo profile save or the analytics event.
            if (sNumber.length() > 0)
            {
                //Save echo profile
                EchoCancelerSoundSave.getInstance().PrepareSave();

                // iCallType is the id of the tapped call-type button. Each handled case counts one
                // click for analytics, labelled with sInitiator.
                switch (iCallType)
                {
                    case R.id.fab_call_back_type:
                        application.mCommunicationControl.StartCallBack(activity,sNumber,sDirectoryName);

                        //Analytics
                        application.getDefaultTracker().sendEvent(sInitiator, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeCallBack), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

                        break;
                    case R.id.fab_local_access_type:
                        application.mCommunicationControl.StartLocalAccessCall(activity, sNumber, sDirectoryName);

                        //Analytics
                        application.getDefaultTracker().sendEvent(sInitiator, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeLocalAccess), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

                        break;
                    case R.id.fab_sms_type:
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("new", true);
                        bundle.putString("number", sNumber);
                        // A null name is turned into an empty string, so the messages tab always
                        // finds a "name" string in the bundle.
                        if (sDirectoryName == null)
                        {
                            sDirectoryName = "";
                        }
                        bundle.putString("name", sDirectoryName);

                        activity.goToTab(R.id.nav_messages,bundle);

                        //Analytics
                        application.getDefaultTracker().sendEvent(sInitiator, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeMessage), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                        break;
                    case R.id.fab_topup_type:
                        bundle = new Bundle();
                        bundle.putString("phonenumber", sNumber);

                        activity.goToTab(R.id.nav_topup,bundle);

                        //Analytics
                        application.getDefaultTracker().sendEvent(sInitiator, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeTopUp), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

                        break;
                    case R.id.fab_voip_type:
                        //First Check if is necessary Ask the user for the CallerID
                        boolean bUserHasToChooseCallerID = application.mCommunicationControl.userHasToChooseCallerId(iCallType, sNumber, sDirectoryName);
                        // When the user must first pick a caller ID, no call activity is started
                        // here, but the click is still counted below.
                        if (bUserHasToChooseCallerID == false)
                        {
                            activity.startCallActivity(iCallType, sNumber, sDirectoryName);
                        }

                        //Analytics
                        application.getDefaultTracker().sendEvent(sInitiator, activity.getResources().getString(R.string.AnalyticsEventAction_CallTypeVoip), activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
                        break;
                    // Any other id does nothing, although the echo profile save above has already
                    // run.
                    default:
                }
            }
        }
    }

    public boolean StartVOIPCall(String sNumberToCall, String sDirectoryName, BaseActivity activity)
    {
        MobileVoipApplication application = (MobileVoipApplication)activity.getApplication();

        // Kept so that a later decreaseActiveCallCount can send its broadcast through this
        // activity.
        m_cBaseActivity = activity;

        return application.mCommunicationControl.StartCall(sNumberToCall,sDirectoryName,activity);
    }

    public boolean StartCallBack(String sNumberToCall, String sDirectoryName, String sFromNumber, BaseActivity activity)
    {
        MobileVoipApplication application = (MobileVoipApplication)activity.getApplication();

        m_cBaseActivity = activity;

        return application.mCommunicationControl.StartPhone2PhoneCall(activity, sNumberToCall, sDirectoryName, sFromNumber);
    }

    public void increaseActiveCallCount(BaseActivity activity)
    {
        // The new count is broadcast through the activity passed in here.
        m_iActiveCallCount ++;

        Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        iIntent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", m_iActiveCallCount);
        Log.d("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(m_iActiveCallCount) + "}" );
        activity.sendBroadcast(iIntent);
    }

    public void decreaseActiveCallCount(BaseActivity activity)
    {
        // The count never goes below zero, so extra stops are harmless. Example: at 0 a call to
        // this method leaves 0 and still broadcasts 0.
        if (m_iActiveCallCount>0)
        {
            m_iActiveCallCount--;
        }
        Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        iIntent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", m_iActiveCallCount);
        Log.d("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT {" + Integer.toString(m_iActiveCallCount) + "}" );
        // The broadcast goes through the stored activity, not the argument; with none stored the
        // count changes but no broadcast is sent.
        if (m_cBaseActivity!=null)
        {
            m_cBaseActivity.sendBroadcast(iIntent);
        }
    }

    public int getActiveCallCount()
    {
        return m_iActiveCallCount;
    }

    public void StopCallActivity(BaseActivity activity)
    {
        Log.d("CALLCONTROL", "@@@@@@@@@@@@@ StopCallActivity @@@@@@" + activity + "(" + m_cBaseActivity + ")");
        // Stops the given activity and then the stored one if it is a different object, so the
        // count can drop twice. Example: count 1, A passed, B stored: A's stop gives 0 and B's
        // stop stays at 0.
        if (activity!=null)
        {
            stopActivity(activity);
        }

        if (m_cBaseActivity!=null && m_cBaseActivity!=activity)
        {
            stopActivity(m_cBaseActivity);
        }
    }

    private void stopActivity(BaseActivity activity)
    {
        // The lock is taken before the try, so the finally block always releases it.
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try
        {
            // Foreground is stopped only while the service is still bound; unbinding comes after.
            if (activity != null && activity.getApp().isServiceBound())
                activity.getApp().getService().stopForeground(true);

            if (activity != null)
                activity.getApp().unbindService();

            // Only a CallActivity has its own call teardown to run.
            if (activity != null && activity instanceof CallActivity)
            {
                ((CallActivity)activity).StopCallActivity();
            }

            // Runs even for a null activity, which still lowers the count.
            decreaseActiveCallCount(activity);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public void ProximityLock(BaseActivity activity, Boolean bLock)
    {
        try
        {
            // The wake-lock level is read by reflection; if the field is missing or inaccessible
            // the exception is caught below and no proximity lock is used.
            int field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);

            if (m_cPowerManager==null) m_cPowerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            if (m_cWakeLock == null && m_cPowerManager!=null)
            {
                // The wake lock's tag comes from a string resource and falls back to the class
                // name when that string is empty.
                String sActivityTag = activity.getResources().getString(R.string.hello);
                if (sActivityTag == null || sActivityTag.isEmpty())
                {
                    sActivityTag = this.getClass().getName();
                }
                m_cWakeLock = m_cPowerManager.newWakeLock(field, sActivityTag);
            }

            if (m_cWakeLock != null && m_cPowerManager != null)
            {
                // Acquire only when not held and release only when held, so repeated calls with
                // the same value change nothing.
                if (bLock == true)
                {
                    if (m_cWakeLock.isHeld() == false)
                    {
                        m_cWakeLock.acquire();
                    }
                }
                else
                {
                    if (m_cWakeLock.isHeld() == true)
                    {
                        m_cWakeLock.release();
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // Any failure, including a null bLock being unboxed, is logged here and never reaches
            // the caller.
            Log.e("MobileVoip", "", ex);
        }
    }
}
