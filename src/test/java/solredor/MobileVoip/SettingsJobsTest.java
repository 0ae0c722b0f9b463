/*
 * Robolectric tests of the "More" settings sheet, the screens its cards open (registration, volume
 * control, customer service, caller ID, account, diagnose) and the notification inbox. A card is
 * opened with open, which taps it through tapCard and asserts through fragment that the expected
 * fragment is now added. The tests read what the app gave the core from the records of ShadowMedia
 * and ShadowUserAccount, and read mails from the activity the app started. Tests that change
 * shared state, such as a system property or the active call count, put it back in a finally
 * block. DebugSettingsTest imports fragment from this class.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import GarleLin.CGarleLin;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UserAccount.IUserAccount;
import core.Core;
import core.ShadowMedia;
import core.ShadowUserAccount;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.settings.AccountFragment;
import solredor.MobileVoip.ui.fragments.settings.CallerIDFragment;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.settings.RegistrationFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings sheet ("More") and the jobs it opens: volume control, diagnose, feedback; the notification inbox. */
public class SettingsJobsTest extends AppRun
{
   @Test
   public void moreSheetOpensEachScreenOfTheUserStateAndSwitchesTheProximitySensor()
   {
      MainActivity main = startFirstTime();
      // Logged off, "More" has no Caller ID card; after logon the New User card is gone instead.
      assertFalse(cards(main).contains("Caller ID"));
      open(main, "New User", RegistrationFragment.class);
      open(main, "Volume Control", VolumeControlFragment.class);
      open(main, "Customer Service", FeedbackFragment.class);
      boolean before = DeviceSpecific.Instance().isProximitySensorEnabled();
      tapCard(main, "Proximity Sensor");
      assertEquals(!before, DeviceSpecific.Instance().isProximitySensorEnabled());
      // The toast names the new state: if the sensor was enabled before, the tap disables it.
      assertEquals("Proximity Sensor is " + (before ? "disabled" : "enabled"), toast());
      tapCard(main, "Proximity Sensor");
      // The second tap restores the earlier state so the setting does not carry over into other
      // tests.
      assertEquals(before, DeviceSpecific.Instance().isProximitySensorEnabled());

      holdAccount("alice", "secret", 5);
      Core.accounts.get("alice").wxxProduct = 173;
      logOn(main, "alice", "secret");
      assertFalse(cards(main).contains("New User"));
      open(main, "Caller ID", CallerIDFragment.class);
      open(main, "Account", AccountFragment.class);
   }

   @Test
   public void volumeControlSetsPhoneAndCoreAndKeepsItAcrossStarts()
   {
      MainActivity main = startFirstTime();
      open(main, "Volume Control", VolumeControlFragment.class);
      AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
      int stream = AudioController.Instance().getAudioStreamType();
      ((SeekBar) main.findViewById(R.id.SpeakerVolumeSeekbar)).setProgress(40);
      assertEquals(40, ShadowMedia.speakerVolumePercentage());
      // The phone's volume is the percentage of the stream maximum, truncated by the int cast:
      // with a maximum of 15, (int) 6.0 = 6.
      assertEquals((int) (0.4 * audio.getStreamMaxVolume(stream)), audio.getStreamVolume(stream));
      SeekBar microphone = main.findViewById(R.id.MicrophoneVolumeSeekbar);
      microphone.setProgress(75);
      ((CheckBox) main.findViewById(R.id.CheckBox_BoostMicrophoneVolume)).setChecked(true);
      // With the boost on, a progress of 75 becomes a gain of 300, four times the bar value.
      assertEquals(300, ShadowMedia.microphoneGainPercentage());
      // the boost gives 400 at most
      microphone.setProgress(150);
      // 150 × 4 = 600, but the gain stops at 400.
      assertEquals(400, ShadowMedia.microphoneGainPercentage());
      // the next start of the app keeps the user's gain
      AudioController.Instance().Start(RuntimeEnvironment.getApplication());
      assertEquals(400, DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true));
      assertEquals(400, ShadowMedia.microphoneGainPercentage());
      // "Default" puts the speaker back to the app's stored call volume
      DeviceDefault.Instance().storeAppVolumes(1, 2);
      main.findViewById(R.id.Btn_MicrophoneVolumeDefault).performClick();
      // The expected progress is the stored volume times 100 divided by the stream maximum, using
      // integer division: the first stored value for STREAM_MUSIC and the second otherwise.
      assertEquals((stream == AudioManager.STREAM_MUSIC ? 100 : 200) / audio.getStreamMaxVolume(stream), ((SeekBar) main.findViewById(R.id.SpeakerVolumeSeekbar)).getProgress());
      // a muted microphone is warned of when the finger leaves the bar
      ((CheckBox) main.findViewById(R.id.CheckBox_BoostMicrophoneVolume)).setChecked(false);
      microphone.setProgress(0);
      // setProgress never calls onStopTrackingTouch, because no touch happens, so the listener is
      // called directly to mimic the finger being lifted.
      shadowOf(microphone).getOnSeekBarChangeListener().onStopTrackingTouch(microphone);
      idle(1);
      assertEquals(main.getString(R.string.VolumeControlActivity_ToastMuted), toast());
      assertEquals(0, ShadowMedia.microphoneGainPercentage());
   }

   @Test
   public void feedbackGoesToTheCoreAndAnEmptyTextIsRefused()
   {
      MainActivity main = startFirstTime();
      open(main, "Customer Service", FeedbackFragment.class);
      // Username only: with both email and text empty, the missing-fields toast appears and
      // nothing is recorded.
      type(main, "bob", "", "");
      main.findViewById(R.id.Button_SubmitFeedback).performClick();
      idle(2);
      assertEquals(main.getString(R.string.FeedbackActivity_MissingFields), toast());
      assertTrue(ShadowUserAccount.feedback.isEmpty());

      type(main, "bob", "bob@example.org", "The call dropped");
      main.findViewById(R.id.Button_SubmitFeedback).performClick();
      idle(2);
      assertEquals(main.getString(R.string.FeedbackActivity_ThankYou), toast());
      // After the thank-you toast the feedback screen is closed.
      assertNull(fragment(main, FeedbackFragment.class));
      open(main, "Customer Service", FeedbackFragment.class);
      // The email is empty here and is still accepted, so only the text is required.
      type(main, "carol", "", "No ring tone");
      main.findViewById(R.id.Button_SubmitFeedback).performClick();
      idle(2);
      assertEquals(2, ShadowUserAccount.feedback.size());
      // Each record holds username, email, a fixed issue type and text, in the order they were
      // sent.
      assertArrayEquals(new String[] {"bob", "bob@example.org", "issueTypeNotListed", "The call dropped"}, ShadowUserAccount.feedback.get(0));
      assertArrayEquals(new String[] {"carol", "", "issueTypeNotListed", "No ring tone"}, ShadowUserAccount.feedback.get(1));
   }

   @Test
   public void diagnoseLoggedOffFailsAndMailsTheCoresReport()
   {
      // Gives the core the address its report mail goes to; the finally block clears it.
      System.setProperty("core.reportEmail", "support@example.org");
      try
      {
         MainActivity main = startFirstTime();
         open(main, "Diagnose", DiagnoseFragment.class);
         idle(2);
         String shown = ((TextView) main.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
         // Logged off, the data-connection check passes and the logon check fails.
         assertTrue(shown, shown.contains("Data connection ...Ok") && shown.contains("Logged on ...Failed"));
         main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).performClick();
         Intent mail = mail(main);
         assertArrayEquals(new String[] {"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
         assertEquals("Diagnose failed: Logged on", mail.getStringExtra(Intent.EXTRA_SUBJECT));
         assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Logged on ...Failed"));
      }
      finally
      {
         System.clearProperty("core.reportEmail");
      }
   }

   @Test
   public void diagnoseLoggedOnPassesAndCanBeSentAnyway()
   {
      MainActivity main = startFirstTime();
      // an earlier run, logged off, failed
      open(main, "Diagnose", DiagnoseFragment.class);
      idle(2);
      main.onBackPressed();
      holdAccount("alice", "secret", 5);
      logOn(main, "alice", "secret");
      open(main, "Diagnose", DiagnoseFragment.class);
      idle(2);
      assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).getVisibility());
      assertEquals(View.GONE, main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).getVisibility());
      main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
      Intent mail = mail(main);
      assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TestReport: Android"));
      assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Diagnose OK"));
      assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Failed"));
   }

   @Test
   public void diagnoseIsRefusedDuringACall()
   {
      MainActivity main = startFirstTime();
      // Counting a call as active makes the Diagnose card refuse to open; the finally block lowers
      // the count again so later tests are not in a call.
      CallControl.getInstance().increaseActiveCallCount(main);
      try
      {
         tapCard(main, "Diagnose");
         assertNull(fragment(main, DiagnoseFragment.class));
         assertEquals(main.getString(R.string.DrawerBaseActivity_DiagnoseCallActive), toast());
      }
      finally
      {
         CallControl.getInstance().decreaseActiveCallCount(main);
      }
   }

   @Test
   public void inboxListsTheCoresMessagesOnceAndTellsTheCoreWhatWasReadOrRemoved()
   {
      MainActivity main = startFirstTime();
      // The second result repeats the message with id 11, and the list still ends with two groups,
      // so a message is listed only once per id. The first argument equals the array length in
      // both calls.
      CGarleLin.getInstance().NotiboxMessagesResult(2, new NotiboxMessage[] {message(11, "Welcome"), message(12, "New rates")});
      CGarleLin.getInstance().NotiboxMessagesResult(1, new NotiboxMessage[] {message(11, "Welcome")});
      drawer(main, R.id.nav_notifications);
      final ExpandableListView list = main.findViewById(R.id.ListViewNotibox);
      // until, from AppRun, waits for the condition; the badge shows 2 unread.
      until(() -> list.getExpandableListAdapter().getGroupCount() == 2 && "2".equals(badge(main)));

      // Row 1 holds id 12, as the Opened status recorded for 12 shows. Opening it lowers the badge
      // to 1.
      list.performItemClick(list.getChildAt(1), 1, 1);
      until(() -> "1".equals(badge(main)));
      assertEquals(IUserAccount.OutboxStatus.Opened, ShadowUserAccount.outbox.get(12));

      // Item 0 of the context menu removes the message. The badge becomes "" because it is hidden,
      // not because it shows zero.
      list.showContextMenuForChild(list.getChildAt(0));
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      until(() -> list.getExpandableListAdapter().getGroupCount() == 1 && "".equals(badge(main)));
      assertEquals(IUserAccount.OutboxStatus.Removed, ShadowUserAccount.outbox.get(11));
   }

   // ---------------------------

   private static NotiboxMessage message(int id, String title)
   {
      // The timestamp lies id minutes in the past. The body is a JSON object with title and
      // content, and the status is New.
      return new NotiboxMessage(System.currentTimeMillis() - id * 60000L, id, "{\"title\":\"" + title + "\",\"content\":\"" + title + " text\"}", 0,
            IUserAccount.OutboxStatus.New.getId(), "");
   }

   private static String badge(MainActivity main)
   {
      TextView counter = (TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_notifications).getActionView();
      // A hidden counter is returned as "", so the callers compare against "" when nothing is
      // unread.
      return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
   }

   private static void type(MainActivity main, String user, String email, String text)
   {
      ((EditText) main.findViewById(R.id.Input_Username)).setText(user);
      ((EditText) main.findViewById(R.id.Input_Email)).setText(email);
      ((EditText) main.findViewById(R.id.Input_Feedback)).setText(text);
   }

   /** The e-mail the app handed to the phone (through a chooser). */
   private static Intent mail(MainActivity main)
   {
      idle(1);
      // getNextStartedActivity takes the intent off the queue, so a second call would not see it
      // again.
      Intent chooser = shadowOf(main).getNextStartedActivity();
      assertNotNull("no mail started", chooser);
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      // The mail itself is wrapped inside the chooser intent's EXTRA_INTENT.
      Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
      return mail;
   }

   /** Opens the card of "More" with the title and checks that it shows the screen. */
   static void open(MainActivity main, String title, Class<? extends Fragment> screen)
   {
      tapCard(main, title);
      assertNotNull(title, fragment(main, screen));
   }

   /** The card titles "More" shows. */
   static java.util.List<String> cards(MainActivity main)
   {
      // more, from AppRun, returns the sheet's list. Only the children it has laid out are read,
      // and the back press afterwards closes the sheet so the next tap starts from the main
      // screen.
      RecyclerView list = more(main);
      java.util.List<String> titles = new java.util.ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++)
      {
         titles.add(((TextView) list.getChildAt(i).findViewById(R.id.gridText)).getText().toString());
      }
      main.onBackPressed();
      idle(1);
      return titles;
   }

   static <T extends Fragment> T fragment(MainActivity main, Class<T> type)
   {
      // Returns the first added fragment of the type, or null when there is none.
      for (Fragment f : main.getSupportFragmentManager().getFragments())
      {
         if (type.isInstance(f) && f.isAdded())
         {
            return type.cast(f);
         }
      }
      return null;
   }

}
