/*
 * Espresso UI test that places a call from the History tab and checks that the balance drops by
 * the fees shown on the call screen. It opens the first history row, taps the first phone number
 * in the contact details, chooses the second entry of the call-type dialog and then the first item
 * of the platform alert list. The start balance is read from the action bar, and the connection
 * fees and per-minute charges of both legs are added up. After a fixed wait the call is ended, and
 * the action bar must show the start balance minus that sum. Views are looked up through the
 * static BaseActivity.currentActivity or previousActivity, and fixed pauses give each screen time
 * to appear before the next matcher runs.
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
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

@RunWith(AndroidJUnit4.class)
public class VI_PhoneToPhone_History_Test
{
	
	/**
	 * Launches MainActivity before the test method runs.
	 */
	@Rule
	public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);
	
	@Test
	public void vi_Phone_To_Phone_History_Test()
	{
		run();
	}
	
	public void run()
	{
		// Fixed two-second wait so the launched activity settles before the first tab switch.
		HelperFunctions.pauseTestFor(2000);
		startTest();
	}
	
	public void startTest()
	{
		Log.d("TESTCASE_6", "Test Started: Make a phone to phone call from history list");
		HelperFunctions.callTabView("History");
		
		// Matches the row at child index 0 of the history list inside the history fragment;
		// clicking it opens the contact details used below.
		ViewInteraction constraintLayout = onView(
				allOf(withId(R.id.row_parent),
						childAtPosition(
								allOf(withId(R.id.ListViewHistory),
										withParent(withId(R.id.fragment_historycalls))),
								0),
						isDisplayed()));
		constraintLayout.perform(click());
		
		ViewInteraction linearLayout = onView(
				allOf(childAtPosition(
						allOf(withId(R.id.ListViewPhoneList),
								withParent(withId(R.id.contact_details_holder))),
						0),
						isDisplayed()));
		linearLayout.perform(click());
		
		HelperFunctions.pauseTestFor(500);
		
		BaseActivity baseActivity;
		// Falls back to previousActivity when no current activity is set; the fallback must be
		// non-null or findViewById throws.
		if (BaseActivity.currentActivity != null)
			baseActivity = BaseActivity.currentActivity;
		else
			baseActivity = BaseActivity.previousActivity;
		
		TextView textViewBalance = baseActivity.findViewById(R.id.actionbar_balance);
		// substring(1) drops the leading currency character and trim removes the space after it,
		// e.g. "€ 12,50" becomes "12,50", which parses as 12.50 once the comma is replaced.
		String sStartBalance = textViewBalance.getText().toString().substring(1).trim();
		Double dStartBalance = Double.parseDouble(sStartBalance.replace(",", "."));
		// Stays 0.0 if any fee or charge view is missing, in which case the expected balance
		// equals the start balance.
		Double dTotalCharges = 0.0;
		
		ViewInteraction spinnerCallType = onView(
				allOf(withId(R.id.spinner_row_calltype_layout),
						childAtPosition(
								allOf(withId(R.id.actionlist),
										withParent(withId(R.id.dialog_calltype_selector))),
								1),
						isDisplayed()));
		spinnerCallType.perform(click());
		
		HelperFunctions.pauseTestFor(1000);
		
		// Clicks the first String item of the list shown in the platform alert dialog.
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
		Double dConnectionFeeA = 0.0;
		Double dConnectionFeeB = 0.0;
		Double dChargeA = 0.0;
		Double dChargeB = 0.0;
		if (mTextViewSetupFeeA != null && mTextViewSetupFeeB != null && mTextViewChargeA != null &&  mTextViewChargeB != null)
		{
			// Text is parsed as "<symbol><amount>", so the first character is dropped and a
			// decimal comma becomes a period.
			dConnectionFeeA = Double.parseDouble(mTextViewSetupFeeA.getText().toString().substring(1).replace(",", "."));
			dConnectionFeeB = Double.parseDouble(mTextViewSetupFeeB.getText().toString().substring(1).replace(",", "."));
			// The "per min." suffix is removed too; the leftover space is ignored by parseDouble,
			// so "€0,05 per min." gives 0.05.
			dChargeA = Double.parseDouble(mTextViewChargeA.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));
			dChargeB = Double.parseDouble(mTextViewChargeB.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));
			// Each leg's per-minute rate is added once, whatever the length of the call.
			dTotalCharges = dConnectionFeeA + dConnectionFeeB + dChargeA + dChargeB;
		}
		
		
		// Keeps the call open for 15 seconds before ending it.
		HelperFunctions.pauseTestFor(15000);
		
		ViewInteraction floatingActionButton = onView(
				allOf(withId(R.id.fab_end_call),
						isDisplayed()));
		floatingActionButton.perform(click());
		
		HelperFunctions.pauseTestFor(5000);

		// Example: start 12.50 and charges 0.10 + 0.10 + 0.05 + 0.05 = 0.30 give 12.20, shown as
		// "€ 12.20", or "€ 12,20" when the start balance used a comma.
		Double dStopBalance = dStartBalance-dTotalCharges;
		String sStopBalance = "\u20ac " +  String.format(Locale.US,"%.2f", dStopBalance);
		if (sStartBalance.contains(",")) sStopBalance = sStopBalance.replace(".", ",");
		Log.d("TESTCASE_6_CONTACTS", "Start balance: \u20ac " + sStartBalance + ", Remaining balance: "  + sStopBalance + ", Total costs: \u20ac " + dTotalCharges.toString());
		
		// Because withText is part of the matcher, a balance that differs makes the lookup fail
		// with no matching view before the check runs.
		ViewInteraction textView = onView(
				allOf(withId(R.id.actionbar_balance),
						withText(sStopBalance),
						withParent(withId(R.id.item_action_balance)),
						isDisplayed()));
		textView.check(matches(withText(sStopBalance)));
		
		HelperFunctions.pauseTestFor(3000);
		// Returns to the Dialpad tab when the test ends.
		HelperFunctions.callTabView("Dialpad");
		Log.d("TESTCASE_6", "Test Finished: Make a phone to phone call from history list");
	}

}
