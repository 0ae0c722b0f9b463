/*
 * Runs a multi-step caller-ID verification wizard inside a frame, swapping child fragments for
 * entering a number, choosing a method, entering a code and auto-verifying. The current step,
 * phone number, number type and verification type live here; child steps read and set them through
 * the public accessors. They survive recreation through onSaveInstanceState and onCreate, which
 * also accepts the same keys as fragment arguments. Broadcast receivers record the auto-verify
 * number and can push the auto-verify step. Going back can cancel that request or strip the
 * in-progress number from the account's list, with calls into the user control made under the
 * shared CLock.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.AddCallerIDEnterInformationFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.AutoVerifyCallerIdFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.VerificationEnterCodeFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.VerificationSelectMethodFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class VerificationWizardDetailFragment extends BaseFragment 
{
	/**
	 * Key strings for the saved-state bundle, the fragment arguments and the broadcast intent
	 * extras. Changing a value stops data saved or sent under the old key from being read.
	 */
	public static final String BROADCAST_VERIFICATION_VALUE_PHONENUMBER				= "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber";
	public static final String BROADCAST_VERIFICATION_VALUE_PHONENUMBERTYPE			= "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype";
	public static final String BROADCAST_VERIFICATION_VALUE_VERIFICATIONTYPE		= "MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype";
	public static final String BROADCAST_VERIFICATION_VALUE_RESULT_CODE				= "MobibleVoipApplication_Broadcast_Verification_Value_Result_Code";
	public static final String BROADCAST_VERIFICATION_VALUE_STATE					= "MobibleVoipApplication_Broadcast_Verification_Value_State";
	public static final String BROADCAST_VERIFICATION_VALUE_ALERT					= "MobibleVoipApplication_Broadcast_Verification_Value_Alert";
	public static final String BROADCAST_VERIFICATION_VALUE_TITLE					= "MobibleVoipApplication_Broadcast_Verification_Value_Title";
	
	
	private UserAccount.PhoneNumberType m_ePhoneNumberType							= UserAccount.PhoneNumberType.Unspecified;
	private String m_sPhoneNumber													= null;
	/**
	 * Starts as "" rather than null because updateVerifiedPhoneNumber calls length() and
	 * startsWith on it.
	 */
	private String m_sPhoneNumberPrefix												= "";
	private UserControl.VerificationRequest.Type m_eVerificationType				= UserControl.VerificationRequest.Type.Unspecified;
	/**
	 * Filled from broadcast extras and used for the auto-verify step and for cancelling on back.
	 * It is not part of the saved state, so after recreation it is null until the next broadcast.
	 */
	private String m_sAutoVerifyNumber												= null;
	/**
	 * The step that onViewCreated reopens; it is saved and restored by its int value.
	 */
	private VerificationState m_eState												= VerificationState.unknown;
	
	private FrameLayout m_flWizard;
	
	private VerificationSelectMethodFragment m_VerificationSelectMethod;

	
	public VerificationWizardDetailFragment()
	{
		mTitle = "Verification";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// fall back to the fragment arguments when there is no saved state
		if(savedInstanceState == null)
		{
			savedInstanceState = getArguments();
		}
		if(savedInstanceState != null)
		{
			// Missing keys fall back to unknown or Unspecified, and a missing number stays null. A
			// bundle without a state therefore reopens no step.
			m_eState = VerificationState.valueOf(savedInstanceState.getInt(BROADCAST_VERIFICATION_VALUE_STATE, VerificationState.unknown.getValue()));
			m_sPhoneNumber = savedInstanceState.getString(BROADCAST_VERIFICATION_VALUE_PHONENUMBER);
			m_ePhoneNumberType = UserAccount.PhoneNumberType.parse(savedInstanceState.getInt(BROADCAST_VERIFICATION_VALUE_PHONENUMBERTYPE, UserAccount.PhoneNumberType.Unspecified.getId()));
			m_eVerificationType = UserControl.VerificationRequest.Type.parse(savedInstanceState.getInt(BROADCAST_VERIFICATION_VALUE_VERIFICATIONTYPE, UserControl.VerificationRequest.Type.Unspecified.getId()));
		}
	}
	
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_verification_wizard;
	}
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(getLayoutIds(),container, false);
		
		m_flWizard = (FrameLayout)view.findViewById(R.id.verification_wizard);
		
		return view;
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A non-empty child back stack means the child fragments were restored along with it, so
		// pushing the saved step again would stack a duplicate.
		if(this.getChildFragmentManager().getBackStackEntryCount() < 1)
		{
			switch(this.m_eState)
			{
				case addCallerId:
					this.addCallerId();
					break;
				case verificationSelectMethod:
					this.verificationSelectMethod();
					break;
				case verificationEnterCode:
					this.verificationEnterCode();
					break;
				// No child is shown here for auto-verify; the request is restarted, and the step
				// fragment is only added later by verificationAutoVerify, for example from the
				// update receiver. unknown and other states show nothing.
				case verificationAutoVerify:
					CLock.getInstance().myLock();
					try
					{
						this.getApp().mUserControl.StartAutoVerifyRequest();
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
					break;
				default:
					break;
			}
		}	
	}
	
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcast)
	{

		broadcast.Add("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver(){
			@Override
			public void receive(Intent intent)
			{
				// The number is stored on every verification update, whatever its type. Only the
				// AutoVerify type pushes the step; -1 is used when the extra is absent, so an
				// update without a type pushes nothing.
				m_sAutoVerifyNumber = intent.getStringExtra(BROADCAST_VERIFICATION_VALUE_PHONENUMBER);
				int verifyType = intent.getIntExtra(BROADCAST_VERIFICATION_VALUE_VERIFICATIONTYPE, -1);
				@SuppressWarnings("unused")
				int iResult = intent.getIntExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", -1);
				if(verifyType == UserControl.VerificationRequest.Type.AutoVerify.getId())
				{
					verificationAutoVerify();
				}
			}
		});
		broadcast.Add("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new MobileApplicationBroadcastReceiver.IntentReceiver(){
			@Override
			public void receive(Intent intent)
			{
				// Validation updates only refresh the stored auto-verify number; they neither
				// change the step nor push a fragment.
				m_sAutoVerifyNumber = intent.getStringExtra(BROADCAST_VERIFICATION_VALUE_PHONENUMBER);
				@SuppressWarnings("unused")
				int test = intent.getIntExtra(BROADCAST_VERIFICATION_VALUE_PHONENUMBERTYPE, -1);
			}
		});
		super.registerBroadcastReceivers(broadcast);
	}
	
	public void addCallerId()
	{
		this.addCallerId(false);
	}
	
	/**
	 * Each step method records the step in m_eState, replaces the frame's content and pushes onto
	 * the child back stack, so back returns to the prior step. Here nothing happens before the
	 * view exists (m_flWizard null), and the flag tells the entry step to show that verification
	 * failed.
	 */
	public void addCallerId(boolean bVerificationFailed)
	{
		if(m_flWizard != null)
		{
			AddCallerIDEnterInformationFragment frgAddCallerEnterInformation = new AddCallerIDEnterInformationFragment();
			this.setVerificationState(VerificationState.addCallerId);
			frgAddCallerEnterInformation.setVerificationFailed(bVerificationFailed);
			FragmentManager fm = this.getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.verification_wizard, frgAddCallerEnterInformation, frgAddCallerEnterInformation.getClass().getName());
			ft.addToBackStack(frgAddCallerEnterInformation.getTag());
			ft.commit();
		}
	}
	
	public void verificationSelectMethod()
	{	//this is the 2nd fragment, the one that shows the verification options
		VerificationSelectMethodFragment frgSelectMethod = new VerificationSelectMethodFragment();
		this.setVerificationState(VerificationState.verificationSelectMethod);
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.verification_wizard, frgSelectMethod, frgSelectMethod.getClass().getName());
		ft.addToBackStack(frgSelectMethod.getTag());
		ft.commit();
	}
	
	public void verificationEnterCode()
	{	//this is the 3rd fragment, where the user enters the received pin code
		VerificationEnterCodeFragment frgVerifcationEnterCode = new VerificationEnterCodeFragment();
		
		// The state is set synchronously before commit, so a save that happens while the
		// transaction is still pending already records this step.
		this.setVerificationState(VerificationState.verificationEnterCode);
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.verification_wizard, frgVerifcationEnterCode, frgVerifcationEnterCode.getClass().getName());
		ft.addToBackStack(frgVerifcationEnterCode.getTag());
		ft.commit();
	}
	
	public void verificationAutoVerify()
	{
		this.verificationAutoVerify(false);
	}
	/**
	 * On failure nothing is pushed; the call acts like back, which cancels a pending request when
	 * auto-verify is on top and pops it if more than one step is stacked. Otherwise the new
	 * fragment gets the number stored from the last broadcast.
	 */
	public void verificationAutoVerify(boolean bVerificationFailed)
	{
		if(bVerificationFailed)
		{
			this.onBackPressed();
		}
		else
		{
			if(m_flWizard != null)
			{
				AutoVerifyCallerIdFragment frgAutoVerify = new AutoVerifyCallerIdFragment();
			
				this.setVerificationState(VerificationState.verificationAutoVerify);
				frgAutoVerify.setAutoVerifyNumber(m_sAutoVerifyNumber);
				FragmentManager fm = this.getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.verification_wizard, frgAutoVerify, frgAutoVerify.getClass().getName());
				ft.addToBackStack(frgAutoVerify.getTag());
				ft.commit();
			}
		}
	}
	
	public void setPhoneNumberType(UserAccount.PhoneNumberType type)
	{
		this.m_ePhoneNumberType = type;
	}
	
	public UserAccount.PhoneNumberType getPhoneNumberType()
	{
		return this.m_ePhoneNumberType;
	}
	
	/**
	 * The prefix is kept apart from the number so updateVerifiedPhoneNumber can match stored
	 * numbers that carry it.
	 */
	public void setPhoneNumber(final String sNumber, final String sPrefix)
	{
		m_sPhoneNumber = sNumber;
		m_sPhoneNumberPrefix = sPrefix;
	}
	
	/**
	 * Updates m_sPhoneNumber to start with correct region code 
	 */
	public void updateVerifiedPhoneNumber(final UserAccount.PhoneNumberInfo phoneNumberInfo)
	{
		final FragmentManager fm = this.getChildFragmentManager();
		final List<Fragment> fragments = fm.getFragments();
		// Looks for the select-method step among the current child fragments; if it is absent,
		// nothing changes, including m_sPhoneNumber.
		VerificationSelectMethodFragment frg = null;
		if(fragments != null)
		{
			for(Fragment item : fragments)
			{
				if(item instanceof VerificationSelectMethodFragment)
				{
					frg = (VerificationSelectMethodFragment)item;
					break;
				}
			}
		}
		if(frg != null)
		{//a Fragment of Type VerificationSelectMethodFragment was found
			// The first entry that starts with the prefix, and whose remainder after the prefix
			// occurs in the current number, replaces it. For example, with prefix "+49" and
			// current "01701234567", entry "+491701234567" leaves "1701234567", which matches, so
			// the number becomes "+491701234567" and is passed to the select-method step.
			for(final UserAccount.PhoneVerifyInfo phoneNr : phoneNumberInfo.phoneVerifyInfoList)
			{
				int prefixSize = m_sPhoneNumberPrefix.length();
				String temp = phoneNr.phoneInfo.phoneNr.substring(prefixSize);
				if(phoneNr.phoneInfo.phoneNr.startsWith(m_sPhoneNumberPrefix) && m_sPhoneNumber.contains(temp))
				{
					m_sPhoneNumber = phoneNr.phoneInfo.phoneNr;
					frg.updateVerificationNumber(m_sPhoneNumber);
					break;
				}
			}
		}
	}
	
	public String getPhoneNumber()
	{
		return this.m_sPhoneNumber;
	}
	
	public void setVerificationType(final UserControl.VerificationRequest.Type verificationType)
	{
		this.m_eVerificationType = verificationType;
	}
	
	public UserControl.VerificationRequest.Type getVerificationType()
	{
		return this.m_eVerificationType;
	}

	public void setVerificationState(final VerificationState eState)
	{
		this.m_eState = eState;
	}
	

	
	@Override
	public boolean onBackPressed()
	{
		// Returns true only when this method popped a step itself. With one step left it returns
		// false so the caller handles back, although the cancel or cleanup below may already have
		// run.
		Boolean bResult = false;
		try
		{
			FragmentManager fm = this.getChildFragmentManager();
			int iFragmentCount = fm.getBackStackEntryCount();
			if(iFragmentCount > 0)
			{
				final List<Fragment> fragments = fm.getFragments();
				Fragment frg = null;
				if(fragments != null)
				{
					// The last non-null entry in the manager's fragment list is taken as the
					// visible step.
					final Iterator<Fragment> fragIt = fragments.iterator();
					
					while (fragIt.hasNext())
					{
						final Fragment temp = fragIt.next();
						if(temp != null)
						{
							frg = temp;
						}
					}
				}
				if(frg  != null && frg instanceof AutoVerifyCallerIdFragment)
				{//you just cancelled the Autoverify init
					if(m_sAutoVerifyNumber != null)
					{//you have a valid item to cancel with
						Log.d("VerificationWIZ", ">>>> Cancel the Auto Verify Request.");
						CLock.getInstance().myLock();
						try
						{
							this.getApp().mUserControl.CancelAutoVerifyRequest(m_sAutoVerifyNumber);
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}
					}
					// The toast is shown whenever auto-verify was on top, even when no stored
					// number allowed a cancel.
					this.getApp().mUserControl.PopupToast(MobileApplication.instance.getResources().getString(R.string.LayoutCurphone_CancelAutoVerifyInfo), Toast.LENGTH_SHORT, Gravity.CENTER);
				}
				else if(frg != null && (frg instanceof VerificationSelectMethodFragment == true || frg instanceof AddCallerIDEnterInformationFragment == true || frg instanceof VerificationEnterCodeFragment == true))
				{//you just pressed back on the verification/entercode/addCallerId
					// Backing out of any manual step removes the in-progress number from the
					// account's list.
					this.cleanUpVerifiedNumbers();
				}
				if(iFragmentCount > 1)
				{
					this.getChildFragmentManager().popBackStack();
					bResult = true;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and false is returned, leaving back handling to the caller.
			Log.e("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
		}
		return bResult;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Marks this detail as shown to the host; onDestroy sends the matching false before super
		// runs.
		m_onDetailChangeListener.onDetailChanged(true, this);
	}

	
	@Override
	public void onDestroy()
	{
		m_onDetailChangeListener.onDetailChanged(false, this);
		super.onDestroy();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// The step is stored by its int value and read back in onCreate via
		// VerificationState.valueOf. The prefix and the auto-verify number are not stored.
		bundle.putInt(BROADCAST_VERIFICATION_VALUE_STATE, m_eState.getValue());
		bundle.putString(BROADCAST_VERIFICATION_VALUE_PHONENUMBER, m_sPhoneNumber);
		bundle.putInt(BROADCAST_VERIFICATION_VALUE_PHONENUMBERTYPE, m_ePhoneNumberType.getId());
		bundle.putInt(BROADCAST_VERIFICATION_VALUE_VERIFICATIONTYPE, m_eVerificationType.getId());
		super.onSaveInstanceState(bundle);
	}
	

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		
		// Only the detail-change listener is required here; a host without it fails at attach time
		// with a ClassCastException.
		if (activity instanceof BaseFragment.OnDetailChangeListener)
		{
			m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener)activity;
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
		}

	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so no reference to the detached activity remains; onResume or onDestroy after
		// this would dereference null.
		m_onDetailChangeListener = null;
	}
	
	/**
	 * Builds an array of the account's current numbers in their order, followed by the wizard's
	 * number and type, and hands it to SetPhoneNumbers with false. For example, two existing
	 * numbers give length 3 with the new one at index 2. The lock is taken before try, so finally
	 * only releases a lock that is held.
	 */
	public void addPhoneNumber()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			final UserAccount.PhoneNumberInfo numberInfo = this.getApp().mUserControl.GetPhoneNumberInfo();
			UserAccount.PhoneInfo[] newArrayOfPhoneNumbers;
			int iNumbers = numberInfo.phoneVerifyInfoList.size() + 1;
			newArrayOfPhoneNumbers = new  UserAccount.PhoneInfo[iNumbers];
			for (int idx = 0; idx < newArrayOfPhoneNumbers.length; idx++)
			{
				if (idx == newArrayOfPhoneNumbers.length-1)
					// copy the added number so far into the last element
					newArrayOfPhoneNumbers[idx] = new UserAccount.PhoneInfo(m_ePhoneNumberType, m_sPhoneNumber);
				else
					// copy original number info into the next array element
					newArrayOfPhoneNumbers[idx] = numberInfo.phoneVerifyInfoList.get(idx).phoneInfo;
			}

			// Index 0 always exists because the length is the list size plus one.
			Log.d("PHONENUMBERS", "[VerificationWizardDetailFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" +
								  newArrayOfPhoneNumbers.length + "], number[0]: " + newArrayOfPhoneNumbers[0].phoneNr);
			this.getApp().mUserControl.SetPhoneNumbers(newArrayOfPhoneNumbers, false);
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	/**
	 * Rebuilds the list keeping only verified numbers that differ exactly from m_sPhoneNumber,
	 * which drops the in-progress number and every other unverified one. For example, [A verified,
	 * B unverified, C = current] becomes [A]. Skipped when no number is set. It uses the
	 * one-argument SetPhoneNumbers, unlike addPhoneNumber.
	 */
	public void cleanUpVerifiedNumbers()
	{
		Log.d("VerificationWIZ", "[cleanUpVerifiedNumbers] m_sPhoneNumber: " + this.m_sPhoneNumber + ", m_sAutoVerifyNumber: " + this.m_sAutoVerifyNumber);

		if(m_sPhoneNumber != null && !m_sPhoneNumber.isEmpty())
		{
			CLock.getInstance().myLock();
			try
			{
			
			final UserAccount.PhoneNumberInfo numberInfo = this.getApp().mUserControl.GetPhoneNumberInfo();
			final ArrayList<UserAccount.PhoneInfo> alTemp = new ArrayList<UserAccount.PhoneInfo>();
			for (final UserAccount.PhoneVerifyInfo nr : numberInfo.phoneVerifyInfoList)
			{
				if (nr.phoneInfo.phoneNr.compareTo(this.m_sPhoneNumber) != 0)
				{
					if (nr.verified)
					{
						alTemp.add(nr.phoneInfo);
					}
				}
			}
			this.getApp().mUserControl.SetPhoneNumbers(alTemp.toArray(new UserAccount.PhoneInfo[0]));
			}
			finally
			{
			
			CLock.getInstance().myUnlock();
			}
		}
	}
}
