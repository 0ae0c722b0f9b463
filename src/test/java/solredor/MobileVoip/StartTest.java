/*
 * Robolectric tests of the app's start: a first start reaches MainActivity with the user logged
 * off, and a splash screen that is resumed twice starts its next activity only once.
 */
package solredor.MobileVoip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import GarleLin.UserAccount.IUserAccount;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppRun
{
   @Test
   public void firstStartEndsOnMainScreenLoggedOff()
   {
      MainActivity main = startFirstTime();
      idle(2);
      assertEquals(IUserAccount.UserState.LoggedOff, MobileApplication.instance.mUserControl.GetCurrentUserState());
   }

   @Test
   public void splashResumedAgainOpensTheNextScreenOnce()
   {
      // Pausing and resuming again makes onResume run a second time on the same splash instance.
      Robolectric.buildActivity(SplashScreenActivity.class).create().start().resume().pause().resume();
      sleep(1500);
      ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
      assertNotNull(phone.getNextStartedActivity());
      // getNextStartedActivity removes each intent it returns, so a null here shows a second start
      // never happened.
      assertNull(phone.getNextStartedActivity());
   }
}
