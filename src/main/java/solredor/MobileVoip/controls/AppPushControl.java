/*
 * Push control with no push support: cancelling does nothing and a wake-up id request always
 * reports false.
 */
package solredor.MobileVoip.controls;

import GarleLin.WakeUp.IWakeUp;

/**
 * Push control without push functionality.
 */
public class AppPushControl implements PushControl
{
   @Override
   public void Cancel() 
   {
      //unimplemented
   }

   @Override
   public boolean IWakeUpGetWakeUpId(IWakeUp.WakeUpIdentifier wakeUpIdentifier) 
   {
      //unimplemented
      return false;
   }
}
