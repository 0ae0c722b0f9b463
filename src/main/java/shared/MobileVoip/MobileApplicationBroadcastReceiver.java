/*
 * Routes broadcast intents to per-action handlers through a single shared Android
 * BroadcastReceiver. Handlers are stored by action name in a map. RegisterReceivers registers the
 * one mReceiver once per action with the context, and UnregisterReceivers removes it with one
 * unregisterReceiver call. The registered flag makes both calls return early when repeated and
 * also gates dispatch. onReceive forwards to onIntentReceived, which looks up the handler by the
 * intent's action; any Throwable from a handler is logged instead of propagated.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.util.HashMap;
import java.util.Iterator;

public class MobileApplicationBroadcastReceiver implements BroadcastSubscription{
    public interface IntentReceiver{
        void receive(Intent intent);
    }

    /**
     * Context that receivers are registered with and unregistered from; MobileApplicationActivity
     * passes itself here.
     */
    private Context mContext;
    public MobileApplicationBroadcastReceiver(Context context){
        mContext = context;
    }
    /**
     * One receiver serves every action; onIntentReceived picks the handler by the intent's action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "onReceive - context=%s, intent=%s, mContext=%s", context, intent,
                    mContext);
            }
            finally{
                CLock.getInstance().myUnlock();
            }
            // Catching Throwable keeps a failing handler from escaping onReceive; the error is
            // only logged.
            try {
                onIntentReceived(intent);
            }
            catch (Throwable t)
            {
                Log.e("MobileVoip", "", t);
            }
        }
    };
    /**
     * Keyed by action string, so adding a handler for an existing action replaces the previous
     * one; AddIntentReceiver and Add behave the same.
     */
    private HashMap<String, IntentReceiver> mIntentReceivers = new HashMap<String, IntentReceiver>();

    public void AddIntentReceiver(String sActionName, IntentReceiver intentReceiver)
    {
        mIntentReceivers.put(sActionName, intentReceiver);
    }

    public void RemoveIntentReceiver(String sActionName)
    {
        mIntentReceivers.remove(sActionName);
    }

    /**
     * True from a RegisterReceivers call until the next UnregisterReceivers; it makes both calls
     * return early when repeated and gates onIntentReceived.
     */
    private boolean registered = false;
    public void RegisterReceivers(){
        Iterator<String> itAction;
        if (this.registered) {
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "registerReceivers - ############ ALREADY REGISTERED ############# " +
                    "mContext=%s", mContext);
            } finally {
                CLock.getInstance().myUnlock();
            }
            return;
        }

        // Registers the same mReceiver once per action, each time with a one-action IntentFilter;
        // with an empty map nothing is registered, yet the flag below still becomes true.
        for (itAction = mIntentReceivers.keySet().iterator(); itAction.hasNext();){
            String action = itAction.next();
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "registerReceivers - register mReceiver=%s for '%s', mContext=%s",
                    mReceiver , action, mContext);
            } finally {
                CLock.getInstance().myUnlock();
            }
            IntentFilter intentFilter = new IntentFilter(action);
            mContext.registerReceiver(mReceiver,intentFilter);
        }
        this.registered = true;
    }

    public void UnregisterReceivers(){
        Iterator<String> itAction;
        if (!this.registered) {
            Log.d("BROADCASTRECEIVER", "unregisterReceivers - ############ ALREADY UNREGISTERED #############  (mContext= "+mContext+" )");
            return;
        }

        if (mReceiver != null)
        {
            // This loop only traces each action; the actual removal below is a single call,
            // because unregisterReceiver drops mReceiver for every filter it was registered with.
            for (itAction = mIntentReceivers.keySet().iterator(); itAction.hasNext();){
                String action = itAction.next();
                CLock.getInstance().myLock();
                try {
                    Debug.Trace(this, "unregisterReceivers - unregister mReceiver=%s for '%s' " +
                        "(mContext=%s)", mReceiver, action, mContext);
                } finally {
                    CLock.getInstance().myUnlock();
                }
            }

            // Skipped when the map is empty, matching RegisterReceivers, which registered nothing
            // in that case.
            if (mIntentReceivers.size() > 0)
            {
                CLock.getInstance().myLock();
                try {
                    Debug.Trace(this, "unregisterReceivers - mReceiver=%s (mContext=%s)", mReceiver, mContext);
                }
                finally{
                    CLock.getInstance().myUnlock();
                }
                mContext.unregisterReceiver(mReceiver);
            }
        }
        this.registered = false;
    }

    private void onIntentReceived(Intent intent){
        // Intents that arrive while unregistered or with no handlers are traced and dropped.
        if (!this.registered || mReceiver == null || mIntentReceivers.size() == 0){
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "onIntentReceived - ############ NOT REGISTERED while receiving intent=%s " +
                    "############# (mContext=%s)", intent, mContext);
            } finally {
                CLock.getInstance().myUnlock();
            }
            return;
        }

        // The lookup is by exact action string; an intent whose action has no entry is traced and
        // ignored.
        IntentReceiver intentReceiver = mIntentReceivers.get(intent.getAction());
        if (intentReceiver != null)
            intentReceiver.receive(intent);
        else
        {
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "onIntentReceived - No receiver found for intent=%s", intent);
            }
            finally{
                CLock.getInstance().myUnlock();
            }
        }
    }

    @Override
    public void Add(String sAction, IntentReceiver intentReceiver) {
        mIntentReceivers.put(sAction, intentReceiver);
    }

    public boolean isRegistered(){
        return this.registered;
    }
}
