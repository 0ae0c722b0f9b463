package launcher;

import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's part (a stand-in, not the app's code): a phone tells a PhoneStateListener the current
 * states after listen() has returned, from the looper of the listener; Robolectric's telephony manager
 * tells it inside listen(), before the listener is registered, so a listener that throws then is never
 * registered. This one tells it later, on the main looper.
 */
@Implements(TelephonyManager.class)
public class ShadowPhoneTelephonyManager extends ShadowTelephonyManager
{
   @Override
   protected void initListener(final PhoneStateListener listener, final int flags)
   {
      new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
   }
}
