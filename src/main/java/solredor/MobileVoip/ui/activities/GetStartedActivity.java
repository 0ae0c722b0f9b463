/*
 * Shows the first-run privacy policy screen, where the user must tick the policy checkbox before
 * the continue button does anything. Ticking the box only changes the button's color. Clicking the
 * button while the box is ticked logs an analytics event, saves FirstTimePolicy=false in the
 * "startup_prefs" preferences, and then replaces this screen with the next one. The next screen is
 * the permissions screen on API 23 (M) and later, or the main screen on older releases. The
 * privacy link opens a web page chosen by the app's display name, and shows a warning toast if
 * nothing can open it.
 */
package solredor.MobileVoip.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;

public class GetStartedActivity extends BaseActivity
{
	/**
	 * Holds the most recently created instance; onCreate sets it and nothing in this class clears
	 * it, so it still points at this screen after finish().
	 */
	public static GetStartedActivity mActivity = null;
	
	CheckBox		mCheckBox;
	Button				mButton;
	TextView			mLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_started);
		
		mActivity = this;
		
		// The application singleton can be null, so every analytics call is guarded and is simply
		// skipped when it is.
		if (MobileVoipApplication.instance != null)
		{
			MobileVoipApplication.instance.getDefaultTracker().setScreenName("Get Started");
		}
		
		// Initialize checkbox/request permissions button and privacy policy link
		mCheckBox = (CheckBox)findViewById(R.id.policy_checkbox);
		mButton = (Button) findViewById(R.id.permission_button);
		mLink = (TextView) findViewById(R.id.view_privacy_policy);
		
		// This listener only recolors the button as a visual cue. The button stays clickable
		// either way, and the real gate is the isChecked test inside the button listener.
		mCheckBox.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		        CheckBox cb = (CheckBox) v;
		        
		        if (cb.isChecked())
		        {
		        	mButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.Button));
		        }
		        else
		        {
		        	mButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.ButtonTransparentPressed));
		        }
		    }
		});
		        
		mButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				// When the box is unchecked the click is ignored: no event is sent, no preference
				// is written and no navigation happens.
				if (mCheckBox.isChecked())
					{
						if (MobileVoipApplication.instance != null)
						{
							MobileVoipApplication.instance.getDefaultTracker().sendEvent(getResources().getString(R.string.AnalyticsCategories_Permissions), 
															getResources().getString(R.string.AnalyticsEventAction_PermissionsAcceptPrivacy), 
															getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
															(long)1);
						}
						
						// Save preference
						storeFirstTimePolicy();
						
						// Start new activity
						startPermissionsActivity();
					}
			}
		});
		
		mLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The app's display name picks the policy page, so builds with a different
				// app_name can open a different URL.
				openPrivacyPolicy(getString(R.string.app_name));
			}
		});
	}

	
	//
	// Privacy Policy.
	//
	
	private void storeFirstTimePolicy()
	{
		SharedPreferences sp;
		// Accepting the policy is recorded as FirstTimePolicy set to false in the private
		// "startup_prefs" file. commit() writes synchronously, so the value is stored before
		// startPermissionsActivity runs.
		sp = getApplicationContext().getSharedPreferences("startup_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("FirstTimePolicy", false);
		editor.commit();
	}
	
	/**
	 * Runtime permissions exist only from API 23 (M), so older devices skip PermissionsActivity
	 * and go straight to MainActivity.
	 */
	private void startPermissionsActivity()
	{
        Intent startActivity;
        
		// Start permissions activity
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	        startActivity = new Intent(this, PermissionsActivity.class);
		}
		else
		{
			// Don't have permission activity, just start the next activity
	        startActivity = new Intent(this, MainActivity.class);
		}
        startActivity(startActivity);
        // finish() removes this screen from the back stack, so Back from the next screen does not
        // return to the policy prompt.
        finish();
	}
	
	private void openPrivacyPolicy(String product)
	{
		Intent myIntent = null;
		Uri uri = null;
		
		if (product != null)
		{
			// The name is compared ignoring case against four fixed names, so an upper-case
			// spelling of a listed name still matches and gets the first policy link. Any other
			// name gets the second link.
			if ((product.compareToIgnoreCase("sipgo") == 0) || (product.compareToIgnoreCase("softdialer") == 0) || (product.compareToIgnoreCase("yourdialer") == 0) || (product.compareToIgnoreCase("mobicalls") == 0))
			{
				uri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
			}
			else
			{
				uri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
			}

			myIntent = new Intent(Intent.ACTION_VIEW, uri);
		
			// The availability check comes first so that a missing browser shows the toast instead
			// of throwing. The catch still handles ActivityNotFoundException if startActivity
			// finds no handler anyway.
			if (isIntentAvailable(this, myIntent))
			{
				try
					{
						if (MobileVoipApplication.instance != null)
						{
							// The view event uses the product name as its label, so analytics
							// counts policy views per app name.
							MobileVoipApplication.instance.getDefaultTracker().sendEvent(getResources().getString(R.string.AnalyticsCategories_Permissions), 
															getResources().getString(R.string.AnalyticsEventAction_PermissionsViewPrivacy), 
															product, 
															(long)1);
						}
						
						startActivity(myIntent);
					}
				catch (ActivityNotFoundException e)
					{
				        // All three failure paths show the same toast: the warning title, a blank
				        // line and the failure message, placed at the top center and offset 100
				        // pixels down.
				        Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
				        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
				        toast.show();
					}
			}
			else
			{
		        Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
		        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
		        toast.show();
			}
		}
		else
		{
	        // A null product name skips URL selection entirely and goes straight to the warning
	        // toast.
	        Toast toast = Toast.makeText(this, getString(R.string.Global_DialogTitleWarning) + "\n\n" + getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
	        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
	        toast.show();
		}
	}
}
