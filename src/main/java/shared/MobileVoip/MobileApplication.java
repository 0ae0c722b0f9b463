package shared.MobileVoip;

import GarleLin.CLock;
import GarleLin.Chat.Conversation;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.Chat.MessageData;
import GarleLin.Chat.MessageInfo;
import GarleLin.Chat.Storage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.UtcDate;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import solredor.MobileVoip.NonWidgets.NotificationRegistration;
import solredor.MobileVoip.controls.AppCommunicationControl;
import solredor.MobileVoip.controls.AppConfigurationControl;
import solredor.MobileVoip.controls.AppConnectivityControl;
import solredor.MobileVoip.controls.AppContactsControl;
import solredor.MobileVoip.controls.AppMediaControl;
import solredor.MobileVoip.controls.AppPermissionControl;
import solredor.MobileVoip.controls.AppPhoneDataControl;
import solredor.MobileVoip.controls.AppPushControl;
import solredor.MobileVoip.controls.AppRotationControl;
import solredor.MobileVoip.controls.AppTestControl;
import solredor.MobileVoip.controls.AppToneControl;
import solredor.MobileVoip.controls.AppUserControl;
import solredor.MobileVoip.controls.AppVCCBControl;
import solredor.MobileVoip.controls.ConfigurationControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.VCCBControl;
import solredor.MobileVoip.dycolo.IDynamicTesterHandler;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.logging.Trace;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.services.AnalyticsTracker;

import java.util.List;

/**
 * Application base class. It owns every control: Init (called from the subclass' init, which
 * onCreate runs) builds them and joins them with their SetDependencies; Start starts them and
 * hands them to the native core; Stop shuts everything down.
 */
public abstract class MobileApplication extends Application
{
	/**
	 * The running application; set in onCreate before any control is built.
	 */
	public static MobileApplication instance = null;

	/**
	 * Resource ids for the event log list (EventLog); -1 when the application has none.
	 */
	public static int mR_layout_eventrow = -1;
	public static int mR_id_event_row = -1;
	public static int mR_id_event_when = -1;
	public static int mR_id_event_type = -1;
	public static int mR_id_event_info = -1;

	public PermissionControl mPermissionControl;
	public ConfigurationControl mConfigurationControl;
	public AppUserControl mUserControl;
	public AppCommunicationControl mCommunicationControl;
	public AppConnectivityControl mConnectivityControl;
	public AppMediaControl mMediaControl;
	public AppPhoneDataControl mPhoneDataControl;
	public AppPhoneDataControl mPredictiveDataControl;
	public AppPhoneDataControl mMessageDataControl;
	public AppTestControl mTestControl;
	public VCCBControl mVCCBControl;

	private AppContactsControl mContactsControl;
	private AppToneControl mToneControl;
	private AppPushControl mPushControl;
	private AppRotationControl mRotationControl;
	private ContactEnrichment mContactEnrichment;
	private final NotiboxMessageReceiver mNotiboxMessageReceiver = new NotiboxMessageReceiver();
	private final ChatReceiver mChatReceiver = new ChatReceiver();
	private final ChatStorage mChatStorage = new ChatStorage();

	private IConfigurationStorage.ApplicationType mApplicationType;
	private String mCallLogLabel;

	private AnalyticsTracker mTracker = null;

	private boolean mStarted = false;
	private boolean mShutdown = false;
	private int mStartedActivities = 0;

	/**
	 * Name shown to the user; also used to pick the application type.
	 */
	public abstract String getApplicationName();

	/**
	 * Called from onCreate; must call Init.
	 */
	protected abstract void init();

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;

		registerActivityLifecycleCallbacks(new ForegroundTracker());

		init();
	}

	/**
	 * Builds all controls and joins them. The controls can be read from here on; they run only
	 * after Start.
	 *
	 * @param wxxProductNumber        product number handed to the user control
	 * @param applicationType         application type reported to the core
	 * @param platform                platform reported to the core
	 * @param applicationName         application name reported to the core
	 * @param callLogLabel            label of the calls this app writes to the call log
	 * @param mainActivityClass       main activity (not needed here)
	 * @param layoutEventRow          layout of one event log row, or -1
	 * @param idEventRow              id of the row layout in it, or -1
	 * @param idEventWhen             id of the time text, or -1
	 * @param idEventType             id of the type text, or -1
	 * @param idEventInfo             id of the info text, or -1
	 * @param unusedResourceId1       not used, -1
	 * @param unusedResourceId2       not used, -1
	 * @param unusedResourceId3       not used, -1
	 * @param applicationNameResource string resource of the application name (not needed here)
	 * @param iconResource            drawable resource of the application icon (not needed here)
	 * @param splashActivityClass     splash screen activity (not needed here)
	 */
	protected void Init(int wxxProductNumber,
						IConfigurationStorage.ApplicationType applicationType,
						IConfigurationStorage.Platform platform,
						String applicationName,
						String callLogLabel,
						Class<?> mainActivityClass,
						int layoutEventRow,
						int idEventRow,
						int idEventWhen,
						int idEventType,
						int idEventInfo,
						int unusedResourceId1,
						int unusedResourceId2,
						int unusedResourceId3,
						int applicationNameResource,
						int iconResource,
						Class<?> splashActivityClass)
	{
		Log.d("MOBILEAPPLICATION", "[" + getClass().getName() + "] Init() -> type: " + applicationType + ", name: " + applicationName);

		mApplicationType = applicationType;
		mCallLogLabel = callLogLabel;

		mR_layout_eventrow = layoutEventRow;
		mR_id_event_row = idEventRow;
		mR_id_event_when = idEventWhen;
		mR_id_event_type = idEventType;
		mR_id_event_info = idEventInfo;

		Context context = this;

		// Built in dependency order: ContactEnrichment.create reads mPermissionControl, and the
		// user control reads the configuration control in its SetDependencies.
		mPermissionControl = new AppPermissionControl(context);
		mConfigurationControl = new AppConfigurationControl(context, applicationType, platform, applicationName);
		// Re-applies the stored LogCat, file and network trace choices (DebugSettings) from the start.
		Trace.getInstance().ToggleTrace();
		mContactsControl = new AppContactsControl(context, this);
		mToneControl = new AppToneControl(context);
		mPushControl = new AppPushControl();
		mRotationControl = new AppRotationControl(context);
		mContactEnrichment = ContactEnrichment.create(context);
		mConnectivityControl = new AppConnectivityControl(context);
		mMediaControl = new AppMediaControl(context);
		mPhoneDataControl = new AppPhoneDataControl(context, this);
		mPredictiveDataControl = new AppPhoneDataControl(context, this);
		mMessageDataControl = new AppPhoneDataControl(context, this);
		mTestControl = new AppTestControl(context);
		mUserControl = new AppUserControl(this, wxxProductNumber);
		mCommunicationControl = new AppCommunicationControl(context, callLogLabel);
		mVCCBControl = new AppVCCBControl(context);

		((AppConfigurationControl)mConfigurationControl).SetDependencies(mUserControl);
		mUserControl.SetDependencies(mCommunicationControl, mConfigurationControl, mConnectivityControl, mPushControl, mContactsControl, mPhoneDataControl);
		mConnectivityControl.SetDependencies(mCommunicationControl, mUserControl);
		mMediaControl.SetDependencies(mConnectivityControl);
		mPhoneDataControl.SetDependencies(mUserControl, mConfigurationControl, mContactsControl, mContactEnrichment);
		mPredictiveDataControl.SetDependencies(mUserControl, mConfigurationControl, mContactsControl, mContactEnrichment);
		mMessageDataControl.SetDependencies(mUserControl, mConfigurationControl, mContactsControl, mContactEnrichment);
		mCommunicationControl.SetDependencies(mToneControl, mUserControl, mConnectivityControl, CallLogResolver.instance, mConfigurationControl,
				mPhoneDataControl, mPredictiveDataControl, mMessageDataControl, mContactEnrichment, mPermissionControl);
	}

	/**
	 * Starts the helpers, the controls and the native core, then the push-token registration.
	 * Runs once; later calls, and calls after Stop, do nothing.
	 */
	public void Start()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			if (mStarted || mShutdown)
			{
				Log.d("MOBILEAPPLICATION", "[" + getClass().getName() + "] Start() -> skipped, started: " + mStarted + ", shutdown: " + mShutdown);
				return;
			}

			Log.d("MOBILEAPPLICATION", "[" + getClass().getName() + "] Start()");

			EventDbs.instance.Start(this);
			CallLogResolver.instance.Start(this);
			DeviceDefault.Instance().Start(this);
			AudioController.Instance().Start(this);

			mConnectivityControl.Start();
			mMediaControl.Start(this);
			mContactsControl.Start();
			// The enrichment thread must run before the data controls, whose Start signals it.
			mContactEnrichment.Start(this);
			mPhoneDataControl.Start(AppPhoneDataControl.DataControlView.Contacts);
			mPredictiveDataControl.Start(AppPhoneDataControl.DataControlView.Dialer);
			mMessageDataControl.Start(AppPhoneDataControl.DataControlView.Messages);

			mVCCBControl.Start(mCommunicationControl,     // ICallControl
							   mConnectivityControl,      // IConnections
							   mUserControl,              // IUserAlert
							   mConfigurationControl,     // IConfigurationStorage
							   mMediaControl,             // IMedia
							   mUserControl,              // IUserAccount
							   mCommunicationControl,     // IP2P
							   mChatReceiver,             // IChat
							   mChatStorage,              // IStorage
							   mCommunicationControl,     // ICharge
							   mCommunicationControl,     // IPhone2PhoneControl
							   mCommunicationControl,     // ISms
							   mCommunicationControl,     // ILocalAccess
							   mTestControl,              // ITest
							   mNotiboxMessageReceiver,   // INotiboxMessage
							   mPhoneDataControl);        // IPayment

			mStarted = true;

			EventDbs.instance.Add(EventDbs.EventType.Application, "Application started");
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		startNotificationRegistration();
	}

	/**
	 * Stops the controls and then the native core. Stopping the core ends the process a few
	 * seconds later (AppVCCBControl).
	 */
	public void Stop()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			if (mShutdown)
				return;

			Log.d("MOBILEAPPLICATION", "[" + getClass().getName() + "] Stop() -> started: " + mStarted);

			mShutdown = true;

			if (mStarted)
			{
				mStarted = false;

				EventDbs.instance.Add(EventDbs.EventType.Application, "Application stopping");

				// Each step on its own, so one failing control does not keep the others running.
				try { mMessageDataControl.Stop(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop message data control", t); }
				try { mPredictiveDataControl.Stop(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop predictive data control", t); }
				try { mPhoneDataControl.Stop(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop phone data control", t); }
				try { mContactEnrichment.Cancel(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop contact enrichment", t); }
				try { mContactsControl.Stop(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop contacts control", t); }
				try { mMediaControl.Stop(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop media control", t); }
				try { mConnectivityControl.Stop(); } catch (Throwable t) { Log.e("MOBILEAPPLICATION", "Stop connectivity control", t); }

				mVCCBControl.Stop();
			}
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public boolean IsStarted()
	{
		return mStarted;
	}

	public boolean isShutdown()
	{
		return mShutdown;
	}

	/**
	 * True while none of the application's activities is started (visible).
	 */
	public boolean IsOnBackground()
	{
		synchronized (this)
		{
			return mStartedActivities <= 0;
		}
	}

	/**
	 * Built on first use, so Analytics is not touched before something is reported.
	 */
	public synchronized AnalyticsTracker getDefaultTracker()
	{
		if (mTracker == null)
		{
			mTracker = new AnalyticsTracker(this);
		}
		return mTracker;
	}

	/**
	 * The advertising id: "", as this build has no advertising service.
	 */
	public String getAdvertisingId()
	{
		return "";
	}

	public IConfigurationStorage.ApplicationType getApplicationType()
	{
		return mApplicationType;
	}

	public String getCallLogLabel()
	{
		return mCallLogLabel;
	}

	/**
	 * No dynamic tester is built into this application, so a run never starts: the reason is
	 * recorded and false tells the caller to go on without it (AppTestControl then starts the
	 * native test itself).
	 *
	 * @param sReason  why the run is asked for
	 * @param handler  would be told the outcome of a started run; may be null
	 * @param bForce   run even when the application is not active
	 * @param sUrl     where a pushed test run would be loaded from; may be null
	 * @return true when a run was started and the handler will be called back
	 */
	public boolean StartDynamicTestRun(String sReason, IDynamicTesterHandler handler, boolean bForce, String sUrl)
	{
		Log.d("DYCOLO", "[" + getClass().getName() + "] StartDynamicTestRun() -> reason: " + sReason + ", force: " + bForce + ", url: " + sUrl + " -> not available");
		EventDbs.instance.Add(EventDbs.EventType.Application, "Dynamic test run not available: " + sReason);
		return false;
	}

	public void CancelDynamicTestRun()
	{
		Log.d("DYCOLO", "[" + getClass().getName() + "] CancelDynamicTestRun() -> no run active");
	}

	/*----------------------------------------------------------------------------------------------------------------------------------
	 *
	 * Vtp proxies, well-known servers and client settings handed over by the core for safekeeping
	 */

	private static final String VTP_PROXIES = "MobileVoipVtpProxies";
	private static final String VTP_WELLKNOWNS = "MobileVoipVtpWellKnowns";

	/**
	 * Appends the proxies stored by SaveProxies. False when none are stored.
	 */
	public boolean LoadProxies(List<Proxy> proxies)
	{
		MobileSettings.List listProxies = MobileSettingFactory.Create(VTP_PROXIES, this).GetList();
		int iLoaded = 0;
		while (listProxies.Contains("ip") && listProxies.Contains("svc") && listProxies.Contains("prt"))
		{
			proxies.add(new Proxy(listProxies.GetString("ip"), listProxies.GetString("svc"), listProxies.GetInt("prt")));
			iLoaded++;
			listProxies.Next();
		}
		return iLoaded > 0;
	}

	/**
	 * Replaces the stored proxies; null stores none.
	 */
	public void SaveProxies(Proxy[] proxies)
	{
		MobileSettings.List listProxies = MobileSettingFactory.Create(VTP_PROXIES, this).GetList();
		listProxies.Clear();
		if (proxies != null)
		{
			for (Proxy proxy : proxies)
			{
				if (proxy == null)
					continue;
				listProxies.Set("ip", proxy.getIPAddress());
				listProxies.Set("svc", proxy.getServiceName());
				listProxies.Set("prt", proxy.getPort());
				listProxies.Next();
			}
		}
	}

	/**
	 * Replaces the addresses stored for one service name; null stores none.
	 */
	public void SetWellKnownServerAddressList(String serviceName, Destination[] addressList)
	{
		MobileSettings.List listWellKnowns = MobileSettingFactory.GetCachedGroupSettings(VTP_WELLKNOWNS, serviceName, this).GetList();
		listWellKnowns.Clear();
		if (addressList != null)
		{
			for (Destination destination : addressList)
			{
				if (destination == null)
					continue;
				listWellKnowns.Set("ip", destination.getIpAddress());
				listWellKnowns.Set("prt", destination.getPort());
				listWellKnowns.Next();
			}
		}
	}

	/**
	 * A client setting from the server; stored with the other server-sent client settings in the
	 * phone-specific group, where the application reads them. As there, numbers are stored as int
	 * and "true"/"false" as 1/0, so the int getters find them; other text is stored as text.
	 */
	public void SetClientSetting(Setting setting)
	{
		if (setting == null || setting.getKey() == null)
			return;

		String sValue = (setting.getValue() != null) ? setting.getValue().trim() : "";
		if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("false"))
		{
			mConfigurationControl.SetSettingsPhoneSpecific(setting.getKey(), Boolean.parseBoolean(sValue) ? 1 : 0);
			return;
		}
		try
		{
			mConfigurationControl.SetSettingsPhoneSpecific(setting.getKey(), Integer.parseInt(sValue));
		}
		catch (NumberFormatException e)
		{
			mConfigurationControl.SetSettingsPhoneSpecific(setting.getKey(), setting.getValue());
		}
	}

	/*----------------------------------------------------------------------------------------------------------------------------------
	 *
	 * Helpers
	 */

	/**
	 * The push-token service gets a Firebase token and hands it to the core.
	 */
	private void startNotificationRegistration()
	{
		try
		{
			startService(new Intent(this, NotificationRegistration.class));
		}
		catch (Throwable t)
		{
			Log.e("MOBILEAPPLICATION", "[" + getClass().getName() + "] startNotificationRegistration() -> failed", t);
		}
	}

	/**
	 * Counts the started activities for IsOnBackground.
	 */
	private class ForegroundTracker implements ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			synchronized (MobileApplication.this)
			{
				mStartedActivities++;
			}
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			synchronized (MobileApplication.this)
			{
				if (mStartedActivities > 0)
					mStartedActivities--;
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}

	/**
	 * Notibox messages from the core go into the push-message store of the phone data control.
	 */
	private class NotiboxMessageReceiver implements INotiboxMessage
	{
		@Override
		public void INotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages)
		{
			Log.d("NOTIBOX", "[" + getClass().getName() + "] INotiboxMessagesResult() -> count: " + iNotiboxMessagesCount);
			if (arrNotiboxMessages == null || mPhoneDataControl == null)
				return;

			for (NotiboxMessage message : arrNotiboxMessages)
			{
				if (message != null)
					mPhoneDataControl.insertPushMessage(message);
			}
		}
	}

	/**
	 * The application has no chat screen: chat events from the core are only logged.
	 */
	private class ChatReceiver implements IChat
	{
		@Override
		public void IChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError)
		{
			Log.d("CHAT", "IChatMessageDeliveryFailed() -> ref: " + i64UniqueReference + ", error: " + eError + " " + sError);
		}

		@Override
		public void IChatMessageDelivering(long i64UniqueReference, UtcDate cDate)
		{
			Log.d("CHAT", "IChatMessageDelivering() -> ref: " + i64UniqueReference);
		}

		@Override
		public void IChatMessageDelivered(long i64UniqueReference, UtcDate cDate)
		{
			Log.d("CHAT", "IChatMessageDelivered() -> ref: " + i64UniqueReference);
		}

		@Override
		public void IChatMessageRead(long[] arrI64UniqueReference, UtcDate cDate)
		{
			Log.d("CHAT", "IChatMessageRead() -> count: " + (arrI64UniqueReference != null ? arrI64UniqueReference.length : 0));
		}

		@Override
		public void IChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedFirst)
		{
			Log.d("CHAT", "IChatMessage() -> queued: " + bQueued);
		}

		@Override
		public void IChatAllConversations(int iUserReference, Conversation[] arrConversations)
		{
			Log.d("CHAT", "IChatAllConversations() -> ref: " + iUserReference);
		}

		@Override
		public void IChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages)
		{
			Log.d("CHAT", "IChatMessagesResult() -> ref: " + iUserReference);
		}

		@Override
		public void IChatDeleteConverationResult(int iUserReference, boolean bSuccess)
		{
			Log.d("CHAT", "IChatDeleteConverationResult() -> ref: " + iUserReference + ", success: " + bSuccess);
		}

		@Override
		public void IChatDeleteMessageResult(int iUserReference, boolean bSuccess)
		{
			Log.d("CHAT", "IChatDeleteMessageResult() -> ref: " + iUserReference + ", success: " + bSuccess);
		}

		@Override
		public void IChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount)
		{
			Log.d("CHAT", "IChatGetUnreadMessageCountResult() -> ref: " + iUserReference + ", count: " + iCount);
		}
	}

	/**
	 * The application keeps no chat messages. Every request of the core is answered at once, so
	 * none waits: reads find nothing, writes fail.
	 */
	private class ChatStorage implements IStorage
	{
		@Override
		public void IStorageGetAllConversations(int iSystemReference, String sUserName)
		{
			Storage.getInstance().GetAllConversationsResult(iSystemReference, Storage.Result.Ok.getId(), new Conversation[0]);
		}

		@Override
		public void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty)
		{
			Storage.getInstance().DeleteConversationResult(iSystemReference, Storage.Result.NotFound.getId());
		}

		@Override
		public void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference)
		{
			Storage.getInstance().GetMessageResult(iSystemReference, Storage.Result.NotFound.getId(), null, null);
		}

		@Override
		public void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty)
		{
			Storage.getInstance().GetMessagesResult(iSystemReference, Storage.Result.Ok.getId(), new MessageInfo[0], new MessageData[0]);
		}

		@Override
		public void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo mesInfo, MessageData mesData)
		{
			Storage.getInstance().InsertMessageResult(iSystemReference, Storage.Result.Error.getId());
		}

		@Override
		public void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] arrI64MessageReference, int eStatus, UtcDate cDate, int iError, String sErrorDescription)
		{
			Storage.getInstance().UpdateMessageStatusResult(iSystemReference, Storage.Result.NotFound.getId());
		}

		@Override
		public void IStorageDeleteMessage(int iSystemReference, String sUserName, long i64MessageReference)
		{
			Storage.getInstance().DeleteMessageResult(iSystemReference, Storage.Result.NotFound.getId());
		}

		@Override
		public void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName)
		{
			Storage.getInstance().GetUnreadMessageCountResult(iSystemReference, Storage.Result.Ok.getId(), 0);
		}

		@Override
		public void IStorageCancel(int iSystemReference)
		{
		}
	}
}
