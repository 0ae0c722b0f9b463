package solredor.MobileVoip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import GarleLin.UserAccount.UserAccount;
import core.Core;
import core.ShadowCallControl;
import core.ShadowLocalAccess;
import core.ShadowMedia;
import launcher.Launcher;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls from the dialer: VoIP, call-back (phone to phone), local access; a tel: link from another app. */
public class CallsTest extends AppRun
{
   @Test
   public void voipCallFromTheDialerToItsEnd()
   {
      MainActivity main = logOnAlice();
      Activity call = firstVoipCall(main, "0612");
      idle(2);
      assertEquals("0612", ShadowCallControl.callNumber());
      assertEquals("Connected", text(call, R.id.textviewCallingState));
      assertEquals("0612", text(call, R.id.number_or_name));
      assertEquals("€ 0.010", text(call, R.id.textviewConnectionFee));
      assertEquals("€0.020 per min.", text(call, R.id.textviewCallingCharge));
      MobileVoipApplication app = (MobileVoipApplication) call.getApplication();
      assertNotNull(shadowOf(app.getService()).getLastForegroundNotification());

      click(call, R.id.imagebuttonmicrophone);
      assertTrue(ShadowMedia.isMicrophoneMuted());
      click(call, R.id.imagebuttonspeaker);
      assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
      click(call, R.id.imagebuttondialer2);
      assertEquals(View.VISIBLE, call.findViewById(R.id.dtmf_pane).getVisibility());
      click(call, R.id.imagebutton1);
      click(call, R.id.imagebuttonpound);
      assertEquals(Arrays.asList("1", "#"), ShadowCallControl.sentDtmf());

      hangUp(call);
      // the call's audio stops and gives up the audio focus, which turns the speakerphone off
      AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
      until(() -> !audio.isSpeakerphoneOn());
      // set-up charge and one started minute, taken off the balance the app shows
      assertEquals(4.97, Core.accounts.get("alice").balance, 1e-9);
      assertEquals("€ 4.97", text(main, R.id.balance));

      // a microphone set to 0 on the volume page makes the call's microphone button open that page
      tapCard(main, "Volume Control");
      ((SeekBar) main.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(0);
      main.onBackPressed();
      idle(1);
      dial(main, "0201234567", R.id.fab_voip_type);
      call = Launcher.follow(main);
      assertEquals("0201234567", ShadowCallControl.callNumber());
      // the mute and the speaker of the call before are over
      assertFalse(ShadowMedia.isMicrophoneMuted());
      assertFalse(audio.isSpeakerphoneOn());
      click(call, R.id.imagebuttonmicrophone);
      assertTrue(((CallActivity) call).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VolumeControlFragment));
      call.onBackPressed();
      idle(1);
      hangUp(call);
      until(() -> history(main).contains("0612;") && history(main).contains("0201234567;"));
   }

   @Test
   public void aCallsSpeakerPlaysTheEchoOfItsMicrophoneThroughTheAppsAudioThreadsAndSilenceWhenMuted()
   {
      // the phone's microphone hears a steady tone; the sample values its speaker plays are kept
      final short tone = 1234;
      ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
      {
         @Override
         public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
         {
            Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, tone);
            return sizeInShorts;
         }
      });
      Set<Short> played = ConcurrentHashMap.newKeySet();
      ShadowAudioTrack.addAudioDataListener((track, bytes, format) ->
      {
         ShortBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
         while (samples.hasRemaining())
         {
            played.add(samples.get());
         }
      });
      MainActivity main = logOnAlice();
      Activity call = firstVoipCall(main, "0612");
      until(() -> played.contains(tone));

      click(call, R.id.imagebuttonmicrophone);
      // what the microphone said before the mute is played out; then only silence comes
      sleep(200);
      played.clear();
      until(() -> played.contains((short) 0));
      sleep(200);
      assertFalse(played.contains(tone));

      // at the end both threads stop and the audio focus is given up
      hangUp(call);
      AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
      until(() -> shadowOf(audio).getLastAbandonedAudioFocusListener() != null);
      played.clear();
      sleep(200);
      assertTrue(played.isEmpty());
   }

   @Test
   public void theHistoryAndThePhonesCallLogHoldEachCallsDurationAndCharge()
   {
      MainActivity main = logOnAlice();
      Activity call = firstVoipCall(main, "0612");
      idle(70);
      long firstEnds = System.currentTimeMillis();
      hangUp(call);
      dial(main, "0612", R.id.fab_voip_type);
      call = Launcher.follow(main);
      idle(5);
      // the second call ends about 2 s (of real time) after the first; the first call's wait for a charge
      // (3 s) runs out before the second call's charge comes
      sleep(Math.max(0, firstEnds + 2000 - System.currentTimeMillis()));
      ShadowCallControl.hangUpOnTheOtherSide();
      sleep(Math.max(0, firstEnds + 3150 - System.currentTimeMillis()));
      idle(3);
      assertTrue(call.isFinishing());
      Launcher.follow(call);

      // newest first: connected for about 5 s and 70 s (plus the call screen's start), one and two started minutes
      until(() -> callLog().size() == 2);
      List<String[]> calls = callLog();
      assertEquals("MobileVoip:3000", calls.get(0)[2]);
      assertEquals("MobileVoip:5000", calls.get(1)[2]);
      long[] seconds = {Long.parseLong(calls.get(0)[1]), Long.parseLong(calls.get(1)[1])};
      assertTrue(calls.get(0)[1], seconds[0] >= 5 && seconds[0] <= 10);
      assertTrue(calls.get(1)[1], seconds[1] >= 70 && seconds[1] <= 75);
      click(main, R.id.nav_history);
      ListView history = main.findViewById(R.id.ListViewHistory);
      history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
      idle(1);
      ListView details = main.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
      for (int i = 0; i < seconds.length; i++)
      {
         assertEquals(DateUtils.formatElapsedTime(seconds[i]),
               text(details.getAdapter().getView(i, null, details), R.id.history_calldetails_row_textview_duration));
      }
   }

   /** The phone's call log, newest first: number, duration (s) and label of each call. */
   private static List<String[]> callLog()
   {
      List<String[]> calls = new ArrayList<>();
      try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(CallLog.Calls.CONTENT_URI,
            new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.CACHED_NUMBER_LABEL}, null, null, CallLog.Calls.DATE + " DESC"))
      {
         while (row.moveToNext())
         {
            calls.add(new String[] {row.getString(0), row.getString(1), row.getString(2)});
         }
      }
      return calls;
   }

   @Test
   public void aCallIsRefusedWithoutANumberOrWhenLoggedOff()
   {
      MainActivity main = startFirstTime();
      dial(main, "0612", R.id.fab_voip_type);
      // logged off: the dialer asks to log in
      assertEquals(main.getString(R.string.AppUserControl_NotLoggedOn), dialogText());
      holdAccount("alice", "secret", 5);
      logOn(main, "alice", "secret");
      dial(main, "", R.id.fab_voip_type);
      assertNull(shadowOf(main).peekNextStartedActivity());
      assertNull(ShadowCallControl.callNumber());
      // call-back needs a verified number of one's own to be called back on
      dial(main, "0612", R.id.fab_call_back_type);
      assertEquals(main.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage), dialogText());
      assertNull(shadowOf(main).peekNextStartedActivity());
   }

   @Test
   public void callBackRingsBothLegsAndEndsFromTheApp()
   {
      holdAccount("alice", "secret", 5);
      Core.accounts.get("alice").callerIds.add(new UserAccount.PhoneVerifyInfo(
            new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, "0611111111"), true));
      MainActivity main = startFirstTime();
      logOn(main, "alice", "secret");
      for (String number : new String[] {"0201234567", "0301234567"})
      {
         dial(main, number, R.id.fab_call_back_type);
         // the number to be called back on: the verified caller IDs, then "Not listed"
         AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
         assertEquals(2, picker.getListView().getCount());
         assertEquals("0611111111", picker.getListView().getAdapter().getItem(0));
         shadowOf(picker).clickOnItem(0);
         Activity call = Launcher.follow(main);
         idle(4);
         assertEquals("0611111111", text(call, R.id.textviewtelephonenumberPh2PhA));
         assertEquals(number, text(call, R.id.textviewtelephonenumberPh2PhB));
         String connected = call.getString(R.string.Phone2PhoneActivity_getStateDescription_psConnected);
         assertEquals(connected, text(call, R.id.textviewcallstatePh2PhA));
         assertEquals(connected, text(call, R.id.textviewcallstatePh2PhB));
         hangUp(call);
         until(() -> history(main).contains(number));
      }
      // both legs of each call: set-up charge and one started minute
      assertEquals(5 - 4 * 0.03, Core.accounts.get("alice").balance, 1e-9);
   }

   @Test
   public void localAccessAfterTheWizardCallsThroughThePhone()
   {
      TelephonyManager phone = simCard("20408", "nl");
      MainActivity main = logOnAlice();
      localAccessWizard(main, "Netherlands");
      for (String number : new String[] {"0201234567", "0301234567"})
      {
         dial(main, number, R.id.fab_local_access_type);
         idle(1);
         Intent placed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
         assertEquals(Intent.ACTION_CALL, placed.getAction());
         assertEquals("tel:+31" + ShadowLocalAccess.ACCESS_LINE, placed.getDataString());
         assertEquals(number, ShadowLocalAccess.givenNumbers().get("+31" + ShadowLocalAccess.ACCESS_LINE));
         // the phone's call ends: the app puts it in the history
         shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
         shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
         until(() -> history(main).contains(number));
      }
   }

   @Test
   public void localAccessWithoutAnAccessNumberForTheSimCountryTellsWhy()
   {
      simCard("00101", "");
      MainActivity main = logOnAlice();
      localAccessWizard(main, "Unknown");
      dial(main, "0201234567", R.id.fab_local_access_type);
      idle(1);
      assertEquals(main.getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber), toast());
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
   }

   @Test
   public void telLinkOfAnotherAppAsksAndCallsTheNumber()
   {
      MainActivity main = logOnAlice();
      Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+4989123456"));
      assertEquals(MainActivity.class.getName(),
            main.getPackageManager().queryIntentActivities(link, 0).get(0).activityInfo.name);
      // as Android hands a link to the singleTop activity on top: paused, the new intent, resumed
      Instrumentation phone = InstrumentationRegistry.getInstrumentation();
      for (int button : new int[] {android.R.id.button2, android.R.id.button1})
      {
         phone.callActivityOnPause(main);
         phone.callActivityOnNewIntent(main, link);
         phone.callActivityOnResume(main);
         idle(1);
         assertEquals("Call +4989123456?", dialogText());
         ShadowDialog.getLatestDialog().findViewById(button).performClick();
         idle(1);
         if (button == android.R.id.button2)
         {
            assertNull(ShadowCallControl.callNumber());
         }
      }
      Activity call = Launcher.follow(main);
      assertEquals("+4989123456", ShadowCallControl.callNumber());
      hangUp(call);
   }

   @Test
   public void aCallTheCoreDoesNotStartClosesTheCallScreen()
   {
      MainActivity main = logOnAlice();
      int calls = CallControl.getInstance().getActiveCallCount();
      // the core has lost the session the app still counts as logged on
      Core.loggedOn = null;
      // the call screen closes, back to the dialer
      assertTrue(firstVoipCall(main, "0612") instanceof MainActivity);
      assertEquals(calls, CallControl.getInstance().getActiveCallCount());
   }

   @Test
   public void anEmergencyNumberGoesToThePhone()
   {
      MainActivity main = logOnAlice();
      dial(main, "112", R.id.fab_voip_type);
      Intent placed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals("tel:112", placed.getDataString());
      assertNull(ShadowCallControl.callNumber());
   }

   /** The phone's SIM card: its operator (mobile country and network code) and country, the network the same. */
   private static TelephonyManager simCard(String operator, String country)
   {
      TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
      shadowOf(phone).setSimOperator(operator);
      shadowOf(phone).setSimCountryIso(country);
      shadowOf(phone).setNetworkOperator(operator);
      shadowOf(phone).setNetworkCountryIso(country);
      return phone;
   }

   /** The settings sheet's Local Access wizard: own number, then the SIM's and the calling country it shows, finish. */
   private static void localAccessWizard(MainActivity main, String simCountry)
   {
      tapCard(main, "Local Access");
      click(main, R.id.layout_local_access_button_get_started_f1);
      ((TextView) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("0612345678");
      click(main, R.id.layout_local_access_button_next_f3);
      assertEquals(simCountry, text(main, R.id.layout_local_access_text_view_simcard_country_f4));
      click(main, R.id.layout_local_access_button_next_f4);
      assertEquals(simCountry, text(main, R.id.layout_local_access_text_view_calling_country_f5));
      click(main, R.id.layout_local_access_button_next_f5);
      click(main, R.id.layout_local_access_button_finish_f5);
      assertTrue(((MobileVoipApplication) main.getApplication()).mCommunicationControl.GetLocalAccessWizardCompleted());
   }

   private MainActivity logOnAlice()
   {
      holdAccount("alice", "secret", 5);
      return logOn(startFirstTime(), "alice", "secret");
   }

   /**
    * A first VoIP call from the dialer: without a caller ID the app warns once, and "Later" calls all the same.
    * Returns the screen that follows.
    */
   private static Activity firstVoipCall(MainActivity main, String number)
   {
      dial(main, number, R.id.fab_voip_type);
      ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
      return Launcher.follow(main);
   }

   /** Hangs up on the call screen; the core has no call left and the screen closes. */
   private static void hangUp(Activity call)
   {
      click(call, R.id.fab_end_call);
      idle(3);
      assertNull(ShadowCallControl.callNumber());
      assertTrue(call.isFinishing());
      Launcher.follow(call);
   }

   /** The texts of the rows of the history list. */
   private static String history(MainActivity main)
   {
      ListView list = main.findViewById(R.id.ListViewHistory);
      StringBuilder rows = new StringBuilder();
      for (int i = 0; i < list.getCount(); i++)
      {
         rows.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.history_calls_row_textview_contact)).getText()).append(';');
      }
      return rows.toString();
   }

   private static String text(Activity screen, int id)
   {
      return text(screen.getWindow().getDecorView(), id);
   }

   private static String text(View view, int id)
   {
      return ((TextView) view.findViewById(id)).getText().toString();
   }
}
