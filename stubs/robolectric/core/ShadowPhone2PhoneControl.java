package core;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.CallInformation.PhoneState;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import shared.MobileVoip.VCCBError;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Phone2PhoneControl.Phone2PhoneControl (call-back calls). It rings leg A
 * (the user's phone), connects it, then rings and connects leg B, each step later on the main
 * looper, and charges both legs with ShadowCallControl's tariff for the time they were connected.
 */
@Implements(Phone2PhoneControl.class)
public class ShadowPhone2PhoneControl
{
   /** The stand-in's id of the end location "ended by the app" (EndLocation has no constants). */
   public static final int END_LOCATION_APP = 0;

   /** One leg of a call-back call. */
   private static final class Leg
   {
      final String number;
      PhoneState state = PhoneState.psIdle;
      /** SystemClock.uptimeMillis() when it was answered, or -1. */
      long connectedAt = -1;

      Leg(String number)
      {
         this.number = number;
      }

      int connectedMs()
      {
         return connectedAt < 0 ? 0 : (int) (SystemClock.uptimeMillis() - connectedAt);
      }
   }

   private static final class Call
   {
      final int reference;
      final Leg a;
      final Leg b;

      Call(int reference, String aNumber, String bNumber)
      {
         this.reference = reference;
         a = new Leg(aNumber);
         b = new Leg(bNumber);
      }
   }

   /** The call-back call going on, or null. */
   private static Call call;

   @Implementation
   protected boolean IsPhone2PhoneAllowed()
   {
      return Core.loggedOn != null;
   }

   @Implementation
   protected int StartCall(int[] iSystemReference, String sANumber, String sBNumber)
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
      final Call started = new Call(iSystemReference[0], sANumber, sBNumber);
      call = started;
      step(started, started.a, PhoneState.psRinging, new Runnable()
      {
         @Override
         public void run()
         {
            step(started, started.a, PhoneState.psConnected, new Runnable()
            {
               @Override
               public void run()
               {
                  step(started, started.b, PhoneState.psRinging, new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        step(started, started.b, PhoneState.psConnected, null);
                     }
                  });
               }
            });
         }
      });
      return 0;
   }

   /** Later: puts a leg of the call in a state, tells the app, then goes on with the next step. */
   private static void step(final Call of, final Leg leg, final PhoneState state, final Runnable next)
   {
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (call != of)
            {
               return;
            }
            leg.state = state;
            if (state == PhoneState.psConnected)
            {
               leg.connectedAt = SystemClock.uptimeMillis();
            }
            Core.app().Phone2PhoneControlCallUpdate(of.reference,
                  of.a.number, of.a.state.getId(), of.a.connectedMs() / 1000, of.a.connectedAt >= 0,
                  ShadowCallControl.SETUP_CHARGE, ShadowCallControl.TARIFF, ShadowCallControl.TARIFF_INTERVAL,
                  of.b.number, of.b.state.getId(), of.b.connectedMs() / 1000, of.b.connectedAt >= 0,
                  ShadowCallControl.SETUP_CHARGE, ShadowCallControl.TARIFF, ShadowCallControl.TARIFF_INTERVAL);
            if (next != null)
            {
               next.run();
            }
         }
      });
   }

   @Implementation
   protected int EndCall(int iSystemReference)
   {
      final Call ended = call;
      if (ended == null || ended.reference != iSystemReference)
      {
         return VCCBError.callControlWrongState.getId();
      }
      call = null;
      long cost = ShadowCallControl.cost(ended.a.connectedAt >= 0, ended.a.connectedMs())
            + ShadowCallControl.cost(ended.b.connectedAt >= 0, ended.b.connectedMs());
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().Phone2PhoneControlCallEnd(ended.reference, IPhone2PhoneControl.EndCause.Normal.getId(), END_LOCATION_APP);
         }
      });
      Core.book(cost / 1000000.0);
      return 0;
   }

   /** The state of the call now, or null when the reference is not the call going on. */
   @Implementation
   protected IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference)
   {
      Call current = call;
      if (current == null || current.reference != iSystemReference)
      {
         return null;
      }
      return new IPhone2PhoneControl.CallInformation(
            current.a.number, current.a.state.getId(), current.a.connectedMs() / 1000, current.a.connectedAt >= 0,
            ShadowCallControl.SETUP_CHARGE, ShadowCallControl.TARIFF, ShadowCallControl.TARIFF_INTERVAL,
            current.b.number, current.b.state.getId(), current.b.connectedMs() / 1000, current.b.connectedAt >= 0,
            ShadowCallControl.SETUP_CHARGE, ShadowCallControl.TARIFF, ShadowCallControl.TARIFF_INTERVAL);
   }

   @Resetter
   public static void reset()
   {
      call = null;
   }
}
