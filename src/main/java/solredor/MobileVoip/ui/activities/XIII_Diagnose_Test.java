/*
 * Espresso test that opens the Diagnose item from the navigation menu and waits 15 s. It asserts
 * that the diagnose screen's send button reads Send, then presses Back to leave. It only checks
 * that the screen came up with this button; nothing is tapped or sent.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.espresso.assertion.ViewAssertions;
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
   public class XIII_Diagnose_Test  {

      @Rule
      public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void xii_diagnoseTest() {
      XIII_Diagnose_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (3000);
      XIII_Diagnose_Test.this.startTest();
   }
   public void startTest() {
      Log.d ("TESTCASE_11", "Test Started: Diagnose Test");

      HelperFunctions.openHamburgerItem ("Diagnose");
      HelperFunctions.pauseTestFor (15000);

      // Matched by id and required to be displayed; the check fails unless the text is exactly
      // Send.
      ViewInteraction checkBox = Espresso.onView (
         Matchers.allOf (ViewMatchers.withId (R.id.LayoutDiagnoseButtonSendDiagnose),
                ViewMatchers.isDisplayed ()));
      checkBox.check (ViewAssertions.matches (ViewMatchers.withText ("Send")));

      // pressBack is performed on the diagnose fragment view, so that fragment must still be on
      // screen after the check.
      Espresso.onView (
         Matchers.allOf (ViewMatchers.withId (R.id.detail_fragment_diagnose))).perform (ViewActions.pressBack ());
      HelperFunctions.pauseTestFor (3000);
      Log.d ("TESTCASE_5", "Test Finished:  Diagnose Test");
   }

   }
