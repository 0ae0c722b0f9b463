/*
 * Espresso UI test that adds four caller IDs in a row, one for each verification flow: SMS, SIM
 * SMS, phone call and entered code. Each startTest run opens Caller ID from the navigation menu,
 * adds an entry, picks the number type, types a fixed number, taps Verify and chooses a
 * verification option. It then waits 30 seconds, taps submit except in the SIM case, and returns
 * Home. The code flow reselects the caller ID at index 3, so it relies on the earlier runs having
 * added entries in this order. All timing uses fixed pauses rather than waiting for views.
 */
package solredor.MobileVoip.ui.activities;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class III_AddCallerID_Test {

    /**
     * The rule launches MainActivity before the test method runs and finishes it afterward.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void addVerifyCallerIDTest() {
    	run();
    }
    
    /**
     * Chooses the branch taken in startTest's switch. With the unknown value, the default branch
     * picks no type and no verification option, but the run still waits 30 seconds and taps
     * submit.
     */
    public enum CallerIdVerifyMethod
	 {
			callerIdVerifyMethodUnknown(0),
			callerIdVerifyMethodByText(1),
			callerIdVerifyMethodByTextSim(2),
			callerIdVerifyMethodByPhone(3),
			callerIdVerifyMethodByCode(4);

		    private final int id;

		    CallerIdVerifyMethod(int id) { this.id = id; }
		    public int getId() { return id; }
	 }
    
    /**
     * The order matters: the code run reopens the fourth caller ID, which exists only after the
     * three earlier runs.
     */
    public void run()
    {
    	Log.d("TESTCASE_3", "Test Started: Add CallerID by SMS");
    	startTest(CallerIdVerifyMethod.callerIdVerifyMethodByText);
    	
    	Log.d("TESTCASE_3", "Test Started: Add SIM CallerID by SMS");
    	startTest(CallerIdVerifyMethod.callerIdVerifyMethodByTextSim);
    	
    	Log.d("TESTCASE_3", "Test Started: Add CallerID by Phone");
    	startTest(CallerIdVerifyMethod.callerIdVerifyMethodByPhone);
    	

    	Log.d("TESTCASE_3", "Test Started: Add CallerID by Code");
    	startTest(CallerIdVerifyMethod.callerIdVerifyMethodByCode);
    	
    	// The app is closed only after all four runs, so each run starts from the Home screen the
    	// previous one returned to.
    	HelperFunctions.closeApp();
    	
    	
    }
    
    public void startTest(CallerIdVerifyMethod testedMethod)
    {
    	Log.d("TESTCASE_3", "Test Started: Add CallerID, method: " + testedMethod);
    	
    	HelperFunctions.pauseTestFor(3000);
    	
    	HelperFunctions.openHamburgerItem("Caller ID");
    	HelperFunctions.addCallerId();
		
    	HelperFunctions.pauseTestFor(2000);
		
    	// A ViewInteraction only holds a matcher and looks the view up when perform runs, so these
    	// can be built before the type is chosen.
    	ViewInteraction phoneNumberEdittext = Espresso.onView(
				allOf(withId(R.id.phone_number),
						withParent(withId(R.id.phone_number_container))));
		
    	ViewInteraction buttonVerify = Espresso.onView(
				allOf(withId(R.id.button_verify), withText("Verify")));
		
    	ViewInteraction callerIdTypeSpinner = Espresso.onView(
						    				withId(R.id.spinner_callerid_type));
    	
    	// Click spinner to choose option
    	callerIdTypeSpinner.perform(scrollTo(), click());
    	
		switch (testedMethod)
		{
			// Both SMS variants use the Mobile type. Each one types a different number, so the two
			// entries added in sequence do not collide.
			case callerIdVerifyMethodByTextSim:
			case callerIdVerifyMethodByText:
			{
				// Choose mobile
				ViewInteraction appCompatCheckedTextView = Espresso.onView(
						allOf(withId(android.R.id.text1), withText("Mobile"),
								isDisplayed()));
				appCompatCheckedTextView.perform(click());
				
				HelperFunctions.pauseTestFor(1000);
				
				if (testedMethod ==  CallerIdVerifyMethod.callerIdVerifyMethodByTextSim)
				{
					phoneNumberEdittext.perform(scrollTo(), replaceText("600000001"));
				}
				else
				{
					phoneNumberEdittext.perform(scrollTo(), replaceText("600000002"));
				}
				
				// Click Verify
		        buttonVerify.perform(scrollTo(), click());
		        
		        ViewInteraction buttonVerifyText = Espresso.onView(
								    				withId(R.id.RelLayoutVerificationTypeSelectionText));
		        
		        // This taps the text-message option on the verification choice screen that opens
		        // after Verify.
		        buttonVerifyText.perform(scrollTo(), click());

				break;
			}
			
			// The phone and code variants both use the Home type and start a phone-call
			// verification. The code variant then backs out and reopens the entry through
			// verifyByCode to choose the have-code option instead.
			case callerIdVerifyMethodByPhone:
			case callerIdVerifyMethodByCode:
			{
				// Choose home
				ViewInteraction appCompatCheckedTextView = Espresso.onView(
						allOf(withId(android.R.id.text1), withText("Home"),
								isDisplayed()));
				appCompatCheckedTextView.perform(click());
		        
				HelperFunctions.pauseTestFor(2000);
				
				if (testedMethod == CallerIdVerifyMethod.callerIdVerifyMethodByPhone)
				{
					phoneNumberEdittext.perform(scrollTo(), replaceText("400000003"));
				}
				else
				{
					phoneNumberEdittext.perform(scrollTo(), replaceText("400000004"));
				}
				
				buttonVerify.perform(scrollTo(), click());
		        
		        ViewInteraction buttonVerifyPhone = Espresso.onView(
								    				withId(R.id.RelLayoutVerificationTypeSelectionPhonecall));
		        
		        buttonVerifyPhone.perform(scrollTo(), click());
		        
		        if (testedMethod == CallerIdVerifyMethod.callerIdVerifyMethodByCode)
		        {
		        	this.verifyByCode();
		        }
				break;
			}
			
			default:
				break;
		}
		
		// The 30-second pause gives the SMS or call time to arrive before the submit step.
		HelperFunctions.pauseTestFor(30000);
		
		// SIM text verification needs no submit
		if (testedMethod != CallerIdVerifyMethod.callerIdVerifyMethodByTextSim)
		{
	        ViewInteraction btnSubmit = Espresso.onView(
	        	    allOf(withId(R.id.Button_SubmitVerifyCode), withText("submit")));
	        btnSubmit.perform(scrollTo(), click());
	        
	        HelperFunctions.pauseTestFor(3000);
	    }
		
		// Open home activity
		HelperFunctions.openHamburgerItem("Home");
		
		Log.d("TESTCASE_3", "Test Finished: Add CallerID");
    }
    
    /**
     * Leaves the verification screen after 5 seconds, returns Home and reselects the caller ID at
     * index 3, the one just added when runs go in order. It then taps the have-code option.
     * startTest afterwards waits and taps submit for this case as well.
     */
    private void verifyByCode()
    {
    	HelperFunctions.pauseTestFor(5000);
    	
    	Espresso.pressBack();
		
		// Open home activity
		HelperFunctions.openHamburgerItem("Home");
		
		HelperFunctions.pauseTestFor(3000);
		
		// Select 4th caller Id
		HelperFunctions.selectCallerID(3);
		 
		HelperFunctions.pauseTestFor(1000);
	    
	    ViewInteraction buttonVerifyPhone = Espresso.onView(
				withId(R.id.RelLayoutVerificationTypeSelectionHavecode));
		buttonVerifyPhone.perform(scrollTo(), click());
    }
}
