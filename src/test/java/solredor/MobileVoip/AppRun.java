package solredor.MobileVoip;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import core.Core;
import launcher.Launcher;
import solredor.MobileVoip.ui.activities.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from the start command and works its screens as a user would (test helper). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
   @After
   public void resetCore()
   {
      Core.reset();
   }

   /** A first start: accepts the privacy policy, grants the permissions asked for, ends on MainActivity. */
   protected MainActivity startFirstTime()
   {
      ShadowLog.stream = System.out;
      Activity screen = Launcher.launch();
      ((TextView) screen.findViewById(R.id.policy_checkbox)).performClick();
      screen = click(screen, R.id.permission_button);
      screen = click(screen, R.id.permission_button);
      ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
      int[] granted = new int[request.requestedPermissions.length];
      screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
      screen = Launcher.follow(screen);
      assertTrue(screen.getClass().getName(), screen instanceof MainActivity);
      return (MainActivity) screen;
   }

   /** Clicks a view and follows any activity the click starts. */
   protected static Activity click(Activity screen, int id)
   {
      View view = screen.findViewById(id);
      assertTrue("no view " + screen.getResources().getResourceEntryName(id), view != null && view.performClick());
      return Launcher.follow(screen);
   }

   /** Lets the app and the core run for a while. */
   protected static void idle(int seconds)
   {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
   }
}
