/*
 * Robolectric tests of account handling, driven through the screens: registering a new user,
 * logging on and off, logging on with a stored account, refused input, and closing the app. Each
 * test starts the app with startFirstTime and seeds accounts into Core.accounts with holdAccount.
 * It then works views as a user would and advances the main looper with idle so that the core's
 * answers arrive. Finally it checks both the user control's state and what the screen shows.
 */
package solredor.MobileVoip;

import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import core.Core;
import core.ShadowCGarleLin;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBError;
import solredor.MobileVoip.controls.AppUserControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.CountryTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppRun
{
   /**
    * This is the application's single user control, and every state check below reads it.
    */
   private static AppUserControl user()
   {
      return MobileApplication.instance.mUserControl;
   }

   /** Opens "New User" from the login screen and picks the first label the core serves. */
   private static MainActivity newUser(MainActivity main)
   {
      // Opens the login screen from the drawer, then New User. The two seconds of idle let the
      // label list fill before its first row is clicked.
      click(drawer(main, R.id.nav_login), R.id.ButtonNewUser);
      idle(2);
      ((ListView) main.findViewById(R.id.ListViewSelectLabel)).performItemClick(null, 0, 0);
      return main;
   }

   /** Fills the registration form as a user would (country typed and completed). */
   private static void fillForm(MainActivity main, String name)
   {
      ((EditText) main.findViewById(R.id.RegistrationEditTextUserName)).setText(name);
      ((EditText) main.findViewById(R.id.RegistrationEditTextPassword)).setText("pw1234");
      ((EditText) main.findViewById(R.id.RegistrationEditTextRepeatPassword)).setText("pw1234");
      ((EditText) main.findViewById(R.id.RegistrationEditTextEmail)).setText("bob@example.org");
      // The country field completes typed text: the name is appended and completion forced. The
      // number stored later is expected to carry that country's prefix.
      CountryTextView country = main.findViewById(R.id.textview_registration_country);
      country.getText().append("Germany");
      country.performCompletion();
      ((EditText) main.findViewById(R.id.RegistrationEditTextPhoneNumber)).setText("15112345678");
   }

   private static String dialogTitle()
   {
      // Reads the title view of the latest AppCompat alert dialog. If no dialog has been shown,
      // getLatestDialog gives null and this throws.
      return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
   }

   private static boolean drawerShows(MainActivity main, int item)
   {
      return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).isVisible();
   }

   private static String balance(MainActivity main)
   {
      return ((TextView) main.findViewById(R.id.balance)).getText().toString();
   }

   @Test
   public void newUserIsCreatedAndLoggedOn()
   {
      MainActivity main = newUser(startFirstTime());
      fillForm(main, "bobby");
      main.findViewById(R.id.checkBoxTermsPolicy).performClick();
      main.findViewById(R.id.RegistrationButtonRegister).performClick();
      // Straight after the click, creation is under way. Only the answer that arrives during
      // idle(5) clears mCreating.
      assertTrue(user().GetRegistrationState().mCreating);
      assertEquals(UserControl.ECreationState.Creating, user().GetCreationState());
      idle(5);
      assertFalse(user().GetRegistrationState().mCreating);
      // The dialog text is passed as the assertion message, so a failure shows what the dialog
      // actually said.
      assertTrue(dialogText(), dialogText().contains("bobby"));
      Core.Account account = Core.accounts.get("bobby");
      assertEquals("bob@example.org", account.email);
      // The typed 15112345678, with Germany picked, is stored as +4915112345678.
      assertEquals("+4915112345678", account.phoneNumber);
      assertEquals(IUserAccount.UserState.LoggedOn, user().GetCurrentUserState());
      assertEquals("bobby", ((TextView) main.findViewById(R.id.name)).getText().toString());
   }

   @Test
   public void registrationRefusesEmptyNameAndNameInUse()
   {
      // The name is taken beforehand with another password. The last check shows that the refused
      // registration left that account unchanged.
      holdAccount("bobby", "other", 0);
      MainActivity main = newUser(startFirstTime());
      main.findViewById(R.id.checkBoxTermsPolicy).performClick();
      // The terms box is ticked but the form is empty, so the app asks for a user name and never
      // starts creating.
      main.findViewById(R.id.RegistrationButtonRegister).performClick();
      idle(1);
      assertEquals(main.getString(R.string.RegistrationActivity_CheckParametersAskForUsername), dialogText());
      assertFalse(user().GetRegistrationState().mCreating);

      fillForm(main, "bobby");
      // The terms box is still ticked from the first attempt. This click differs only in the
      // filled form, so the refusal comes from the name already being in use.
      main.findViewById(R.id.RegistrationButtonRegister).performClick();
      idle(5);
      assertEquals(VCCBError.getUserString(VCCBError.userAccountRegistrationFailedUsernameInUse, main), dialogText());
      assertEquals(UserControl.ECreationState.Idle, user().GetCreationState());
      assertEquals("other", Core.accounts.get("bobby").password);
      assertEquals(IUserAccount.UserState.LoggedOff, user().GetCurrentUserState());
   }

   @Test
   public void logOnShowsBalanceAndLogOffSwitchesBack()
   {
      holdAccount("alice", "secret", 12.5);
      MainActivity main = logOn(startFirstTime(), "alice", "secret");
      assertEquals(IUserAccount.UserState.LoggedOn, user().GetCurrentUserState());
      // The balance of 12.5 given to holdAccount shows with the euro sign and two decimals.
      assertEquals("€ 12.50", balance(main));
      assertTrue(drawerShows(main, R.id.nav_logout));
      assertFalse(drawerShows(main, R.id.nav_login));

      // After Log Out and idle, the core has no logged-on user, the balance text is empty, and the
      // drawer swaps Log Out for Log In.
      drawer(main, R.id.nav_logout);
      idle(2);
      assertEquals(IUserAccount.UserState.LoggedOff, user().GetCurrentUserState());
      assertNull(Core.loggedOn);
      assertEquals("", balance(main));
      assertTrue(drawerShows(main, R.id.nav_login));
      assertFalse(drawerShows(main, R.id.nav_logout));
   }

   @Test
   public void startLogsOnWithTheStoredAccount()
   {
      holdAccount("alice", "secret", 12.5);
      // The credentials are stored under the core's own key before the app starts, so the first
      // start finds them and logs on without the login screen.
      IConfigurationStorage.CAccount stored = new IConfigurationStorage.CAccount();
      stored.sUserName = "alice";
      stored.sPassword = "secret";
      // as the core stored it earlier, with its key
      MobileApplication.instance.mConfigurationControl.IConfigurationStorageStoreUserAccount(ShadowCGarleLin.STORAGE_KEY, stored);
      MainActivity main = startFirstTime();
      idle(3);
      assertEquals(IUserAccount.UserState.LoggedOn, user().GetCurrentUserState());
      assertEquals("€ 12.50", balance(main));

      // after log out the account the next start reads keeps the name, not the password: that start logs off
      drawer(main, R.id.nav_logout);
      idle(2);
      IConfigurationStorage.CAccount next = new IConfigurationStorage.CAccount();
      // After log out, the stored account keeps the user name but its password is empty, so the
      // next start would not log on.
      assertTrue(MobileApplication.instance.mConfigurationControl.IConfigurationStorageGetUserAccount(ShadowCGarleLin.STORAGE_KEY, next));
      assertEquals("alice", next.sUserName);
      assertEquals("", next.sPassword);
   }

   @Test
   public void logOnRefusesEmptyPasswordAndWrongPassword()
   {
      holdAccount("alice", "secret", 12.5);
      // An empty password is refused with a toast, and the state stays LoggedOff.
      MainActivity main = logOn(startFirstTime(), "alice", "");
      assertEquals(main.getString(R.string.LogOn_CheckParametersAskForPassword), toast());
      assertEquals(IUserAccount.UserState.LoggedOff, user().GetCurrentUserState());

      logOn(main, "alice", "wrong");
      // A wrong password ends in LoggedOnFailed and shows the core's error string as a toast, and
      // no balance is shown.
      assertEquals(IUserAccount.UserState.LoggedOnFailed, user().GetCurrentUserState());
      assertEquals(VCCBError.getUserString(VCCBError.userAccountLogonInvalidUsernamePassword, main), toast());
      assertEquals("", balance(main));
   }

   @Test
   public void closeStopsTheCore()
   {
      holdAccount("alice", "secret", 12.5);
      MainActivity main = logOn(startFirstTime(), "alice", "secret");
      // Back on the main screen asks whether to exit. button1 is the dialog's positive button, so
      // clicking it confirms.
      main.onBackPressed();
      assertEquals(main.getString(R.string.ask_for_exit, main.getString(R.string.hello)), dialogTitle());
      ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
      idle(1);
      // One second after confirming, the app is stopped and nobody is logged on. The process is
      // killed only after two more seconds of idle.
      assertFalse(MobileApplication.instance.IsStarted());
      assertNull(Core.loggedOn);
      idle(2);
      assertTrue(ShadowProcess.wasKilled(Process.myPid()));
   }
}
