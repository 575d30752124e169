/*
 * Runs the Android runtime-permission flow for storage and notifications, keeping its state in
 * static fields shared by every caller. A request first checks whether the permissions are already
 * held. If they are not, it either shows the app's rationale dialog (ids 189 and 204, built by
 * createPermissionDialog) or asks the system directly. Closing a rationale dialog, by OK or by
 * cancel, marks it dismissed and runs the request again, which then goes straight to the system
 * prompt. The grant checks read the permission and result arrays of a system permission result.
 */
package atws.shared.util;

import resources.StringResources;

import app.logging.Logger;
import app.push.PushRegistrationManager;
import app.resources.StringIds;
import utils.PrefixedLogger2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

public abstract class PermissionsManager {

    public static final Logger LOG = new PrefixedLogger2("PermissionsManager");
    /**
     * Once a dismissed flag is set, its predicate turns false, so later requests skip that
     * rationale dialog; the blocked flag makes notification requests only check the permission.
     */
    public static boolean storageDialogDismissed = false;
    public static boolean notificationsDialogDismissed = false;
    public static boolean notificationsPermissionBlocked = false;

    /**
     * This must be declared before the request-code fields, because static initializers run in
     * order and it would otherwise be null; each nextRequestCode call adds 10, giving initial 10,
     * secondary 20, storage 30 and notifications 40.
     */
    public static final AtomicInteger requestCodeCounter = new AtomicInteger();
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] notificationsPermissions = {Manifest.permission.POST_NOTIFICATIONS};
    public static final int requestCodeInitial = nextRequestCode();
    public static final int requestCodeSecondary = nextRequestCode();
    public static final int requestCodeStorage = nextRequestCode();
    public static final int requestCodeNotifications = nextRequestCode();
    /**
     * Same value as requestCodeNotifications, which is 40.
     */
    public static final int NOTIFICATION_PERMISSION_REQUEST_CODE = requestCodeNotifications;

    /**
     * From Android 11 (API R) on, storage is never requested and false is returned; below that,
     * dialog 189 may be shown first until it has been dismissed.
     */
    public static boolean requestStoragePermissionsIfNeeded(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? false
                : requestPermissionsIfNeeded(activity, requestCodeStorage, storagePermissions, 189, PermissionsManager::shouldShowStorageDialog);
    }

    public static boolean requestNotificationsPermissionIfNeeded(Activity activity) {
        // Without Play Services, or once blocked, nothing is requested and the result is just
        // whether the permission is already held.
        if (!PushRegistrationManager.isPlayServicesAvailable() || notificationsPermissionBlocked) {
            return hasNotificationsPermission(activity);
        }
        // The predicates ignore their argument, so test(null) only reads the dismissed flag.
        Predicate predicate = PermissionsManager::shouldShowNotificationsDialog;
        // Once no rationale can be shown, later calls only check the permission
        if (!predicate.test(null) || !shouldShowRationale(activity, notificationsPermissions)) {
            notificationsPermissionBlocked = true;
        }
        // This still runs when the flag was just set, so the current attempt still starts a dialog
        // or the system prompt. For example, after the dialog is dismissed the predicate is false,
        // blocked becomes true, and the call goes straight to ActivityCompat.requestPermissions.
        return requestPermissionsIfNeeded(activity, requestCodeNotifications, notificationsPermissions, 204, predicate);
    }

    /**
     * Returns false only when every permission is already held. Otherwise it returns true after
     * starting the rationale dialog, when the predicate passes and any permission wants a
     * rationale, or else the system request with requestCode; the answer to that request comes
     * back later through the activity's permission-result callback.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity, int requestCode, String[] permissions, int dialogId, Predicate predicate) {
        if (hasPermissions(activity, permissions)) {
            return false;
        } else if (predicate.test(null) && shouldShowRationale(activity, permissions)) {
            activity.showDialog(dialogId);
            LOG.log(".requestStoragePermissionsIfNeeded permissions rationale dialog shown for permissions: " + joinPermissions(permissions));
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            LOG.log(".requestStoragePermissionsIfNeeded permissions " + joinPermissions(permissions) + "requested");
        }
        return true;
    }

    /**
     * True if at least one permission wants a rationale; an empty array gives false.
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowStorageDialog(Object o) {
        return !storageDialogDismissed;
    }

    public static void setStorageDialogDismissed(boolean storageDialogDismissed) {
        PermissionsManager.storageDialogDismissed = storageDialogDismissed;
    }

    public static boolean hasNotificationsPermission(Context activity) {
        return hasPermissions(activity, notificationsPermissions);
    }

    public static boolean checkNotificationsGranted(String[] permissions, int[] grantResults) {
        return arePermissionsGranted(notificationsPermissions, permissions, grantResults);
    }

    /** The notification permission was granted in this result. */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults) {
        return checkNotificationsGranted(permissions, grantResults);
    }

    /** Notifications not allowed by the user count as a blocked notification permission. */
    public static void setNotificationsAllowed(boolean allowed) {
        notificationsPermissionBlocked = !allowed;
    }

    /**
     * Every permission must be granted; an empty array gives true.
     */
    public static boolean hasPermissions(Context activity, String[] requiredPermissions) {
        for (String requiredPermission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(activity, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds each required permission's position in the result, so permissions and grantResults
     * must line up index for index. Example: required {POST_NOTIFICATIONS}, permissions
     * {READ_CONTACTS, POST_NOTIFICATIONS}, grantResults {0, -1}; index 1 holds -1 (denied), so the
     * result is false. A required permission missing from the result also gives false.
     */
    public static boolean arePermissionsGranted(String[] requiredPermissions, String[] permissions, int[] grantResults) {
        List<String> permissionsList = Arrays.asList(permissions);
        for (String requiredPermission : requiredPermissions) {
            int idx = permissionsList.indexOf(requiredPermission);
            if (idx == -1) {
                return false;
            } else {
                int grantResult = grantResults[idx];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isStorageGranted(String[] permissions, int[] grantResults) {
        // On API R and up storage is never requested, so it counts as granted whatever the arrays
        // hold.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || arePermissionsGranted(storagePermissions, permissions, grantResults);
    }

    public static void setNotificationsDialogDismissed(boolean notificationsDialogDismissed) {
        PermissionsManager.notificationsDialogDismissed = notificationsDialogDismissed;
    }

    /**
     * Returns null for an unknown id, for 189 on API R and up, and for 204 below Android 13
     * (TIRAMISU). OK and cancel both run the matching dismiss method, so either way the flow goes
     * on to the system prompt.
     */
    public static Dialog createPermissionDialog(int dialogId, Activity activity) {
        switch (dialogId) {
            case 189:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    Runnable onNext = () -> dismissStorageDialog(activity);
                    return BaseUIUtil.createAlertDialogBuilder(activity)
                            .setTitle(StringResources.getString(StringIds.storage_permission_title))
                            .setMessage(StringResources.getStringWithArgument(StringIds.storage_permission_message, "${mobileTws}"))
                            .setPositiveButton(StringIds.Ok, (dialogInterface1, i) -> runStorageDialogAction(onNext, dialogInterface1, i))
                            .setOnCancelListener(dialogInterface -> runStorageDialogCancel(onNext, dialogInterface))
                            .create();
                }
                break;

            case 204:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Runnable onNext = () -> dismissNotificationsDialog(activity);
                    return BaseUIUtil.createAlertDialogBuilder(activity)
                            .setTitle(StringResources.getString(StringIds.notification_permission_title))
                            .setMessage(StringResources.getString(StringIds.notification_permission_message))
                            .setPositiveButton(StringIds.Ok, (dialogInterface1, i) -> runNotificationsDialogAction(onNext, dialogInterface1, i))
                            .setOnCancelListener(dialogInterface -> runNotificationsDialogCancel(onNext, dialogInterface))
                            .create();
                }
                break;

            default:
                break;
        }

        return null;
    }

    /**
     * The flag is set before the new request, so shouldShowStorageDialog is false and the system
     * prompt is used instead of reopening this dialog. removeDialog then drops the activity's
     * cached dialog, so the next showDialog builds a fresh one.
     */
    public static void dismissStorageDialog(Activity activity) {
        storageDialogDismissed = true;
        requestStoragePermissionsIfNeeded(activity);
        activity.removeDialog(189);
    }

    /**
     * Both listeners ignore the dialog and the button, so cancel and OK lead to the same step.
     */
    public static void runStorageDialogCancel(Runnable next, DialogInterface dialogInterface) {
        next.run();
    }

    public static void runStorageDialogAction(Runnable next, DialogInterface dialogInterface, int i) {
        next.run();
    }

    /**
     * Same order as dismissStorageDialog; here the repeated request also sets
     * notificationsPermissionBlocked, so afterwards notification requests only check the
     * permission.
     */
    public static void dismissNotificationsDialog(Activity activity) {
        notificationsDialogDismissed = true;
        requestNotificationsPermissionIfNeeded(activity);
        activity.removeDialog(204);
    }

    public static void runNotificationsDialogCancel(Runnable next, DialogInterface dialogInterface) {
        next.run();
    }

    public static void runNotificationsDialogAction(Runnable next, DialogInterface dialogInterface, int i) {
        next.run();
    }

    public static boolean shouldShowNotificationsDialog(Object o) {
        return !notificationsDialogDismissed;
    }

    /**
     * Joins the names with commas and drops the trailing one: {A, B} gives "A,B", and an empty
     * array gives an empty string.
     */
    public static String joinPermissions(String[] permissions) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            sb.append(permission).append(",");
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public static int nextRequestCode() {
        return requestCodeCounter.addAndGet(10);
    }

}
