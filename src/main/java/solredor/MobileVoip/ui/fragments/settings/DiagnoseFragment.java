/*
 * Runs a diagnose test from a settings screen, shows its progress and result in a scrolling text
 * view, and lets the user send a report. onActivityCreated either asks for RECORD_AUDIO or locks
 * the orientation and starts the test through the application's test control. Progress then
 * arrives as TEST_CHANGED broadcasts, whose receiver updates the text, the buttons and the
 * progress dialog. The test text and a finished flag live in msbTestInfo and mFinished and are
 * copied into the fragment's arguments on pause and into the saved state, so a later onResume or a
 * recreated fragment shows the last result instead of restarting. The report joins the test's
 * failed info with settings, display, permission and event sections and hands it to a send
 * chooser.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.controls.TestControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class DiagnoseFragment extends BaseFragment {

	/**
	 * An empty arguments bundle is set here so that cancelDiagnose has a bundle to write TestInfo
	 * and Finished into and onResume has one to read them back from.
	 */
	public DiagnoseFragment() {
		super();
		mTitle = "Diagnose";
		setArguments(new Bundle());
	}

	/**
	 * Static so the layout id can be read without an instance; onCreateView inflates it.
	 */
	public static int getLayoutIds() {
		return R.layout.fragment_diagnose;
	}

	/**
	 * Button visibility shows the outcome: Send appears only after a failed test, while OK and
	 * Send-anyway appear after success or when the screen opens with no test running.
	 */
	private Button mButtonOk, mButtonOkSendAnyway, mButtonSendEmail;
	private TextView mTextViewDiagnose;
	/**
	 * Created in onResume only while a test runs, and set back to null whenever it is cancelled so
	 * that a later onResume can build a fresh one.
	 */
	private ProgressDialog mProgressDialog;
	private boolean mFinished = false; //if == false when testing running in background -> rotate will restart diagnose
	private String msbTestInfo; //used for restore when orientation is changed
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The views are looked up once here and reused by every later update. All three buttons
		// start hidden and are shown only by onResume or the TEST_CHANGED receiver, once an
		// outcome is known.
		View myInflatedView = inflater.inflate(getLayoutIds(), container, false);
		
		mTextViewDiagnose = (TextView)myInflatedView.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
		mTextViewDiagnose.setMovementMethod(new ScrollingMovementMethod());
		mButtonSendEmail = (Button)myInflatedView.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
		mButtonOk = (Button)myInflatedView.findViewById(R.id.LayoutDiagnoseButtonOk);
		mButtonOkSendAnyway = (Button)myInflatedView.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);
		
		mButtonSendEmail.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passing mFinished unlocks the orientation when the test has finished and keeps it
			// locked while a test is still running.
			setRotation(mFinished);
			GatherInfoAndSendEmail(false);			
		}});
	
		mButtonOk.setOnClickListener(new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			
			setRotation(mFinished);
			try {
				// OK only leaves the screen. A failure in back navigation is logged and not
				// rethrown, so the click cannot crash the app.
				getBaseActivity().onBackPressed();
			} catch (Exception e) {				
				Log.e("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
			}
		}});
		
		mButtonOkSendAnyway.setOnClickListener(new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			setRotation(mFinished);
			// Uses the same report path as the Send button, but with true, which puts "Diagnose
			// OK" at the start of the report.
			GatherInfoAndSendEmail(true);
		}});
		
		//Initial all buttons not visible
		mButtonSendEmail.setVisibility(View.GONE);
		mButtonOk.setVisibility(View.GONE);
		mButtonOkSendAnyway.setVisibility(View.GONE);
		
		return myInflatedView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The permission section is shown at once, before any test output, and is put back in
        // front of every later text update.
        mTextViewDiagnose.setText(getPermissionInformation());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Set when RECORD_AUDIO is denied on M or later; in that case only the explanation dialog
        // is shown and no test is started.
        boolean bPermissionNeeded = false;

        //Check permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getBaseActivity() != null
                && ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {

            Log.e("PERMISSION", "[" + getClass().getName() + "] onActivityCreated() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

            // The dialog's OK button either asks the system again or opens settings. It asks again
            // only when shouldShowRequestPermissionRationale is true, registering this fragment on
            // the activity as the receiver of the result under the diagnose request code.
            // Otherwise it opens this app's details settings page, and if no activity handles
            // that, the general application settings list.
            getApp().mUserControl.ShowAlertDialog(getBaseResources().getString(R.string.Permission_Title),
                    getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // Request this permission
                                    BaseActivity baseActivity = DiagnoseFragment.this.getBaseActivity();
                                    if (baseActivity != null &&
                                            ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, Manifest.permission.RECORD_AUDIO)) {

                                        baseActivity.mRequestPermissionsFragment = DiagnoseFragment.this;
                                        ActivityCompat.requestPermissions(baseActivity, new String[] { Manifest.permission.RECORD_AUDIO }, BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIAGNOSE);
                                    } else {
                                        // Settings
                                        try {
                                            Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // The package: URI selects this application on the
                                            // details settings screen.
                                            myIntent.setData(Uri.parse("package:" + DiagnoseFragment.this.getPackageName()));
                                            startActivity(myIntent);
                                        } catch (ActivityNotFoundException e) {
                                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            startActivity(myIntent);
                                        }
                                    }
                                }
                            }),
                    new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextCancel),
                            null));

            bPermissionNeeded = true;
        }

        if (!bPermissionNeeded) {

            //Lock the current orientation while testing
            setRotation(false);
            // Finished defaults to true when the saved state lacks the key, so that restore does
            // not restart the test. A fresh fragment, with null state, keeps the field's false and
            // starts the test.
            if (savedInstanceState != null) {
                mFinished = savedInstanceState.getBoolean("Finished", true);
            }
            // startDiagnoseTest also does nothing while a call is active or a test is already
            // running.
            if (!mFinished) {
                startDiagnoseTest();
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

	/**
	 * Builds the display section of the report from the default display's metrics: resolution,
	 * diagonal, density bucket and dpi.
	 */
	private String  getDisplayInformation()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("\nDISPLAY INFORMATION:\n\n");

		//Resolution in pixels
		DisplayMetrics metrics = new DisplayMetrics();
		getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//Screen size in inch
		final double screenInches = Math.sqrt( Math.pow( metrics.widthPixels/ metrics.xdpi, 2) + Math.pow( metrics.heightPixels/ metrics.ydpi, 2));

		String sResolution = getBaseResources().getString(R.string.debug_resolution)
                                + " " + Integer.toString(metrics.widthPixels) + " x " + Integer.toString(metrics.heightPixels)
                                + " (" + String.format("%.1f",screenInches) + " inch)"
                                + "\n";
		sb.append(sResolution);

		//Scale factor
		String sDensity = "";
		// The density factor maps to the first bucket whose upper bound it does not exceed. For
		// example, 2.625 is above 2.0 and at most 3.0, so it reads XXHDPI; a value above 4.0 reads
		// UNKNOWN.
		if(metrics.density <= 0.75){
			sDensity = "LDPI";
		}else if(metrics.density <= 1.0){
			sDensity = "MDPI";
		}else if(metrics.density <= 1.5){
			sDensity = "HDPI";
		}else if(metrics.density <= 2.0){
			sDensity = "XHDPI";
		}else if(metrics.density <= 3.0) {
			sDensity = "XXHDPI";
		}else if(metrics.density <= 4.0) {
			sDensity = "XXXHDPI";
		}else if(metrics.density > 4.0) {
			sDensity = "UNKNOWN";
		}
		String scaleFactor = getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(metrics.density) + " (" + sDensity + ")" + "\n";
		sb.append(scaleFactor);

		//DPI
		String sDpi = getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(metrics.densityDpi) + "\n";
		sb.append(sDpi);

		return sb.toString();
	}

	/**
	 * Reports three runtime permissions as GRANTED or DENIED. Below M it returns an empty string,
	 * so callers can put it in front of other text without their own version check.
	 */
	private String getPermissionInformation() {

		StringBuilder sbTestInfo = new StringBuilder();

		//PERMISSIONS (always show)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			sbTestInfo.append("\nPERMISSION INFORMATION:\n\n");

			if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				sbTestInfo.append("Permission: READ_CONTACTS - GRANTED\n");
			} else {
				sbTestInfo.append("Permission: READ_CONTACTS - DENIED\n");
			}
			if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				sbTestInfo.append("Permission: RECORD_AUDIO - GRANTED\n");
			} else {
				sbTestInfo.append("Permission: RECORD_AUDIO - DENIED\n");
			}
			if (ActivityCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				sbTestInfo.append("Permission: READ_PHONE_STATE - GRANTED\n");
			} else {
				sbTestInfo.append("Permission: READ_PHONE_STATE - DENIED\n");
			}
		}

		return sbTestInfo.toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// While a test runs, only the progress dialog is shown, and a non-null mProgressDialog
		// stops a second one being created. Otherwise the last result is restored and the buttons
		// for a finished screen are shown.
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			
			if(getApp().mTestControl.isTestRunning()==true){
		
				if(mProgressDialog == null){
					
					mProgressDialog = new ProgressDialog(getContext(),R.style.AlertDialogCustom);
				
					mProgressDialog.setTitle(getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle));
					mProgressDialog.setMessage(getBaseResources().getString(R.string.Global_DialogTextPleaseWait));
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					// Cancelling the dialog with back stops a running test and leaves the screen
					// through stopDiagnose. The field is cleared first, so cancelDiagnose inside
					// stopDiagnose does not cancel this dialog a second time.
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							CLock.getInstance().myLock();
							Debug.EnterFunction();
							try{
								mProgressDialog = null;
								if(getApp().mTestControl.isTestRunning()==true){
									stopDiagnose();
								}
							}finally{
								Debug.ExitFunction();
								CLock.getInstance().myUnlock();
							}				
						}
					});
					mProgressDialog.show();
				}			
			}else{
				
				Bundle outStateBundle = getArguments();
				if(outStateBundle!=null){
					// Reads what cancelDiagnose stored at the last pause. It may be null, which
					// the text update below turns into an empty string.
					msbTestInfo = outStateBundle.getString("TestInfo");
				}

				//Check permission
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& getBaseActivity() != null
						&& ActivityCompat.checkSelfPermission(getBaseActivity(), android.Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_DENIED) {
					// A denied RECORD_AUDIO replaces any stored result with the explanation text.
					msbTestInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
				}

				// The null check keeps the literal text "null" out of the view when no test info
				// was stored.
				mTextViewDiagnose.setText(getPermissionInformation() + (msbTestInfo == null ? "" : msbTestInfo));

				mButtonSendEmail.setVisibility(View.GONE);
				mButtonOk.setVisibility(View.VISIBLE);
				mButtonOkSendAnyway.setVisibility(View.VISIBLE);
				
				if(mProgressDialog != null){
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

        //Set Title
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
	}
    
	@Override
    public void onPause() {
		super.onPause();
		// Leaving the screen always cancels the test. Because mFinished stays false while a test
		// runs, a recreated fragment will start the test again.
		cancelDiagnose();
    }
	
	/**
	 * Writes TestInfo and Finished into the arguments before cancelling, so onResume can show them
	 * on return. Cancel is called on the test control even when no test is running.
	 */
	private void cancelDiagnose(){
		
		//Save last test info
		Bundle outState = getArguments();
		if(outState!=null){
			outState.putString("TestInfo", msbTestInfo);
			outState.putBoolean("Finished", mFinished);
		}

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			getApp().mTestControl.Cancel();
			
			if(mProgressDialog != null){
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Reached only from the progress dialog's cancel listener. After cancelling, it shows a
	 * cancelled toast and navigates back.
	 */
	private void stopDiagnose(){
		
		cancelDiagnose();
		
		//Cancel button clicked, test stopped, display toast!
		getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.DiagnoseActivity_DiagnoseCancelled), Toast.LENGTH_LONG, 0);					
		try {
			getBaseActivity().onBackPressed();
		} catch (Exception e) {				
			Log.e("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		// Unlocks the orientation so the activity is not left fixed after this screen is gone.
		setRotation(true);
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		//Save last test info
		outState.putString("TestInfo", msbTestInfo);
		// Uses the same keys that cancelDiagnose writes to the arguments; onActivityCreated reads
		// Finished back.
		outState.putBoolean("Finished", mFinished);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void registerBroadcastReceivers(final BroadcastSubscription broadcastSubscription){
		super.registerBroadcastReceivers(broadcastSubscription);
		// mFinished is set to true first, and only inStep sets it back to false, so any other
		// state counts as finished. A missing state extra (-1) changes nothing else. Any throwable
		// is logged and not rethrown, so the finally block always runs Debug.ExitFunction and
		// myUnlock.
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.TEST_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
		    public void receive(Intent intent) {
		    	CLock.getInstance().myLock();
		    	Debug.EnterFunction();
		    	try{
		    		
		    		mFinished = true;
		    		
		    		int iCurrentTestState = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);
		    		if(iCurrentTestState != -1 ){
		    			TestControl.ETestState oCurrentTestState = TestControl.ETestState.parse(iCurrentTestState);
		    			       			
		    			switch(oCurrentTestState){
		    			case inStep: 
		    				//Test Info can be refreshed in the Diagnose Test here
		    				msbTestInfo = getApp().mTestControl.getTestInfo();
		    				mTextViewDiagnose.setText(getPermissionInformation() + msbTestInfo);
		    				//Test is running if "inStep"!
		    				mFinished = false;
		    				break;
		    				
		    				
		    			case finished_failed:
		    				// A failed test appends the result explanation, shows only the Send
		    				// button and closes the dialog. Below M the permission section, which
		    				// is empty there, is left out.
		    				msbTestInfo = getApp().mTestControl.getTestInfo() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								mTextViewDiagnose.setText(getPermissionInformation()  + "\n" +  msbTestInfo);
							} else {
								mTextViewDiagnose.setText(msbTestInfo);
							}
		    				mButtonSendEmail.setVisibility(View.VISIBLE);
		    				mButtonOk.setVisibility(View.GONE);
		    				mButtonOkSendAnyway.setVisibility(View.GONE);
		    				
		    				if(mProgressDialog != null){
		    					mProgressDialog.cancel();
		    					mProgressDialog = null;		    					
							}
		    				
		    				break;
        				case finished_success:
        					// On success, the text shown is msbTestInfo as last stored by an
        					// inStep update; getTestInfo is not called again here.
        					mTextViewDiagnose.setText(getPermissionInformation()  + msbTestInfo);
			    			mButtonSendEmail.setVisibility(View.GONE);
			    			mButtonOk.setVisibility(View.VISIBLE);
			    			mButtonOkSendAnyway.setVisibility(View.VISIBLE);
			    			
			    			if(mProgressDialog != null){
			    				mProgressDialog.cancel();
			    				mProgressDialog = null;
			    			}
			    			
							break;
		    			}
		    		}
		    		
		    	} catch (Throwable ex) {
		    		Log.e("DIAGNOSE", "["+getClass().getName()+"] receive() -> error: "+ex);
		    	} finally {
		    		Debug.ExitFunction();
		    		CLock.getInstance().myUnlock();	
		    	}	
		    }
		});
	}

	/**
	 * Lists the phone-specific configuration map as "  - key : value" lines. Five debug keys are
	 * skipped by exact comparison, and every other value is printed with toString.
	 */
	private String getAllSettingsPhoneSpecific() {
		String OutString = "\nCLIENT SERVER SETTINGS\n\n";
		Map<String, ?> map = getApp().mConfigurationControl.GetAllSettingsPhoneSpecific();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			//ignore some debug settings
			if(key.compareTo("AllowDomainFronting")==0){
				continue;
			}
			if(key.compareTo("DomainFrontingLogging")==0){
				continue;
			}
			if(key.compareTo("NumberOfFingerprints")==0){
				continue;
			}
			if(key.compareTo("ContactsPerFingerprint")==0){
				continue;
			}
			if(key.compareTo("AllowOverlapWithOtherFingerprints")==0){
				continue;
			}
			OutString +=  "  - " + key + " : " + value.toString() + "\n";
		}
		return OutString;
	}

	/**
	 * Prints a fixed set of device default values. Booleans print as 1 or 0; other values print as
	 * returned.
	 */
	private String getPhoneDefaultSpecific() {
		String OutString = "\nPHONE DEFAULT SETTINGS\n\n";
		String ProximitySensorName = getApp().mConfigurationControl.IConfigurationStorageGetDeviceInfoProximitySensorName();
		OutString +=  "  - UseSpecialSamsungAudioMangerFix" + " : " + (DeviceDefault.useSpecialSamsungAudioManagerFix()?"1":"0") + "\n";
		
		OutString +=  "  - OverruleVolumeControl" + " : " + (DeviceDefault.Instance().OverruleVolumeControl()?"1":"0") + "\n";
		OutString +=  "  - BoostSpeakerVolume" + " : " + (DeviceDefault.Instance().getEnableBoostSpeakerVolume()?"1":"0") + "\n";
		OutString +=  "  - BoostMicrophoneVolume" + " : " + (DeviceDefault.Instance().getEnableBoostMicrophoneVolume()?"1":"0") + "\n";
		OutString +=  "  - AudioManagerForRinging" + " : " + DeviceDefault.Instance().getAudioManagerForRinging() + "\n";
		OutString +=  "  - 16kHzMicrophone" + " : " + (DeviceDefault.Instance().androidEnable16kHzMicrophone()?"1":"0") + "\n";
		OutString +=  "  - MicrophoneGainPercentage" + " : " + DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true) + "\n";
		OutString +=  "  - PreferredAudioMethod" + " : " + DeviceDefault.Instance().getPreferredAudioMethod() + "\n";
		OutString +=  "  - InvertProximitySensorValues" + " : " + DeviceDefault.Instance().invertProximitySensorValues(ProximitySensorName) + "\n";
		OutString +=  "  - AudioManagerForSpeakerPhone" + " : " + DeviceDefault.Instance().getAudioManagerForSpeakerPhone(true) + "\n";
		OutString +=  "  - RequestAudioFocus" + " : " + DeviceDefault.Instance().getDefaultAppRequestAudioFocus() + "\n";
		OutString +=  "  - AudioManagerModeForCall" + " : " + DeviceDefault.Instance().getAudioManagerModeForCall() + "\n";

		return OutString;
	}
	
	/**
	 * Lists every user override entry, with no filtering.
	 */
	private String getAllSettingsPhoneUserOverride() {
		String OutString = "\nUSER SETTINGS\n\n";
		Map<String, ?> map = getApp().mConfigurationControl.GetAllSettingsPhoneUserOverride();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			OutString +=  "  - " + key + " : " + value.toString() + "\n";
		}
		return OutString;
	}
	
	/**
	 * The header shows the configured limit even when fewer events come back, and a null list
	 * leaves only the header. The seconds field "s" is not zero-padded, so 9 seconds prints as 9
	 * rather than 09.
	 */
	private String getEvents() {
		int eventsLimit = getResources().getInteger(R.integer.eventsLimit);
		ArrayList<EventDbs.Event> events = EventDbs.instance.GetEvents(eventsLimit);
		StringBuilder sb = new StringBuilder();

		String sEvent = "\nLAST " + eventsLimit + " EVENTS:\n\n";
		sb.append(sEvent);
		
		SimpleDateFormat oDateFormat = new SimpleDateFormat("d MMM. yyyy HH:mm:s");

		if(events!=null){
			for(EventDbs.Event e : events){
				sEvent = oDateFormat.format(e.When) + " " + e.Info + "\n";
				sb.append(sEvent);
			}
		}
		return sb.toString();
	}

	/**
	 * Logs a start event and shows the initial text, which is also passed to StartTest as the
	 * start of the test info. It does nothing while a call is active or a test is already running.
	 */
	public void startDiagnoseTest() {
		//check outgoing and incoming calls
		if(CallControl.getInstance().getActiveCallCount() == 0 && !getApp().mTestControl.isTestRunning()){
			EventDbs.instance.Add(EventDbs.EventType.Application, "-- start diagnose test --");
			String sInitTest = "\nStart testing, this can take serveral minutes ...\n";
			mTextViewDiagnose.setText(sInitTest);
			CLock.getInstance().myLock();
			getApp().mTestControl.StartTest(sInitTest, getBaseActivity().getProximitySensorInfo());
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Builds the report body in this order: an optional "Diagnose OK", the failed report body if
	 * any, then the user, client-server, device default, display, permission and event sections.
	 * Every section except the permission section has "\n" replaced with the platform line
	 * separator.
	 */
	public void GatherInfoAndSendEmail(boolean bDiagnoseWasOkSendAnyway) {
		
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try{
			TestControl.FailedInfo failedInfo = getApp().mTestControl.getFailedInfo();
			StringBuilder sb = new StringBuilder();
			
			if (bDiagnoseWasOkSendAnyway == true) {
				sb.append("Diagnose OK");
			}
			
			if(failedInfo != null){
				sb.append(failedInfo.mReportDataBody.replace("\n", System.getProperty("line.separator")));
			}
			sb.append(getAllSettingsPhoneUserOverride().replace("\n", System.getProperty("line.separator")));
			sb.append(getAllSettingsPhoneSpecific().replace("\n", System.getProperty("line.separator")));
			sb.append(getPhoneDefaultSpecific().replace("\n", System.getProperty("line.separator")));
			sb.append(getDisplayInformation().replace("\n", System.getProperty("line.separator")));
			sb.append(getPermissionInformation());
			sb.append(getEvents().replace("\n", System.getProperty("line.separator")));
					
			
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			Intent intent;
			
			// With failed info, its recipient and subject are used. Otherwise a fixed support
			// recipient is used, with a subject built from the device model and OS release.
			if (failedInfo != null) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("plain/text");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { failedInfo.mEmailAddress });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, failedInfo.mReportDataSubject);
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			} else {
				String subject = "TestReport: Android [" + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + "]";
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.setType("plain/text");
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "testreport@support.example" });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			}
			
			// The fragment is removed from the activity before the chooser starts, whether or not
			// a mail app is found.
			getBaseActivity().removeMainFragment(getFragmentTag());
			
			// A missing handler, whether found by this check or by ActivityNotFoundException, ends
			// in the same no-mail-client toast.
			if(BaseActivity.isIntentAvailable(getBaseActivity(), intent) == true){

				try {
			        // Send google analytics of SEND DIAGNOSE!
			        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose), 
			        		getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose), 
			        		getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
			        		1L);	
					
						getBaseActivity().startActivityForResult(Intent.createChooser(intent, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
					
			    }
			    catch (android.content.ActivityNotFoundException ex)
			    {
					getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);						
			    }
			    catch (Exception ex) 
			    {
			    	Log.e("Diagnose", "Exception occured: " + ex.getMessage());
			    }
			} else {
				getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
			}
			
			getApp().mConfigurationControl.GetAllStoredSettings();
			
		}finally{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}	
	}

	/**
	 * Acts only when the isTablet resource is true. Enabling restores sensor rotation. Disabling
	 * locks the current orientation: portrait becomes PORTRAIT and landscape becomes
	 * SENSOR_LANDSCAPE, which still allows the reversed landscape. Any other orientation value
	 * leaves the request unchanged.
	 */
	private void setRotation(boolean enable)
	{
		boolean bTablet = getResources().getBoolean( R.bool.isTablet);

		if(bTablet){
			int orientatation;
			if (enable)
			{
				SetCurrentOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
			}
			else
			{
				orientatation = getResources().getConfiguration().orientation;

				switch (orientatation)
				{
				case Configuration.ORIENTATION_PORTRAIT:
					SetCurrentOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
					break;

				case Configuration.ORIENTATION_LANDSCAPE:
					SetCurrentOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
					break;
				}
			}
		}
	}

    /**
     * Calls setRequestedOrientation only when the value differs from the current request, and logs
     * either way.
     */
    void SetCurrentOrientation(int orientation) {

        if (getBaseActivity().getRequestedOrientation() != orientation) {

            getBaseActivity().setRequestedOrientation(orientation);
            Log.d("Orientation", ">>> DiagnoseFragment -> SET Current orientation: " + orientation + "<<<");
        }
        else {
            Log.d("Orientation", ">>> DiagnoseFragment -> SKIP setting current orientation: " + orientation + "<<<");
        }
    }
}
