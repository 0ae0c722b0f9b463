/*
 * Starts and stops the shared CGarleLin core through its Init and Exit calls and tracks its life
 * cycle in an EVCCBState. Each state change is logged to EventDbs and broadcast with the state's
 * id. Reaching Stopped also schedules the whole process to be killed. A started flag makes a
 * second Start or an early Stop return false without touching the core.
 */
package solredor.MobileVoip.controls;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Payment.IPayment;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.EventDbs;

public class AppVCCBControl implements VCCBControl
{
    /****************************
     *        VARIABLES
     ***************************/
    //
    //Private
    private Context mContext;
    /**
     * True only between a successful Start and the following Stop; it gates both calls.
     */
    private boolean mJVCCBItfStarted = false;
    /**
     * Read and written only through the synchronized getter and setter below.
     */
    private EVCCBState mVCCBState = EVCCBState.Unstarted;

    /****************************
     *        CONSTRUCTOR
     ***************************/
    public AppVCCBControl(Context cContext)
    {
        // The instance is fetched right away so the core singleton exists before Start passes it
        // the interfaces.
        mContext = cContext;

        //Init JavaVoipCommonCodebase interfaces
        CGarleLin.getInstance();
    }

    /****************************
     *          METHODS
     ***************************/

    @Override
    public boolean Start(ICallControl itfCallControl, IConnections itfConnection, IUserAlert itfUserAlert, IConfigurationStorage itfConfigStorage, IMedia itfMedia, IUserAccount itfUserAccount, IP2P itfP2P, IChat itfChat, IStorage itfStorage, ICharge itfCharge, IPhone2PhoneControl itfPhone2PhoneControl, ISms itfSms, ILocalAccess itfLocalAccess, ITest itfTest, INotiboxMessage itfNotiboxMessage, IPayment itfPayment)
    {
        // A second Start while running returns false and does not call Init again. If Init throws,
        // the state stays Starting and the flag stays false, so a later Start can try again.
        if (mJVCCBItfStarted != true)
        {
            Debug.EnterFunction();
            try
            {
                setVCCBState(EVCCBState.Starting);
                CGarleLin.getInstance().Init(itfCallControl, itfConnection, itfUserAlert, itfConfigStorage, itfMedia, itfUserAccount, itfP2P, itfChat, itfStorage, itfCharge, itfPhone2PhoneControl, itfSms, itfLocalAccess, itfTest, itfNotiboxMessage, itfPayment);
                Trace.getInstance().VccbInitialized();
                setVCCBState(EVCCBState.Started);
                // The flag is set only after Init and the Started state both succeed.
                mJVCCBItfStarted=true;
            }
            finally
            {
                Debug.ExitFunction();
            }

            return true;
        }
        else return false;
    }

    @Override
    public boolean Stop()
    {
        Debug.EnterFunction();
        try
        {
            // Stop before Start, or a second Stop, returns false and leaves the state unchanged.
            if (mJVCCBItfStarted == false)
                return false;
            else
            {
                setVCCBState(EVCCBState.Stopping);

                CGarleLin.getInstance().Exit();

                setVCCBState(EVCCBState.Stopped);

                mJVCCBItfStarted=false;

                return true;
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    @Override
    synchronized public EVCCBState GetVCCBState()
    {
        return mVCCBState;
    }

    /**
     * Every change is logged, stored and broadcast in that order, so receivers hear about a state
     * that GetVCCBState already returns.
     */
    synchronized private void setVCCBState(EVCCBState eCurrent)
    {
        Debug.EnterFunction();
        try
        {
            EventDbs.instance.Add(EventDbs.EventType.Application, "Voip base is " + eCurrent.toString());

            mVCCBState = eCurrent;

            // Stopped is terminal: the process is killed shortly after, so nothing may depend on
            // running after Stop.
            if (eCurrent==EVCCBState.Stopped)
            {
                // Kill the process after a delay
                int iDelayInMilisec = 2000;

                // Give an active call more time
                if (BaseActivity.isCallActive()==true)
                {
                    // With a call in progress the kill waits 5000 ms instead of 2000 ms.
                    iDelayInMilisec = 5000;
                }

                // The handler posts to the calling thread's looper, so setVCCBState must run on a
                // thread with a looper for the kill to happen.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Log.d("AppVVCBControl",">>>>>>>>>> KILL PROCESS <<<<<<<");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, iDelayInMilisec);
            }

            // Receivers get the state as its numeric id in the CURRENT_STATE extra, not as its
            // name.
            Intent iIntent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
            iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", eCurrent.getId());

            // The CLock covers only the trace call; the broadcast is sent outside it.
            CLock.getInstance().myLock();
            try
            {
                Debug.Trace(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", eCurrent.toString());
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }

            mContext.sendBroadcast(iIntent);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }
}
