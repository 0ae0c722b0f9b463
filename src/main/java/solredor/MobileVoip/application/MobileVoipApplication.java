package solredor.MobileVoip.application;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

import shared.MobileVoip.MobileApplication;

/**
 * Application class that picks the application type from the app name and owns the binding to
 * ActiveCallService, guarded by the shared CLock.
 */
public class MobileVoipApplication extends MobileApplication 
{
   public MobileVoipApplication()
   {
      Log.d("MOBILEVOIPAPPLICATION", "[" + getClass().getName() + "] Constructing MobileVoipApplication");
   }

   /**
    * Debug builds append " (Dbg)". A name such as "SipGo" becomes "SipGo (Dbg)" and still matches
    * the prefix checks in init, since those test only the start.
    */
   public String getApplicationName()
   {
      String applicationName = getResources().getString(R.string.app_name);
      if (BuildConfig.DEBUG)
      {
         applicationName += " (Dbg)";
      }
      
      return applicationName;
   }

   /**
    * The prefix match ignores case and the first matching prefix wins. A null name, or one
    * matching none of the prefixes, keeps the MobileVoip default. The same name is passed to Init
    * twice.
    */
   protected void init()
   {
      // check for the application type
      IConfigurationStorage.ApplicationType applicationType = IConfigurationStorage.ApplicationType.MobileVoip;
      String applicationName = getApplicationName();
      if (applicationName != null)
      {
         if (applicationName.toLowerCase().startsWith("sipgo"))
         {
            applicationType = IConfigurationStorage.ApplicationType.SipGo;
         }
         else if (applicationName.toLowerCase().startsWith("yourdialer"))
         {
            applicationType = IConfigurationStorage.ApplicationType.YourDialer;
         }
         else if (applicationName.toLowerCase().startsWith("softdialer"))
         {
            applicationType = IConfigurationStorage.ApplicationType.SoftDialer;
         }
         else if (applicationName.toLowerCase().startsWith("mobicalls"))
         {
            applicationType = IConfigurationStorage.ApplicationType.MobiCalls;
         }
         else if (applicationName.toLowerCase().startsWith("callmi"))
         {
            applicationType = IConfigurationStorage.ApplicationType.Callmi;
         }
      }

      Log.d("MV_APPLICATION", "[" + getClass().getName() + "] init()");
      
      // initialize
      Init(0, applicationType, IConfigurationStorage.Platform.platformAndroid, applicationName, applicationName, MainActivity.class,
              -1, -1, -1, -1, -1, -1, -1, -1, R.string.app_name, R.drawable.icon, SplashScreenActivity.class);
   }
   
   /**
    * The two notification ids must stay distinct so that an active call and an active callback can
    * be shown and cancelled separately.
    */
   public static final int NOTIFICATION_ACTIVE_CALL = 1;
   public static final int NOTIFICATION_ACTIVE_CALLBACK = 2;
   
   private ActiveCallService m_cBoundService;
   private boolean m_bIsBound = false;
   
   /**
    * m_bIsBound is not set here. It turns true only later, in onServiceConnected, once the system
    * delivers the binder.
    */
   public void bindService()
   {
      CLock.getInstance().myLock();
      Debug.EnterFunction();
      try
      {
         if (m_bIsBound == false)
         {
            Log.v("APPLICATION", "Bind service");
            bindService(new Intent(this, ActiveCallService.class), m_cConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            Log.e("APPLICATION", "Service already bound");
         }
      }
      finally
      {
         // Both steps run in finally, so the global lock is released even when binding throws.
         Debug.ExitFunction();
         CLock.getInstance().myUnlock();
      }
   }
   
   /**
    * isServiceBound also clears the flag when the service reference is null, so unbinding is
    * skipped once the reference has been lost.
    */
   public void unbindService()
   {
      CLock.getInstance().myLock();
      Debug.EnterFunction();
      try
      {
         Log.v("APPLICATION", "Unbind service");
         if (isServiceBound())
         {
            unbindService(m_cConnection);
            m_bIsBound = false;
         }
      }
      finally
      {
         Debug.ExitFunction();
         CLock.getInstance().myUnlock();
      }
   }
   
   private ServiceConnection m_cConnection = new ServiceConnection() 
   {
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
         CLock.getInstance().myLock();
         Debug.EnterFunction();
         try
         {
            // After shutdown the binding is released at once, the flag stays false and no call is started.
            if (!isShutdown())
            {
               // This is called when the connection with the service has been established, giving us the service object we can use to
               // interact with the service.  Because we have bound to a explicit service that we know is running in our
               // own process, we can cast its IBinder to a concrete class and directly access it.
               ActiveCallService.ActiveCallBinder binder = (ActiveCallService.ActiveCallBinder)service;
               m_cBoundService = binder.getService();
               m_bIsBound = true;
               // The call starts only after the service reference and flag are stored, so call
               // code can rely on getService() and isServiceBound().
               CallActivity.mActivity.StartCall();
            }
            else
            {
               MobileVoipApplication.this.unbindService(m_cConnection);
            }
         }
         finally
         {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
         }
      }

      // Both fields are cleared together so isServiceBound() reports false from now on.
      public void onServiceDisconnected(ComponentName className) 
      {
         CLock.getInstance().myLock();
         Debug.EnterFunction();
         try
         {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.  Because it 
            // is running in our same process, we should never see this happen.
            m_cBoundService = null;
            m_bIsBound = false;
         }
         finally
         {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
         }
      }
   };

   /**
    * Null before the first connection, after a disconnect, or when the connection arrived after
    * shutdown.
    */
   public ActiveCallService getService()
   {
      return m_cBoundService;
   }
   
   /**
    * This has a side effect: a null service reference forces the stored flag back to false.
    */
   public boolean isServiceBound()
   {
      // sometime connected service stop working (possible by OS)
      if (m_cBoundService == null) 
         m_bIsBound = false;
      
      return m_bIsBound;
   }
}
