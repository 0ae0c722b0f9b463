/*
 * Espresso test for a plain VOIP call. After a 3 s start delay it opens the tab labelled Call and
 * selects the VOIP Call type. It then hands dialing and call handling to dialVSNtestNumber with
 * 10000 and true, and waits 3 s before logging the finish.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.espresso.matcher.ViewMatchers;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.logging.Log;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

   @RunWith(AndroidJUnit4.class)
   public class V_MakeACall_VOIP_Call_Test  {
      @Rule
      public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void v_MakeACallTest() {
      V_MakeACall_VOIP_Call_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (3000);
      V_MakeACall_VOIP_Call_Test.this.startTest();
   }
   public void startTest() {

      Log.d ("TESTCASE_5", "Test Started: Make a normal call");

      // Text plus isDisplayed targets the visible tab; if more than one displayed view reads Call,
      // Espresso fails with an ambiguous match.
      ViewInteraction tabView = Espresso.onView (
         Matchers.allOf(
         ViewMatchers.withText ("Call"), ViewMatchers.isDisplayed ()));

      tabView.perform(ViewActions.click());

      // The call type is set before dialing, so the call placed next uses it.
      HelperFunctions.dialpadSelectCallType ("VOIP Call");

      HelperFunctions.dialVSNtestNumber (10000, true);

      HelperFunctions.pauseTestFor (3000);

      Log.d ("TESTCASE_5", "Test Finished: Make a normal call");

   }

   }
