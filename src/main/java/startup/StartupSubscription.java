/*
 * Tracks startup loading for StartupActivity2 and moves it from state 1 to state 2 once two
 * conditions meet: a two-second delay on the main looper has elapsed, and the platform-ready
 * broadcast has arrived or the platform was already initialized at construction. The delay task
 * and the receiver both call checkPostLoading, so whichever comes second starts
 * TwsPlatform.postInit on the worker subsystem. State 2 is then set back on the main thread and
 * passed to the attached activity.
 */
package startup;

import app.attrs.TwsPlatform;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.WorkerSubsystem;

import utils.CommonUtils2;

public class StartupSubscription extends BaseSubscription {

    public final Handler m_mainHandler;
    public final Runnable m_delayTask = new Runnable() {
        @Override
        public void run() {
            m_delayElapsed = true;
            checkPostLoading();
        }
    };

    /**
     * 0 until construction ends, 1 while loading, 2 after postInit; read by the activity on resume
     * and by its back handling.
     */
    public int m_state = 0;
    public boolean m_delayElapsed;
    /**
     * Serves as the platform-ready flag: set when the broadcast arrives or when the platform was
     * already initialized.
     */
    public boolean m_receiverUnregistered;
    public BroadcastReceiver m_platformReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("atws.app.service.PLATFORM_READY".equals(intent.getAction())) {
                unregisterPlatformReceiver();
                checkPostLoading();
            }
        }
    };

    public StartupSubscription(BaseSubscription.SubscriptionKey callbacks) {
        super(callbacks);
        // With the platform already up, the receiver is dropped and only the readiness flag is
        // set; nulling it first makes unregisterPlatformReceiver skip the unregister call.
        if (TwsPlatform.isInitialized()) {
            m_platformReadyReceiver = null;
            unregisterPlatformReceiver();
        } else {
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(m_platformReadyReceiver, new IntentFilter("atws.app.service.PLATFORM_READY"));
        }

        m_mainHandler = new Handler(Looper.getMainLooper());
        // Both the delay task and the local broadcast arrive on the main thread, so
        // checkPostLoading runs on one thread and the second event is the one that finds both
        // flags set.
        m_mainHandler.postDelayed(m_delayTask, 2000);

        m_state = 1;
    }

    @Override
    public String getSubscriptionName() {
        return "StartupSubscription";
    }

    @Override
    public SurvivalLevel getSurvivalLevel() {
        return SurvivalLevel.KEEP_FOREVER;
    }

    @Override
    public void handleActivityReady(Activity activity) {
        onActivityReady((StartupActivity2) activity);
    }

    @Override
    public void attachActivity(Activity activity) {
        onActivityAttached((StartupActivity2) activity);
    }

    @Override
    public void onSubscribe() {
    }

    @Override
    public void onUnsubscribe() {
    }

    public void onActivityReady(StartupActivity2 activity) {
    }

    public void onActivityAttached(StartupActivity2 activity) {
    }

    private void notifyActivityState() {
        // With no activity attached the change is not pushed; the activity picks it up from
        // getState2 on its next resume.
        StartupActivity2 activity = (StartupActivity2) getActivity();
        if (activity != null) {
            activity.onSubscriptionState(m_state);
        }
    }

    private void unregisterPlatformReceiver() {
        m_receiverUnregistered = true;
        if (m_platformReadyReceiver != null) {
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(m_platformReadyReceiver);
        }
    }

    private void checkPostLoading() {
        // If the worker subsystem is missing, only a warning is logged and the state stays 1,
        // since nothing here calls checkPostLoading again.
        if ((m_receiverUnregistered) && m_delayElapsed) {
            WorkerSubsystem subsystem = WorkerSubsystem.getInstance();
            if (subsystem != null) {
                subsystem.post(new Runnable() {
                    @Override
                    public void run() {
                        TwsPlatform.requireInstance().postInit();
                        // The state change and the activity notice are posted back to the main
                        // handler, so they happen on the UI thread after postInit returns.
                        m_mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                m_state = 2;
                                notifyActivityState();
                            }
                        });
                    }
                });
            } else {
                CommonUtils2.logWarning("StartupSubscription.performPostLoading-> worker is null");
            }
        }
    }

    public int getState2() {
        return m_state;
    }
}
