/*
 * Espresso test that switches the proximity sensor option on and then off from the navigation menu
 * while a VOIP call is live. It starts the call through dialVSNtestNumber with false, leaves the
 * active call screen with Back, and toggles the menu item. It then backs out of the dialer and
 * reopens the call through the item_active_call view. The same round runs with the Off label,
 * after which dialpadStopCall ends the call. The menu labels carry the state in brackets, with the
 * On label used first.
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
   public class XII_Proximity_Test  {

      @Rule
      public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void xii_proximityTest() {
      XII_Proximity_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (3000);
      XII_Proximity_Test.this.startTest();
   }
   public void startTest() {
      Log.d ("TESTCASE_11", "Test Started: Proximity Sensor Test");

      // Opening Home first puts the app on its main screen before the Call tab is looked up.
      HelperFunctions.openHamburgerItem ("Home");

      // Make call
      ViewInteraction tabView = Espresso.onView (
         Matchers.allOf(
            ViewMatchers.withText ("Call"), ViewMatchers.isDisplayed ()));

      tabView.perform(ViewActions.click());

      HelperFunctions.dialpadSelectCallType ("VOIP Call");

      // Unlike the plain call test, false is passed here; the steps below expect the call to
      // remain active, since they back out of and return to the active call screen.
      HelperFunctions.dialVSNtestNumber (10000, false);

      // Back to dialpad screen (dialer)
      Espresso.onView (Matchers.allOf (ViewMatchers.withId (R.id.fragment_activecall)))
         .perform (ViewActions.pressBack ());

      // Start proximity sensor mode
      HelperFunctions.pauseTestFor (500);
      HelperFunctions.openHamburgerItem ("Proximity Sensor [On]");

      // Back from the dialer fragment after the toggle, so that the active call item is displayed
      // for the click below.
      Espresso.onView (Matchers.allOf (ViewMatchers.withId (R.id.fragment_dialer)))
         .perform (ViewActions.pressBack ());

      HelperFunctions.pauseTestFor (2000);

      // back to activecall screen
      Espresso.onView (
         Matchers.allOf(ViewMatchers.withId (R.id.item_active_call),
            ViewMatchers.isDisplayed ()))
         .perform (ViewActions.click ());

      // The call stays on the active call screen for 10 s with the sensor mode on.
      HelperFunctions.pauseTestFor (10000);

      // Back to dialpad screen (dialer)
      Espresso.onView (Matchers.allOf (ViewMatchers.withId (R.id.fragment_activecall)))
         .perform (ViewActions.pressBack ());

      // Stop proximity sensor mode
      HelperFunctions.pauseTestFor (500);
      HelperFunctions.openHamburgerItem ("Proximity Sensor [Off]");

      // Same exit from the dialer as after switching the mode on.
      Espresso.onView (Matchers.allOf (ViewMatchers.withId (R.id.fragment_dialer)))
         .perform (ViewActions.pressBack ());
      HelperFunctions.pauseTestFor (2000);

      // back to activecall screen
      Espresso.onView (
         Matchers.allOf(ViewMatchers.withId (R.id.item_active_call),
            ViewMatchers.isDisplayed ()))
         .perform (ViewActions.click ());

      // A second 10 s on the active call screen, now with the sensor mode off.
      HelperFunctions.pauseTestFor (10000);

      // Ends the call that has been running since dialVSNtestNumber.
      HelperFunctions.dialpadStopCall();

      // Wait a little before finishing...
      HelperFunctions.pauseTestFor (3000);

      Log.d ("TESTCASE_5", "Test Finished:  Proximity Sensor Test");
   }

   }
