package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;
import solredor.MobileVoip.ui.fragments.settings.RegistrationFragment;

import java.util.ArrayList;
import java.util.Collections;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.EConnectionType;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBError;

public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver {

	private Context mContext;

	private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.Unknown;
	private IUserAccount.UserState m_ePreviousUserState = IUserAccount.UserState.Unknown;
	
	//@formatter:off
    private ArrayList<CProvider> mProviderList = new ArrayList<AppUserControl.CProvider>();
    private EProviderListState mProviderListState = EProviderListState.Idle;
    private int[] mGetProviderListStateReference = new int[1];
    private long checkCounter = 0;
    private boolean newValidateCodeRequestResult = false;
    private boolean mCreatingNewUserAccount = false;
    private boolean mCreateNewUserSuccess = false;
    private boolean mBuyCreditStartedByUser = false;
    private IUserAccount.ConnectionType mProtocolConnectionType = IUserAccount.ConnectionType.TCP;
    private ECreationState mCreationState = ECreationState.Idle;
    private final AppUserStateMachine appUserStateMachine;
	//@formatter:on

	enum ECreationEvent {
		disconnected,
		create_requested,
		create_failed,
		ask_validation,
		validation_requested,
		validation_ok,
		validation_wrong,
		validation_cancelled,
		request_new_validate_code,
		request_new_validate_code_result
	}

	@Override
	public void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency,
			String sUserBalanceInformationString) {
		Debug.Trace(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s",
				sUserBalanceInformationString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, sUserBalanceInformationString);

		// The second argument is true for balances below 2.01, so 2.00 gives true and 2.01 gives
		// false.
		setCurrentUserBalanceInformation(sUserBalanceInformationString, fSaldo < 2.01);
		// mLastSaldo is null after logoff or disconnect, so the first balance after logging on
		// never counts as an increase. Otherwise a rise of at least 0.01 (5.00 to 5.50) shows the
		// toast and logs a purchase; an equal or lower balance does not.
		if (mUserBalance.mLastSaldo != null && fSaldo - mUserBalance.mLastSaldo >= 0.01) {
			PopupToast(mContext.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG,
					Gravity.CENTER);
			// A rise is logged as an app purchase only when mBuyCreditStartedByUser was set; any
			// other rise is logged as a web purchase.
			if (mBuyCreditStartedByUser) {
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
							mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
					String advertisingId = mApplication.getAdvertisingId();
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
							advertisingId);
				}
			} else {
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
							mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
					String advertisingId = mApplication.getAdvertisingId();
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
							advertisingId);
				}
			}
		}
		mUserBalance.mLastSaldo = fSaldo;
		// The flag is cleared on every balance update, whether or not credit rose, so it only
		// covers the next balance after it is set.
		mBuyCreditStartedByUser = false;
	}

    public IUserAccount.ConnectionType GetProtocolConnectionType() {
		return mProtocolConnectionType;
	}

    /**
     * Must run under CLock because the state and the reference array are shared with the result
     * callback. While Receiving, a repeat call sends nothing and returns 0. A nonzero result
     * leaves the state unchanged.
     */
    public int GetProviderList() {
		int result = 0;

		CLock.getInstance().myLock();
		switch (mProviderListState) {
		case Idle:
			result = UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			if (result == 0)
				setProviderListState(EProviderListState.Receiving);
			break;
		case Receiving:
			break;
		case Received:
			result = UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			if (result == 0)
				setProviderListState(EProviderListState.Receiving);
			break;
		}
		CLock.getInstance().myUnlock();

		return result;
	}

    public void CancelGetProviderList() {
		CLock.getInstance().myLock();
		switch (mProviderListState) {
		case Idle:
			break;
		case Receiving:
			// Uses the reference that the last GetProviderList call wrote into the array.
			UserAccount.getInstance().CancelGetProviderList(mGetProviderListStateReference[0]);
			setProviderListState(EProviderListState.Idle);
			break;
		case Received:
			break;
		}
		CLock.getInstance().myUnlock();
	}

    public void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword,
			int iCountry, String sEmail, String sPrefixedPhoneNumber) {

		CLock.getInstance().myLock();

		UserAccount.getInstance().CreateMVUser(iWxxProduct, iProduct, iBrand, sUserName, sPassword, iCountry, sEmail,
				sPrefixedPhoneNumber);
		CLock.getInstance().myUnlock();
	}
    
    private int validationType;

    public void refreshAllProviders() {
		int result = GetProviderList();
		if (result != 0)
			CancelGetProviderList();
	}

    public ArrayList<CProvider> getAllProviders(boolean bReload) {
		// A reload sets the state directly, without the lock and without a broadcast, so the
		// request below always starts from Idle.
		if (bReload)
			mProviderListState = EProviderListState.Idle;
		switch (mProviderListState) {
		case Idle:
			int result = GetProviderList();
			if (result != 0)
				CancelGetProviderList();
			// Returns null while loading; callers fetch the list again after the Received
			// broadcast.
			return null;
		case Receiving:
			return null;
		case Received:
			return mProviderList;
		}
		// Reached only if the state is none of the three cases above.
		return null;
	}
	
	//@formatter:off
	public EProviderListState GetProviderListState() {
		return mProviderListState;
	}

	/**
	 * Needs MainActivity.mActivity to be set. The intent holds the value at call time, but the
	 * trace reads the field later on the UI thread, so it can show a newer state.
	 */
	private void setProviderListState(EProviderListState providerListState) {
		mProviderListState = providerListState;

		//inform gui
		final Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
		iIntent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", providerListState.getId());

		MainActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debug.Trace(this, "setProviderListState - to: %s", mProviderListState.toString());
				FragmentManager fm = MainActivity.mActivity.getSupportFragmentManager();
				RegistrationFragment fragment = (RegistrationFragment) fm.findFragmentByTag(RegistrationFragment.class.getName());
				if (fragment != null) {
					fragment.setProviderList(iIntent);
				}
			}
		});

	}

	/**
	 * Rebuilds the list under CLock. The arrays must hold at least iProviderListCount entries. The
	 * entry whose wxxProduct matches the favourite number is moved to the front after sorting; if
	 * several match, the last one wins.
	 */
	@Override
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct,
			int[] arrProduct, int[] arrBrand, String[] arrDescription) {
		Debug.Trace(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d",
				iSystemReference, iProviderListCount);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountProviderListResult");
		CLock.getInstance().myLock();
		mProviderList.clear();
		if (iProviderListCount > 0) {
			int wxxProductNr = GetFavoriteWxxProductNr();
			CProvider favorite = new CProvider();
			for (int iCnt = 0; iCnt < iProviderListCount; ++iCnt) {
				CProvider provider = new CProvider();
				provider.iWxxProduct = arrWxxProduct[iCnt];
				provider.iProduct = arrProduct[iCnt];
				provider.iBrand = arrBrand[iCnt];
				provider.sDescription = arrDescription[iCnt];
				mProviderList.add(provider);
				if (arrWxxProduct[iCnt] == wxxProductNr) favorite = provider;
			}
			Collections.sort(mProviderList);
			// favorite is moved to index 0 only when the list holds it; with no match the sorted
			// order is kept.
			if (mProviderList.remove(favorite))	mProviderList.add(0, favorite);
		} else {
			ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
					mContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
					new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
		}
		// The state becomes Received even for an empty list. getAllProviders then returns that
		// empty list and does not request the list again until a reload.
		setProviderListState(EProviderListState.Received);
		CLock.getInstance().myUnlock();
	}

	@Override
	public IUserAccount.UserState GetCurrentUserState() {
		return m_eCurrentUserState;
	}

	@Override
	public IUserAccount.UserState GetPreviousUserState() {
		return m_ePreviousUserState;
	}

	public void SetCurrentUserState(IUserAccount.UserState eCurrentUserState, int iError, String sErrorString, String sErrorHeader) {

		boolean bRunDynamicTest = false;
		Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + eCurrentUserState);
		EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());

		// A repeat of the current state is ignored
		if (m_eCurrentUserState == eCurrentUserState) {
			Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is already set to: " + eCurrentUserState);
			m_ePreviousUserState = m_eCurrentUserState;
			return;
		}

		switch (eCurrentUserState) {
		case LoggedOnFailed:
			// no dynamic test for the error codes (133) and (113)
			if (sErrorHeader != null && !sErrorHeader.contains("(133)") && !sErrorHeader.contains("(113)")) {
				bRunDynamicTest = true;
			}
			break;
		case Disconnected:
			// A disconnect caused by losing the connection while the device has no internet starts
			// no test. Any other disconnect does.
			if (mConnectivityControl.GetInternetConnectionType() == EConnectionType.connectionTypeNoInternet && iError == VCCBError.connectionLostError.getId()) {
				bRunDynamicTest = false;
			} else {
				bRunDynamicTest = true;
			}
			break;
		case NoInternet:
			if (mConnectivityControl.GetInternetConnectionType() == EConnectionType.connectionTypeNoInternet) {
				bRunDynamicTest = false;
			} else {
				bRunDynamicTest = true;
			}
			break;
		default:
			Log.d("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + eCurrentUserState);
			bRunDynamicTest = false;
			break;
		}


		if (bRunDynamicTest) 
			MobileVoipApplication.instance.StartDynamicTestRun("Connection Lost (" + eCurrentUserState + ")", null, false, null);

		if (eCurrentUserState == IUserAccount.UserState.LoggedOnFailed || 
						eCurrentUserState == IUserAccount.UserState.Disconnected || 
						eCurrentUserState == IUserAccount.UserState.NoInternet)
			EventDbs.instance.Add(EventDbs.EventType.User, "Error: " + sErrorHeader + " - " + sErrorString);

		sendUserStateToAnalytics(eCurrentUserState);

		// The state machine and the creation event run before the fields change, so
		// GetCurrentUserState still returns the old state during these calls.
		appUserStateMachine.onUserStateChanged(eCurrentUserState);

		if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
			onCreationEvent(ECreationEvent.disconnected);
		}

		if (eCurrentUserState == IUserAccount.UserState.NoInternet) {
			// At most three connectivity checks are made until a LoggedOn state sets checkCounter
			// back to 0.
			if (checkCounter < 3) {
				mConnectivityControl.CheckConnectivity();
				checkCounter++;
			}
		}

		String sUserName = GetCurrentUserName();
		if (sUserName != null && eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			CrashlyticsWrapper.setUserName(sUserName);
			if (BaseActivity.currentActivity != null) {
				BaseActivity.currentActivity.hideLastAlertDialog();
			}
		}


		// Previous must take the old value before current is overwritten; the broadcasts below
		// read both fields.
		m_ePreviousUserState = m_eCurrentUserState;
		m_eCurrentUserState = eCurrentUserState;
		Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + m_eCurrentUserState + " , previous: " + m_ePreviousUserState + " <<<<<<<<<<<<");
		if (!MobileVoipApplication.instance.isShutdown()) {
			Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
			iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
			iIntent.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", m_ePreviousUserState.getId());
			iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorString);
			iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
			mContext.sendBroadcast(iIntent);

			if (m_eCurrentUserState != m_ePreviousUserState) {
				Intent iIntentStateChanged = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
				iIntentStateChanged.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
				iIntentStateChanged.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", m_ePreviousUserState.getId());
				mContext.sendBroadcast(iIntentStateChanged);
			}
			else {
				Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" + eCurrentUserState + ") !!<<<");
			}

			if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
				checkCounter = 0;
				Log.d("mv", "User was logged on");
				mCommunicationControl.SetCallBlock(false);
			} else if (eCurrentUserState == IUserAccount.UserState.LoggedOff || eCurrentUserState == IUserAccount.UserState.Disconnected) {
				// Clearing the last balance keeps the first balance after reconnecting from
				// showing as a credit increase.
				mUserBalance.mLastSaldo = null;
				mCommunicationControl.SetCallBlock(true);
				mCommunicationControl.ResetCallStates();

				setCurrentUserBalanceInformation("", false);
				mContactsControl.ClearVoipClientContacts();
			}

			// The call type adapter is refreshed only when entering or leaving LoggedOn, or when
			// the previous state is Unknown.
			if (m_ePreviousUserState == IUserAccount.UserState.LoggedOn || m_eCurrentUserState == IUserAccount.UserState.LoggedOn
					|| m_ePreviousUserState == IUserAccount.UserState.Unknown)
				DialerFragment.setCallTypeAdapter(MainActivity.mActivity ,m_eCurrentUserState, m_ePreviousUserState);
		}
	}

	/**
	 * Sends nothing when the application instance is null. LoggedOn and LoggedOnFailed also send a
	 * separate login event.
	 */
	private void sendUserStateToAnalytics(IUserAccount.UserState eCurrentUserState) {
		String userState;
		if (MobileVoipApplication.instance != null) {
			switch (eCurrentUserState) {
			case Disconnected:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
				break;
			case LoggedOnFailed:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
				MobileVoipApplication.instance.getDefaultTracker().sendEvent(
						mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn),
						userState
				);
				break;
			case LoggedOff:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
				break;
			case LoggedOn:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
				MobileVoipApplication.instance.getDefaultTracker().sendEvent(
						mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn),
						userState
				);
				break;
			case NoInternet:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet);
				break;
			default:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + eCurrentUserState;
				break;
			}

			MobileVoipApplication.instance.getDefaultTracker().sendEvent(
					mContext.getResources().getString(R.string.AnalyticsCategories_UserControl),
					userState,
					mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1
			);
		}
	}

	@Override
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo() {
		Log.d("UserControl", "[AppUserControl::GetCurrentAccountInfo]");
		IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
		// Any nonzero status returns null instead of a partly filled info object.
		if (UserAccount.getInstance().GetSIPUserAccount(uai) == 0)
			return uai;
		else
			return null;
	}

	public String GetCurrentUserName() {
		Log.d("UserControl", "[AppUserControl::GetUserName]");
		return UserAccount.getInstance().GetCurrentUserName();
	}
	
	private void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo) {
	}
	//@formatter:on

	//@formatter:off
	@Override
	public ECreationState GetCreationState() {
		return mCreationState;
	}

	/**
	 * The broadcast carries both the old and the new state. The validation type is added only when
	 * entering Asking_Validate_Code. The new-code result is added only when moving from
	 * Wait_Request_New_Validate_Code_Result to Asking_Validate_Code.
	 */
	private void setCreationState(ECreationState creationState) {
		EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
		ECreationState oldState = mCreationState;
		mCreationState = creationState;

		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
		iIntent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", creationState.getId());
		iIntent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", oldState.getId());
		if (creationState == ECreationState.Asking_Validate_Code)
			iIntent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", validationType);

		if (oldState == ECreationState.Wait_Request_New_Validate_Code_Result && creationState == ECreationState.Asking_Validate_Code)
			iIntent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeRequestResult);

		Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);
		mContext.sendBroadcast(iIntent);
	}

    /**
     * Synchronized so that events from different threads move the creation state one at a time. An
     * event not listed for the current state is ignored. A disconnect resets Creating,
     * Asking_Validate_Code and Validating to Idle, but not Wait_Request_New_Validate_Code_Result
     * or Created.
     */
    private synchronized void onCreationEvent(ECreationEvent creationEvent) {
		Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);
		switch (mCreationState) {
		case Idle:
			switch (creationEvent) {
			case create_requested:
				setCreationState(ECreationState.Creating);
				break;
			default:
				break;
			}
			break;
		case Creating:
			switch (creationEvent) {
			case create_failed:
			case disconnected:
				setCreationState(ECreationState.Idle);
				break;
			case ask_validation:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;
			}
			break;
		case Asking_Validate_Code:
			switch (creationEvent) {
			case create_failed:
			case disconnected:
			case validation_cancelled:
				setCreationState(ECreationState.Idle);
				break;
			case validation_requested:
				setCreationState(ECreationState.Validating);
				break;
			case request_new_validate_code:
				setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
				break;
			default:
				break;
			}
			break;
		case Validating:
			switch (creationEvent) {
			case disconnected:
				setCreationState(ECreationState.Idle);
				break;
			case validation_ok:
				setCreationState(ECreationState.Created);
				break;
			case validation_wrong:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;
			}
			break;
		case Wait_Request_New_Validate_Code_Result:
			switch (creationEvent) {
			case request_new_validate_code_result:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void ValidationCancelled() {
		onCreationEvent(ECreationEvent.validation_cancelled);
	}
	
    @Override
	public IUserAccount.RegistrationResult GetRegistrationState() {
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		// Locks the same monitor as onCreationEvent so that both flags are read as one pair.
		synchronized (AppUserControl.this) {
			result.mCreating = mCreatingNewUserAccount;
			result.mSuccess = mCreateNewUserSuccess;
		}
		return result;
	}

	private void setRegistrationSuccess() {
		setRegistrationState(false, true, 0);
	}
	
	private void setRegistrationFailure(int error) {
		setRegistrationState(false, false, error);
	}
	
	//@formatter:on

	private MobileApplication mApplication;
	private ConnectivityControl mConnectivityControl;
	private ContactsControl mContactsControl;
	private CommunicationControl mCommunicationControl;



}
