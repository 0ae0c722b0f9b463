/*
 * Base activity that traces its lifecycle callbacks, can inflate a menu resource given at
 * construction, and ties a broadcast receiver helper to the activity's visibility. onCreate calls
 * onSetupReceivers so subclasses add their intent receivers before onResume registers them.
 * onPause unregisters them and clears the visible flag, and onDestroy unregisters again only if
 * the helper still reports itself registered. The menu id is used only when a constructor taking
 * menuId set mOwnMenu; otherwise menu handling falls through to the superclass. Subclasses must
 * also supply the hooks that save and restore visible state.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.util.Arrays;
import java.util.HashMap;

abstract public class MobileApplicationActivity extends AppCompatActivity{
    /**
     * Initializes all custom intent receivers here
     *
     * @param broadcastReceiver the subscription to add the intent receivers to
     */
    abstract protected void onSetupReceivers(BroadcastSubscription broadcastReceiver);


    /**
     * Saves the visible state of the view
     *
     * @param outState the parameter what is saved by Android
     */
    abstract protected void saveVisibleState(Bundle outState);


    /**
     * Restores the state saved in #saveVisibleState(Bundle outState)
     *
     * @param savedInstanceState the previously saved state
     */
    abstract protected void restoreVisibleState(Bundle savedInstanceState);

    public boolean onBackKeyPressed(){
        return false;
    }

    /**
     * Menu resource id inflated in onCreateOptionsMenu; it is read only when mOwnMenu is true, and
     * otherwise stays 0.
     */
    private int mMenuId = 0;
    private boolean mOwnMenu = false;
    /**
     * Built with this activity as its Context, so the helper registers receivers against the
     * activity; subclasses fill it through onSetupReceivers.
     */
    protected MobileApplicationBroadcastReceiver mBroadcastReceiver =
        new MobileApplicationBroadcastReceiver(this);

    public MobileApplicationActivity(){
        mOwnMenu = false;
    }

    public MobileApplicationActivity(int menuId){
        mMenuId = menuId;
        mOwnMenu = true;
    }

    public MobileApplicationActivity(int menuId, boolean customTitleBarUpdate){
        mMenuId = menuId;
        mOwnMenu = true;
    }

    public MobileApplicationActivity(boolean customTitleBarUpdate){
        mOwnMenu = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning true after inflating makes the menu show; without an own menu the superclass
        // decides.
        if (mOwnMenu) {
            MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(mMenuId, menu);
            return true;
        }
        else
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // An item that onMenuItemSelected does not handle (returns false) falls through to the
        // superclass, as does every item when no own menu is set.
        if (mOwnMenu){
            if (onMenuItemSelected(item.getItemId()))
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     *
     * @param id Id of menu item what is selected
     * @return true if that activity finished selected instructions of menu item
     */
    protected boolean onMenuItemSelected(int id){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The trace call is bracketed by CLock myLock/myUnlock in try/finally so the unlock runs
        // even if tracing throws; every lifecycle method below repeats this pattern.
        CLock.getInstance().myLock();
        try{
            Debug.Trace(this, "onCreated - savedInstanceState=%s", savedInstanceState);
        }
        finally{
            CLock.getInstance().myUnlock();
        }
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so receivers are added before the first onResume registers
        // them; a receiver added after registration is not registered until the next pause/resume
        // cycle, because RegisterReceivers reads the map only when it runs.
        onSetupReceivers(mBroadcastReceiver);
    }

    @Override
    protected void onStart(){
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "onStart");
        }
        finally{
            CLock.getInstance().myUnlock();
        }
        super.onStart();
    }

    @Override
    protected void onRestart(){
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "onRestart");
        }
        finally{
            CLock.getInstance().myUnlock();
        }
        super.onRestart();

    }

    @Override
    protected void onResume(){
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "[" + getClass().getName() + "] > onResume()");
        }
        finally{
            CLock.getInstance().myUnlock();
        }
        super.onResume();
        // Stays true from onResume until onPause; this is what isVisible() reports.
        isVisible = true;
        // Registering on resume means intents are dispatched only while the activity is in the
        // foreground; a repeated call returns early because the helper checks its registered flag.
        this.mBroadcastReceiver.RegisterReceivers();
    }

    @Override
    protected void onPause(){
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "onPause");
        }
        finally{
            CLock.getInstance().myUnlock();
        }

        super.onPause();
        isVisible = false;
        // Pairs with the registration in onResume; without it the receiver would stay registered
        // with the activity after it leaves the foreground.
        this.mBroadcastReceiver.UnregisterReceivers();
    }

    @Override
    protected void onStop(){
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "onStop");
        }
        finally{
            CLock.getInstance().myUnlock();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        try {
            // Logs the current call stack with one frame per line by turning each comma into
            // comma-newline; any exception here is swallowed so destruction continues.
            String stackTrace = Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n");
            Log.d("MOBAPPACT", "Stack trace: "+stackTrace);
        }
        catch (Exception ex) {

        }
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "onDestroy");
        }
        finally{
            CLock.getInstance().myUnlock();
        }
        super.onDestroy();
        // Guarded because onPause has normally unregistered already; the helper itself also
        // returns early when it is not registered.
        if (this.mBroadcastReceiver.isRegistered())
            this.mBroadcastReceiver.UnregisterReceivers();
    }

    private boolean isVisible = false;
    protected boolean isVisible(){
        return isVisible;
    }

    protected void hideScreen(boolean hide){

    }

    /**
     * Maps an action name to its redirect listener; adding a listener for an action already
     * present replaces the earlier one.
     */
    private HashMap<String, OnRedirectListener> redirectionListeners = new HashMap<String, OnRedirectListener>();

    protected void addRedirectionListener(String action, OnRedirectListener listener){
        redirectionListeners.put(action, listener);
    }

    public interface OnRedirectListener{
        void onRedirect(Bundle bundle);
    }
}
