/*
 * Espresso UI test that registers a new account from scratch through the app's screens.
 * addNewUser_Test calls run, which runs startTest and then the imported closeApp helper. startTest
 * opens Log In from the drawer, taps New User, dismisses a dialog, picks the first provider row
 * and fills the registration form with a timestamped user name. It then picks a country by typed
 * keys, ticks the terms box, taps Register, closes the result dialog and logs out. Each step
 * depends on the screen left by the one before, and fixed pauses give the UI time to settle
 * between steps.
 */
package solredor.MobileVoip.ui.activities;

import android.view.KeyEvent;

import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.closeSoftKeyboard;
import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.pressImeActionButton;
import static androidx.test.espresso.action.ViewActions.pressKey;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.action.ViewActions.scrollTo;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static custom.helper.classes.HelperFunctions.closeApp;
import static custom.helper.classes.HelperFunctions.openHamburgerItem;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class I_AddNewUser_Test {

	/**
	 * Launches MainActivity before each test method, so startTest always begins on the main
	 * screen.
	 */
	@Rule
	public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

	@Test
	public void addNewUser_Test() {
		this.run();

	}
	/**
	 * Calls the statically imported closeApp helper, not this class's CloseApp method, which
	 * differs only in letter case.
	 */
	public void run() {
		startTest();
		closeApp();
	}
	public void startTest() {

		Log.d("TESTCASE_1", "Test Started: Create New user from scratch");
		// The waits here and below are fixed times, not conditions, so a slower device may need
		// longer pauses.
		pauseTestFor(4000);

		openHamburgerItem("Log In");

		ViewInteraction materialButton8 = onView(
				allOf(withId(R.id.ButtonNewUser), withText("New User")));
		materialButton8.perform(scrollTo(), click());

		// Matches the dialog's OK button by both its id and its position: the third child (index
		// 2) of the first child of buttonPanel, so a dialog laid out differently will not match.
		ViewInteraction button = onView(
				allOf(withId(android.R.id.button2), withText("OK"),
						childAtPosition(
								childAtPosition(
										withId(R.id.buttonPanel),
										0),
								2)));
		button.perform(scrollTo(), click());

		pauseTestFor(1000);

		// Selects the first row (index 0) of the ListViewSelectLabel list inside main_pane, and
		// only while it is displayed.
		ViewInteraction constraintLayout2 = onView(
				allOf(withId(R.id.listview_row_provider_item), childAtPosition(
						 allOf(withId(R.id.ListViewSelectLabel),
								withParent(
										withId(R.id.main_pane))), 0), isDisplayed()));
		constraintLayout2.perform(click());

		// The millisecond clock value makes the user name unique for each run; for example,
		// 123456789 gives "test_123456789".
		Long time = Calendar.getInstance().getTimeInMillis();
		ViewInteraction appCompatEditText2 = onView(
				withId(R.id.RegistrationEditTextUserName));
		// replaceText sets the field's content directly instead of typing it key by key, so no
		// keyboard events are sent.
		appCompatEditText2.perform(scrollTo(), replaceText("test_" + time));

		ViewInteraction appCompatEditText5 = onView(
				withId(R.id.RegistrationEditTextPassword));
		appCompatEditText5.perform(scrollTo(), replaceText("vsnvsn"));

		ViewInteraction appCompatEditText6 = onView(
				withId(R.id.RegistrationEditTextRepeatPassword));
		appCompatEditText6.perform(scrollTo(), replaceText("vsnvsn"));

		// The matcher also requires the just-entered text, so the IME action goes to the
		// repeat-password field only after it has been filled.
		ViewInteraction appCompatEditText7 = onView(
				allOf(withId(R.id.RegistrationEditTextRepeatPassword), withText("vsnvsn")));
		appCompatEditText7.perform(pressImeActionButton());

		ViewInteraction appCompatEditText8 = onView(
				withId(R.id.RegistrationEditTextEmail));
		appCompatEditText8.perform(scrollTo(), replaceText("autotest@registration.example"));

		ViewInteraction textView6 = onView(
				allOf(withId(R.id.textview_registration_country), isDisplayed()));
		// Clicking the country view gives it focus, so the key presses that follow go to it.
		textView6.perform(scrollTo(), click());

		// type the country name and confirm it
		ViewInteraction textView7 = onView(
				allOf(withId(R.id.textview_registration_country), isDisplayed()));
		textView7.perform(pressKey(KeyEvent.KEYCODE_N));

		textView7.perform(pressKey(KeyEvent.KEYCODE_E));

		textView7.perform(pressKey(KeyEvent.KEYCODE_T));

		textView7.perform(pressKey(KeyEvent.KEYCODE_H));

		textView7.perform(pressKey(KeyEvent.KEYCODE_E));

		textView7.perform(pressKey(KeyEvent.KEYCODE_R));

		textView7.perform(pressKey(KeyEvent.KEYCODE_L));

		textView7.perform(pressKey(KeyEvent.KEYCODE_A));

		textView7.perform(pressKey(KeyEvent.KEYCODE_N));

		textView7.perform(pressKey(KeyEvent.KEYCODE_D));

		textView7.perform(pressKey(KeyEvent.KEYCODE_S));

		// ENTER confirms the country that the preceding key presses typed.
		textView7.perform(pressKey(KeyEvent.KEYCODE_ENTER));

		pauseTestFor(1000);
		// Closing the keyboard keeps it from covering the terms checkbox and the Register button
		// further down.
		closeSoftKeyboard();
		pauseTestFor(2000);

		ViewInteraction materialCheckBox = onView(
				allOf(withId(R.id.checkBoxTermsPolicy), isDisplayed()));
		materialCheckBox.perform(scrollTo(), click());

		pauseTestFor(2000);

		ViewInteraction materialButton11 = onView(
				allOf(withId(R.id.RegistrationButtonRegister), withText("Register")));
		materialButton11.perform(scrollTo(), click());

		pauseTestFor(2000);

		// The result dialog's Close button is found with the same position rule as the earlier OK
		// button.
		ViewInteraction button3 = onView(
				allOf(withId(android.R.id.button2), withText("Close"),
						childAtPosition(
								childAtPosition(
										withId(R.id.buttonPanel),
										0),
								2)));
		button3.perform(scrollTo(), click());

		pauseTestFor(2000);

		// Logging out leaves the newly created account signed off before the app is closed.
		openHamburgerItem("Log Out");

		Log.d("TESTCASE_1", "Test Finished: Create New user from scratch");
	}

	/**
	 * Closes the app through the drawer's Close item and confirms with the Yes button, matched as
	 * button1 at index 1 of the first child of buttonPanel.
	 */
	public void CloseApp(){
		openHamburgerItem("Close");

		pauseTestFor(2000);

		// confirm closing the app
		ViewInteraction yesButton = onView(
				allOf(withId(android.R.id.button1),
						withText("Yes"),
						childAtPosition(
								childAtPosition(
										withId(R.id.buttonPanel),
										0),
								1)));
		yesButton.perform(scrollTo(), click());
	}
}
