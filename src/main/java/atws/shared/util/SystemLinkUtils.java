/*
 * Opens the system data usage settings screen and dispatches tool URIs to the matching MobileTool.
 */
package atws.shared.util;

import app.resources.StringIds;
import app.strings.LocalizedStrings;

import resources.StringResources;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import utils.CommonUtils2;
import utils.UrlSchemeChecks;

public abstract class SystemLinkUtils extends UrlSchemeChecks {

    public static void openDataUsageSettings(Context context) {
        try {
            CommonUtils2.logWithFlag("opening Android/Settings/DataUsage...", true);
            Intent intent = new Intent();
            // Targets the Settings app's data usage activity explicitly and starts it only if
            // something resolves the intent; otherwise, or on any exception, it just logs.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (BaseUIUtil.canResolveIntent(intent)) {
                context.startActivity(intent);
            } else {
                CommonUtils2.logError("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
            }
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Unable to open Android/Settings/DataUsage: " + e, e);
        }
    }

    public static String openMobileTool(Activity activity, Uri uri, MobileTool.Listener lf) {
        // Returns whatever the found tool's open call returns; with no matching tool, it returns a
        // localized not-found message that contains the URI.
        MobileTool mt = MobileTool.getMobileToolByURI(uri);
        if (mt != null) {
            return mt.open(activity, uri, lf);
        } else {
            return LocalizedStrings.replacePlaceholder(StringResources.getString(StringIds.MOBILE_TOOL_NOT_FOUND_ERROR), uri.toString());
        }
    }
}
