package solredor.MobileVoip.controls;

import android.content.Context;

/**
 * Application specific permission control.
 * 
 * All visible values and events will be implemented here!
 * 
 */
public class AppPermissionControl implements PermissionControl
{
   private Context mContext;
   
   /**
    * Constructor
    * 
    * @param context
    *           application context
    */
   public AppPermissionControl(Context context) 
   {
      mContext = context;
   }
   
   /**
    * Is permission allowed.
    * 
    * @param ePermission
    *           permission
    * @return true if allowed; otherwise false
    */
   public boolean isAllowed(Permission ePermission) 
   {
      // The permission comes from a string resource. It is allowed only when the text equals
      // "true" ignoring case, so "TRUE" allows it while "yes" or an empty string denies it.
      String sPermission = mContext.getResources().getString(ePermission.toResourceId());
      return (sPermission.compareToIgnoreCase("true") == 0);
   }   
}
