package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.Overview.StateRegister;
import GarleLin.Payment.IPayment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentRedirectParameter;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.NonWidgets.CManagedContactQuery;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import shared.Data.ContactData;
import shared.Data.INotiboxStorage;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.ContactResolver;
import shared.MobileVoip.ISmsStorage;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneAddress;

/**
 * One instance is the callback target for the asynchronous helpers it uses. It passes this to
 * CallLogResolver, ContactResolver, SmsStorage, SmsThreads and NotiboxStorage and subscribes
 * itself to ContactsControl, so their results land in the interface methods below.
 */
public class AppPhoneDataControl
		implements PhoneDataControl
        ,ContactsControl.ContactReceiver
        ,ISmsStorage
        , ContactsControl.VoipContactsUpdateListener
        , INotiboxStorage
        ,IPayment
{
    /**
     * The screen this instance serves, set by Start. It decides which broadcast loadContacts sends
     * when a list is ready and whether Start restores the saved contact view. It stays Unknown
     * until Start runs, and with Unknown loadContacts sends no broadcast.
     */
    public enum DataControlView
    {
        Unknown,
        Dialer,
        Contacts,
        Messages
    }

    /**
     * Group keys for ThrottledHandler.post. Each key has at most one pending task, so contact
     * loads, hint queries and the voip and phone change reloads throttle independently of each
     * other.
     */
    private final static String CONTACT_LOADER = "CL";
    private final static String CONTACT_HINTS = "CH";
    private final static String THROTTLED_VOIP_CONTACTS_UPDATE = "TVCU";
    private final static String THROTTLED_PHONE_CONTACTS_UPDATE = "TPCU";

    /**
     * Both observers are created in Start and are non-null from then on, which is what Stop checks
     * before unregistering.
     */
    private CallLogObserver mCallLogObserver;
    private PhoneContactsObserver mPhoneContactsObserver;

    /**
     * Raw calls from the last CallLogResolved, in delivery order; GetHistoryCalls filters this
     * list for the detail view.
     */
    private ArrayList<CallLogResolver.Call>	        	mCallLogArray = new ArrayList<CallLogResolver.Call>();

    /**
     * SMS whose result update came in while their mId was still negative, meaning the insert had
     * not yet reported an id. ISmsStorageInsertSmsResult takes them out and replays the update;
     * both sides lock mSmsStorage.
     */
    private ArrayList<SmsStorage.Sms>					mPendingUpdates = new ArrayList<SmsStorage.Sms>();
    /**
     * Call log folded so that a run of consecutive calls with the same number becomes one element.
     * CallLogResolved rebuilds it and the contact-lookup walk then fills in names.
     */
    private ArrayList<HistorySequenceCallElement>		mHistorySequenceCallElementArray = new ArrayList<PhoneDataControl.HistorySequenceCallElement>();
    /**
     * Cursor of the sequential contact-lookup walk over mHistorySequenceCallElementArray;
     * firstCachedMatchResolve resets it to 0, and it equals the array size when the walk is done.
     */
    private int                                         mHistorySequenceCallElementArrayIndex;
    /**
     * Replaced as a whole by each SmsThreads callback, not edited in place.
     */
    private ArrayList<SmsThreads.Conversation> 		    mConversations  = new ArrayList<SmsThreads.Conversation>();
    /**
     * Last SMS list delivered by a fetch callback; read through getSmsArray after an SMSBNR_LOADED
     * broadcast.
     */
    private ArrayList<SmsStorage.Sms> 					mSmsArray       = new ArrayList<SmsStorage.Sms>();
    /**
     * Cached push messages; appended on a successful insert and replaced on each fetch.
     */
    private ArrayList<NotiboxMessage> 					mNotiboxArray   = new ArrayList<NotiboxMessage>();
    /**
     * These four payment fields are written only by the IPayment callbacks and read back by the
     * getters near the end of the class after the matching broadcast.
     */
    private ArrayList<PaymentAllowedMethod> 			mAllowedPayments  = new ArrayList<PaymentAllowedMethod>();
    private PaymentCurrency 							mPaymentLabelCurrency;
    private ArrayList<PaymentRedirectParameter> 		mPaymentRedirectParamters  = new ArrayList<PaymentRedirectParameter>();
    private String 										mPaymentRedirectURL = "";

    /**
     * mLoadedContactView is the view mLoadedContacts was built for and stays null until the first
     * load; mCurrentContactView is the view the UI asked for. When the two differ, the cache no
     * longer fits the screen.
     */
    private PhoneDataControl.EContactView 		mLoadedContactView;
    private PhoneDataControl.EContactView 		mCurrentContactView;

    /**
     * Call-log resolve state: Idle, then Resolving while a request runs, then Resolved once
     * CallLogResolved has filled the arrays. Resolving makes refresh requests do nothing, so only
     * one resolve is in flight; InitCallLogState moves it back to Idle.
     */
    private PhoneDataControl.EResolveState mCallLogResolveState;

    private MobileApplication                       mApplication = null;

    private ContactEnrichment                       mContactEnrichment;

    private Context								mContext;
    private ConfigurationControl 				mConfigurationControl;
    private ContactsControl     				mContactsControl;
    /**
     * Throttled timer that runs contact loads, hint queries and change reloads; once Stop has run
     * it drops new posts.
     */
    private ThrottledHandler    				mUpdater;
    /**
     * mCurrentCachedMatchNumber is the number the lookup walk waits for; mCurrentMatchNumber is
     * the last number passed to GetMatch, whose reply triggers AVATAR_LOADED.
     */
    private String                              mCurrentCachedMatchNumber;
    private String                              mCurrentMatchNumber;
    /**
     * ISmsStorageFetchBnrSmsResult drops any reply whose address does not compare equal to this
     * one.
     */
    private String                              mCurrentSmsBnr;
    /**
     * Search query the cached contacts were built with; compared against mSearchQuery to decide
     * whether a reload is due.
     */
    private String                              mLoadedFilter;
    /**
     * Own country dialling prefix used by isSameCountry. Null means not computed yet, and
     * getMyIntegernationalPrefix then computes it on demand.
     */
    private String                              mMyInternationalPrefix;

    /**
     * Set by SetSearchQuery and snapshotted by loadContacts at the start of each load.
     */
    private String  mSearchQuery;
    /**
     * When true, the contact loaders switch to searchPhoneContacts and searchVoipContacts. These
     * match on name, T9 name and number instead of building SQL filters.
     */
    private Boolean mUseNameAndPhoneFilter = false;

    /**
     * Maps a phone number to its first contact match, filled by ContactResolved; entries are only
     * added and overwritten, never removed. Guarded by mCallLogResolveSync.
     */
    private HashMap<String,ContactsControl.Match> mCachedMatchData;

    /**
     * Last contact list built by loadContacts; null both before any load and when a load found no
     * contacts.
     */
    private ContactData[]                 	mLoadedContacts;

    /**
     * Chooses whether isSearchContact compares the filter with the T9 digit name or with the plain
     * name.
     */
    private boolean 							mUseT9Search;

    /**
     * mCallLogResolveSync guards the call-log state and arrays, and also the match cache and match
     * numbers. mUpdateSync guards the timer start and stop, the subscription, and the publishing
     * of a loaded contact list.
     */
    private final Object                        mCallLogResolveSync;
    private final Object                        mSmsBnrResolveSync;
    private Object                              mSmsResolveSync;
    private final Object 						mUpdateSync;
    private final Object                        mNotiboxResolveSync;

    /**
     * The two storages and SmsThreads are built in the constructor with this as listener, so their
     * results arrive in the ISmsStorage and INotiboxStorage methods.
     */
    private NotiboxStorage                      mNotiboxStorage;
    private SmsThreads	                        mSmsThreads;
    private final SmsStorage 					mSmsStorage;
    private DataControlView                    m_eDataControlView;

    /**
     * Posted under CONTACT_LOADER by startLoader; runs loadContacts on the ThrottledHandler timer
     * thread, not on the caller's thread.
     */
    private final Runnable mLoader = new Runnable()
    {
        @Override
        public void run()
        {
            loadContacts();
        }
    };

    /**
     * Sets every field to its start value, builds the storages and leaves the call-log state Idle.
     * The configuration, contacts and enrichment controls stay null until SetDependencies.
     */
    public AppPhoneDataControl(Context context ,MobileApplication app)
	{
        mCallLogArray = new ArrayList<CallLogResolver.Call>();
        mHistorySequenceCallElementArray = new ArrayList<HistorySequenceCallElement>();
        mConversations  = new ArrayList<SmsThreads.Conversation>();
        mSmsArray  = new ArrayList<SmsStorage.Sms>();
        mNotiboxArray = new ArrayList<NotiboxMessage>();
        mAllowedPayments  = new ArrayList<PaymentAllowedMethod>();
        mPaymentRedirectParamters  = new ArrayList<PaymentRedirectParameter>();
        mUseT9Search =  false;
        mLoadedContacts = null;
        mCurrentContactView = PhoneDataControl.EContactView.All;
        mCallLogResolveState = PhoneDataControl.EResolveState.Idle;
        mApplication = null;
        mUpdater = new ThrottledHandler();
        mCurrentCachedMatchNumber = null;
        mCurrentMatchNumber = "";
        mCurrentSmsBnr = null;
        mLoadedFilter = "";
        mMyInternationalPrefix = null;
        mSearchQuery = "";

        mCachedMatchData = new HashMap<String, ContactsControl.Match>();

        mCallLogResolveSync = new Object();
        mSmsBnrResolveSync = new Object();
        mSmsResolveSync = new Object();
        mUpdateSync = new Object();
        mNotiboxResolveSync = new Object();
        m_eDataControlView = DataControlView.Unknown;

        mApplication = app;
		mContext = context;

		mSmsStorage = new SmsStorage(mContext ,this);
        mSmsThreads = new SmsThreads(this);
        mNotiboxStorage = new NotiboxStorage(mContext, this);

        // The shared contact query helper gets the context here, before any loader or observer
        // registration uses it.
        CManagedContactQuery.getInstance().setDependency(mContext);
        // With bForce false and the state just set to Idle, this call changes nothing.
        InitCallLogState(false);
	}

    /**
     * Must run before Start, which uses all three stored controls; the userControl argument is not
     * kept.
     */
    public void SetDependencies( UserControl userControl
	                            ,ConfigurationControl configurationControl
		                        ,ContactsControl contactsControl
		                        ,ContactEnrichment contactEnrichment
	                            )
	{
		mConfigurationControl = configurationControl;
		mContactsControl = contactsControl;
		mContactEnrichment = contactEnrichment;
	}
	
	/**
	 * Records the screen, computes the international prefix, starts the timer and subscribes to
	 * voip contact updates. It then registers the content observers the permissions allow, picks
	 * the contact view and refreshes contact enrichment.
	 */
	public void Start(DataControlView eDataControlView)
	{
		m_eDataControlView = eDataControlView;
		setMyInternationalPrefix();
		// Timer start and subscription happen under mUpdateSync, the same lock onUpdated and
		// UpdateData hold while they check isStopped.
		synchronized (mUpdateSync) {
			mUpdater.start();
			mContactsControl.subscribe(this);
		}

        // new Handler() binds to the calling thread's Looper, so Start must be called on a thread
        // that has one, and observer callbacks then run on that thread.
        mCallLogObserver = new CallLogObserver(new Handler());
		mPhoneContactsObserver = new PhoneContactsObserver(new Handler());

		// A missing permission is only logged. The observer is then not registered and no change
		// events of that kind arrive, but Start goes on.
		boolean bReadCallLogAllowed = false;
		if(mContext!=null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
		{
			bReadCallLogAllowed = true;
		}
		else
		{
			solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CALL_LOG permission");
		}

        if (bReadCallLogAllowed)
        {
            mContext.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, mCallLogObserver);
        }

		boolean bContactsAllowed = false;
		if(mContext!=null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			bContactsAllowed = true;
		}
		else
		{
			solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
		}
        if (bContactsAllowed)
        {
            CManagedContactQuery.getInstance().registerContentObserver(mPhoneContactsObserver);
        }

		// Only the Contacts screen restores the saved view, with Favorites as the default when
		// nothing was saved. A saved string matching none of the four names leaves the view
		// unchanged, and any error is logged and ignored; every other screen uses All.
		if (eDataControlView == DataControlView.Contacts)
        {
            try
            {
                final String default_view = PhoneDataControl.EContactView.Favorites.toString();
                String sView = mConfigurationControl.GetGeneralSetting("contactsView", default_view);
                if (sView != null && sView.compareTo("") != 0)
                {
                    if (sView.compareTo(PhoneDataControl.EContactView.All.toString()) == 0)
                        mCurrentContactView = PhoneDataControl.EContactView.All;
                    else if (sView.compareTo(PhoneDataControl.EContactView.Favorites.toString()) == 0)
                        mCurrentContactView = PhoneDataControl.EContactView.Favorites;
                    else if (sView.compareTo(PhoneDataControl.EContactView.Voip.toString()) == 0)
                        mCurrentContactView = PhoneDataControl.EContactView.Voip;
                    else if (sView.compareTo(PhoneDataControl.EContactView.Phone.toString()) == 0)
                        mCurrentContactView = PhoneDataControl.EContactView.Phone;
                }
            } catch (Throwable t)
            {
                Log.e("mobilevoip", "", t);
            }
        }
        else
        {
            mCurrentContactView = PhoneDataControl.EContactView.All;
        }

		// Runs after the view is set; it needs the enrichment control from SetDependencies.
		mContactEnrichment.Update();
	}
	
	/**
	 * Undoes Start. It unregisters the observers and stops the timer, so pending loads are
	 * discarded and later posts dropped. It then saves the contact view under the key Start reads
	 * and unsubscribes from voip updates.
	 */
	public void Stop()
	{
        if (mCallLogObserver != null)
            mContext.getContentResolver().unregisterContentObserver(mCallLogObserver);

		if (mPhoneContactsObserver != null)
        {
            mContext.getContentResolver().unregisterContentObserver (mPhoneContactsObserver);
        }
	
		synchronized (mUpdateSync) {
			mUpdater.stop();
			// Saved as the enum name, which is the form Start compares against.
			mConfigurationControl.SetGeneralSetting("contactsView", mCurrentContactView.toString());
			mContactsControl.unsubscribe(this);
		}
	}
	
	/**
	 * Starts an asynchronous call-log resolve when the state is Idle or Resolved, and does nothing
	 * while Resolving. A denied permission is logged, but the resolve is still requested; the
	 * result arrives in CallLogResolved.
	 */
	public void RefreshCallLog()
	{
        solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshCallLog()");

		if(mContext!=null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
		{
			solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + "] RefreshCallLog() -> We've not been granted the READ_CALL_LOG permission");
		}

		synchronized(mCallLogResolveSync)
		{
			Log.d("APPPHONECONTROL", "RefreshCallLog - mCallLogResolveState= " + mCallLogResolveState);
			switch (mCallLogResolveState)
			{
				case Idle:
					// Every resolve call in this class passes the same argument, 50.
					CallLogResolver.instance.ResolveCallsAsync(this ,50);
					mCallLogResolveState = PhoneDataControl.EResolveState.Resolving;
					break;
				case Resolved:
					CallLogResolver.instance.ResolveCallsAsync(this ,50);
					mCallLogResolveState = PhoneDataControl.EResolveState.Resolving;
					break;
				default:
					break;
			}
		}
	}

    /**
     * Called from the call-log observer before each refresh. It takes the stored local access
     * number and name once and, when the number is non-empty, writes an outgoing call entry
     * labelled with the application's call-log label.
     */
    @Override
    public void UpdateLocalAccessCall() {
        LocalAccessInfo localAccessInfo = getRunningLocalAccessInfo();
        if (localAccessInfo != null)
        {
            String number = localAccessInfo.getLocalAccessNumber();
            String name = localAccessInfo.getLocalAccessName();

            if(number!=null && !number.isEmpty()) {
                Log.d("LOCALACCESS", "UpdateLocalAccessCall() -> insert entry to CallLog, number: " + number + ", name: " + name);
                CallLogResolver.instance.InsertCallLogCall(new Date(), CallLog.Calls.OUTGOING_TYPE, mApplication.getCallLogLabel(), number, name, null, null);
            }
        }
    }

    /**
     * Reads the pending local access number and name from the private preferences of the current
     * activity, or of the previous one when none is current. It then overwrites both with empty
     * strings, so the same entry is handed out only once. Returns null when neither activity
     * exists; a second read returns an info holding empty strings, which UpdateLocalAccessCall
     * skips.
     */
    public LocalAccessInfo getRunningLocalAccessInfo()
    {
        LocalAccessInfo callInfo = null;

        BaseActivity activity = BaseActivity.currentActivity;
        if(activity==null){
            activity = BaseActivity.previousActivity;
        }

        Log.d("LOCALACCESS", "getRunningLocalAccessNumber() -> activity: " + activity);

        if(activity!=null) {
            SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

            if(sharedPref != null)
            {
                callInfo = new LocalAccessInfo(sharedPref.getString("ActiveLocalAccessNumber", null), sharedPref.getString("ActiveLocalAccessName", null));

                // write the empty value
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("ActiveLocalAccessNumber", "");
                editor.putString("ActiveLocalAccessName", "");
                // commit() writes synchronously, so the cleared values are in place before this
                // method returns.
                editor.commit();
            }
        }

        return callInfo;
    }

    /**
     * Plain holder for the number and name read from the preferences; either may be null when the
     * keys were never set.
     */
    private class LocalAccessInfo
    {
        String localAccessNumber;
        String localAccessName;

        public LocalAccessInfo(String number,String name)
        {
            localAccessNumber = number;
            localAccessName = name;
        }

        public String getLocalAccessNumber() {
            return localAccessNumber;
        }

        public String getLocalAccessName() {
            return localAccessName;
        }
    }

	/**
	 * With bForce, the state becomes Idle whatever it was, so the next refresh starts a new
	 * resolve even while one is in flight. Without it, only Resolving is reset and a Resolved log
	 * is kept.
	 */
	@Override
	public void InitCallLogState(boolean bForce)
	{
		if(bForce)	{
			Log.d("AppPhoneData", "[InitCallLogState] -> Force mCallLogResolveState to Idle.");
			mCallLogResolveState = EResolveState.Idle;
		}
		else
		{
			if(mCallLogResolveState == EResolveState.Resolving){
				mCallLogResolveState = EResolveState.Idle;
			}
		}
	}

	/**
	 * Returns a shallow copy of the folded call log once it is resolved, so a later rebuild that
	 * clears the array does not empty the caller's list. Otherwise it returns null, and from Idle
	 * it also starts a resolve; callers should wait for the CALL_LOG_CHANGED broadcast and ask
	 * again.
	 */
	@Override
	public ArrayList<HistorySequenceCallElement> GetHistorySequenceCalls()
	{
		synchronized(mCallLogResolveSync)
		{
			// Every Debug.Trace in this class is wrapped in CLock myLock and myUnlock, with the
			// unlock in finally so a failing trace still releases the lock.
			CLock.getInstance().myLock();
			try {
				Debug.Trace(this, "GetHistorySequenceCalls - [%s] mCallLogResolveState=%s", m_eDataControlView.name(), mCallLogResolveState.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}

			ArrayList<HistorySequenceCallElement> callLog = null;
			switch (mCallLogResolveState)
			{
				case Idle:
					mCallLogResolveState = EResolveState.Resolving;
					CallLogResolver.instance.ResolveCallsAsync(this, 50);
					break;
				case Resolved:
					@SuppressWarnings("unchecked")
					ArrayList<HistorySequenceCallElement> tmp = (ArrayList<HistorySequenceCallElement>) mHistorySequenceCallElementArray.clone();
					callLog = tmp;
					break;
				default:
					break;
			}
			return callLog;
		}
	}

	/**
	 * Filters the resolved raw calls for one detail view; before the log is resolved it returns
	 * null, starting a resolve from Idle. A call is kept when its name equals name and its number
	 * equals number; otherwise when its number equals name; otherwise, for the name Private, when
	 * its name and number are both empty, "-1" or "-2"; otherwise when its number equals number.
	 * Example: name Ann, number 123 keeps Ann/123 but drops Ann/456, since a matching name skips
	 * the later tests.
	 */
	@Override
	public ArrayList<CallLogResolver.Call> GetHistoryCalls(String name, String number)
	{
		if(mContext!=null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
		{
			solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + "] GetHistoryCalls() -> We've not been granted the READ_CALL_LOG permission");
		}

		synchronized(mCallLogResolveSync)
		{
			CLock.getInstance().myLock();
			try {
				Debug.Trace(this, "GetHistoryCalls - name=%s, mCallLogResolveState=%s", name, mCallLogResolveState.toString());
			} finally {
				CLock.getInstance().myUnlock();
			}

			ArrayList<CallLogResolver.Call> callLog = null;
			switch (mCallLogResolveState)
			{
				case Idle:
					CallLogResolver.instance.ResolveCallsAsync(this ,50);
					mCallLogResolveState = EResolveState.Resolving;
					break;
				case Resolved:
					callLog = new ArrayList<CallLogResolver.Call>();
					for (CallLogResolver.Call c : mCallLogArray)
					{
						if (c.Name != null && name != null && c.Name.compareTo(name) == 0)
						{
							if (c.PhoneNumber != null && number != null && c.PhoneNumber.compareTo(number) == 0)
							{
								callLog.add(c);
							}
						}
						else if (c.PhoneNumber != null && name != null && c.PhoneNumber.compareTo(name) == 0)
						{
							callLog.add(c);
						}
						else if (name != null && name.compareTo("Private") == 0
								 && (c.Name == null || c.Name.length() == 0   || (c.Name != null && (c.Name.contentEquals("-1") || c.Name.contentEquals("-2"))))
								 &&
								 (c.PhoneNumber == null || c.PhoneNumber.length() == 0   || (c.PhoneNumber != null && (c.PhoneNumber.contentEquals("-1") || c.PhoneNumber.contentEquals("-2")))))
						{
							callLog.add(c);
						}
						else if (number != null)
						{
							if (c.PhoneNumber != null && c.PhoneNumber.compareTo(number) == 0)
							{
								callLog.add(c);
							}
						}
					}
					break;
				default:
					break;
			}
			return callLog;
		}
	}

	/**
	 * Rebuilds both call-log arrays from the delivered calls, marks the log Resolved and starts
	 * the contact-lookup walk, all under mCallLogResolveSync. The broadcast goes out after the
	 * lock is released, and a null array leaves both lists empty.
	 */
	@Override
	public void CallLogResolved(CallLogResolver.AsyncResolveRequest requestReference, CallLogResolver.Call[] calls)
	{
		synchronized(mCallLogResolveSync)
		{
			CLock.getInstance().myLock();
			try {
				Debug.Trace(this, "(%s) CallLogResolved - calls.size=%d" , m_eDataControlView.name(), (calls==null)?0:calls.length);
			} finally {
				CLock.getInstance().myUnlock();
			}

			mCallLogArray.clear();
			this.mHistorySequenceCallElementArray.clear();
			mCallLogResolveState = EResolveState.Resolved;
			String lastCall = null;
			if (calls != null)
			{
				for (CallLogResolver.Call c : calls)
				{
					mCallLogArray.add(c);
					String number = c.PhoneNumber;
					// The display name falls back to the number. An empty result, or the markers
					// "-1" and "-2", becomes Private with an empty number, matching what
					// GetHistoryCalls treats as Private.
					String name = c.Name != null && c.Name.length() != 0 ? c.Name : c.PhoneNumber;
					if(name.length() == 0 || name.contentEquals("-1") || name.contentEquals("-2")) {
						name = "Private";
						number = "";
					}
					// Runs are detected on the raw PhoneNumber of the previous call, not on the
					// display name. Example: numbers A, A, B fold into two elements. The first has
					// mCount raised once, mMinDate set to the second A call's date, and that
					// call's type stored under the raised count.
					if (lastCall != null && lastCall.compareTo(c.PhoneNumber) == 0)
					{
						HistorySequenceCallElement el = this.mHistorySequenceCallElementArray.get(this.mHistorySequenceCallElementArray.size () - 1);
						el.mMinDate = c.Date;
						el.mCount++;
						el.mType.put(el.mCount, c.Type);
					}
					else
					{
						HistorySequenceCallElement el = new HistorySequenceCallElement(name, number, c.Date, c.Type, c.Thumbnail);
						this.mHistorySequenceCallElementArray.add(el);
						lastCall = c.PhoneNumber;
					}
				}
			}
			// This walk later sends a second CALL_LOG_CHANGED once names from contact matches are
			// filled in.
			this.firstCachedMatchResolve();
		}

        solredor.MobileVoip.logging.Log.d("APPPHONECRTL", "[CallLogResolved] Sending BROADCASTID_CALL_LOG_CHANGED -> Calls: " + ((calls==null)?0:calls.length));

		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
		this.mContext.sendBroadcast(iIntent);	
	}
	
	/**
	 * Deletes asynchronously; Deleted then forces the state to Idle and refreshes, so the folded
	 * log is rebuilt from the remaining calls.
	 */
	@Override
	public void deleteAllCallsFrom(String sSipPartner, Date dateBegin, Date dateEnd)
	{
		CallLogResolver.instance.DeleteCallsAsync(this, sSipPartner, dateBegin, dateEnd);
	}

	@Override
	public void Deleted(CallLogResolver.AsyncDeleteRequest requestReference, int deleted)
	{
		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "Deleted %d records from callog", deleted);
		} finally {
			CLock.getInstance().myUnlock();
		}

		InitCallLogState(true);
		RefreshCallLog();
	}
	
	/**
	 * Numbers shorter than three characters return null with no lookup; a null number goes on to
	 * the lookup. Every other call starts a new asynchronous lookup, even when a match is cached,
	 * and returns what the cache holds now. That is null until an earlier lookup for the same
	 * number has answered.
	 */
	@Override
	public ContactsControl.Match GetMatch(String number)
	{
		ContactsControl.Match ret = null;
		if(number!=null)
		{
			if(number.length() < 3) return ret;
		}
		
		synchronized(mCallLogResolveSync)
		{ 
			mCurrentMatchNumber = number;
			ContactResolver.instance.ResolveContactAsync(this, number);
			ret = mCachedMatchData.get(number);
		}
		
		return ret;
	}
	public ContactsControl.Match GetCachedMatch(String number)
	{
		synchronized(mCallLogResolveSync)
		{
			return mCachedMatchData.get(number);
		}
	}

	/**
	 * Stores the first match under the requested number; a null or empty reply stores nothing, so
	 * such numbers stay absent from the cache. A reply for the last GetMatch number broadcasts
	 * AVATAR_LOADED, and a reply for the number the walk waits on moves the walk forward. The walk
	 * calls GetMatch itself, so its replies can also trigger AVATAR_LOADED.
	 */
	@Override
	public void ContactResolved(ContactsControl.AsyncResolveRequest requestReference, ContactsControl.Match[] matches)
	{
		synchronized(mCallLogResolveSync)	{
			if(matches!=null)	{
				if(matches.length>0)
					mCachedMatchData.put(requestReference.GetPhoneNumber(), matches[0]);
			}
			
			if(requestReference.GetPhoneNumber() != null){
				if(requestReference.GetPhoneNumber().contentEquals(mCurrentMatchNumber))	{
					Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.AVATAR_LOADED");
					mContext.sendBroadcast(iIntent);
				}

				if(mCurrentCachedMatchNumber!=null)	{
					if(requestReference.GetPhoneNumber().contentEquals(mCurrentCachedMatchNumber))	{
						// nextCachedMatchResolve runs inside this lock, and its GetMatch call
						// takes the same lock again, which works because Java monitors are
						// reentrant.
						nextCachedMatchResolve();
					}
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------------
	private void firstCachedMatchResolve()
	{
		// Starts the lookup walk at the first folded element. Numbers that are null or shorter
		// than three characters are skipped without a lookup. An empty log starts nothing and
		// sends no second broadcast.
		this.mHistorySequenceCallElementArrayIndex = 0;
		
		if(this.mHistorySequenceCallElementArray.size() > this.mHistorySequenceCallElementArrayIndex)
		{
			HistorySequenceCallElement el = this.mHistorySequenceCallElementArray.get(this.mHistorySequenceCallElementArrayIndex);
			this.mCurrentCachedMatchNumber = el.mNumber;
			if (this.mCurrentCachedMatchNumber == null || this.mCurrentCachedMatchNumber.length() < 3)
				this.nextCachedMatchResolve();
			else
				this.GetMatch(this.mCurrentCachedMatchNumber);
		}
	}
	
	/**
	 * Moves to the next element whose number has at least three characters and issues one lookup
	 * for it, so lookups run one at a time, each started by the previous reply. When the index
	 * reaches the end, each element with a cached match takes the match's name and
	 * CALL_LOG_CHANGED is sent. Example: for numbers "12", "5551234" and "", "12" is skipped and
	 * "5551234" is looked up. Its reply advances to "", which is skipped; the index hits 3 and the
	 * names are applied.
	 */
	private void nextCachedMatchResolve()
	{
		this.mHistorySequenceCallElementArrayIndex++;
		while (this.mHistorySequenceCallElementArrayIndex < this.mHistorySequenceCallElementArray.size())
		{
			HistorySequenceCallElement el = this.mHistorySequenceCallElementArray.get(this.mHistorySequenceCallElementArrayIndex);
			this.mCurrentCachedMatchNumber = el.mNumber;
			if (this.mCurrentCachedMatchNumber == null || this.mCurrentCachedMatchNumber.length() < 3)
			{
				this.mHistorySequenceCallElementArrayIndex++;
			}
			else
			{
				this.GetMatch(this.mCurrentCachedMatchNumber);
				break;
			}
		}
		if(this.mHistorySequenceCallElementArrayIndex==this.mHistorySequenceCallElementArray.size())
		{
			ContactsControl.Match m = null;
			for(HistorySequenceCallElement el : this.mHistorySequenceCallElementArray)
			{
				if((m = this.GetCachedMatch(el.mNumber))!=null)
				{
					// Elements without a cached match keep the number, or Private, set when the
					// log was folded.
					el.mName = m.Name;
				}
			}

			solredor.MobileVoip.logging.Log.d("APPPHONECRTL", "[nextCachedMatchResolve] Sending BROADCASTID_CALL_LOG_CHANGED (" + mHistorySequenceCallElementArray.size() + ")");

			Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED");
			this.mContext.sendBroadcast(iIntent);
		}
	}
	
	//------------------------------------------------------------------------------------
	//
	//  --- SMS log handling ---
	//
	//------------------------------------------------------------------------------------
	public SmsStorage getSmsStorage() {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsStorage()");

		return mSmsStorage;
	}

	/**
	 * The message is passed as its own reference, and ISmsStorageInsertSmsResult casts the
	 * reference back to get it.
	 */
	@Override
	public void insertSms(SmsStorage.Sms sms) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] insertSms() -> sms: " + sms.toString());

		mSmsStorage.insertSms(sms, sms);
	}

	/**
	 * On success, the message takes the new row id, narrowed from long to int, and the
	 * conversations are refreshed. If updateSmsResult ran before the id existed, the queued update
	 * is replayed now. After a failed insert the id is still negative, so the replay queues it
	 * again.
	 */
	@Override
	public void ISmsStorageInsertSmsResult(Object reference, boolean success, long id) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageInsertSmsResult() -> success: " + success);

		synchronized(mSmsStorage)
		{
			final SmsStorage.Sms sms = (SmsStorage.Sms)reference;
			// remove relies on SmsStorage.Sms equality to find the queued message.
			boolean bPending = mPendingUpdates.remove(sms);
			if (success)
			{
				sms.mId = (int) id;
				this.RefreshSmsHistory ();
				this.RefreshSmsHistory (sms.mBnr);

			}
			if (bPending)
			{
				updateSmsResult (sms);
			}
		}
	}

	/**
	 * Returns the messages of the single conversation for this address. Returns null for a null or
	 * empty address, or when no single conversation is available yet.
	 */
	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory(PhoneAddress bnr) {
		SmsThreads.Conversation c;
		if (bnr != null && bnr.IsNullOrEmpty() != true)
		{
			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsHistory() -> using nr: " + bnr.GetNumber());

			if ((c = getSmsConversation(bnr)) != null)
			{
				return c.GetMessages();
			}
		}
		return null;
	}

    /**
     * Merges the messages of every conversation for the given addresses into one list, ordered by
     * date ascending; messages sharing a date stay in the order met. A non-null startDate keeps
     * only messages dated at or after it, since tailMap includes its key. Example: conversations
     * [d3, d1] and [d2] with startDate d2 give [d2, d3]. Returns null for a null or empty address
     * list, or when no conversation is found.
     */
    @Override
    public ArrayList<SmsStorage.Sms> getSmsHistory(Date startDate, ArrayList<PhoneAddress> bnr)
    {
        if(bnr!=null && bnr.size()!=0)
        {
            solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsHistory() -> using date: " + ((startDate!=null)?startDate.toString():"?") + ", nr(s): " + bnr.size() + " -> getSmsConversation()");

            ArrayList<SmsThreads.Conversation>     convs;
            if( (convs=getSmsConversation(bnr))!=null && convs.size()>0)
            {
                SortedMap<Date, ArrayList<SmsStorage.Sms>> ds = new TreeMap<Date, ArrayList<SmsStorage.Sms>>();
                ArrayList<SmsStorage.Sms>  ar;
                for(SmsThreads.Conversation c : convs)
                {
                    ArrayList<SmsStorage.Sms> messages = c.GetMessages();
                    for(SmsStorage.Sms s : messages)
                    {
                        ar = ds.get(s.mDate);
                        if(ar==null)
                        {
                            ar = new ArrayList<SmsStorage.Sms>();
                            ds.put(s.mDate, ar);
                        }
                        ar.add(s);
                    }
                }

                ArrayList<SmsStorage.Sms>              ret = new ArrayList<SmsStorage.Sms>();
                for(ArrayList<SmsStorage.Sms> smsAtDate : ((startDate==null)?ds.values():ds.tailMap(startDate).values()))
                {
                    for(SmsStorage.Sms s : smsAtDate)
                    {
                        ret.add(s);
                    }
                }
                return ret;
            }
        }

        return null;
    }
	
	/**
	 * The address doubles as the reference, so ISmsStorageDeleteSmsResult can cast it back and
	 * refresh that address.
	 */
	@Override
	public void deleteSms(PhoneAddress bnr) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + bnr.GetNumber());

		mSmsStorage.deleteSms(bnr, bnr);
	}

    @Override
    public void deleteSms(PhoneAddress bnr,long id)
    {
        solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] deleteSms() -> bnr: " + bnr.GetNumber());

        mSmsStorage.deleteSms(bnr, id);
    }

	/**
	 * Writes only the result field of a stored message. A message whose mId is still negative has
	 * no row yet, so it is queued in mPendingUpdates until its insert reports an id. Locking
	 * mSmsStorage keeps this check and the insert callback from interleaving.
	 */
	@Override
	public void updateSmsResult(SmsStorage.Sms sms) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] updateSmsResult() -> sms id: " + sms.mId);

		synchronized(mSmsStorage)
		{
			if(sms.mId < 0)
			{
				mPendingUpdates.add (sms);
			}
			else
			{
				mSmsStorage.updateSms(sms, sms, new SmsStorage.UpdateFields[] {SmsStorage.UpdateFields.result});
			}
		}

	}

	/**
	 * Refreshes the conversation list after a successful update; a failure changes nothing.
	 */
	@Override
	public void ISmsStorageUpdateSmsResult(Object reference, boolean success) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageUpdateSmsResult() -> success: " + success);

		if(success)		{
			this.RefreshSmsHistory ();
			final SmsStorage.Sms sms = (SmsStorage.Sms)reference;
			if (sms != null)
			{
				if (sms.mBnr.IsNullOrEmpty() != true)
				{
					this.RefreshSmsHistory (sms.mBnr);
				}
			}
		}
	}

	/**
	 * When no rows were deleted, the user gets a long, centred toast from the string resource
	 * instead of a refresh; any positive count refreshes the list.
	 */
	@Override
	public void ISmsStorageDeleteSmsResult(Object reference, int deleted) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageDeleteSmsResult() -> deleted: " + deleted);

		if(deleted>0)
		{
			this.RefreshSmsHistory ();
			this.RefreshSmsHistory ((PhoneAddress)reference);
		}
		else
		{
			mApplication.mUserControl.PopupToast(	mContext.getResources().getString(R.string.LayoutHistoryDetailsSMS_Remove_UseDefaultApp)
															,Toast.LENGTH_LONG
															,Gravity.CENTER);
		}
	}

	/**
	 * Reloads all conversations through SmsThreads. The callback replaces mConversations and sends
	 * both SMS_LOADED and SMSBNR_LOADED, so list and detail screens both reread.
	 */
	public void RefreshSmsHistory() {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory()");

		mSmsThreads.RefreshConversations(null ,new SmsThreads.SmsThreadsListener()
		{
			 @Override
			 public void OnSmsThreadsResolved(Object reference, boolean result, ArrayList<SmsThreads.Conversation> conversations)
			 {
				 solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] RefreshSmsHistory() -> result: " + result + ", sendBroadcast: <BROADCASTID_SMS_LOADED / BROADCASTID_SMSBNR_LOADED>, received: " + conversations.size() + " messages");
				 mConversations = conversations;
				 Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
				 Intent iIntentBnr = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
				 mContext.sendBroadcast(iIntent);
				 mContext.sendBroadcast(iIntentBnr);
			 }
		 });
	}

	private void RefreshSmsHistory(PhoneAddress bnr) {

	}

	/**
	 * Returns the field itself; the SmsThreads callbacks in this class assign a new list to it
	 * rather than editing it.
	 */
	public ArrayList<SmsThreads.Conversation> getConversations() {
		return mConversations;
	}

	public ArrayList<SmsStorage.Sms> getSmsArray() {
		return mSmsArray;
	}

	/**
	 * Applies a per-address fetch only when its address compares equal to mCurrentSmsBnr; the list
	 * itself is stored and broadcast outside the lock.
	 */
	@Override
	public void ISmsStorageFetchBnrSmsResult(Object reference, ArrayList<SmsStorage.Sms> smses) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageFetchBnrSmsResult()");

		synchronized(mSmsBnrResolveSync)	{
			final PhoneAddress bnr = (PhoneAddress)reference;
			if(bnr.compareTo(mCurrentSmsBnr)!=0)	{
				return ;
			}
		}
		mSmsArray = smses;
		Intent iIntentBnr = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
		mContext.sendBroadcast(iIntentBnr);
	}

	/**
	 * Builds the overview list: the first message of each conversation, one per conversation.
	 * Returns null while the conversations are not available.
	 */
	@Override
	public ArrayList<SmsStorage.Sms> getSmsHistory()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getSmsHistory()");

		ArrayList<SmsThreads.Conversation> convs;
		ArrayList<SmsStorage.Sms> sms;
		if ((convs = getSmsConversations()) != null)
		{
			sms = new ArrayList<SmsStorage.Sms>();
			for(SmsThreads.Conversation conv : convs)
			sms.add(conv.GetMessages().get(0));
			return sms;
		}

		return null;
	}

	//------------------------------------------------------------------------------------
	
	@Override
	public void ISmsStorageFetchSmsResult(final Object reference, final ArrayList<SmsStorage.Sms> smses)
	{
		// Stores the fetched list and announces it with SMSBNR_LOADED, the same action the
		// per-address fetch uses.
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] ISmsStorageFetchSmsResult() -> sendBroadcast: <BROADCASTID_SMS_LOADED>");

		synchronized(mSmsResolveSync)
		{
		}
		
		mSmsArray = smses;
		Intent iIntentBnr = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
		mContext.sendBroadcast(iIntentBnr);
	}
	
	/**
	 * Returns what SmsThreads holds now. When SmsThreads resolves later, the listener replaces
	 * mConversations and sends SMS_LOADED.
	 */
	@Override
	public ArrayList<SmsThreads.Conversation> getSmsConversations()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversations() -> call mSmsThreads.GetConversations (1)");

		return mSmsThreads.GetConversations(null,
				new SmsThreads.SmsThreadsListener() {
			 			@Override
			 			public void OnSmsThreadsResolved(Object reference,
					 	boolean result, ArrayList<SmsThreads.Conversation> conversations)
			 			{
							solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMS_LOADED]");

							mConversations = conversations;
							Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SMS_LOADED");
							mContext.sendBroadcast(iIntent);
			 			}
		 			}
		);
	}
	
	/**
	 * Returns the conversation only when exactly one is found for the address, else null. A later
	 * resolve through the listener sends SMSBNR_LOADED.
	 */
	@Override
	public SmsThreads.Conversation getSmsConversation(PhoneAddress nr)
	{
		solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (2)");

		ArrayList<SmsThreads.Conversation> convs = mSmsThreads.GetConversations(null,
				new SmsThreads.SmsThreadsListener() {
			 			@Override
			 			public void OnSmsThreadsResolved(Object reference, boolean result, ArrayList<SmsThreads.Conversation> conversations)
			 			{
                            solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");

                            mConversations = conversations;
							Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
							mContext.sendBroadcast(iIntent);
			 			}
				}
		 	, nr);

		if (convs != null && convs.size() == 1) {
			return convs.get(0);
		}
		
		return null;
	}

    /**
     * Same as the single-address form, but returns all found conversations, or null when none are
     * found.
     */
    @Override
    public ArrayList<SmsThreads.Conversation> getSmsConversation(ArrayList<PhoneAddress> nr)
    {
        solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + "] getSmsConversation() -> call mSmsThreads.GetConversations (3)");

        ArrayList<SmsThreads.Conversation> convs = mSmsThreads.GetConversations(null,
                new SmsThreads.SmsThreadsListener() {
                    @Override
                    public void OnSmsThreadsResolved(Object reference,boolean result,ArrayList<SmsThreads.Conversation> conversations)
                    {
                        solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + "] OnSmsThreadsResolved() -> sendBroadcast [BROADCASTID_SMSBNR_LOADED]");
                        mConversations = conversations;
                        Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED");
                        mContext.sendBroadcast(iIntent);
                    }
                }
                , nr);
        if (convs != null && convs.size()>0)
        {
            return convs;
        }
        return null;
    }

	//
	//  ---ContactsManager ---
	//

    @Override
    public void setContactView( EContactView contactView)
    {
        solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] setContactView() -> mCurrentContactView: " + mCurrentContactView.toString() + ", contactView: " + contactView.toString());

		// Stores the view and lets cacheContacts schedule a load when the cache does not fit it;
		// Stop later saves this view.
		if (contactView != mCurrentContactView)
            mCurrentContactView = contactView;
		
		cacheContacts(contactView);
	}

    @Override
    public EContactView getContactView()
    {
        return mCurrentContactView;
    }
	
	/**
	 * A load is scheduled only when the loaded view differs from the current one and, in addition,
	 * nothing is cached or the filter differs. In that case null is returned and the screen waits
	 * for its contacts broadcast. When the views match, the cached array is returned as it is,
	 * which may be null after an empty load.
	 */
	@Override
	public ContactData[] getContacts()
	{
        solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getContacts() -> mCurrentContactView: " + mCurrentContactView + ", mLoadedContactView: " + mLoadedContactView);


		if(mLoadedContactView != mCurrentContactView  &&  (mLoadedContacts==null  || mLoadedFilter != mSearchQuery))
        {
			CLock.getInstance().myLock();
			try {
				Debug.Trace(this, "AppPhoneDataControl - getContacts()");
			} finally {
				CLock.getInstance().myUnlock();
			}

			startLoader();
			return null;
		}
		else
        {
            return mLoadedContacts;
        }
	}

	/**
	 * Also false after a load that found no contacts, since loadContacts stores null for an empty
	 * result.
	 */
	public boolean contactsAvailable()
	{
		return mLoadedContacts != null;
	}

	/**
	 * Ignores the view: returns the cache when one exists for the current query, otherwise
	 * schedules a load and returns null.
	 */
	public ContactData[] getForcedContacts()
	{
        solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getForcedContacts() -> mCurrentContactView: " + mCurrentContactView + ", mLoadedContactView: " + mLoadedContactView);

		if(mLoadedContacts != null && mLoadedFilter == mSearchQuery)
				return mLoadedContacts;

		CLock.getInstance().myLock();
		try {
			Debug.Trace(this, "AppPhoneDataControl - getForcedContacts()");
		} finally {
			CLock.getInstance().myUnlock();
		}

		startLoader();

		return null;
	}

	/**
	 * Schedules a load only when the query changed since the last load; the result comes by
	 * broadcast, not by return value.
	 */
	public void findContacts()
	{
        solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] findContacts() -> mCurrentContactView: " + mCurrentContactView + ", mLoadedContactView: " + mLoadedContactView);

        if(mLoadedFilter != mSearchQuery)
		{
			CLock.getInstance().myLock();
			try {
				Debug.Trace(this, "AppPhoneDataControl - findContacts()");
			} finally {
				CLock.getInstance().myUnlock();
			}

			startLoader();
		}
	}

    @Override
    public void removeContact(String sContactID)
    {
    }

    @Override
    public void setFavoriteContact(String contactId, boolean bFavorite)
    {
    }

	@Override
	public void setFavoriteContact(Uri contactUri ,boolean favorite)
	{
        contactUri.getLastPathSegment();
	}

	/**
	 * With mUseNameAndPhoneFilter set, this goes to searchPhoneContacts and onlyFavorites is
	 * ignored.
	 */
	public void loadPhoneContacts( ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites)
	{
		if (mUseNameAndPhoneFilter) {
			searchPhoneContacts(contacts, namefilter);
		}
		else {
			loadPhoneContacts( contacts, namefilter ,onlyFavorites, null, null);
		}
	}

    /**
     * Same switch as the three-argument form. In search mode the ids are dropped too, so with the
     * empty filter getContact passes, nothing is found.
     */
    public void loadPhoneContacts( ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites ,String[] ids)
	{
		if (mUseNameAndPhoneFilter) {
			searchPhoneContacts(contacts, namefilter);
		}
		else {
			loadPhoneContacts( contacts, namefilter ,onlyFavorites ,ids ,null);
		}
	}

	/**
	 * Builds a selection from the filters, runs one contacts query sorted by name then number, and
	 * folds consecutive rows of the same contact into one ContactData with several numbers.
	 * Without the READ_CONTACTS permission on API 23 and above it adds nothing. Any error is
	 * logged, and the contacts added so far are kept.
	 */
	public void loadPhoneContacts( ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites, String[] ids, String phonefilter )
    {
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "loadPhoneContacts > filter=%s, onlyFavorites=%s, ids=%s", namefilter, onlyFavorites, ids);
        } finally {
            CLock.getInstance().myUnlock();
        }

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if(mContext!=null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
			{
				solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + " - " + m_eDataControlView.toString() + "] loadPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
				return;
			}
		}

        Cursor c = null;
        ContactData contactData;

        String sName;
        String sNumber;
        String sComparable;
        String sPrevComparable = null;
        String sPrevNumber = null;
        String sId;
		String sLabel;

		// get instance to prevent synchronization woes
		CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

		ArrayList<String> selectionArgs = new ArrayList<String>();

        // build the name where clause
        String sNameClause = "";
        // The name and number filters are bound as "%filter%" LIKE arguments. They are added name
        // first, then number, matching the order of their ? marks in sWhereClause, so the two
        // lists must change together.
        if (namefilter != null && namefilter.compareTo("") != 0)
        {
            sNameClause = cMCQInstance.getName() + " like ?  and ";
            selectionArgs.add("%" + namefilter + "%");
        }

        // build the nr where clause
        String sNumberClause = "";
        if (phonefilter != null && !phonefilter.contentEquals(""))
        {
            sNumberClause = cMCQInstance.getNumber() + " like ? and ";
            selectionArgs.add("%" + phonefilter + "%");
        }

        // build the favourites where clause
        String sFavoritesClause = "";
        // The favourites clause needs no bound argument.
        if (onlyFavorites)
        {
            sFavoritesClause = cMCQInstance.getFavorite() + " = 1 and ";
        }

        // the null filter
        String sWhereClause = cMCQInstance.getName() + " != '' and " + sNameClause + sFavoritesClause + sNumberClause + cMCQInstance.getNumber() + " != '' ";

        // Ids are joined straight into an IN list; for ids 7 and 9 the clause gets " and <id
        // column> in (7, 9)".
        if (ids != null) {
            String idfilter = " and " + cMCQInstance.getId() + " in (";
            boolean first = true;
            for (String id : ids) {
                if (!first) {
                    idfilter += ", ";
                }
                idfilter += id;
                first = false;
            }
            idfilter += ")";

            sWhereClause += idfilter;
        }
        String[] sProjection = new String[]{cMCQInstance.getId(),
                cMCQInstance.getName(),
                cMCQInstance.getNumber(),
                cMCQInstance.getType(),
                cMCQInstance.getTypeLbl(),
        };

        try {
            if (mContext != null) {
				// The folding below depends on this order: rows of one contact, and repeats of one
				// number, must be adjacent.
				String sOrderBy = cMCQInstance.getName () + "," + cMCQInstance.getNumber () + " ASC";
                c = mContext.getContentResolver().query(cMCQInstance.getUri(), sProjection, sWhereClause, selectionArgs.toArray(new String[selectionArgs.size()]), sOrderBy);

            }

            contactData = null;
            if (c != null && c.getCount() > 0)
            {
                while (c.moveToNext())
                {
                    // get the contact's information
                    sName = c.getString(c.getColumnIndex(cMCQInstance.getName()));
                    sId = c.getString(c.getColumnIndex(cMCQInstance.getId()));

                    //phone number
                    sNumber = c.getString(c.getColumnIndex(cMCQInstance.getNumber()));
					// Computed per row, so each number keeps its own type label.
					sLabel = getPhoneTypeLabel( c );

                    // Analyze if it's a new entry
                    if(cMCQInstance.UniqueContactIds())
                       sComparable = sId;
                    else
                        sComparable = sName;

                    // to have the loop a little bit faster
                    if (sPrevComparable == null || sComparable.compareTo(sPrevComparable) != 0)
                    {
                        // A new ContactData starts when the key changes: the row id when the query
                        // helper reports unique contact ids, otherwise the name. The previous
                        // contact is added first. Example with names as keys: rows (Ann,1),
                        // (Ann,1), (Ann,2), (Bob,3) give Ann with numbers 1 and 2, and Bob with 3.
                        if (contactData != null)
                        {
                            contactData.setContactType(ContactData.EContactType.Phone);
                            addContact ( contacts, contactData);
                        }
                        contactData = new ContactData();
                        contactData.setName(sName);
                        contactData.setId(sId);
                        sPrevNumber = null;
                        // Marks the contact with the value of onlyFavorites, so in a
                        // non-favourites load every contact is marked false, whatever its star.
                        contactData.setFavorite(onlyFavorites);
                        sPrevComparable = sComparable;
                    }

                    // to have the loop a little bit faster
                    if (sPrevNumber == null || sPrevNumber.compareTo (sNumber) != 0)
                    {
						// Only a number that differs from the previous row's is added, so repeated
						// rows do not duplicate it; sPrevNumber is reset above for each new
						// contact.
						if (contactData != null)
						{
							contactData.setSameCountry(isSameCountry(sNumber));
							contactData.setPhoneNumber(sNumber,sLabel);
						}
                        sPrevNumber = sNumber;
                    }
                }
                // Adds the contact still open after the last row.
                if (contactData != null)
                {
                    contactData.setContactType(ContactData.EContactType.Phone);
                    addContact ( contacts, contactData);
                }
            }

        }
        catch (Throwable t)
        {
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "%s", t);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Log.e("MobileVoip", "", t);
        }
        finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * Reads every row without a selection, filters in Java, and makes one ContactData per row, so
     * a contact with two matching numbers appears twice. A row matches on its name or T9 name, on
     * its number (spaces removed) containing the filter, or on its international form containing
     * the filter's international form. A null or empty filter skips the query and adds nothing.
     */
    private void searchPhoneContacts( ArrayList<ContactData> contacts, String filter ) {
        CLock.getInstance().myLock();
        try {
            Debug.Trace(this, "searchPhoneContacts -> filter=%s ", filter);
        } finally {
            CLock.getInstance().myUnlock();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (mContext != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + " - " + m_eDataControlView.toString() + "] searchPhoneContacts() -> We've not been granted the READ_CONTACTS permission");
                return;
            }
        }

        Cursor c = null;
        ContactData contactData;

        String sName;
        String sNumber;
        String sId;
        String sLabel;

        // get instance to prevent synchronization woes
        CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

        String[] sProjection = new String[]{
                cMCQInstance.getId(),
                cMCQInstance.getName(),
                cMCQInstance.getNumber(),
                cMCQInstance.getType()
        };

        String sFilteredInternational = ContactData.applyNumberPlan(filter,true);


        if (filter != null && !filter.isEmpty()) {
            try {
                if (mContext != null) {
                    String sOrderBy = cMCQInstance.getName() + "," + cMCQInstance.getNumber() + " ASC";
                    c = mContext.getContentResolver().query(cMCQInstance.getUri(), sProjection, null, null, sOrderBy);
                }

                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {

                        // get the contact's information
                        sName = c.getString(c.getColumnIndex(cMCQInstance.getName()));
                        sId = c.getString(c.getColumnIndex(cMCQInstance.getId()));

                        //type: label
                        sLabel = getPhoneTypeLabel(c);

                        //phone number
                        sNumber = c.getString(c.getColumnIndex(cMCQInstance.getNumber()));

                        contactData = new ContactData();
                        contactData.setName(sName);
                        // Letters become keypad digits and everything else is dropped, so "Ann
                        // Lee" gives "266533".
                        String sT9Name = PhoneNumberUtils.convertKeypadLettersToDigits(sName);
                        if(sT9Name!=null && !sT9Name.isEmpty()) {
                            sT9Name = sT9Name.replaceAll("[^0-9]", "");
                            contactData.setT9Name(sT9Name);
                        }
                        contactData.setId(sId);
                        contactData.setSameCountry(isSameCountry(sNumber));
                        ContactData.LabelledNumber cLabelledNumber = contactData.setPhoneNumber(sNumber, sLabel);

                        // The third test runs only when the number has a non-empty international
                        // form.
                        if(isSearchContact(contactData.getName(), contactData.getT9Name(), filter)
                                || cLabelledNumber.Number.replaceAll(" ", "").contains(filter)
                                || ((!cLabelledNumber.InternationalNumber.isEmpty()) && cLabelledNumber.InternationalNumber.contains(sFilteredInternational)) )
                        {
                            contactData.setContactType(ContactData.EContactType.Phone);
                            addContact( contacts, contactData);
                        }
                    }
                }
            } catch (Throwable t) {
                CLock.getInstance().myLock();
                try {
                    Debug.Trace(this, "%s", t);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                Log.e("MobileVoip", "", t);
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    /**
     * Starts from the resource text for an unspecified type. A custom type takes the row's own
     * label when that column exists; other types take the helper's label for the type code. Any
     * exception is logged, and the default is returned.
     */
    private String getPhoneTypeLabel( Cursor c )
    {
        String sLabel = mContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);

        try {
            //type: label
            CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

            int iIndexType = c.getColumnIndex(cMCQInstance.getType());
            int iIndexLabel = c.getColumnIndex(cMCQInstance.getTypeLbl());
            int iLabelType = c.getInt(iIndexType);
            if (cMCQInstance.isCustomPhoneType(iLabelType) && iIndexLabel >= 0) {
                sLabel = c.getString(iIndexLabel);
            } else {
                sLabel = cMCQInstance.getTypeLabel(iLabelType, mContext);
            }
        }
        catch (Throwable t)
        {
            CLock.getInstance().myLock();
            try {
                Debug.Trace(this, "%s", t);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Log.e("MobileVoip", "", t);
        }

        return sLabel;
    }


	/**
	 * With mUseNameAndPhoneFilter set, this goes to searchVoipContacts, which ignores
	 * onlyFavorites.
	 */
	void loadVoipContacts( ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites )
	{
		if (mUseNameAndPhoneFilter)	{
			searchVoipContacts( contacts, namefilter );
		}
		else {
			loadVoipContacts( contacts, namefilter, onlyFavorites, null);
		}
	}

    /**
     * Returns at once for onlyFavorites, so this path loads no voip favourites. A contact passes
     * the name filter when the upper-cased filter occurs in its first, last or middle name. With a
     * phone filter, it needs at least one number containing the filter, and only such numbers are
     * added. Example: phone filter "55" with numbers "5512" and "9999" keeps the contact with just
     * "5512". One ContactData is made per contact.
     */
    private void loadVoipContacts( ArrayList<ContactData> contacts, String namefilter, boolean onlyFavorites, String phonefilter )
    {
        ContactsControl.VoipClientContact[] list;
        if (onlyFavorites == true) {
            return;
        }

        // The voip contact list is read under CLock.
        CLock.getInstance().myLock();
        try {
            list = mContactsControl.GetVoipClientContacts();
        } finally {
			CLock.getInstance().myUnlock();
		}

		ContactData contactData;
		boolean bUseIt;
		String sFilter;
		if (namefilter != null) {
			sFilter = namefilter.toUpperCase();
		}
		else {
			sFilter = null;
		}
		for (ContactsControl.VoipClientContact contact : list)
		{
			// filter the items if necessary -> not all should be added to the contact list
			if(namefilter==null || namefilter.compareTo("")==0
				|| contact.FirstName.toUpperCase().contains (sFilter)
				|| contact.LastName.toUpperCase().contains (sFilter)
				|| contact.MiddleName.toUpperCase().contains (sFilter)
			)
			{
				bUseIt = false;
				if (phonefilter != null && phonefilter.contentEquals("") == false)
				{
					for (ContactsControl.VoipClientContact.PhoneNr nr : contact.PhoneNumbers)
					{
						if (nr.Number.contains (phonefilter)) {
							bUseIt = true;
						}
					}
				}
				else
				{
					bUseIt = true;
				}
				if(bUseIt)
				{
					// create a contact
					contactData = new ContactData();
					// The name is "First Last", or "First Middle Last" when a middle name is set.
					if (contact.MiddleName == null || contact.MiddleName.compareTo("") == 0) {
						contactData.setName(contact.FirstName + " " + contact.LastName);

					}
					else {
						contactData.setName(contact.FirstName + " " + contact.MiddleName + " " + contact.LastName);

					}

					// add the phone numbers
					for (ContactsControl.VoipClientContact.PhoneNr nr : contact.PhoneNumbers)
					{
						if (phonefilter == null || phonefilter.contentEquals("") || nr.Number.contains (phonefilter))
						{
							contactData.setPhoneNumber (nr.Number,nr.Type.name());
						}
					}
					contactData.setContactType(ContactData.EContactType.Voip);
					// and add the VOIP contact
					addContact( contacts, contactData);
				}
			}
		}
    }

	/**
	 * Adds one ContactData per matching number of each contact, using the same three tests as
	 * searchPhoneContacts. A null or empty filter adds nothing.
	 */
	private void searchVoipContacts( ArrayList<ContactData> contacts, String filter )
	{
		ContactsControl.VoipClientContact[] list;

		CLock.getInstance().myLock();
		try {
			list = mContactsControl.GetVoipClientContacts();
		} finally {
			CLock.getInstance().myUnlock();
		}

		ContactData contactData;

		// The filter's international form is computed once and compared with each number's
		// international form below.
		String  sFiletredInternational = ContactData.applyNumberPlan(filter,true);

		for (ContactsControl.VoipClientContact contact : list) {
			if ((filter != null) && (!filter.contentEquals(""))) {
				for (ContactsControl.VoipClientContact.PhoneNr nr : contact.PhoneNumbers) {

					String  sInternationalPhoneNr = ContactData.convertToInternationalNumber(nr.Number);

					if (	isSearchContact(contact.getName() ,contact.getT9Name(), filter)
							||
							nr.Number.replaceAll(" ","").contains(filter)
							||
							(     (!sInternationalPhoneNr.isEmpty()) && (sInternationalPhoneNr.contains(sFiletredInternational)))
						)
					{
						nr.Number.replaceAll(" ", "");
						// create a contact
						contactData = new ContactData();
						contactData.setName(contact.getName());
						contactData.setT9Name(contact.getT9Name());
						contactData.setPhoneNumber(nr.Number, nr.Type.name());

						contactData.setContactType(ContactData.EContactType.Voip);
						// and add the VOIP contact
						addContact (contacts, contactData);
					}
				}
			}
		}
	}

    /**
     * The single point where every loader appends a contact; it adds without checking for
     * duplicates.
     */
    private void addContact(	ArrayList<ContactData> contacts
                              , ContactData contactData)
    {
		contacts.add(contactData);
    }

    /**
     * In T9 mode it matches when the upper-cased filter occurs in the T9 value; otherwise, when it
     * occurs in the plain value. The modes differ on a null or empty filter: T9 mode gives false,
     * name mode gives true. Example: T9 value "266533" matches filter "665".
     */
    private boolean isSearchContact(String sValue ,String sT9Value ,String sFilter)
	{
		boolean bResult = false;
		if ( mUseT9Search )
		{
			if ( sFilter != null && ! sFilter.isEmpty())
			{
				if ( sT9Value.toUpperCase().contains( sFilter.toUpperCase()))
				{
					bResult = true;
				}
			}
			else
			{
				bResult = false;
			}
		}
		else {
			if ( sFilter != null && !sFilter.isEmpty())
			{
				if ( sValue.toUpperCase().contains(sFilter.toUpperCase()))
				{
					bResult = true;
				}
			}
			else
			{
				bResult = true;
			}
		}
		return bResult;
	}

    public void setT9Search(boolean bT9Search) {
        mUseT9Search = bT9Search;
    }

    /**
     * Runs on the timer thread. It snapshots the view and query, builds the list for that view,
     * then publishes the list under mUpdateSync together with the view and query it was built for,
     * so the getters compare against what was actually loaded. Finally it sends the broadcast for
     * the current screen.
     */
    private void loadContacts()
    {
        EContactView loadView = mCurrentContactView;
        String filter = mSearchQuery;

        Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + " - " + m_eDataControlView.toString() + "] loadContacts() -> loadView: " + loadView.toString() + " filter: " + filter);


        ArrayList<ContactData> contacts = new ArrayList<ContactData>();
		switch (loadView)
		{
			// Voip contacts add nothing here: the voip loader returns at once for onlyFavorites,
			// and searchVoipContacts adds nothing for an empty query.
			case Favorites:
				loadPhoneContacts( contacts, filter, true);
                loadVoipContacts( contacts, filter, true);
				break;
			case Phone:
				loadPhoneContacts( contacts, filter, false);
				break;
			case Voip:
				loadVoipContacts( contacts, filter, false);
				break;
			case All:
                // without a filter, add the favourites first
                // so they are shown at the top of the contact list
                if((filter != null) && (filter.isEmpty()))
                {
                    loadPhoneContacts( contacts, filter, true);
                    loadVoipContacts( contacts, filter, true);
                }
				// These two calls run for every All load, so after the favourites pass each
				// favourite appears again in the full list. A null query is not treated as empty
				// and skips the favourites pass.
				loadPhoneContacts( contacts, filter, false);
				loadVoipContacts( contacts, filter, false);
				break;
			default:
				break;
		}
		
		synchronized(mUpdateSync)
		{
			// An empty list is stored as null, which cacheContacts reads as not loaded and answers
			// with another load.
			if (contacts.size() > 0)
				mLoadedContacts = contacts.toArray(new ContactData[contacts.size()]);
			else
				mLoadedContacts = null; 
			mLoadedContactView = loadView;
			mLoadedFilter = filter;
		}

		// Dialer and Messages get their filter action. Contacts gets the filter action when a
		// query was used and CONTACTS_CHANGED otherwise; Unknown gets none. Each broadcast carries
		// the loaded view as the SelectedFilterView extra.
		switch(m_eDataControlView){
			case Dialer:
				broadcastContactsChanged("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", loadView);
				break;
			case Contacts:
				if(filter!=null && !filter.isEmpty()){
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED", loadView);
                }
				else{
                    broadcastContactsChanged("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED", loadView);
                }
				break;
			case Messages:
				broadcastContactsChanged("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", loadView);
				break;
			default:
				break;
		}
	}

	/**
	 * Loads contacts synchronously on the calling thread, straight from ContactsContract, sorted
	 * by display name ignoring case. A second query per contact supplies only its first phone row,
	 * or "" when it has none. Without the permission on API 23 and above, or after an exception,
	 * it returns the contacts gathered so far; exceptions are reported as an analytics event, not
	 * logged.
	 */
	public ArrayList<ContactData> loadContactsHeadless()
	{
        ArrayList<ContactData> contacts = new ArrayList<ContactData>();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if(mContext!=null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
			{
				solredor.MobileVoip.logging.Log.e("PERMISSION", "[" + getClass().getName() + "] loadContactsHeadless() -> We've not been granted the READ_CONTACTS permission");
				return contacts;
			}
		}

		String contactName;
		String contactNumber;
		String contactId;

		Cursor contactListCursor;
		Cursor contactDetailCursor;
		try
		{
			ContentResolver cr = mContext.getContentResolver();
			contactListCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");

			if (contactListCursor != null)
			{
				if (contactListCursor.moveToFirst())
				{
					do
					{
						// get the contact’s information
						contactId = contactListCursor.getString(contactListCursor.getColumnIndex(ContactsContract.Contacts._ID));
						contactName = contactListCursor.getString(contactListCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

						contactNumber = "";

						contactDetailCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);

						if (contactDetailCursor != null)
						{
							if (contactDetailCursor.moveToFirst())
							{
								contactNumber = contactDetailCursor.getString(contactDetailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
								if(contactNumber==null)
									contactNumber = "";
							}
							contactDetailCursor.close();
						}

						ContactData contact = new ContactData();
						contact.setName(contactName);
                        contact.setPhoneNumber(contactNumber);
						contacts.add(contact);

					}
					while (contactListCursor.moveToNext());

				}
				contactListCursor.close();
			}
		}
		catch(Exception ex)
		{
			if(MobileVoipApplication.instance != null)
			{
				MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.AnalyticsCategories_Contacts),
						mContext.getResources().getString(R.string.AnalyticsEventAction_LoadContactsHeadless),
						ex.getMessage(),
						1L);
			}
		}
		return contacts;
	}

    /**
     * Schedules a load when nothing is cached, the requested view differs from the loaded one, or
     * the query changed.
     */
    private void cacheContacts(EContactView contactView)
    {
		synchronized(mUpdateSync)
		{
			if(		   mLoadedContacts == null
					|| contactView != mLoadedContactView
					|| mLoadedFilter != mSearchQuery )
			{
				CLock.getInstance().myLock();
				try {
					Debug.Trace(this, "AppPhoneDataControl - cacheContacts()");
				} finally {
					CLock.getInstance().myUnlock();
				}

				startLoader();
			}
		}
	}
	
	/**
	 * Posts the loader with a 5 ms delay under CONTACT_LOADER, so calls within that window run one
	 * load. A post arriving while a load runs is dropped by ThrottledHandler.post, so the running
	 * load's result is the one the screen gets.
	 */
	private void startLoader()
	{
		mUpdater.post(CONTACT_LOADER, mLoader, 5);
	}

	/**
	 * The view enum travels as a Serializable extra named SelectedFilterView.
	 */
	private void broadcastContactsChanged(String broadCastEvent, EContactView eSelectedFilter)
	{
		Intent iIntent = new Intent(broadCastEvent);
		iIntent.putExtra("SelectedFilterView", eSelectedFilter);

        solredor.MobileVoip.logging.Log.d("APPPHONEDATACTRL", "[" + getClass().getName() + " - " + m_eDataControlView.toString() + "] broadcastContactsChanged() -> broadCastEvent: <" + broadCastEvent + "> eSelectedFilter: " + eSelectedFilter);


		mContext.sendBroadcast(iIntent);
	}

    @Override
    public Bitmap loadContactPhoto(String sContactID)
    {
        return CManagedContactQuery.getInstance().loadContactPhoto(sContactID);
    }

    /**
     * Any change in the phone contacts provider schedules a throttled reload for the All view.
     */
    private class PhoneContactsObserver extends ContentObserver
    {
        public PhoneContactsObserver(android.os.Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            throttledUpdatePhoneContacts();
        }
    }

    /**
     * Reacts only to changes it did not cause. It forces the state to Idle so a new resolve starts
     * even if one is in flight, records any pending local access call, then refreshes. Because the
     * stored local access number is cleared on read, the change event from that insert writes no
     * second entry.
     */
    private class CallLogObserver extends ContentObserver
    {
        public CallLogObserver(android.os.Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if(!selfChange)
            {
                InitCallLogState(true);
				UpdateLocalAccessCall();

                Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] onChange() -> RefreshCallLog()");

                RefreshCallLog();
            }
        }
    }

	/**
	 * Voip contacts changed. Ignored after Stop; otherwise a voip reload is scheduled 2 s later.
	 */
	@Override
	public void onUpdated(ContactsControl contactsControl)
	{
		synchronized (mUpdateSync)
		{
			if(mUpdater.isStopped())
				return;
        }

		throttledUpdateVoipContacts();
	}

    /**
     * Resets the name-and-phone mode to false.
     */
    @Override
    public void SetSearchQuery( String sSearchQuery )
	{
		SetSearchQuery( sSearchQuery ,false );
	}

	/**
	 * Only stores the values; nothing is loaded until findContacts, getForcedContacts, getContacts
	 * or setContactView schedules a load.
	 */
	@Override
	public void SetSearchQuery(String query, boolean bUseNameAndPhoneFilter)
	{
		mSearchQuery = query;
		mUseNameAndPhoneFilter = bUseNameAndPhoneFilter;
	}

    @Override
    public String GetSearchQuery()
    {
        return mSearchQuery;
    }

	/**
	 * A burst of change events within 2000 ms leads to one reload, since each post replaces the
	 * group's waiting task.
	 */
	private void throttledUpdateVoipContacts()
	{
	    mUpdater.post(THROTTLED_VOIP_CONTACTS_UPDATE, new UpdateData(EContactView.Voip), 2 * 1000);
    }

    private void throttledUpdatePhoneContacts()
    {
        mUpdater.post(THROTTLED_PHONE_CONTACTS_UPDATE, new UpdateData(EContactView.All), 2 * 1000);
    }

	/**
	 * Reload job for one kind of change. It drops the cache and schedules a load only when the
	 * screen shows All or the changed kind, so a phone change while the Voip view is shown reloads
	 * nothing. A phone change (view All) also reruns contact enrichment, whether or not a reload
	 * was scheduled.
	 */
	private class UpdateData implements Runnable
	{
		private EContactView view;
		public UpdateData(EContactView contactView)
		{
			view = contactView;
		}
		@Override
		public void run()
		{
			synchronized(mUpdateSync)
			{
				if(mUpdater.isStopped())
					return;
			}

			if(	mCurrentContactView == EContactView.All  ||
				mCurrentContactView == view
			  )
			{
				mLoadedContacts = null;

                CLock.getInstance().myLock();
				try {
					Debug.Trace(this, "AppPhoneDataControl - %s -> run()", m_eDataControlView.toString());
				} finally {
					CLock.getInstance().myUnlock();
				}

				startLoader();
			}

			if (view == EContactView.All)
			{
				mContactEnrichment.Update();
			}
		}
	}
	
	/**
	 * Wraps one java.util.Timer, whose single thread runs the tasks of all groups one after
	 * another. mLastTasks maps each group key to its waiting or running task.
	 */
	private static class ThrottledHandler
	{
		private Timer mTimer;
		private final HashMap<String, TimerTask> mLastTasks = new HashMap<String, TimerTask>();
		
		public ThrottledHandler()
		{
			this.mTimer = new Timer();
		}

		/**
		 * Keeps at most one pending task per groupId. A new post cancels the group's waiting task
		 * and schedules its own runnable after throttleTime ms, so a burst of posts inside that
		 * window runs only the last runnable. Posts for different groups never affect each other.
		 */
		public void post(String groupId, Runnable runnable, long throttleTime)
		{
			CLock.getInstance().myLock();
			try {
				Debug.Trace(this, "post - groupId=%s,throttleTime=%d", groupId, throttleTime);
			} finally {
				CLock.getInstance().myUnlock();
			}


            // mLastTasks stays locked through the whole check, cancel and schedule sequence, so
            // two posts for one group cannot both schedule.
            synchronized (mLastTasks)
			{
				TimerTask lastTask = mLastTasks.get(groupId);
				if (lastTask != null)
				{
                    CLock.getInstance().myLock();
                    try {
                        Debug.Trace(this, "Cancel last waiting task %s for groupId=%s", lastTask, groupId);
                    } finally {
                        CLock.getInstance().myUnlock();
                    }

					// cancel() returns false once the task has started or finished. A group entry
					// is removed only after its task completes, so false here means the task is
					// running, and this post is dropped rather than queued.
					if (lastTask.cancel() == false)
					{
                        CLock.getInstance().myLock();
                        try {
                            Debug.Trace(this, "Task with groupId=%s is running NOW so forget this post", lastTask, groupId);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }

						return;
					}
						
					// purge clears cancelled tasks from the timer queue, so repeated posts do not
					// pile them up.
					if (mTimer != null)
						mTimer.purge();
				}
					
				lastTask = new ThrottledTask(runnable, groupId);
				mLastTasks.put(groupId, lastTask);

                CLock.getInstance().myLock();
                try {
                    Debug.Trace(this, "Schedule new task %s for groupId=%s, throttleTime=%dms", lastTask, groupId, throttleTime);
                } finally {
                    CLock.getInstance().myUnlock();
                }

				// While stopped (mTimer null) the task is never scheduled, and its group entry is
				// dropped so later posts for the group are not blocked.
				if (mTimer != null)
					mTimer.schedule(lastTask, throttleTime);
				else
					mLastTasks.remove(groupId);
			}
		}
		
		/**
		 * Creates a timer only after stop; the constructor already made one, so the first start
		 * keeps it.
		 */
		public void start()
		{
			if (mTimer == null)
				mTimer = new Timer();
		}
		
		/**
		 * Timer.cancel discards every scheduled task, while a task already running finishes. A
		 * null timer then marks the handler as stopped.
		 */
		public void stop()
		{
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}	
		}
		
		public boolean isStopped()
		{
			return mTimer == null;
		}
		
		/**
		 * Runs the runnable, then frees its group entry, so the group accepts new posts again only
		 * after the run ends.
		 */
		private class ThrottledTask extends TimerTask
		{
			private Runnable runnable;
			private String groupId;

			public ThrottledTask(Runnable runnable, String groupId)
			{
				this.runnable = runnable;
				this.groupId = groupId;
			}

			@Override
			public void run()
			{
				runnable.run();
				
				synchronized (mLastTasks)
				{
					mLastTasks.remove(groupId);	
				}
			}
		}
	}

    /**
     * Background hint search that its constructor posts under CONTACT_HINTS with a 100 ms delay. A
     * newer query inside that window replaces the waiting one, whose IsDone then stays false.
     * Cancel is checked between stages.
     */
    private class AppGetContactHintsQuery implements  PhoneDataControl.GetContactHintsQuery, Runnable
    {
        private boolean    		mCancelled = false;
        private boolean    		mDone      = false;
        private ContactData[] 	mHintedContacts = null;
        private String 			text;

        public AppGetContactHintsQuery(String hint)
        {
            this.text = hint;
            startGetContanctHints(this);
        }

        @Override
        public void Cancel()
        {
            mCancelled = true;
        }

        @Override
        public ContactData[] GetResult()
        {
            if(mDone) {
                return mHintedContacts;
            }
            return null;
        }

        @Override
        public boolean IsDone()
        {
            return mDone;
        }

        @Override
        public void run()
        {
            ArrayList<ContactData> contacts;
            // Text with any character other than digits and '+' becomes a name search; otherwise
            // it is a number search with an empty name filter. Example: "+12 34" has a space, so
            // it is searched as a name, while "0012" is searched as a number.
            boolean bFilterForName;

            // test if this will be a name or number search
            if(text.replaceAll(Pattern.compile("[0-9\\+]").toString(), "").length()>0)
                    bFilterForName = true;
            else
                bFilterForName = false;

            if(mCancelled)
                return;

            contacts = new ArrayList<ContactData>();
            if(bFilterForName)
                loadPhoneContacts( contacts, text ,false);
            else
                loadPhoneContacts( contacts, "" ,false ,null ,text);

            if(mCancelled)
                return;

            if(bFilterForName)
                loadVoipContacts(contacts, text ,false);
            else
                loadVoipContacts(contacts, "" ,false ,text);

            // The array is filled before the last cancel check, but GetResult returns it only
            // after mDone is set.
            mHintedContacts = contacts.toArray(new ContactData[contacts.size()]);

            if(mCancelled)
                return;

            mDone = true;

            broadcastGetContactHintsQueryDone();
        }
    }

    /**
     * Carries no extras; receivers read the outcome from the query's GetResult.
     */
    private void broadcastGetContactHintsQueryDone()
    {
        Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CONTACT_HINTS");
        mContext.sendBroadcast(iIntent);
    }

    private void startGetContanctHints(AppGetContactHintsQuery query)
    {
        mUpdater.post(CONTACT_HINTS, query, 100);
    }

	/**
	 * The query starts itself in its constructor; poll IsDone or wait for the CONTACT_HINTS
	 * broadcast.
	 */
	@Override
	public GetContactHintsQuery beginGetContactHints(String text)
	{
		return new AppGetContactHintsQuery(text);
	}

	//------------------------------------------------------------------------------------
	//
	//  --- Notibox handling ---
	//
	//------------------------------------------------------------------------------------
	public NotiboxStorage getNotiboxStorage()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getNotiboxStorage()");

		return mNotiboxStorage;
	}

	/**
	 * The stored message is appended to the cache in INotiboxStorageInsertPushMessageResult,
	 * without a broadcast.
	 */
	public void insertPushMessage(NotiboxMessage message)
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] insertPushMessage() -> message: " + message.toString());

		mNotiboxStorage.insertPushMessage(message);
	}

	/**
	 * The status is reported to the user account before the local copy is updated.
	 */
	public void updatePushMessage(NotiboxMessage message, IUserAccount.OutboxStatus status)
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] updatePushMessage() -> message: " + message.toString());

		UserAccount.getInstance().updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp, status);
		mNotiboxStorage.updatePushMessage(message, status);
	}

	/**
	 * The local copy is removed first, then the account is told the message was Removed.
	 */
	public void deletePushMessage(NotiboxMessage message)
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] deletePushMessage() -> message id: " + message.m_MessageSatusID);

		mNotiboxStorage.deletePushMessage(message);
		UserAccount.getInstance().updateOutboxStatus(message.m_MessageSatusID, message.m_MessageStatusCreatedTimestamp, IUserAccount.OutboxStatus.Removed);
	}

	/**
	 * Resets the badge to 0 straight away. The cached list is left as it is until the next fetch
	 * replaces it.
	 */
	public void deleteAllPushMessages()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] deleteAllPushMessages()");

		mNotiboxStorage.deleteAllPushMessages();
		MainActivity.mActivity.updateBadgeCount(0);
	}

	/**
	 * Fetches for the current user; INotiboxStorageFetchPushMessagesResult replaces the cache and
	 * broadcasts PUSH_MESSAGES_LOADED.
	 */
	public void requestPushMessages()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] requestPushMessages() ");

		mNotiboxStorage.getAllPushMessages(UserAccount.getInstance().GetCurrentUserName());
	}

	/**
	 * Returns the field itself; a fetch result assigns a new list to it.
	 */
	public ArrayList<NotiboxMessage> getAllCachedPushMessages()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getAllCachedPushMessages() -> size: " + mNotiboxArray.size());

		return mNotiboxArray;
	}

	/**
	 * Returns nothing: the count arrives in INotiboxStorageNrOfUnreadPushMessagesResult, which
	 * updates the badge. With bFilter false, an empty user name is passed instead of the current
	 * one.
	 */
	public void getNrOfUnreadPushMessages(boolean bFilter)
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] getNrOfUnreadPushMessages()");

		String sUsername = "";
		if (bFilter)
		{
			sUsername = UserAccount.getInstance().GetCurrentUserName();
		}
		mNotiboxStorage.getNrOfUnreadPushMessages(sUsername);
	}

	/**
	 * Appends only on success and sends no broadcast.
	 */
	@Override
	public void INotiboxStorageInsertPushMessageResult(NotiboxMessage message, boolean success)
	{
		synchronized(mNotiboxResolveSync)
		{
			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageInsertPushMessageResult() -> success: " + success);

			if (success)
			{
				mNotiboxArray.add(message);
			}
		}
	}

	@Override
	public void INotiboxStorageUpdatePushMessageResult(boolean success)
	{
		synchronized(mNotiboxResolveSync)
		{
			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageUpdatePushMessageResult() -> success: " + success);
		}
	}

	/**
	 * The previous list is cleared before being replaced, so a reference held from
	 * getAllCachedPushMessages ends up empty rather than stale.
	 */
	@Override
	public void INotiboxStorageFetchPushMessagesResult(ArrayList<NotiboxMessage> pushMessageArrayList)
	{
		synchronized(mNotiboxResolveSync)
		{
			mNotiboxArray.clear();
			mNotiboxArray = pushMessageArrayList;

			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageFetchPushMessagesResult() -> success, total: " + mNotiboxArray.size() + " messages stored");

			Intent iIntentPushMessages = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED");
			mContext.sendBroadcast(iIntentPushMessages);
		}
	}

	@Override
	public void INotiboxStorageDeletePushMessageResult(int deleted)
	{
		synchronized(mNotiboxResolveSync)
		{
			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageDeletePushMessageResult() -> success: " + deleted);

			Intent iIntentPushMessages = new Intent("solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED");
			mContext.sendBroadcast(iIntentPushMessages);
		}
	}

	/**
	 * Posts the badge update to the UI thread; skipped when no main activity exists.
	 */
	@Override
	public void INotiboxStorageNrOfUnreadPushMessagesResult(int unread)
	{
		synchronized(mNotiboxResolveSync)
		{
			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] INotiboxStorageNrOfUnreadPushMessagesResult() -> success, total: " + unread);

			final int badge = unread;
			if (MainActivity.mActivity != null)
			{
				MainActivity.mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[INotiboxStorageNrOfUnreadPushMessagesResult] Update the Badge -> count: " + badge);
						MainActivity.mActivity.updateBadgeCount(badge);
					}
				});
			}
		}
	}

	/**
	 * Maps the SIM's country letters to the configured country's numeric Iso. Returns -1 when
	 * there is no SIM country, the country is unknown, or anything throws.
	 */
	@Override
	public int getPhoneIsoCountry()
	{
		int iso = -1;
		try
		{
			TelephonyManager tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String mCountryIsoLetters = tMgr.getSimCountryIso();
			if(mCountryIsoLetters!=null && mCountryIsoLetters.contentEquals("") == false)
			{
				ConfigurationControl.Country country = mConfigurationControl.GetCountry(mCountryIsoLetters);
				if(country!=null)
					iso = country.Iso;
			}
		}
		catch(Throwable t)
		{
		}
		return iso;
	}

	/**
	 * Parses the first three characters of the SIM operator; for "12345" this gives 123. Returns
	 * -1 when the code is missing or not numeric.
	 */
	@Override
	public int getMobileCountryCode()
	{
		int countryCode = -1;
		try
		{
			String ccs = getMobileCountryCodeSim();
			if(ccs!=null)
				countryCode = Integer.parseInt(getMobileCountryCodeSim());
		}
		catch(Throwable t)
		{
		}
		return countryCode;
	}

	/**
	 * Also records the raw SIM operator string in StateRegister under Phone and Operator, even
	 * when it is too short to use.
	 */
	private String getMobileCountryCodeSim()
	{
		TelephonyManager tMgr;
		tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		String operatorMCCandMNC = tMgr.getSimOperator();
		StateRegister.instance.Set("Phone", "Operator", operatorMCCandMNC);

		// check if this is possible
		if(operatorMCCandMNC==null || operatorMCCandMNC.compareTo("")==0 || operatorMCCandMNC.length() < 3)
			return null;

		return operatorMCCandMNC.substring(0, 3);
	}

	/**
	 * Parses the characters after the first three; "12345" gives 45, and a three-character
	 * operator gives -1.
	 */
	@Override
	public int getMobileOperatorCode()
	{
		int operatorCode = -1;
		try
		{
			String ocs = getMobileOperatorCodeSim();
			if(ocs!=null)
				operatorCode = Integer.parseInt(ocs);
		}
		catch(Throwable t)
		{
            Log.e("mobilevoip","getMobileOperatorCode",t);
		}
		return operatorCode;
	}

	private String getMobileOperatorCodeSim()
	{
		TelephonyManager tMgr;
		tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		String operatorMCCandMNC = tMgr.getSimOperator();
		if(operatorMCCandMNC==null ||	operatorMCCandMNC.compareTo("")==0 ||	operatorMCCandMNC.length() <= 3)
			return null;

		return operatorMCCandMNC.substring(3, operatorMCCandMNC.length());
	}

	/**
	 * Same as the SIM version, but reads the operator of the network the phone is on.
	 */
	private String getMobileCountryCodeNetwork()
	{
		TelephonyManager tMgr;
		tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		String operatorMCCandMNC = tMgr.getNetworkOperator();
		if(operatorMCCandMNC==null || operatorMCCandMNC.compareTo("")==0 ||  operatorMCCandMNC.length() < 3)
			return null;

		return operatorMCCandMNC.substring(0, 3);
	}

	@Override
	public int getMobileCountryCodeOperator()
	{
		int countryCode = -1;
		try
		{
			String ccn = getMobileCountryCodeNetwork();
			if(ccn!=null)
				countryCode = Integer.parseInt(getMobileCountryCodeNetwork());
		}
		catch(Throwable t)
		{
            Log.e("mobilevoip","getMobileCountryCodeOperator",t);
		}
		return countryCode;
	}

	/**
	 * Loads one contact by id and returns it only when exactly one ContactData results, else null.
	 */
	@Override
    public ContactData getContact(String sContactID)
    {
        ContactData cContact = null;
        ArrayList<ContactData> contacts = new ArrayList<ContactData>();

        loadPhoneContacts( contacts ,"", false, new String[] {sContactID});

        if(contacts.size()==1)
            cContact = contacts.get(0);

        return cContact;
    }

    /**
     * Loads every phone and voip contact and returns the first case-insensitive name match, or
     * null. With mUseNameAndPhoneFilter set, the empty filter loads nothing and this returns null.
     */
    public ContactData getContactByName(String sName)
    {
        ArrayList<ContactData> contacts = new ArrayList<ContactData>();
        ArrayList<ContactData> phonecontacts = new ArrayList<ContactData>();
        ArrayList<ContactData> voipcontacts = new ArrayList<ContactData>();

        loadPhoneContacts( phonecontacts ,"" ,false);
        loadVoipContacts( voipcontacts, "" ,false);

        contacts.addAll(phonecontacts);
        contacts.addAll(voipcontacts);

        if(contacts.size()>=1)
        {
            for (ContactData contact : contacts)
            {
                if(contact.getName().compareToIgnoreCase(sName)==0)
                {
                    return contact;
                }
            }
        }

        return null;
    }

    public ContactData getContactByPhoneNumber(String sCompareNumber)
    {
        // Both sides keep only digits, commas and '+', so "+12 (34) 5" becomes "+12345" and
        // spacing or brackets do not matter.
        String s = sCompareNumber.replaceAll("[^0-9,+]", "");
        ArrayList<ContactData> contacts = new ArrayList<ContactData>();
        ArrayList<ContactData> phonecontact = new ArrayList<ContactData>();
        ArrayList<ContactData> voipcontact = new ArrayList<ContactData>();

        loadPhoneContacts( phonecontact ,"" ,false);
        contacts.addAll(phonecontact);

        // Voip contacts are searched for every application type except the one checked here.
        if(mApplication.mUserControl.GetApplicationType()!= IConfigurationStorage.ApplicationType.Callmi)
        {
            loadVoipContacts( voipcontact ,"" ,false);
            contacts.addAll(voipcontact);
        }
        // Sorted first, so among several contacts with the number, the first in ContactData order
        // wins.
        Collections.sort(contacts);

        if(contacts.size()>=1)
        {
            for (ContactData contact : contacts)
            {
                for (String sPhoneNumber : contact.getPhoneNumbers())
                {
                    if(sPhoneNumber.replaceAll("[^0-9,+]","").compareToIgnoreCase(s)==0)
                    {
                        return contact;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks in this order. A missing network code gives no_mobile_network. A SIM country code
     * that differs from the network's gives roaming, which includes a missing SIM (-1 against the
     * network's code). A missing operator code gives no_valid_Operator; anything else is
     * not_roaming. Example: SIM "12345" on network "12399" is not_roaming.
     */
    @Override
    public Roaming IsRoaming()
    {
        if(getMobileCountryCodeOperator()==-1)
        {
            return Roaming.no_mobile_network;
        }
        else if(getMobileCountryCode() != getMobileCountryCodeOperator())
        {
            return Roaming.roaming;
        }
        else if(getMobileOperatorCode()==-1)
        {
            return Roaming.no_valid_Operator;
        }
        else
        {
            return Roaming.not_roaming;
        }
    }

	/**
	 * Takes the prefix of the configured country whose Iso equals the SIM country's; a
	 * non-matching entry sets "". With an empty country list and a known SIM country, the field
	 * keeps its old value, null on first use, so getMyIntegernationalPrefix tries again on its
	 * next call.
	 */
	void setMyInternationalPrefix()
	{
		List<ConfigurationControl.Country> countryList;
		int myCountryCode = getPhoneIsoCountry();

		if(myCountryCode==-1)
		{
			mMyInternationalPrefix = "";
		}

		countryList = mConfigurationControl.GetCountryList();
		for (ConfigurationControl.Country country1 : countryList)
		{
			if(country1.Iso == myCountryCode)
			{
				mMyInternationalPrefix = country1.Prefix;
				break;
			}
			else
			{
				mMyInternationalPrefix = "";
			}
		}
	}

	/**
	 * Computes the prefix lazily on first use.
	 */
	String getMyIntegernationalPrefix()
	{
		if(mMyInternationalPrefix==null)
		{
			setMyInternationalPrefix();
		}
		return mMyInternationalPrefix;
	}

	/**
	 * Numbers with fewer than two characters, before or after keeping only digits and '+', count
	 * as same country. So does any number not starting with "00" or "+". An international number
	 * has that lead removed and must then start with the own prefix. Example with prefix "12":
	 * "0012345" becomes "12345" and matches; "+99 1" becomes "991" and does not; "0301" is
	 * national and counts as same country.
	 */
	boolean isSameCountry(String sNumber)
	{
		String sCleanNumber;

		if(sNumber.length() < 2)
		{
			return true;
		}
		sCleanNumber = sNumber.replaceAll(Pattern.compile("[^0-9\\+]").toString(), "");
		if(sCleanNumber.length() < 2)
		{
			return true;
		}
		if(sCleanNumber.substring(0, 2).compareTo("00")==0 || sCleanNumber.substring(0, 1).compareTo("+")==0)
		{
			String otherParty = sCleanNumber.replaceFirst(Pattern.compile("00").toString(), "").replaceFirst(Pattern.compile("\\+").toString(), "");
			if(otherParty.startsWith(getMyIntegernationalPrefix()))
				return true;
			else
				return false;
		}
		return true;
	}

	// Payment callbacks ######################################################
	// ########################################################################
	@Override
	public void IPaymentAllowedPaymentMethodsResult(PaymentCurrency tLabelCurrency, PaymentAllowedMethod[] lsAllowed) {
		// Replaces the allowed-method list in the order given and stores the label currency. It
		// then broadcasts PAYMENT_METHODS_ALLOWED so the screen reads them through the getters.
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentAllowedPaymentMethodsResult]");

		mAllowedPayments.clear();
		mPaymentLabelCurrency = tLabelCurrency;
		for (int i = 0; i < lsAllowed.length; i++)
		{
			mAllowedPayments.add(i, lsAllowed[i]);
		}

		Intent iIntentPaymentMethods = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED");
		mContext.sendBroadcast(iIntentPaymentMethods);
	}

	/**
	 * The error code travels as the Error extra; nothing is stored.
	 */
	@Override
	public void IPaymentAllowedPaymentMethodsFailed(int eError) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentAllowedPaymentMethodsFailed]");

		Intent iIntentAllowedPaymentMethodsFailed = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED");
		iIntentAllowedPaymentMethodsFailed.putExtra("Error", eError);
		mContext.sendBroadcast(iIntentAllowedPaymentMethodsFailed);
	}

	/**
	 * Nothing is stored: every figure is forwarded as a long extra of the PAYMENT_CALCULATED_COSTS
	 * broadcast.
	 */
	@Override
	public void IPaymentCalculatedCostsResult(long uiFreeDays, long uiCreditAmountCents, long ui64TransCostMilliCents, long uiExclusiveAmount, long ui64VatCostMilliCents,
											  long ui64VatPercentage, long uiIncassoAmount) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentCalculatedCostsResult]");

		Intent iIntentCalculatedCosts = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS");
		iIntentCalculatedCosts.putExtra("FreeDays", uiFreeDays);
		iIntentCalculatedCosts.putExtra("CreditAmountCents", uiCreditAmountCents);
		iIntentCalculatedCosts.putExtra("TransCostMilliCents", ui64TransCostMilliCents);
		iIntentCalculatedCosts.putExtra("ExclusiveAmount", uiExclusiveAmount);
		iIntentCalculatedCosts.putExtra("VatCostMilliCents", ui64VatCostMilliCents);
		iIntentCalculatedCosts.putExtra("VatPercentage", ui64VatPercentage);
		iIntentCalculatedCosts.putExtra("IncassoAmount", uiIncassoAmount);
		mContext.sendBroadcast(iIntentCalculatedCosts);
	}

	@Override
	public void IPaymentCalculatedCostsFailed(int eError) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentCalculatedCostsFailed]");

		Intent iIntentPaymentCalculateFailed = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED");
		iIntentPaymentCalculateFailed.putExtra("Error", eError);
		mContext.sendBroadcast(iIntentPaymentCalculateFailed);
	}

	/**
	 * Status, payment id and error are forwarded as extras of PAYMENT_RESULT.
	 */
	@Override
	public void IPaymentStartPaymentResult(int eStatus, long i64PaymentId, int eError) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentResult] Status: " + eStatus +
																	", paymentId: " + i64PaymentId +
																	", eError: " + eError);

		Intent iIntentPaymentResult = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT");
		iIntentPaymentResult.putExtra("Status", eStatus);
		iIntentPaymentResult.putExtra("PaymentId", i64PaymentId);
		iIntentPaymentResult.putExtra("Error", eError);
		mContext.sendBroadcast(iIntentPaymentResult);
	}

	@Override
	public void IPaymentStartPaymentFailed(int eError) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentFailed]");

		Intent iIntentPaymentStartFailed = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED");
		iIntentPaymentStartFailed.putExtra("Error", eError);
		mContext.sendBroadcast(iIntentPaymentStartFailed);
	}

	/**
	 * Replaces the stored redirect URL and parameters, keeping their order, then broadcasts. The
	 * screen builds the request from getPaymentRedirectURL and getPaymentRedirectPostData.
	 */
	@Override
	public void IPaymentStartPaymentRedirect(String sRedirectURL, PaymentRedirectParameter[] lsParameters) {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".IPaymentStartPaymentRedirect] sRedirectURL: " + sRedirectURL);

		mPaymentRedirectParamters.clear();
		mPaymentRedirectURL = sRedirectURL;
		for (int i = 0; i < lsParameters.length; i++)
		{
			mPaymentRedirectParamters.add(i, lsParameters[i]);
			solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + "] parameter[" + i + "]: name: " + lsParameters[i].m_sName);
		}

		Intent iIntentPaymentStartPaymentRedirect = new Intent("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT");
		mContext.sendBroadcast(iIntentPaymentStartPaymentRedirect);
	}

	/**
	 * Returns the field itself; the next allowed-methods callback clears and refills this list in
	 * place.
	 */
	public ArrayList<PaymentAllowedMethod> getAllowedPaymentsMethods()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".getAllowedPaymentsMethods] -> size: " + mAllowedPayments.size());

		return mAllowedPayments;
	}

	/**
	 * Set by IPaymentAllowedPaymentMethodsResult; null before the first such result.
	 */
	public PaymentCurrency getLabelPaymentCurrency()
	{
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".getLabelPaymentCurrency] -> currency: " + mPaymentLabelCurrency.m_sDescription);

		return mPaymentLabelCurrency;
	}

	/**
	 * Returns the field itself; the next redirect callback clears and refills this list in place.
	 */
	public ArrayList<PaymentRedirectParameter> getPaymentRedirectParameters() {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".getPaymentRedirectParameters] -> size: " + mPaymentRedirectParamters.size());

		return mPaymentRedirectParamters;
	}

	public String getPaymentRedirectURL() {
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".getPaymentRedirectURL] -> url: " + mPaymentRedirectURL);
		return mPaymentRedirectURL;
	}

	/**
	 * Builds form-encoded POST data: name=value pairs joined by '&', with values URL-encoded as
	 * UTF-8 and names left as they are. Example: a = "x y" and b = "1" give "a=x+y&b=1". No
	 * parameters give an empty string.
	 */
	public String getPaymentRedirectPostData()
	{
		StringBuilder sb = new StringBuilder(350);
		ArrayList<String> params = new ArrayList<String>();
		try
		{
			for ( PaymentRedirectParameter param : mPaymentRedirectParamters)
			{
				params.add(String.format(Locale.US, "%s=%s", param.m_sName, URLEncoder.encode(param.m_sValue, "utf-8")));
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Boolean first = true;
		for (String p : params)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append("&");
			}
			sb.append(p);
		}
		solredor.MobileVoip.logging.Log.d("APPPHONECONTROL", "[" + getClass().getName() + ".getPaymentRedirectPostData] -> parameters: " + params.size());
		return sb.toString();
	}
}
