/*
 * Bound and started service that does no work of its own. Binding returns a binder whose
 * getService hands back this running service, and START_STICKY asks the system to restart it after
 * it is killed.
 */
package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ActiveCallService extends Service {
    private final IBinder m_cBinder = new ActiveCallBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return m_cBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public class ActiveCallBinder extends Binder {
        public ActiveCallService getService(){
            return ActiveCallService.this;
        }
    }
}
