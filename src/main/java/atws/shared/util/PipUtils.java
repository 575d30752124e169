/*
 * Manages the app's picture-in-picture video through its list of app tasks. findAppTask is the
 * shared lookup: it returns the first task from ActivityManager.getAppTasks that a RowFilter
 * accepts. It returns null when picture-in-picture is unsupported, so closing or moving tasks then
 * does nothing. Tasks are matched by whether the short string of their base activity contains a
 * class name. The pipModeActive flag is only stored here and changes only through
 * setPipModeActive.
 */
package atws.shared.util;

import app.logging.Logger;
import app.nav.AppFacade;
import utils.PrefixedLogger2;
import utils.SimulationFlag;

import atws.shared.ui.table.RowFilter;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public abstract class PipUtils {

    public static final Logger LOG = new PrefixedLogger2("PipUtils");

    public static boolean pipModeActive = false;

    public static final SimulationFlag videoPipLogger = new SimulationFlag("Video PIP");

    /**
     * The device must report the picture-in-picture system feature; if it does, the Video PIP
     * simulation flag decides, and it counts as on when unset.
     */
    public static boolean isPictureInPictureSupported() {
        boolean available = AppFacade.getPlatformAccess().getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        if (!available) {
            return false;
        }
        return videoPipLogger.isOnOrDefault(true);
    }

    /**
     * Compares exact class names, so a subclass of the main activity gives false.
     */
    public static boolean isCurrentActivity(Context context) {
        String mainActivityCls = AppFacade.getInstance().getMainActivityClass().getName();
        return mainActivityCls.equals(context.getClass().getName());
    }

    public static boolean isPipModeActive() {
        return pipModeActive;
    }

    public static void closeTaskOfActivity(Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new RowFilter() {
            public boolean isTaskOfActivity(ActivityManager.AppTask appTask) {
                ComponentName cn = appTask.getTaskInfo().baseActivity;
                // A task without a base activity never matches.
                return cn != null && cn.toShortString().contains(activityClass.getName());
            }

            @Override
            public boolean accept(Object o) {
                return isTaskOfActivity((ActivityManager.AppTask) o);
            }
        });
        if (appTask != null) {
            appTask.finishAndRemoveTask();
        }
    }

    /** Closes the task of the video that plays picture-in-picture. */
    public static void closePip() {
        closeTaskOfActivity(AppFacade.getClassProvider().getVideoClass());
    }

    public static boolean isMainActivityTask(ActivityManager.AppTask appTask) {
        ComponentName cn = appTask.getTaskInfo().baseActivity;
        return cn != null && cn.toShortString().contains(AppFacade.getInstance().getMainActivityClass().getName());
    }

    /**
     * Takes the first match in the order getAppTasks returns; gives null when nothing matches.
     */
    public static ActivityManager.AppTask findAppTask(RowFilter filter) {
        if (!isPictureInPictureSupported()) {
            return null;
        }

        ActivityManager am = (ActivityManager) AppFacade.getPlatformAccess().getContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.AppTask appTask = null;

        List<ActivityManager.AppTask> taskList = am.getAppTasks();
        for (int i = 0; i < taskList.size(); i++) {
            ActivityManager.AppTask task = taskList.get(i);
            if (filter.accept(task)) {
                appTask = task;
                break;
            }
        }

        return appTask;
    }

    /**
     * Brings to the front the first task whose base activity is not activityClass.
     */
    public static void moveOtherTaskToFront(Class activityClass) {
        ActivityManager.AppTask appTask = findAppTask(new RowFilter() {
            public boolean isOtherTask(ActivityManager.AppTask appTask) {
                ComponentName cn = appTask.getTaskInfo().baseActivity;
                return cn != null && !cn.toShortString().contains(activityClass.getName());
            }

            @Override
            public boolean accept(Object o) {
                return isOtherTask((ActivityManager.AppTask) o);
            }
        });
        if (appTask != null) {
            moveTaskToFront(appTask);
        }
    }

    /**
     * moveToFront can throw inside the platform; the error is logged with the API level and
     * swallowed, so callers carry on.
     */
    public static void moveTaskToFront(ActivityManager.AppTask task) {
        try {
            task.moveToFront();
        }  catch (Exception e) {
            LOG.err(".moveToFront(), AppTask#moveToFront() internal exception occurred, android API level: " + Build.VERSION.SDK_INT, e);
        }
    }

    public static void bringMainTaskToFront() {
        ActivityManager.AppTask appTask = findAppTask(task ->  isMainActivityTask(((ActivityManager.AppTask) task)));
        if (appTask != null) {
            moveTaskToFront(appTask);
        }
    }

    public static void setPipModeActive(boolean active) {
        PipUtils.pipModeActive = active;
    }
}
