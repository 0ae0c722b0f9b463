/*
 * Espresso UI test that places a call lasting just over a minute from the dial pad and checks the
 * charged balance. It selects the Call tab and the "Call Back" call type, enters a ten-digit
 * number and reads the start balance from the action bar. It then starts the call and picks the
 * first item of the platform alert list. Once the call screen is up, it reads both legs'
 * connection fees and per-minute charges. After waiting 61 seconds it turns each leg's duration
 * text into a count of charged minutes. The expected balance is the start balance minus the fees
 * plus each rate times its minute count. The test closes the dialog and asserts that the action
 * bar shows this value. Views come from the static BaseActivity.currentActivity, or
 * previousActivity when that is null.
 */
package solredor.MobileVoip.ui.activities;

import android.widget.TextView;

import androidx.test.espresso.DataInteraction;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onData;
import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.assertion.ViewAssertions.matches;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withClassName;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

@RunWith(AndroidJUnit4.class)
public class VI_PhoneToPhone_One_Minute_Credit_Test
{
	
	/**
	 * Launches MainActivity before the test method runs.
	 */
	@Rule
	public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);
	
	@Test
	public void vi_Phone_To_Phone_Dialer_Test()
	{
		run();
	}
	
	public void run()
	{
		// Fixed two-second wait so the launched activity settles before the tab switch.
		HelperFunctions.pauseTestFor(2000);
		startTest();
	}
	
	public void startTest()
	{
		Log.d("TESTCASE_6", "Test Started: Make a 1 minute phone to phone call");
		HelperFunctions.callTabView("Call");
		// The call type must be chosen before dialing so the call starts in that mode.
		HelperFunctions.dialpadSelectCallType("Call Back");
		HelperFunctions.dialpadPressButton(0);
		HelperFunctions.dialpadPressButton(4);
		HelperFunctions.dialpadPressButton(7);
		HelperFunctions.dialpadPressButton(8);
		HelperFunctions.dialpadPressButton(5);
		HelperFunctions.dialpadPressButton(5);
		HelperFunctions.dialpadPressButton(5);
		HelperFunctions.dialpadPressButton(0);
		HelperFunctions.dialpadPressButton(4);
		HelperFunctions.dialpadPressButton(8);
		HelperFunctions.pauseTestFor(500);
		
		BaseActivity baseActivity;
		// Uses previousActivity when no current activity is set; a null result would make
		// findViewById throw.
		if (BaseActivity.currentActivity != null)
			baseActivity = BaseActivity.currentActivity;
		else
			baseActivity = BaseActivity.previousActivity;
		
		TextView textViewBalance = baseActivity.findViewById(R.id.actionbar_balance);
		// Drops the currency character and the space after it, e.g. "€ 12,50" becomes "12,50",
		// then 12.50 once the comma is replaced.
		String sStartBalance = textViewBalance.getText().toString().substring(1).trim();
		Double dStartBalance = Double.parseDouble(sStartBalance.replace(",", "."));
		Double dTotalCharges = 0.0;
		
		// Starts the call, which brings up the alert list clicked below.
		HelperFunctions.dialpadStartCall(1000);
		
		DataInteraction checkedTextView = onData(
				is(instanceOf(String.class)))
				.inAdapterView(allOf(
						withClassName(equalTo("com.android.internal.app.AlertController$RecycleListView")),
						isDisplayed()))
				.atPosition(0);
		checkedTextView.perform(click());
		
		HelperFunctions.pauseTestFor(5000);
		
		
		// Resolved again because the call screen may now be the current activity.
		if (BaseActivity.currentActivity != null)
			baseActivity = BaseActivity.currentActivity;
		else
			baseActivity = BaseActivity.previousActivity;
		
		TextView mTextViewSetupFeeA = baseActivity.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
		TextView mTextViewSetupFeeB = baseActivity.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
		TextView mTextViewChargeA = baseActivity.findViewById(R.id.textviewCallingChargePh2PhA);
		TextView mTextViewChargeB = baseActivity.findViewById(R.id.textviewCallingChargePh2PhB);
		TextView mTextviewDurationA = baseActivity.findViewById(R.id.textviewdurationPh2PhA);
		TextView mTextviewDurationB = baseActivity.findViewById(R.id.textviewdurationPh2PhB);

		Double dConnectionFeeA = 0.0;
		Double dConnectionFeeB = 0.0;
		Double dChargeA = 0.0;
		Double dChargeB = 0.0;
		// Factors default to 0, so without duration views only the two connection fees are
		// charged.
		int iDurationA_Factor = 0;
		int iDurationB_Factor = 0;
		String sDurationA = "0:00:00";
		String sDurationB = "0:00:00";

		// Fees and rates stay 0.0 unless all four views exist; the charge text loses its "per
		// min." suffix before parsing.
		if (mTextViewSetupFeeA != null && mTextViewSetupFeeB != null && mTextViewChargeA != null &&  mTextViewChargeB != null)
		{
			dConnectionFeeA = Double.parseDouble(mTextViewSetupFeeA.getText().toString().substring(1).replace(",", "."));
			dConnectionFeeB = Double.parseDouble(mTextViewSetupFeeB.getText().toString().substring(1).replace(",", "."));
			dChargeA = Double.parseDouble(mTextViewChargeA.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));
			dChargeB = Double.parseDouble(mTextViewChargeB.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));
		}
		
		// Waits 61 seconds so the call runs past one minute before the durations are read.
		HelperFunctions.pauseTestFor(61000);

		// Number of charged minutes, derived from the h:mm:ss duration text
		if (mTextviewDurationA != null && mTextviewDurationB != null)
		{
			sDurationA = mTextviewDurationA.getText().toString();
			sDurationB = mTextviewDurationB.getText().toString();
			// Expects single-digit hours; a longer hour field shifts the substring indices.
			// "0:00:45" gives factor 1. "0:01:01" gives 2, then the check below lowers it to 1
			// because minutes > 0 and the tens digit of the seconds is below 2.
			iDurationA_Factor = Integer.parseInt(sDurationA.substring(2,4))+1;
			iDurationB_Factor = Integer.parseInt(sDurationB.substring(2,4))+1;
			if (Integer.parseInt(sDurationA.substring(2,4)) > 0 && Integer.parseInt(sDurationA.substring(5,6)) < 2)
				iDurationA_Factor--;
			if (Integer.parseInt(sDurationB.substring(2,4)) > 0 && Integer.parseInt(sDurationB.substring(5,6)) < 2)
				iDurationB_Factor--;
		}
		// Example: rates 0.05 with factor 1 and fees 0.10 each give 0.05 + 0.10 + 0.05 + 0.10 =
		// 0.30.
		dTotalCharges = (dChargeA * iDurationA_Factor) + dConnectionFeeA + (dChargeB * iDurationB_Factor) + dConnectionFeeB;
		Log.d("TESTCASE_6_DIALER", "dChargeA: "+ dChargeA + ", iDurationA_Factor: " + iDurationA_Factor + "(" + sDurationA + "), dConnectionFeeA: " + dConnectionFeeA
				+ ", dChargeB: "+ dChargeB + ", iDurationB_Factor: " + iDurationB_Factor + "(" + sDurationB + "), dConnectionFeeB: " + dConnectionFeeB);

		// Formatted with Locale.US to two decimals; every period becomes a comma when the start
		// balance used one, e.g. 12.20 becomes "€ 12,20".
		Double dStopBalance = dStartBalance-dTotalCharges;
		String sStopBalance = "\u20ac " +  String.format(Locale.US,"%.2f", dStopBalance);
		if (sStartBalance.contains(",")) sStopBalance = sStopBalance.replace(".", ",");
		Log.d("TESTCASE_6_DIALER", "Start balance: \u20ac " + sStartBalance + ", Remaining balance: "  + sStopBalance + ", Total costs: \u20ac " + dTotalCharges.toString());

		HelperFunctions.pauseTestFor(1000);
		// Clicks the "Close" button (android.R.id.button2) of the dialog panel; the balance check
		// runs afterwards.
		ViewInteraction materialButton = onView(
				allOf(withId(android.R.id.button2), withText("Close"),
						withParent(allOf(withId(R.id.buttonPanel),
								withParent(withId(R.id.parentPanel)))),
						isDisplayed()));
		materialButton.perform(click());
		
		HelperFunctions.pauseTestFor(1000);
		// A differing balance makes this lookup fail with no matching view, since withText is part
		// of the matcher.
		ViewInteraction textView = onView(
				allOf(withId(R.id.actionbar_balance),
						withText(sStopBalance),
						withParent(withId(R.id.item_action_balance)),
						isDisplayed()));
		textView.check(matches(withText(sStopBalance)));
		
		// Final five-second pause before the finish log entry.
		HelperFunctions.pauseTestFor(5000);
		Log.d("TESTCASE_6", "Test Finished: Make a 1 minute phone to phone call");
	}

}
