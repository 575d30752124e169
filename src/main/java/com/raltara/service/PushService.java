package com.raltara.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.connection.connect.ConnectionInfo;

/**
 * The push service: keeps the push socket (AccountRelatedData) to the push farm open while the
 * app wants push messages, and passes push data to the app (delegate) and the bound listener.
 */
public abstract class PushService extends Service {

    public final LocalBinder binder = new LocalBinder();
    public volatile PushListener listener;
    public volatile AccountRelatedData session;

    /** The app side of the service. */
    public abstract PushServiceDelegate getDelegate();

    /** Binder of the app's process: gives the service itself. */
    public class LocalBinder extends Binder {
        public PushService getService() {
            return PushService.this;
        }
    }

    public void setListener(PushListener listener) {
        this.listener = listener;
    }

    public PushListener getListener() {
        return listener;
    }

    public AccountRelatedData getSession() {
        return session;
    }

    @Override
    public IBinder onBind(Intent intent) {
        connect();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Opens the push socket unless a session runs: the farm and the logon parameters come from
     * the delegate; without them nothing is opened.
     */
    public synchronized void connect() {
        AccountRelatedData current = session;
        if (current != null && !current.closing) {
            return;
        }
        PushServiceDelegate delegate = getDelegate();
        if (delegate == null) {
            onStatus("no push delegate");
            return;
        }
        ConnectionInfo info = delegate.getConnectionInfo();
        ConnectParams params = delegate.getConnectParams();
        if (info == null) {
            onStatus("no push farm configured");
            return;
        }
        if (params == null || params.getAuthToken() == null) {
            onStatus("no push token");
            return;
        }
        if (params.getSuppressedUntil() > System.currentTimeMillis()) {
            onStatus("connect suppressed: " + params);
            return;
        }
        AccountRelatedData s = new AccountRelatedData(this, params, info);
        session = s;
        s.connect();
    }

    public synchronized void disconnect() {
        AccountRelatedData s = session;
        session = null;
        if (s != null) {
            s.disconnect("push service stopped");
        }
    }

    public void onPushData(String data) {
        PushServiceDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onPushData(data);
        }
        PushListener l = listener;
        if (l != null) {
            l.onPushData(data);
        }
    }

    public void onStatus(String status) {
        PushListener l = listener;
        if (l != null) {
            l.onPushStatus(status);
        }
    }
}
