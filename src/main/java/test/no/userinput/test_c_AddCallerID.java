/*
 * Adds a caller ID through the Caller ID screen and starts its verification, with the path chosen
 * by the CallerIdVerifyMethod value set in init. The text methods select the Mobile type and take
 * the text verification option. The phone and code methods select Home and take the phone-call
 * option, and the code method also goes back to the caller ID through verifyByCode to choose the
 * have-code option. After a long wait, every method except ByTextSim presses submit, and the test
 * ends on Home.
 */
package test.no.userinput;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.action.ViewActions.scrollTo;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.hamcrest.Matchers.allOf;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class test_c_AddCallerID {
    /**
     * The switch below handles these verification paths in pairs. Unknown matches no case, so with
     * it the test skips type and number entry and goes straight to the wait and the submit step.
     */
    public enum CallerIdVerifyMethod {
        callerIdVerifyMethodUnknown(0),
        callerIdVerifyMethodByText(1),
        callerIdVerifyMethodByTextSim(2),
        callerIdVerifyMethodByPhone(3),
        callerIdVerifyMethodByCode(4);

        private final int id;

        private  CallerIdVerifyMethod(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

   @Rule
   public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);
    private CallerIdVerifyMethod method;
    @Before
    public void init() {
        // This assignment alone selects the path. With ByTextSim, the Mobile branch runs with
        // number 600000001 and the submit step is skipped; change the value to exercise another
        // branch.
        method = CallerIdVerifyMethod.callerIdVerifyMethodByTextSim;
    }

    @Test
    public void addVerifyCallerID() {
        Log.d("AUTOTEST", "--- Test Started: Add CallerID, method: " + method + " ---");

        HelperFunctions.pauseTestFor(1000);

        HelperFunctions.openHamburgerItem("Caller ID");

        // Click the Add ID + button
        HelperFunctions.addCallerId();

        HelperFunctions.pauseTestFor(2000);

        // Espresso resolves these matchers only when an action is performed on them, so they can
        // be declared before the spinner choice changes the form.
        ViewInteraction phone_number_edittext = onView(
                allOf(withId(R.id.phone_number),
                        withParent(withId(R.id.phone_number_container))));

        ViewInteraction button_action_verify = onView(
                allOf(withId(R.id.button_verify),
                        withText("Verify")));

        // Verify by either sms or phone
        ViewInteraction callerIdTypeSpinner = onView(withId(R.id.spinner_callerid_type));
        // Opens the type spinner. The branch below then clicks the Mobile or Home row, which it
        // finds by the standard android.R.id.text1 id plus its label.
        callerIdTypeSpinner.perform(scrollTo(), click());

        switch (method) {
            case callerIdVerifyMethodByTextSim:
            case callerIdVerifyMethodByText: {
                // Select Mobile
                ViewInteraction mobilecallertype_select_mobile = onView(
                        allOf(withId(android.R.id.text1), withText("Mobile"), isDisplayed()));

                mobilecallertype_select_mobile.perform(click());

                HelperFunctions.pauseTestFor(1000);

                // Each method in the pair enters its own number: ByTextSim uses 600000001 and
                // ByText uses 600000002.
                if (method == CallerIdVerifyMethod.callerIdVerifyMethodByTextSim) {
                    phone_number_edittext.perform(scrollTo(), replaceText("600000001"));
                } else {
                    phone_number_edittext.perform(scrollTo(), replaceText("600000002"));
                }

                button_action_verify.perform(scrollTo(), click());

                // Verify by SMS
                ViewInteraction select_text_verify_method = onView(withId(R.id.RelLayoutVerificationTypeSelectionText));
                select_text_verify_method.perform(scrollTo(), click());

                break;
            }
            case callerIdVerifyMethodByPhone:
            case callerIdVerifyMethodByCode: {
                // Home
                ViewInteraction mobilecallertype_select_home = onView(
                        allOf(withId(android.R.id.text1), withText("Home"), isDisplayed()));
                mobilecallertype_select_home.perform(click());

                HelperFunctions.pauseTestFor(1000);

                // ByPhone enters 400000001 and ByCode enters 400000002.
                if (method == CallerIdVerifyMethod.callerIdVerifyMethodByPhone) {
                    phone_number_edittext.perform(scrollTo(), replaceText("400000001"));
                } else {
                    phone_number_edittext.perform(scrollTo(), replaceText("400000002"));
                }

                button_action_verify.perform(scrollTo(), click());

                // Verify by phonecall
                ViewInteraction select_phone_verify_method = onView(withId(R.id.RelLayoutVerificationTypeSelectionPhonecall));
                select_phone_verify_method.perform(scrollTo(), click());

                // Only the code method goes on to verifyByCode after the phone-call option is
                // chosen.
                if (method == CallerIdVerifyMethod.callerIdVerifyMethodByCode) verifyByCode();

                break;
            }
        }

        // This is the longest pause in the test, placed between the verification request and the
        // submit step.
        HelperFunctions.pauseTestFor(10000);

        // ByTextSim is the only method that never presses submit. Every other value, Unknown
        // included, clicks the submit button, matched by its id and its lowercase label.
        if (method != CallerIdVerifyMethod.callerIdVerifyMethodByTextSim) {
            ViewInteraction materialButton = onView(
                    allOf(withId(R.id.Button_SubmitVerifyCode), withText("submit")));
            materialButton.perform(scrollTo(), click());

            HelperFunctions.pauseTestFor(1000);
        }

        // return to Home
        HelperFunctions.openHamburgerItem("Home");
        HelperFunctions.pauseTestFor(1000);

        Log.d("AUTOTEST", "--- Test Finished:  Add CallerID ---");
    };

    /**
     * Leaves the verification screen with back, goes to Home and reopens the caller ID at index 3
     * through selectCallerID. It then chooses the have-code option and leaves pressing submit to
     * the shared step in addVerifyCallerID.
     */
    private void verifyByCode() {
        // wait for the phone call to finish
        HelperFunctions.pauseTestFor(5000);

        Espresso.pressBack();

        HelperFunctions.openHamburgerItem("Home");

        HelperFunctions.pauseTestFor(3000);

        HelperFunctions.selectCallerID(3);

        // verify
        HelperFunctions.pauseTestFor(1000);

        ViewInteraction select_code_verify_method = onView(withId(R.id.RelLayoutVerificationTypeSelectionHavecode));
        select_code_verify_method.perform(scrollTo(), click());
    }
}
