package solredor.MobileVoip.controls;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import shared.MobileVoip.RotationControl;

/**
 * Application specific rotation control.
 * 
 * All visible values and events will be implemented here!
 * 
 */
public class AppRotationControl implements RotationControl
{
   private Context mContext;
   
   /**
    * Constructor
    * 
    * @param context
    *           application context
    */
   public AppRotationControl(Context context) 
   {
      mContext = context;
   }
   
   /**
    * Return true if rotation is allowed.
    * 
    * @return true if rotation is allowed.
    */
   public boolean RotationAllowed()
   {
      // get a display metrics object
      DisplayMetrics dm = new DisplayMetrics();

      // get the window manager
      final WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(dm);

      // get physical height and width
      final double x = dm.widthPixels/dm.xdpi;
      final double y = dm.heightPixels/dm.ydpi;

      // calculate diagonal in inches
      final double diagonal = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
      return (diagonal >= 7);
   }   
}
