/*
 * Espresso test that places a call from the first entry of the call history list. After a 2 s
 * pause in run, startTest switches to the History tab and taps row 0 of the history list. It then
 * taps the first number in the contact details phone list and picks the first call type in the
 * selector dialog. The call is held 20 s, ended through dialpadStopCall, and the test returns to
 * the Dialpad tab. The history must already hold at least one entry.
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
   public class V_MakeACall_History_Test  {
      /**
       * ActivityTestRule launches MainActivity before the test method runs and finishes it
       * afterwards.
       */
      @Rule
      public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void v_MakeACall_History_Test() {
      V_MakeACall_History_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (2000);
      V_MakeACall_History_Test.this.startTest();
   }
   public void startTest() {
      Log.d ("TESTCASE_5", "Test Started: Make a call from the history list");

      HelperFunctions.callTabView ("History");

      // childAtPosition with index 0 selects the first row, and isDisplayed excludes rows that are
      // off screen; with an empty history nothing matches and the click fails.
      ViewInteraction appCompatTextView = Espresso.onView(
      Matchers.allOf (ViewMatchers.withId(R.id.row_parent),
      CustomMatchers.childAtPosition(
      Matchers.allOf(ViewMatchers.withId(R.id.ListViewHistory),
      ViewMatchers.withParent(ViewMatchers.withId(R.id.fragment_historycalls))),
      0),
      ViewMatchers.isDisplayed()));
      appCompatTextView.perform(ViewActions.click());

      ViewInteraction appCompatTextView2 = Espresso.onView(
      Matchers.allOf(CustomMatchers.childAtPosition(
      Matchers.allOf(ViewMatchers.withId(R.id.ListViewPhoneList),
      ViewMatchers.withParent(ViewMatchers.withId(R.id.contact_details_holder))),
      0),
      ViewMatchers.isDisplayed()));
      appCompatTextView2.perform(ViewActions.click());

      HelperFunctions.pauseTestFor (2000);

      ViewInteraction appCompatTextView3 = Espresso.onView(
      Matchers.allOf(ViewMatchers.withId(R.id.spinner_row_calltype_layout),
      CustomMatchers.childAtPosition(
      Matchers.allOf(ViewMatchers.withId(R.id.actionlist),
      ViewMatchers.withParent(ViewMatchers.withId(R.id.dialog_calltype_selector))),
      0),
      ViewMatchers.isDisplayed()));
      appCompatTextView3.perform(ViewActions.click());

      // The call stays connected for these 20 s before it is hung up.
      HelperFunctions.pauseTestFor (20000);
      HelperFunctions.dialpadStopCall();

      HelperFunctions.pauseTestFor (2000);
      HelperFunctions.callTabView ("Dialpad");
      HelperFunctions.pauseTestFor (3000);

      Log.d ("TESTCASE_5", "Test Finished: Make a call from the history list");
   }

   }
