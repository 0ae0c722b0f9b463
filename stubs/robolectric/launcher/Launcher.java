package launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's launcher (not part of the app): under Robolectric it resolves the MAIN/LAUNCHER
 * activity from the manifest, starts it through the real Application, follows the activities it starts,
 * prints each one's name and writes a screenshot of the screen it ends on to target/screen.png.
 * Start command: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
   @Test
   public void start() throws Exception
   {
      Activity screen = launch();
      screenshot(screen, new File("target/screen.png"));
   }

   /** Starts the launcher activity and follows the activities started after it; returns the last one. */
   public static Activity launch()
   {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
      main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
      return follow(start(main));
   }

   /** Starts the activity an intent names, as the phone would: created, started, resumed and shown. */
   public static Activity start(Intent intent)
   {
      try
      {
         Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
         ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
         System.out.println("Activity: " + type.getName());
         return controller.get();
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /** Lets the app run for a while and starts each activity it asks for, until it asks for none. */
   public static Activity follow(Activity current)
   {
      for (int i = 0; i < 10; i++)
      {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
         Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
         if (next == null || next.getComponent() == null)
         {
            break;
         }
         current = start(next);
      }
      return current;
   }

   /** Draws the activity's window into a PNG file. */
   public static void screenshot(Activity activity, File file) throws Exception
   {
      View root = activity.getWindow().getDecorView();
      Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file))
      {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screenshot: " + file.getPath());
   }
}
