/*
 * Decides whether a URI should be handled inside the app, and offers a dialog for links it does
 * not handle. isAppLink accepts the app's own URL scheme outright. Any other URI needs an activity
 * of this package among the resolvers of a browsable VIEW intent, plus a trusted host and path.
 * showOpenLinkDialog points the user to the store page and, for schemes other than the app's own,
 * also lets them open the link in the browser through BaseClient.
 */
package atws.shared.util;

import app.resources.StringIds;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import atws.shared.app.BaseClient;

import java.util.Arrays;
import java.util.List;

import app.dialogs.DialogItem;

import utils.DialogDispatcher;
import utils.UrlSchemeChecks;

public abstract class DeepLinkUtils {

    public static final List trustedHosts = Arrays.asList("www.broker.example", "www.broker-uk.example");

    public static final String[] trustedPaths = {"/sso/ibkr-mobile-launch/", "/sso/global-launch/", "/ibkr/lorvavia/dd/"};

    /**
     * The host is compared in lower case against trustedHosts, and the path must contain a trusted
     * path with at least one more character after it. For /sso/global-launch/x, the match at index
     * 0 plus length 19 gives 19, which is below the path length of 20, so it passes;
     * /sso/global-launch/ alone fails.
     */
    public static boolean isTrustedLink(Uri uri) {
        String host = uri.getHost();
        if (host != null) {
            if (trustedHosts.contains(host.toLowerCase())) {
                String path = uri.getPath();
                if (path == null) return false;
                for (String trustedPath : trustedPaths) {
                    int i = path.indexOf(trustedPath);
                    if (i >= 0 && path.length() > i + trustedPath.length()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when an activity of this app's own package is among those that resolve a
     * browsable VIEW intent for the URI.
     */
    public static boolean hasBrowserHandler(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List handlers = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_ALL);
        String packageName = context.getPackageName();
        for (Object handler : handlers) {
            if (packageName.equals(((ResolveInfo) handler).activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppLink(Context c, Uri deepLinkUri) {
        if (UrlSchemeChecks.isTwsUrl(deepLinkUri.getScheme())) {
            return true;
        } else if (!hasBrowserHandler(c, deepLinkUri)) {
            return false;
        } else {
            return isTrustedLink(deepLinkUri);
        }
    }

    public static void openUrl(String url) {
        BaseClient.getInstance().launchBrowserUrl(url, false);
    }

    public static void openUri(Uri uri) {
        BaseClient.getInstance().launchBrowserUrl(uri.toString(), false);
    }

    public static void showOpenLinkDialog(final Context context, final Uri uri) {
        final String appPackageName = context.getPackageName();
        final String playUrl = BaseUIUtil.getStoreUrl(appPackageName);
        DialogItem.Builder builder = new DialogItem.Builder(243, 2147483646,
                context.getString(StringIds.PUSH_NOTIFICATION_DEEP_LINK_WARNING_TITLE),
                context.getString(StringIds.PUSH_NOTIFICATION_DEEP_LINK_WARNING_MESSAGE));

        builder.setPositiveLabel(context.getString(StringIds.PUSH_NOTIFICATION_UPDATE_LINK_MESSAGE))
                .setPositiveAction(() -> openUrl(playUrl))
                .setNegativeLabel(context.getString(StringIds.CANCEL));

        // The app's own scheme gets no open-in-browser option; only other schemes get the neutral
        // button.
        if (!UrlSchemeChecks.isTwsUrl(uri.getScheme())) {
            builder.setNeutralLabel(context.getString(StringIds.OPEN_URL))
                    .setNeutralAction(() -> openUri(uri));
        }

        DialogDispatcher.dispatch(builder);
    }
}
