/*
 * Espresso test that places a VOIP call, taps the microphone button during it, and then redials
 * from the predictive contacts list. The ten dialpad presses spell 0478555040, the same string
 * matched later by predictiveCallItemValue, so the second call depends on the first having entered
 * that number. Each call is held 10 s before dialpadStopCall ends it.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.espresso.matcher.ViewMatchers;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.CustomMatchers;
import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

   @RunWith(AndroidJUnit4.class)
   public class V_MakeACall_Mic_Mute_Test  {
      @Rule
      public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void v_MakeACall_Mic_Mute_Test() {
      V_MakeACall_Mic_Mute_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (2000);
      V_MakeACall_Mic_Mute_Test.this.startTest();
   }
   public void startTest() {

      Log.d ("TESTCASE_5", "Test Started: Make a call with a muted mic");

      // Matches the tab by its visible Call label; isDisplayed keeps a hidden view with the same
      // text from matching.
      ViewInteraction tabView = Espresso.onView (
      Matchers.allOf (ViewMatchers.withText ("Call"), ViewMatchers.isDisplayed()));

      tabView.perform(ViewActions.click());

      HelperFunctions.dialpadSelectCallType ("VOIP Call");

      HelperFunctions.dialpadPressButton (0);
      HelperFunctions.dialpadPressButton (4);
      HelperFunctions.dialpadPressButton (7);
      HelperFunctions.dialpadPressButton (8);
      HelperFunctions.dialpadPressButton (5);
      HelperFunctions.dialpadPressButton (5);
      HelperFunctions.dialpadPressButton (5);
      HelperFunctions.dialpadPressButton (0);
      HelperFunctions.dialpadPressButton (4);
      HelperFunctions.dialpadPressButton (0);

      HelperFunctions.dialpadStartCall (1000);

      // Tapped once, right after the call starts, so the button stays toggled for the rest of the
      // first call.
      ViewInteraction switchCompat = Espresso.onView(
      Matchers.allOf(ViewMatchers.withId (R.id.imagebuttonmicrophone),
      ViewMatchers.isDisplayed ()));
      switchCompat.perform(ViewActions.click());

      HelperFunctions.pauseTestFor (10000);
      HelperFunctions.dialpadStopCall();

      // *** Make another call ***
      HelperFunctions.pauseTestFor (5000);

      // onData searches the adapter behind predictive_contacts, so the row need not be scrolled
      // into view; the click starts the second call.
      Espresso.onData (CustomMatchers.predictiveCallItemValue("0478555040"))
      .inAdapterView (ViewMatchers.withId (R.id.predictive_contacts))
      .perform (ViewActions.click());

      HelperFunctions.pauseTestFor (10000);
      HelperFunctions.dialpadStopCall();
      HelperFunctions.pauseTestFor (3000);


      Log.d ("TESTCASE_5", "Test Finished: Make a call with a muted mic");

   }

   }
