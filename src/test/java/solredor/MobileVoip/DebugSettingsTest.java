/*
 * Robolectric tests that open the debug settings screen from the dialpad and check that the
 * choices made there reach the core singletons: CallControl, CGarleLin, Connections and
 * DeviceSpecific. Each test starts with startFirstTime, gets the screen's view from open, and
 * changes widgets on that view. It then usually calls leave, which presses back and asserts that
 * the fragment is gone, before it reads the core state. Opening the screen again shows whether it
 * restores the stored values. fragmentIn, rows and text read the overview and event-list fragments
 * nested in the screen and flatten their rows into one string for substring checks.
 */
package solredor.MobileVoip;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import GarleLin.CGarleLin;
import GarleLin.CallControl.CallControl;
import GarleLin.Connections.Connections;
import GarleLin.Media.Media;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsDetailFragment;
import solredor.MobileVoip.ui.fragments.details.EventListDetailFragment;
import solredor.MobileVoip.ui.fragments.details.OverviewDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static solredor.MobileVoip.SettingsJobsTest.fragment;

/** The debug settings the dialer opens (long-press * then #): codec, audio, custom servers, overview and event list. */
public class DebugSettingsTest extends AppRun
{
   @Test
   public void starThenPoundOpensDebugSettingsWhereTheCodecIsEnforced()
   {
      MainActivity main = startFirstTime();
      click(main, R.id.fab_dialpad);
      // Pound is long-pressed before star here, the reverse of open(), so the null check below
      // shows that only the star-then-pound order opens the screen.
      main.findViewById(R.id.imagebuttonpound).performLongClick();
      main.findViewById(R.id.imagebuttonstar).performLongClick();
      idle(1);
      assertNull(fragment(main, DebugSettingsDetailFragment.class));

      View debug = open(main);
      Spinner codecs = debug.findViewById(R.id.Codec_spinner);
      // The spinner holds exactly as many entries as the core's supported-codec list, so it is
      // filled from that list.
      assertEquals(Media.getInstance().GetSupportedCodecs().size(), codecs.getCount());
      ((CheckBox) debug.findViewById(R.id.Codec_checkbox)).setChecked(true);
      // Position 2 needs at least three supported codecs. The enforced codec is read only after
      // leave, once the screen has been closed with back.
      codecs.setSelection(2);
      leave(main);
      Media.TCodec enforced = CallControl.getInstance().GetEnforcedCodec();
      // The codecs are compared by description, not by object identity.
      assertEquals(((Media.TCodec) codecs.getItemAtPosition(2)).getDescription(), enforced.getDescription());

      // Reopening checks that the checkbox state and the spinner position come back from what was
      // stored.
      debug = open(main);
      assertTrue(((CheckBox) debug.findViewById(R.id.Codec_checkbox)).isChecked());
      assertEquals(2, ((Spinner) debug.findViewById(R.id.Codec_spinner)).getSelectedItemPosition());
      ((CheckBox) debug.findViewById(R.id.Codec_checkbox)).setChecked(false);
      leave(main);
      // Unchecking the box and leaving sets the enforced codec back to null.
      assertNull(CallControl.getInstance().GetEnforcedCodec());
   }

   @Test
   public void echoCancellerAndAudioMethodAreWhatTheCoreIsGiven()
   {
      MainActivity main = startFirstTime();
      View debug = open(main);
      debug.findViewById(R.id.RadioButton_EC_Off).performClick();
      debug.findViewById(R.id.RadioButton_SLESAudioMethode).performClick();
      // The echo-canceller and audio-method buttons take effect on click, because these assertions
      // run before leave.
      assertEquals(DeviceDefault.ECHO_CANCELLER_OFF, DeviceSpecific.Instance().getEchoCancellerMode());
      assertFalse(CGarleLin.getInstance().MediaEnableEchoCanceler());
      assertEquals(DeviceDefault.AUDIO_METHOD_OPENSLES, CGarleLin.getInstance().MediaGetPreferredAudioMethod());
      // The second pair of choices is checked after leave for the audio method, and only after
      // reopening for the echo canceller, which shows that Native was stored.
      debug.findViewById(R.id.RadioButton_EC_Native).performClick();
      debug.findViewById(R.id.RadioButton_JavaAudioMethode).performClick();
      leave(main);
      assertEquals(DeviceDefault.AUDIO_METHOD_JAVA, CGarleLin.getInstance().MediaGetPreferredAudioMethod());
      debug = open(main);
      assertEquals(R.id.RadioButton_EC_Native, ((android.widget.RadioGroup) debug.findViewById(R.id.RadioGroup_EchoCanceller)).getCheckedRadioButtonId());
   }

   @Test
   public void customServersGoToTheCoreAndTracesNeedAnAddress()
   {
      MainActivity main = startFirstTime();
      View debug = open(main);
      ((CheckBox) debug.findViewById(R.id.checkbox_networktrace)).setChecked(true);
      // With the address field still empty, checking network traces is undone at once and a toast
      // gives the reason.
      assertFalse(((CheckBox) debug.findViewById(R.id.checkbox_networktrace)).isChecked());
      assertEquals("Before enabling network traces fill in the IP-adress field", toastNow());

      ((CheckBox) debug.findViewById(R.id.use_custom_settings_checkbox)).setChecked(true);
      ((CheckBox) debug.findViewById(R.id.Input_Address_checkbox)).setChecked(true);
      ((EditText) debug.findViewById(R.id.Input_Address)).setText("sip.example.org");
      ((CheckBox) debug.findViewById(R.id.Input_Port_checkbox)).setChecked(true);
      ((EditText) debug.findViewById(R.id.Input_Port)).setText("5061");
      ((CheckBox) debug.findViewById(R.id.Input_Gateway_checkbox)).setChecked(true);
      ((EditText) debug.findViewById(R.id.Input_Gateway)).setText("gw.example.org");
      // Leaving hands address, port and gateway to Connections; the port text "5061" arrives as
      // the int 5061.
      leave(main);
      Connections.TestConnectionServer server = Connections.getInstance().GetTestConnectionServer();
      assertTrue(server.use_custom_settings && server.overrule_address && server.overrule_port);
      assertEquals("sip.example.org", server.address);
      assertEquals(5061, server.port);
      assertEquals("gw.example.org", Connections.getInstance().GetTestVoipGateway().address);

      debug = open(main);
      assertEquals("5061", ((EditText) debug.findViewById(R.id.Input_Port)).getText().toString());
      // The address field is enabled because its override checkbox is still checked from the pass
      // before.
      assertTrue(debug.findViewById(R.id.Input_Address).isEnabled());
      ((CheckBox) debug.findViewById(R.id.use_custom_settings_checkbox)).setChecked(false);
      leave(main);
      // Only the use_custom_settings flag is checked here; the address and port fields are not
      // asserted.
      assertFalse(Connections.getInstance().GetTestConnectionServer().use_custom_settings);

      // a port field left empty keeps the stored port, and the other fields are still saved
      debug = open(main);
      ((EditText) debug.findViewById(R.id.Input_Port)).setText("");
      ((EditText) debug.findViewById(R.id.Input_Address)).setText("sip2.example.org");
      leave(main);
      assertEquals("sip2.example.org", Connections.getInstance().GetTestConnectionServer().address);
      // Because the emptied port field was not taken, the port stays at 5061 from the earlier
      // pass, while the new address is saved.
      assertEquals(5061, Connections.getInstance().GetTestConnectionServer().port);
   }

   @Test
   public void overviewShowsTheRegisteredStateAndTheListsItsChangesAndTheEvents()
   {
      MainActivity main = startFirstTime();
      View debug = open(main);
      debug.findViewById(R.id.ButtonShowOverview).performClick();
      idle(1);
      // The overview is added to the debug fragment's child manager, so fragmentIn is used rather
      // than fragment.
      OverviewDetailFragment overview = fragmentIn(main, OverviewDetailFragment.class);
      ListView groups = overview.getView().findViewById(R.id.ListViewOverviewGroups);
      int phoneIsoCountry = MobileApplication.instance.mPhoneDataControl.getPhoneIsoCountry();
      // Passing rows as the failure message shows every row if the substring is missing.
      assertTrue(rows(groups), rows(groups).contains("IsoCountry: " + phoneIsoCountry));

      overview.getView().findViewById(R.id.ButtonOverviewChanges).performClick();
      idle(1);
      ListView changes = fragmentIn(main, EventListDetailFragment.class).getView().findViewById(R.id.ListViewEventRows);
      // The changes list writes the same value as "PhoneIsoCountry=", not in the overview's
      // "IsoCountry: " form.
      assertTrue(rows(changes), rows(changes).contains("PhoneIsoCountry=" + phoneIsoCountry));

      // The first back press closes the changes list and the second closes the overview, which
      // leaves the debug screen whose view debug is reused below.
      main.onBackPressed();
      main.onBackPressed();
      idle(1);
      // The private listener list of EventDbs is read by reflection. The same list object is kept,
      // so its size after the back press shows any change.
      List<?> listeners = ReflectionHelpers.getField(EventDbs.instance, "mListeners");
      int listening = listeners.size();
      debug.findViewById(R.id.ButtonShowEventList).performClick();
      idle(1);
      ListView events = fragmentIn(main, EventListDetailFragment.class).getView().findViewById(R.id.ListViewEventRows);
      assertTrue(rows(events), rows(events).contains("Application started"));
      // the list stops listening for events when it is left
      main.onBackPressed();
      idle(1);
      // An equal size shows that the event list removed the listener it added when it opened.
      assertEquals(listening, listeners.size());
   }

   // ---------------------------

   /** Opens the dialer and long-presses * and then #; returns the debug settings' view. */
   private static View open(MainActivity main)
   {
      click(main, R.id.fab_dialpad);
      main.findViewById(R.id.imagebuttonstar).performLongClick();
      main.findViewById(R.id.imagebuttonpound).performLongClick();
      idle(1);
      // fragment, imported from SettingsJobsTest, searches only the activity's own fragment
      // manager and returns null when there is no match.
      DebugSettingsDetailFragment debug = fragment(main, DebugSettingsDetailFragment.class);
      assertNotNull("no debug settings", debug);
      return debug.getView();
   }

   private static void leave(MainActivity main)
   {
      main.onBackPressed();
      idle(1);
      assertNull(fragment(main, DebugSettingsDetailFragment.class));
   }

   private static String toastNow()
   {
      idle(1);
      return toast();
   }

   /** A fragment shown in the debug settings' own pane. */
   private static <T extends androidx.fragment.app.Fragment> T fragmentIn(MainActivity main, Class<T> type)
   {
      // The first added child fragment of the requested type is returned, in the order
      // getFragments gives.
      for (androidx.fragment.app.Fragment f : fragment(main, DebugSettingsDetailFragment.class).getChildFragmentManager().getFragments())
      {
         if (type.isInstance(f) && f.isAdded())
         {
            return type.cast(f);
         }
      }
      // Unlike SettingsJobsTest.fragment, a missing fragment fails the test here instead of
      // returning null.
      throw new AssertionError("not shown: " + type.getSimpleName());
   }

   /** The texts a list shows, row by row, each row's texts run together. */
   private static String rows(ListView list)
   {
      StringBuilder rows = new StringBuilder();
      // Each row is built with a null convertView straight from the adapter, so rows that are
      // scrolled out of view are included as well.
      for (int i = 0; i < list.getAdapter().getCount(); i++)
      {
         rows.append(text(list.getAdapter().getView(i, null, list))).append('\n');
      }
      return rows.toString();
   }

   private static String text(View view)
   {
      // Any TextView subclass, such as a Button or EditText, ends the recursion with its own text.
      if (view instanceof TextView)
      {
         return ((TextView) view).getText().toString();
      }
      StringBuilder text = new StringBuilder();
      // The instanceof check in the loop condition makes a view that is neither text nor group
      // yield "". Child texts are joined with no separator.
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
      {
         text.append(text(((ViewGroup) view).getChildAt(i)));
      }
      return text.toString();
   }
}
