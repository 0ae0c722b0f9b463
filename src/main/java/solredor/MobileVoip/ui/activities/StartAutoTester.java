/*
 * Runs the whole set of UI scenarios as one JUnit test. It builds one object of each scenario
 * class and calls their startTest methods one after another, all inside the single activity
 * launched by this class's rule. JUnit never applies the rules declared in those built objects,
 * and their run methods with the start-up pauses are skipped. Each step therefore works on the
 * screen and app data that the previous step left behind. That makes the call order matter: a user
 * is added and logged on first, and caller IDs are added before they are verified and used.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class StartAutoTester {

	/**
	 * Launches MainActivity before startAutoTester runs; every scenario called below drives this
	 * one activity.
	 */
	@Rule
	public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

	@Test
	public void startAutoTester() {

		// Construction only creates the objects; no scenario runs until its startTest call further
		// down.
		I_AddNewUser_Test test1 = new I_AddNewUser_Test();
		II_LogonTest test2 = new II_LogonTest();
		III_AddCallerID_Test test3 = new III_AddCallerID_Test();
		IV_VerifyCallerID_Test test4 = new IV_VerifyCallerID_Test();

		V_MakeACall_VOIP_Call_Test test5_1 = new V_MakeACall_VOIP_Call_Test();
		V_MakeACall_Contacts_Test test5_2 = new V_MakeACall_Contacts_Test();
		new V_MakeACall_Two_Minutes_Test();
		V_MakeACall_History_Test test5_4 = new V_MakeACall_History_Test();
		V_MakeACall_Mic_Mute_Test test5_5 = new V_MakeACall_Mic_Mute_Test();
		V_MakeACall_Enable_Speaker_Test test5_6 = new V_MakeACall_Enable_Speaker_Test();
		V_MakeACall_DTMF_Test test5_7 = new V_MakeACall_DTMF_Test();
		new V_MakeACall_One_Minute_Credit_Test();

		VI_PhoneToPhone_Dialer_Test test6_1 = new VI_PhoneToPhone_Dialer_Test();
		VI_PhoneToPhone_Contacts_Test test6_2 = new VI_PhoneToPhone_Contacts_Test();
		new VI_PhoneToPhone_Two_Minutes_Test();
		VI_PhoneToPhone_History_Test test6_4 = new VI_PhoneToPhone_History_Test();
		VI_PhoneToPhone_One_Minute_Credit_Test test6_5 = new VI_PhoneToPhone_One_Minute_Credit_Test();

		VII_Sms_CallerID_Test test7_1 = new VII_Sms_CallerID_Test();
		VII_Sms_Contacts_Test test7_2 = new VII_Sms_Contacts_Test();
		VII_Sms_History_Test test7_3 = new VII_Sms_History_Test();
		VII_Sms_No_CallerID_Test test7_4 = new VII_Sms_No_CallerID_Test();
		VII_Sms_Two_Recipients_Test test7_5 = new VII_Sms_Two_Recipients_Test();

		VIII_TopUp_Test test8 = new VIII_TopUp_Test();

		IX_RemoveCallerId_Test test9 = new IX_RemoveCallerId_Test();
		X_Locall_Access test10 = new X_Locall_Access();
		XI_Volume_Control_Test test11 = new XI_Volume_Control_Test();
		XII_Proximity_Test test12 = new XII_Proximity_Test();
		XIII_Diagnose_Test test13 = new XIII_Diagnose_Test();
		XIV_Feedback_Test test14 = new XIV_Feedback_Test();

		test1.startTest();
		test2.startTest();
		// The caller ID scenario runs once for each of four CallerIdVerifyMethod values, in the
		// order listed, on the same logged-on user.
		test3.startTest(III_AddCallerID_Test.CallerIdVerifyMethod.callerIdVerifyMethodByText);
		test3.startTest(III_AddCallerID_Test.CallerIdVerifyMethod.callerIdVerifyMethodByTextSim);
		test3.startTest(III_AddCallerID_Test.CallerIdVerifyMethod.callerIdVerifyMethodByPhone);
		test3.startTest(III_AddCallerID_Test.CallerIdVerifyMethod.callerIdVerifyMethodByCode);
		// IX_RemoveCallerId_Test runs here with argument 4, between adding caller IDs and
		// verifying them, so the verify steps below see the state it leaves.
		test9.startTest(4);

		// initTest is called once before the startTest calls; the indices then run in the order 0,
		// 1, 3, 4, 2.
		test4.initTest();
		test4.startTest(0);
		test4.startTest(1);
		test4.startTest(3);
		test4.startTest(4);
		test4.startTest(2);

		test5_1.startTest();
		test5_2.startTest();
		test5_4.startTest();
		test5_5.startTest();
		test5_6.startTest();
		test5_7.startTest();

		test6_1.startTest();
		test6_2.startTest();
		test6_4.startTest();
		test6_5.startTest();

		test7_1.startTest();
		test7_2.startTest();
		test7_3.startTest();
		test7_4.startTest();
		test7_5.startTest();

		test8.startTest();

		test10.startTest();
		test11.startTest();
		test12.startTest();
		test13.startTest();
		test14.startTest();

	}
}
