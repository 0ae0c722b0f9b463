/*
 * Espresso test that dials ten digits as a VOIP call, passes 65000 to dialpadStartCall, and then
 * dismisses a dialog through its Close button. That dialog must be showing at this point;
 * otherwise the matcher finds no view and the click fails the test. No balance is read or checked
 * here.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.espresso.matcher.ViewMatchers;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

   @RunWith(AndroidJUnit4.class)

public class V_MakeACall_One_Minute_Credit_Test  {
      @Rule
      public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void v_MakeACallTest() {
      V_MakeACall_One_Minute_Credit_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (2000);
      V_MakeACall_One_Minute_Credit_Test.this.startTest();
   }
   public void startTest() {

      Log.d ("TESTCASE_5", "Test Started: Make a 1 minute call");

      HelperFunctions.callTabView ("Call");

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
      HelperFunctions.dialpadPressButton (8);

      HelperFunctions.pauseTestFor (500);
      HelperFunctions.dialpadStartCall (65000);

      // android.R.id.button2 is the platform id of an AlertDialog's negative button. The Close
      // text and the buttonPanel-inside-parentPanel parent chain restrict the match to that
      // dialog.
      ViewInteraction mButton = Espresso.onView (
      Matchers.allOf (ViewMatchers.withId (android.R.id.button2),
      ViewMatchers.withText ("Close"),
      ViewMatchers.withParent (
         Matchers.allOf(ViewMatchers.withId (R.id.buttonPanel),
               ViewMatchers.withParent(ViewMatchers.withId (R.id.parentPanel)))),
      ViewMatchers.isDisplayed()));
      mButton.perform(ViewActions.click());

      HelperFunctions.pauseTestFor (3000);

      Log.d ("TESTCASE_5", "Test Finished: Make a 1 minute call");

   }

   }
