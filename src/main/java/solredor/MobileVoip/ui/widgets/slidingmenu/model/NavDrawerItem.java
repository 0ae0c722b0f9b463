/*
 * Holds what one navigation drawer entry shows and does: a drawer title and an action bar title,
 * an icon id, a counter, the fragment class to open, and an optional click listener.
 */
package solredor.MobileVoip.ui.widgets.slidingmenu.model;

import android.view.View;

public class NavDrawerItem {
    private String mActionBarTitle;
    private String mDrawerTitle;
    private int mIcon;
    /**
     * Stores the fragment's class rather than an instance.
     */
    private Class<?> mFrament;
    private int mCounter;
    private View.OnClickListener mOnClickListener;
 
    public NavDrawerItem(String actionbarTitle, String drawerTitle, int icon, Class<?> fragment, View.OnClickListener onClickListener){
        mActionBarTitle = actionbarTitle;
        mDrawerTitle = drawerTitle;
        mIcon = icon;
        mFrament = fragment;
        mOnClickListener = onClickListener;
        // Starts at zero; only setCounter changes it afterward.
        mCounter = 0;
    }
    
    /**
     * There is no setter, so the action bar title is fixed at construction.
     */
    public String getActionBarTitle(){
        return this.mActionBarTitle;
    }
    
    public String getDrawerTitle(){
        return this.mDrawerTitle;
    }
    
    public void setDrawerTitle(String aTitle){
        this.mDrawerTitle = aTitle;
    }
    
    public int getIcon(){
        return this.mIcon;
    }
    
    public void setIcon(int aIcon){
        this.mIcon = aIcon;
    }
    
    public Class<?> getFragment(){
        return this.mFrament;
    }
    
    /**
     * Does nothing when the item was built with a null listener.
     */
    public void clicked(View aView){
    	if (this.mOnClickListener != null) {
    		this.mOnClickListener.onClick(aView);
    	}
    }
    
    public int getCounter(){
    	return this.mCounter;
    }
    
    public void setCounter(int aCounter){
    	this.mCounter = aCounter;
    }
}
