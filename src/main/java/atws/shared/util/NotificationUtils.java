/*
 * Builds and posts system notifications on the "default" channel and tracks promotion
 * notifications so they can be withdrawn together. The show methods fill in icons and resource
 * strings and end in dispatchNotification, which wraps the intent in an immutable PendingIntent
 * and calls postNotification. postNotification replaces any notification with the same tag and id
 * and adds a group summary when a group key is given. postPromotionNotification records each push
 * type in pendingPromotionIds, and cancelPromotions later drains that set.
 */
package atws.shared.util;

import resources.StringResources;

import app.logging.StringUtils;

import app.nav.AppFacade;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import atws.shared.app.AppStartupParamsMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import utils.CommonUtils2;

public abstract class NotificationUtils {
    /**
     * Push types of promotions posted since the last cancelPromotions; being a set, reposting a
     * type keeps one entry.
     */
    public static final Set pendingPromotionIds = new HashSet<>();

    public static NotificationCompat.Builder createNotificationBuilder(Application app) {
        return new NotificationCompat.Builder(app, "default");
    }

    public static void cancelPromotions() {
        NotificationManager notificationmanager =
                (NotificationManager) AppFacade.getPlatformAccess().getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Object id : pendingPromotionIds) {
            if (CommonUtils2.isLogEnabled()) {
                CommonUtils2.logDebug(String.format("NotificationUtils.cancelPromotion->%s", id));
            }
            // Matches how promotions are posted: tag "PROMOTION" and the push type's hashCode as
            // the id.
            notificationmanager.cancel("PROMOTION", id.hashCode());
        }
        pendingPromotionIds.clear();
    }

    public static void showDebugNotification(String strKey, String strTitle, String strBody) {
        Application app = AppFacade.getPlatformAccess().getApplication();
        // Passes "debug" as the id, so all debug notifications share one PendingIntent request
        // code, while strKey keeps them apart as separate notifications.
        showNotificationWithKey(app, new Intent(), strKey, "debug", NotificationIconIds.getDefaultIconId(), strTitle, strBody, "debug");
    }

    public static void showNotificationWithResText(Application app, Intent intent, String strKey, String strId, int titleId, int bodyId, String notificationName) {
        showNotificationWithResTitle(app, intent, strKey, strId, titleId, StringResources.getString(bodyId), notificationName);
    }

    public static void showNotificationWithKey(Application app, Intent intent, String strKey, String strId, int iconId, String strTitle, String strBody, String notificationName) {
        dispatchNotification(app, intent, "KEY", strKey, strId, iconId, strTitle, strBody, notificationName, null);
    }

    public static void showNotificationWithExtras(Application app, Intent intent, String strKey, String strId, int iconId, String strTitle, String strBody, String notificationName, String group) {
        dispatchNotification(app, intent, "KEY", strKey, strId, iconId, strTitle, strBody, notificationName, group);
    }

    /**
     * strKey.hashCode() becomes the notification id under the notificationType tag,
     * strId.hashCode() is only the PendingIntent request code, and the last argument is the group
     * key. Two calls with the same type and key replace each other, e.g. two promotions with the
     * same push type show as one.
     */
    public static void dispatchNotification(Application app, Intent intent, String notificationType, String strKey, String strId, int tickerId, String strTitle, String strBody, String notificationName, String extra2) {
        Set mySet = intent.getExtras() == null ? null : intent.getExtras().keySet();
        ArrayList myArray = mySet == null ? null : new ArrayList(mySet);
        AppLogger.logInfo(notificationName + " intent.extras.keys=" + myArray);
        int notificationId = strId.hashCode();
        // Changes the caller's intent in place: SINGLE_TOP brings back an existing top activity
        // instead of stacking a copy, and ACTION_MAIN is set for every notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        // With FLAG_IMMUTABLE and no update flag, an existing PendingIntent with the same request
        // code and an equal intent (extras not compared) is reused as it is.
        PendingIntent contentIntent = PendingIntent.getActivity(app, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
        postNotification(app, notificationType, strKey.hashCode(), tickerId, strTitle, strBody, contentIntent, extra2);
    }

    public static void showNotificationWithResTitle(Application app, Intent intent, String strKey, String strId, int titleId, String strBody, String notificationName) {
        showNotificationWithDefaultIcon(app, intent, strKey, strId, StringResources.getString(titleId), strBody, notificationName);
    }

    public static void showNotificationWithDefaultIcon(Application app, Intent intent, String strKey, String strId, String strTitle, String strBody, final String notificationName) {
        showNotificationWithKey(app, intent, strKey, strId, NotificationIconIds.getAppIconId(), strTitle, strBody, notificationName);
    }

    public static void postNotification(Application app, String tag, int id, int iconId, String strTitle, String strBody, PendingIntent intent, final String groupKey) {

        Notification notification = createNotificationBuilder(app)
                .setSmallIcon(iconId)
                .setContentTitle(strTitle)
                .setContentText(strBody)
                .setContentIntent(intent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setGroup(groupKey)
                .build();
        NotificationManager notificationmanager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled before notify so a notification with the same tag and id is removed and
        // replaced.
        notificationmanager.cancel(tag, id);
        notificationmanager.notify(tag, id, notification);
        // A non-empty group key also gets a summary notification so the system can bundle the
        // group. It is posted without a tag under the group key's hashCode, so each group keeps a
        // single summary.
        if (StringUtils.isNotEmpty(groupKey)) {
            final Notification notificationSummary = createNotificationBuilder(app)
                    .setSmallIcon(iconId)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setGroup(groupKey)
                    .setGroupSummary(true)
                    .build();
            notificationmanager.notify(groupKey.hashCode(), notificationSummary);
        }
    }

    public static void postPromotionNotification(String strTitle, String strBody, String pushType, String campaignParams) {
        if (CommonUtils2.isLogEnabled()) {
            // Decodes campaignParams only for the debug log line; the value passed on stays
            // encoded.
            CommonUtils2.logDebug(String.format("NotificationUtils.postPromotionNotification: %s->%s", pushType, new String(Base64.decode(campaignParams.getBytes(), Base64.DEFAULT))));
        }
        // Push types that AppStartupParamsMgr does not allow are dropped before anything is
        // recorded or posted.
        if (!AppStartupParamsMgr.isPushTypeAllowed(pushType)) {
            return;
        }

        Application app = AppFacade.getPlatformAccess().getApplication();
        String packageName = app.getApplicationContext().getPackageName();
        PackageManager packageManager = app.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        // The push type and campaign parameters travel as query parameters on the launch intent's
        // data URI, so the launched activity can read them back.
        launchIntent.setData(new Uri.Builder()
                .appendQueryParameter("push_type", pushType).
                appendQueryParameter("campaign_params", campaignParams).
                appendQueryParameter("pushPromoAction", "null")
                .build());
        // Recorded before posting so cancelPromotions can remove it. pushType serves as both key
        // and id, giving notification id pushType.hashCode() under tag "PROMOTION".
        pendingPromotionIds.add(pushType);
        dispatchNotification(app, launchIntent, "PROMOTION", pushType, pushType, NotificationIconIds.getDefaultIconId(), strTitle, strBody, "promotionNotification", null);
    }
}
