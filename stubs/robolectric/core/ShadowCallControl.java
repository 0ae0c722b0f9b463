package core;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CallControl.CallControl;
import GarleLin.Media.Media;
import shared.MobileVoip.VCCBError;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.CallControl.CallControl (VoIP calls out). A call it starts rings and
 * is answered later, on the main looper, and its audio runs while it is connected (ShadowMedia);
 * it is charged with the stand-in's own tariff for the time it was connected, and that is taken
 * off the balance of the user logged on.
 */
@Implements(CallControl.class)
public class ShadowCallControl
{
   /** The stand-in's tariff, in millionths of the currency per minute (0.02 a minute). */
   public static final long TARIFF = 20000;
   /** The stand-in's set-up charge of a connected call, in millionths of the currency. */
   public static final long SETUP_CHARGE = 10000;
   /** The stand-in charges per started interval of this many seconds. */
   public static final int TARIFF_INTERVAL = 60;

   /** A call the core has been asked to make. */
   private static final class Call
   {
      final int reference;
      final String number;
      /** SystemClock.uptimeMillis() when it was answered, or -1 while not connected. */
      long connectedAt = -1;

      Call(int reference, String number)
      {
         this.reference = reference;
         this.number = number;
      }
   }

   /** The call going on, or null. */
   private static Call call;
   private static final List<String> dtmf = new ArrayList<>();
   private static Media.TCodec enforcedCodec;

   @Implementation
   protected boolean IsVoipCallAllowed()
   {
      return Core.loggedOn != null;
   }

   @Implementation
   protected int StartCall(int[] iSystemReference, String sBNummer, int iFirstCodec, int iSecondCodec, int iThirdCodec, int iFourthCodec)
   {
      if (Core.loggedOn == null)
      {
         return VCCBError.callControlUserNotLoggedOn.getId();
      }
      if (call != null)
      {
         return VCCBError.callControlWrongState.getId();
      }
      Core.start(iSystemReference);
      final Call started = new Call(iSystemReference[0], sBNummer);
      call = started;
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (call != started)
            {
               return;
            }
            Core.app().CallcontrolRinging(started.reference);
            Core.later(new Runnable()
            {
               @Override
               public void run()
               {
                  if (call != started)
                  {
                     return;
                  }
                  started.connectedAt = SystemClock.uptimeMillis();
                  ShadowMedia.start();
                  Core.app().CallcontrolConnected(started.reference);
                  Core.app().CallControlCharge(started.reference, SETUP_CHARGE, TARIFF, TARIFF_INTERVAL);
               }
            });
         }
      });
      return 0;
   }

   @Implementation
   protected int EndCall(int iCallReference)
   {
      return end(iCallReference);
   }

   /** The app has ended the call itself because its audio stopped: the core ends it too. */
   @Implementation
   protected void AudioDeviceStopped(int iCallReference, String sBNummer)
   {
      end(iCallReference);
   }

   /**
    * Ends the call going on: charges it and tells the app the new balance and, a second later (the server's
    * round trip for the call's record), the total charge.
    */
   private static int end(int iCallReference)
   {
      final Call ended = call;
      if (ended == null || ended.reference != iCallReference)
      {
         return VCCBError.callControlWrongState.getId();
      }
      call = null;
      if (ended.connectedAt >= 0)
      {
         Core.later(new Runnable()
         {
            @Override
            public void run()
            {
               ShadowMedia.stop();
            }
         });
      }
      final int duration = ended.connectedAt < 0 ? 0 : (int) (SystemClock.uptimeMillis() - ended.connectedAt);
      final long cost = cost(ended.connectedAt >= 0, duration);
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            // The app's TotalCharge takes the charge in thousandths of a cent (1/100000 of the currency).
            Core.app().CallControlTotalCharge(ended.reference, true, cost / 10, duration);
         }
      }, 1000);
      Core.book(cost / 1000000.0);
      return 0;
   }

   /** What a call costs, in millionths of the currency: the set-up charge and each started interval. */
   static long cost(boolean connected, int durationMs)
   {
      if (!connected)
      {
         return 0;
      }
      long intervalMs = TARIFF_INTERVAL * 1000L;
      long intervals = (durationMs + intervalMs - 1) / intervalMs;
      return SETUP_CHARGE + TARIFF * intervals * TARIFF_INTERVAL / 60;
   }

   @Implementation
   protected int SendDtmf(int iCallReference, String sDtmfDigits)
   {
      if (call == null || call.reference != iCallReference)
      {
         return VCCBError.callControlWrongState.getId();
      }
      dtmf.add(sDtmfDigits);
      return 0;
   }

   @Implementation
   protected void SetEnforcedCodec(Media.TCodec eCodec)
   {
      enforcedCodec = eCodec;
   }

   @Implementation
   protected void ResetEnforcedCodec()
   {
      enforcedCodec = null;
   }

   @Implementation
   protected Media.TCodec GetEnforcedCodec()
   {
      return enforcedCodec;
   }

   /** For tests: the other side hangs up the call going on; the core ends it and tells the app (normal end, cause 1). */
   public static void hangUpOnTheOtherSide()
   {
      int reference = call.reference;
      end(reference);
      Core.app().CallcontrolEnd(reference, 1, "");
   }

   /** For tests: the DTMF digits sent, one entry a SendDtmf, in order. */
   public static List<String> sentDtmf()
   {
      return Collections.unmodifiableList(dtmf);
   }

   /** For tests: the number of the call going on, or null. */
   public static String callNumber()
   {
      return call == null ? null : call.number;
   }

   @Resetter
   public static void reset()
   {
      call = null;
      dtmf.clear();
      enforcedCodec = null;
   }
}
