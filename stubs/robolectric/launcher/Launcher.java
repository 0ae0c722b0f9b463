package launcher;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import phone.PhoneProviders;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's launcher (not part of the app): under Robolectric it registers the phone's contacts
 * and call-log providers (phone.PhoneProviders), resolves the MAIN/LAUNCHER activity from the manifest, starts
 * it through the real Application, follows the activities it starts, prints each one's name and writes a
 * screenshot of the screen it ends on to target/screen.png.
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

   /** The activities of the app's task, the top one last, and those of them covered by another (paused). */
   private static final List<ActivityController<? extends Activity>> task = new ArrayList<>();
   private static final Set<ActivityController<? extends Activity>> covered = new HashSet<>();

   /** Starts the launcher activity and follows the activities started after it; returns the last one. */
   public static Activity launch()
   {
      task.clear();
      covered.clear();
      installProviders();
      PhoneProviders.register();
      bindServices();
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
      List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
      main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
      Activity splash = start(main);
      // The splash screen moves on from a thread of its own after a real (not looper) wait: give it that time.
      for (int i = 0; i < 40 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++)
      {
         shadowOf(Looper.getMainLooper()).idle();
         try
         {
            Thread.sleep(50);
         }
         catch (InterruptedException e)
         {
            break;
         }
      }
      return follow(splash);
   }

   /**
    * The phone's part of binding the app's own services: each service the manifest declares is created and
    * its binder handed to bindService (under Robolectric the binder is null unless it is given).
    */
   private static void bindServices()
   {
      try
      {
         PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager()
               .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_SERVICES);
         for (ServiceInfo info : app.services == null ? new ServiceInfo[0] : app.services)
         {
            Intent bind = new Intent().setComponent(new ComponentName(info.packageName, info.name));
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                  bind.getComponent(), service.onBind(bind));
         }
      }
      catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * The phone's part of starting the app's process: each content provider the manifest declares is created
    * and attached, as the phone does before the app runs (Robolectric leaves it out), e.g. Firebase's init provider.
    */
   private static void installProviders()
   {
      try
      {
         PackageInfo app = RuntimeEnvironment.getApplication().getPackageManager()
               .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
         for (ProviderInfo info : app.providers == null ? new ProviderInfo[0] : app.providers)
         {
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
         }
      }
      catch (PackageManager.NameNotFoundException | ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /** Starts the activity an intent names, as the phone would: created, started, resumed and shown. */
   public static Activity start(Intent intent)
   {
      try
      {
         Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
         // the activity on top is paused while the new one covers it
         if (!task.isEmpty() && covered.add(task.get(task.size() - 1)))
         {
            task.get(task.size() - 1).pause();
         }
         ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
         task.add(controller);
         System.out.println("Activity: " + type.getName());
         return controller.get();
      }
      catch (ClassNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Lets the app run for a while and starts each activity it asks for, until it asks for none. Activities that
    * have finished are closed (paused, stopped, destroyed) and the one they covered is resumed; if the current
    * one is closed, the one shown then is returned.
    */
   public static Activity follow(Activity current)
   {
      for (int i = 0; i < 10; i++)
      {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
         for (Iterator<ActivityController<? extends Activity>> each = task.iterator(); each.hasNext(); )
         {
            ActivityController<? extends Activity> controller = each.next();
            if (controller.get().isFinishing())
            {
               (covered.remove(controller) ? controller : controller.pause()).stop().destroy();
               each.remove();
            }
         }
         if (!task.isEmpty() && covered.remove(task.get(task.size() - 1)))
         {
            task.get(task.size() - 1).resume();
         }
         if (current.isDestroyed() && !task.isEmpty())
         {
            current = task.get(task.size() - 1).get();
         }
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
