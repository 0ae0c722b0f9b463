package solredor.MobileVoip.controls;

import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.dycolo.IDynamicTesterHandler;
import solredor.MobileVoip.logging.Log;

import java.util.Locale;

/**
 * Application specific test control.
 * 
 * All visible values and events will be implemented here!
 * 
 */
public class AppTestControl implements TestControl, IDynamicTesterHandler
{
   /** system reference of the started test */
   private int mSystemReference=0;
   
   /** current test state */
   ETestState mTestState = ETestState.idle;
   
   /** current test info */
   String mTestInfo = null;
   
   /** failed info */
   FailedInfo mFailedInfo = null;
   
   /** Additional test info */
   String mAdditionalInfo = null;

   /** application context */
   Context mContext;
   
   /**
    * Constructor
    * 
    * @param context
    *           application context
    */
   public AppTestControl(Context context) 
   {
      mContext = context;
   }
   
   /**
    * Start test 
    * 
    * @param sTestInfo
    *           info about test
    * @param sAdditionalInfo
    *           additional info about test
    */
   public void StartTest(String sTestInfo, String sAdditionalInfo)
   {
      // The state moves from idle to inStep, then ends in finished_success or finished_failed. A
      // new start replaces the accumulated step text with sTestInfo and has no failure yet.
      mTestInfo = sTestInfo;
      mFailedInfo = null;
      mAdditionalInfo = sAdditionalInfo; 
      mTestState = ETestState.inStep;
      
      sendChangedBroadcast();

      // If a dynamic test run starts, the native test is started later, from onDynamicTestSuccess
      // or onDynamicTestFailure. Otherwise it starts here.
      boolean bDynamicTestRunning = MobileVoipApplication.instance.StartDynamicTestRun("Diagnose", this, false, null);
      
      if (!bDynamicTestRunning)
      {
         int[] tempInt = new int[1];
         // The native test reports its reference through a one-element array; that reference is
         // kept for Cancel.
         Test.getInstance().Start(tempInt, mAdditionalInfo);
         mSystemReference = tempInt[0];
      }
   }

   /**
    * Returns if the test is running
    * @return
    *   true if the test is running else otherwise
    */
   public boolean isTestRunning()
   {
      if (mTestState == ETestState.inStep)
         return true;
      
      return false;
   }
   
   /**
    * Cancel current test.
    */
   public void Cancel() 
   {
      Log.d("DYCOLO", "--== CANCEL DIAGNOSE tests ==--");
      MobileVoipApplication.instance.CancelDynamicTestRun();
      // Cancels both the dynamic run and the native test. If the native test has not started yet,
      // this passes the last stored reference, initially 0.
      Test.getInstance().Cancel(mSystemReference);
      mTestState = ETestState.idle;
   }

   /**
    * Tests have been successfully performed.
    * 
    * @param iSystemReference
    *           application specific reference
    */
   public void ITestResultOk(int iSystemReference)
   { 
      mTestState = ETestState.finished_success;
      
      sendChangedBroadcast();
   }

   /**
    * Tests have not been successfully performed.
    * 
    * @param iSystemReference
    *           application specific reference
    */
   public void ITestResultFailed(int iSystemReference, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody)
   { 
      mFailedInfo = new FailedInfo(bConnectionPossible, bAudioPossible, sEmailAddress, sReportDataSubject, sReportDataBody);
      mTestState = ETestState.finished_failed;
      
      sendChangedBroadcast();
   }

   /**
    * Test result after each single test step.
    * 
    * @param iSystemReference
    *           application specific reference
    * @param sTest
    *           what test has been performed
    * @param sResult
    *           result of the test
    */
   public void ITestTestDataEachStep(int iSystemReference, String sTest, String sResult)
   { 
      // Step lines are joined by newlines. After two steps the text reads "Connect ...Ok\nAudio
      // ...Nok". Locale.US keeps the formatting independent of the device locale.
      if (mTestInfo == null)
      {
         mTestInfo = String.format(Locale.US, "%s ...%s", sTest, sResult);
      }
      else
      {
         mTestInfo +=  String.format(Locale.US, "\n%s ...%s", sTest, sResult);
      }
      mTestState = ETestState.inStep;
      
      sendChangedBroadcast();
   }

   private void sendChangedBroadcast()
   {
      Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
      // Receivers get only the state id; they read the text through getTestInfo and the failure
      // details through getFailedInfo.
      iIntent.putExtra("solredor.MobileVoip.Value.TEST_STATE", mTestState.getId());

      mContext.sendBroadcast(iIntent);
   }

   @Override
   public FailedInfo getFailedInfo() 
   {
      return mFailedInfo;
   }

   public String getTestInfo() 
   {
      return mTestInfo;
   }
   
   /**
    * Success and failure of the dynamic test both add one line and then start the native tests, so
    * the diagnose run continues either way.
    */
   @Override
   public void onDynamicTestFailure(Throwable t)
   {
      int[] tempInt = new int[1];
      if (mTestInfo == null)
      {
         mTestInfo = String.format(Locale.US, "ISO bridge test ...Nok");
      }
      else
      {
         mTestInfo +=  String.format(Locale.US, "\nISO bridge test ...Nok");
      }
      mTestState = ETestState.inStep;
      
      sendChangedBroadcast();
      
      Test.getInstance().Start(tempInt, mAdditionalInfo);
      mSystemReference = tempInt[0];
   }

   @Override
   public void onDynamicTestSuccess(String name, String version)
   {
      int[] tempInt = new int[1];
      Log.d("DYCOLO", "Test SUCCESSFUL, name: " + name + ", version: " + version);
      if (mTestInfo == null)
      {
         mTestInfo = String.format(Locale.US, "ISO bridge test ...Ok");
      }
      else
      {
         mTestInfo +=  String.format(Locale.US, "\nISO bridge test ...Ok");
      }
      mTestState = ETestState.inStep;
      
      sendChangedBroadcast();
      
      Log.d("DYCOLO", "--== Dynamic test DONE, start remaining tests ==--");
      Test.getInstance().Start(tempInt, mAdditionalInfo);
      mSystemReference = tempInt[0];
   }
}
