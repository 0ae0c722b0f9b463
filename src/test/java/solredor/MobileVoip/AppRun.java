package solredor.MobileVoip;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import core.Core;
import launcher.Launcher;
import shared.Data.CAsyncContacts;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.media.CMicSpeaker;
import solredor.MobileVoip.ui.activities.MainActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from the start command and works its screens as a user would (test helper). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
   private static final int[] KEYS = {R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton4,
         R.id.imagebutton5, R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9};

   @After
   public void resetCore()
   {
      Core.reset();
      // the app's contact cache outlives a test under Robolectric; a new process starts without it
      ReflectionHelpers.setStaticField(CAsyncContacts.class, "m_cInstance", null);
      // so do the app's timers (a call's wait for its charge, whose broadcast would reach the next test's app)
      ((Timer) ReflectionHelpers.getField(MobileApplication.instance.mCommunicationControl, "mPostponedTimer")).cancel();
      // and its audio threads, with their holder: those of a call still going on stop
      CMicSpeaker.Instance().Stop();
      ReflectionHelpers.setStaticField(CMicSpeaker.class, "m_cInstance", null);
   }

   /** A first start: accepts the privacy policy, grants the permissions asked for, ends on MainActivity. */
   protected MainActivity startFirstTime()
   {
      Activity screen = Launcher.launch();
      screen.findViewById(R.id.policy_checkbox).performClick();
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

   /** Puts an account into the core stand-in's memory, as if it had been created earlier (balance in euros). */
   protected static void holdAccount(String user, String password, double balance)
   {
      Core.Account account = new Core.Account();
      account.userName = user;
      account.password = password;
      account.balance = balance;
      Core.accounts.put(user, account);
   }

   /** Picks an item of MainActivity's drawer (NavigationView nav_view), as a tap on it does. */
   protected static MainActivity drawer(MainActivity main, int item)
   {
      NavigationView navigation = main.findViewById(R.id.nav_view);
      main.onNavigationItemSelected(navigation.getMenu().findItem(item));
      idle(1);
      return main;
   }

   /**
    * Logs on as a user would: drawer "Log In", name and password typed into the login screen, "Log In"
    * pressed; then lets the core answer. Check the outcome with mUserControl.GetCurrentUserState().
    */
   protected MainActivity logOn(MainActivity main, String user, String password)
   {
      drawer(main, R.id.nav_login);
      ((EditText) main.findViewById(R.id.EditTextSettingsName)).setText(user);
      ((EditText) main.findViewById(R.id.EditTextSettingsPassword)).setText(password);
      click(main, R.id.ButtonSettingsLogin);
      idle(5);
      return main;
   }

   /** Types a number on the dialer's keypad (emptied first), picks the call type and presses call. */
   protected static void dial(MainActivity main, String number, int callTypeButton)
   {
      if (main.findViewById(R.id.fab_start_call) == null || !main.findViewById(R.id.fab_start_call).isShown())
      {
         click(main, R.id.fab_dialpad);
      }
      main.findViewById(R.id.imagebuttondelete).performLongClick();
      for (char digit : number.toCharArray())
      {
         main.findViewById(KEYS[digit - '0']).performClick();
      }
      click(main, R.id.fab_select_call_type);
      click(main, callTypeButton);
      main.findViewById(R.id.fab_start_call).performClick();
      idle(1);
   }

   /** Taps "More" in the bottom navigation and then the card with the title. */
   protected static void tapCard(MainActivity main, String title)
   {
      RecyclerView list = more(main);
      for (int i = 0; i < list.getChildCount(); i++)
      {
         View card = list.getChildAt(i);
         if (title.contentEquals(((TextView) card.findViewById(R.id.gridText)).getText()))
         {
            card.findViewById(R.id.cardview_generic).performClick();
            idle(1);
            return;
         }
      }
      throw new AssertionError("no card " + title);
   }

   protected static RecyclerView more(MainActivity main)
   {
      main.findViewById(R.id.nav_settings).performClick();
      idle(1);
      RecyclerView list = main.findViewById(R.id.settingsList);
      assertNotNull("no settings sheet", list);
      return list;
   }

   /** The text of the latest toast, or null. */
   protected static String toast()
   {
      Toast toast = ShadowToast.getLatestToast();
      return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
   }

   /** The message of the latest dialog. */
   protected static String dialogText()
   {
      return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
   }

   /** Lets the app's own threads and the main looper run until done, without moving the clock. */
   protected static void until(BooleanSupplier done)
   {
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
      {
         sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue("timed out", done.getAsBoolean());
   }

   protected static void sleep(long ms)
   {
      try
      {
         Thread.sleep(ms);
      }
      catch (InterruptedException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
