/*
 * Runs start and stop work against TwsPlatform right away once it is initialized, or queues it
 * until a local PLATFORM_READY broadcast arrives. The constructor chooses a path: take the
 * platform instance now, or register platformReadyReceiver. The receiver sets platform, hands each
 * queued task to the activity's UI thread, clears the queue and unregisters itself in finally.
 * After that, runOrQueue runs tasks directly on the calling thread.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.attrs.TwsPlatform;

import atws.app.TwsApp;

import utils.CommonUtils2;

import java.util.LinkedList;
import java.util.List;

/**
 * Defers some logic until TwsPlatform will be initialized.
 */
public class PlatformReadyTasks {

    /**
     * Holds the Runnables passed to runOrQueue while platform is still null; it is cleared after
     * the ready broadcast is handled.
     */
    public volatile List pendingTasks = new LinkedList<>();
    public TwsPlatform platform;
    public final Activity activity;

    public PlatformReadyTasks(Activity _activity) {
        activity = _activity;

        // ACTIVITY-LEVEL STARTUP CODE
        if (TwsPlatform.isInitialized()) {
            platform = TwsPlatform.getInstance();
        } else {
            Log.i("aTws", "********* Starting activity before system init done********");
            // register a receiver to listen to a broadcast triggered by the platform
            // when it has finished its startup code
            LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(
                    platformReadyReceiver,
                    new IntentFilter("atws.app.service.PLATFORM_READY"));
        }
    }

    public final Runnable stopTask = new Runnable() {
        public void run() {
            // Dereferences platform, so it is reached only through runOrQueue after platform is
            // set.
            platform.onPause();
        }
    };

    public final Runnable startTask = new Runnable() {
        public void run() {
            // Same condition as stopTask: reached only once platform is non-null.
            platform.onResume();
        }
    };

    public BroadcastReceiver platformReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                platform = TwsPlatform.getInstance();
                // platform is assigned before the action is checked. Queued tasks run only for the
                // matching action, but the receiver is unregistered in either case.
                if ("atws.app.service.PLATFORM_READY".equals(intent.getAction())) {
                    for (Object pendingTask : pendingTasks) {
                        // runOnUiThread runs the task at once when already on the UI thread;
                        // otherwise it posts the task.
                        activity.runOnUiThread((Runnable) pendingTask);
                    }
                    pendingTasks.clear();

                    CommonUtils2.logWithFlag(activity.getClass().getSimpleName() + " on service ready received", true);
                }
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause("Error while processing on onBind task", e);
            } finally {
                LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(platformReadyReceiver);
            }
        }
    };

    /**
     * The task runs synchronously when platform is set; otherwise it waits in pendingTasks until
     * the ready broadcast arrives.
     */
    public void runOrQueue(Runnable task) {
        if (platform != null) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public TwsPlatform getPlatform() {
        return platform;
    }

    public void queueStart() {
        runOrQueue(startTask);
    }

    public void queueStop() {
        runOrQueue(stopTask);
    }
}
