/*
 * Opens URLs on behalf of a host StateBoundSubscription. By BrowserType and URL scheme it picks an
 * outside app, a Chrome custom tab, the internal web-app activity, SSO handling, a mobile tool, a
 * help dialog, a trading-settings intent or a plain view intent. openUrl maps a boolean to a
 * BrowserType and delegates to openUrlWithOptions, which returns true on success. On failure it
 * stores the message and URL in the static pendingLinkDialog and asks the activity for dialog 76.
 * createBrowseIntent builds view intents that leave this app's own activities out.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.PipUtils;
import atws.shared.util.SystemLinkUtils;
import atws.shared.util.ThemeUtils;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.resources.ColorIds;
import app.resources.StringIds;

import resources.StringResources;

import app.nav.AppFacade;

import app.sso.SsoAuthenticator;

import ssoserver.BrowserType;
import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.LabeledValue;
import utils.UrlSchemeChecks;

/**
 * Browser utility methods.
 */
public final class BrowserLauncher {

    /**
     * Static, so one pending failure is shared by every launcher and each failed open overwrites
     * the previous one.
     */
    public static LabeledValue pendingLinkDialog;

    public final StateBoundSubscription host;

    public BrowserLauncher(StateBoundSubscription host) {
        this.host = host;
    }

    /**
     * Queries every activity that can view the URI and builds an explicit intent for each one
     * outside this app. With none left it returns the original implicit intent, with one it
     * returns that intent. With several, e.g. three, the first becomes the chooser target and the
     * other two go in EXTRA_INITIAL_INTENTS.
     */
    public static Intent createBrowseIntent(Context activity, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String selfPackageName = activity.getPackageName();
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> browsers = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        List<Intent> targetedShareIntents = new ArrayList<>();
        for (ResolveInfo info : browsers) {
            if (!selfPackageName.equals(info.activityInfo.packageName)) {
                // skip activities of this application
                Intent targetedShare = new Intent(Intent.ACTION_VIEW, uri);
                targetedShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetedShare.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                targetedShareIntents.add(targetedShare);
            }
        }
        if (targetedShareIntents.isEmpty()) {
            return intent; // go back to default behaviour
        } else if (targetedShareIntents.size() == 1) {
            return targetedShareIntents.get(0);
        } else {
            Intent chooserIntent = targetedShareIntents.get(0);
            Intent[] otherIntents = targetedShareIntents.subList(1, targetedShareIntents.size()).toArray(new Intent[0]);
            // A null title leaves the chooser's heading to the system.
            Intent result = Intent.createChooser(chooserIntent, null);
            result.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents);
            return result;
        }
    }

    /**
     * @return activity's intent, to start web application.
     */
    public static Intent createWebAppIntent(Context activity, WebAppParams params) {
        return AppFacade.getAccountIntents().createWebAppIntent(activity, params);
    }

    public static LabeledValue getPendingLinkDialog() {
        return pendingLinkDialog;
    }

    public static void setPendingLinkDialog(LabeledValue dialog) {
        pendingLinkDialog = dialog;
    }

    public static void startWebAppActivity(Activity activity, WebAppParams params) {
        Intent webAppIntent = createWebAppIntent(activity, params);
        // The extra marks the web app as launched from the video picture-in-picture activity.
        if (PipUtils.isCurrentActivity(activity)) {
            // started from video frame
            webAppIntent.putExtra("atws.activity.video.extra_started_from_video_task", true);
        }

        activity.startActivity(webAppIntent);
    }

    /**
     * The url argument is returned as the tool's URL; openUrlWithOptions passes the link
     * description here when the caller gave no callback. The callback reports no items and the
     * host as owner.
     */
    public final MobileTool.ToolCallback createToolCallback(final String url) {
        return new MobileTool.ToolCallback() {
            @Override
            public String getUrl(MobileTool tool) {
                return url;
            }

            @Override
            public List getItems() {
                return null;
            }

            @Override
            public StateBoundSubscription getOwner() {
                return host;
            }
        };
    }

    /**
     * Reads the optional reqId query parameter. A positive value, e.g. reqId=7, starts the alert
     * intent for a result with request code 7. A missing, non-numeric (logged), zero or negative
     * value starts it without a result.
     */
    public final void openWithRequestId(Activity activity, Uri uri) {
        final String reqIdStr = uri.getQueryParameter("reqId");
        int reqId = 0;
        if (StringUtils.isNotEmpty(reqIdStr)) {
            try {
                reqId = Integer.parseInt(reqIdStr);
            } catch (NumberFormatException e) {
                host.getLogger().logException(".openTradingSettingsLink" + e.getMessage(), e);
            }
        }
        if (reqId > 0) {
            activity.startActivityForResult(AppFacade.getAlertIntents().createIntent(activity, uri), reqId);
        } else {
            activity.startActivity(AppFacade.getAlertIntents().createIntent(activity, uri));
        }
    }

    /**
     * Returns true when the branch taken clears the failure message, or when the system-app or
     * custom-tab branch launches and returns early. An empty URL or no activity returns false
     * without a dialog. No handler or a thrown exception returns false and shows the dialog.
     */
    public boolean openUrlWithOptions(String url, BrowserType browserType, String linkDesc, boolean realizeExternalTargets, SsoAction ssoAction, RestWebAppSsoParamsMgr.SSOTypeForWebApps  ssoTypeForWebApps, MobileTool.ToolCallback toolCallback) {
        // Start from the failure text; each branch that succeeds sets it to null, and the final
        // check decides the dialog and the return value.
        String showAlertDialogMessage = StringResources.getString( StringIds.open_url_failed );
        if ( StringUtils.isNotEmpty( url ) ) {
            Activity activity = host.getActivity();
            // Falls back to the app's top activity when the host is not bound to one.
            if ( activity == null ) {
                activity = AppFacade.getTopActivity();
            }
            if ( activity != null ) {
                try {
                    // Only spaces are encoded, e.g. "site.com/a b" becomes "site.com/a%20b"; other
                    // characters pass through unchanged.
                    String encodedUrl = url.replaceAll(" ", "%20");
                    Uri uri = Uri.parse(encodedUrl);
                    String scheme = uri.getScheme();
                    if ( StringUtils.isEmpty( scheme )) {
                        uri = Uri.parse("http://" + encodedUrl );
                        scheme = uri.getScheme();
                    }
                    boolean internalBrowserAvailable = browserType.allowOpenInternally();
                    // Uses the raw url rather than the encoded one. The first default handler is
                    // launched directly only when it is not a browser. Otherwise, or with no
                    // handler at all, control falls through to the scheme checks below.
                    if ( browserType == BrowserType.SYSTEM_APP_OR_INTERNAL ) {
                        Intent intent = (new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        List<ResolveInfo> infoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if ( !infoList.isEmpty() ) {
                            ActivityInfo activityInfo = infoList.get(0).activityInfo;
                            String packageName = activityInfo.packageName;
                            java.util.Set<String> browserPackages = WebHtmlUtil.getBrowserPackages(activity);
                            if ( !browserPackages.contains( packageName ) ) {
                                intent.setPackage( packageName );
                                activity.startActivity( intent );
                                return true;
                            }
                        }
                    } else if ( browserType == BrowserType.CHROME_TABS ) {
                        int scheme2;
                        // The tab follows the app theme; both schemes get the same toolbar colour,
                        // and a theme type other than LIGHT or DARK throws into the catch below.
                        switch( ThemeUtils.getThemeType( activity ) ) {
                            case LIGHT:
                                scheme2 = CustomTabsIntent.COLOR_SCHEME_LIGHT;
                                break;
                            case DARK:
                                scheme2 = CustomTabsIntent.COLOR_SCHEME_DARK;
                                break;
                            default:
                                throw new IncompatibleClassChangeError();
                        }
                        int themeColor = BaseUIUtil.getThemeColor( activity, ColorIds.toolbar_background );
                        CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder().setToolbarColor( themeColor ).build();
                        CustomTabsIntent customTabIntent = new CustomTabsIntent.Builder()
                                .setBookmarksButtonEnabled( false )
                                .setDownloadButtonEnabled( false )
                                .setShareIdentityEnabled( false )
                                .setUrlBarHidingEnabled( false )
                                .setColorSchemeParams( CustomTabsIntent.COLOR_SCHEME_LIGHT, params )
                                .setColorSchemeParams( CustomTabsIntent.COLOR_SCHEME_DARK, params )
                                .setColorScheme( scheme2 )
                                .setShowTitle( true )
                                .build();
                        // Launches with the encoded, possibly http-prefixed URI and returns at
                        // once, skipping the scheme dispatch.
                        customTabIntent.launchUrl( activity, uri );
                        return true;
                    }

                    // The internal browser is used only when the BrowserType allows it and the
                    // scheme is https or file; items from the callback go to the SSO web-app
                    // builder.
                    if ( internalBrowserAvailable && (UrlSchemeChecks.isHttpsUrl(scheme) || UrlSchemeChecks.isFileUrl(scheme)) ) {
                        List items = toolCallback != null ? toolCallback.getItems() : null;
                        WebAppParams params = host.createSsoWebAppBuilder(url, ssoAction, ssoTypeForWebApps, items, linkDesc, realizeExternalTargets);
                        startWebAppActivity( activity, params );
                        showAlertDialogMessage = null;  // do not throw dialog since all is ok - we have processed this URL in internal browser
                    } else if ( UrlSchemeChecks.isSsoUrl(scheme) ) {
                        // If SSO processing reports false, the failure message stays set and the
                        // dialog is shown.
                        boolean result = SsoAuthenticator.processSsoLinkClick(activity, url, linkDesc);
                        if ( result )
                            showAlertDialogMessage = null; // do not throw dialog since all is ok - we have processed this URL
                    } else if ( UrlSchemeChecks.isTwsUrl(scheme) ) {
                        // openMobileTool's return value becomes the failure message, so a null
                        // result means success.
                        MobileTool.ToolCallback callback = toolCallback != null ? toolCallback : createToolCallback( linkDesc );
                        showAlertDialogMessage = SystemLinkUtils.openMobileTool(activity, uri, callback);
                    } else if ( UrlSchemeChecks.isAutoHelpUrl( url ) ) {
                        host.getDialogManager().show( null );
                        showAlertDialogMessage = null;
                    } else if ( UrlSchemeChecks.isTradingSettingsUrl(scheme) ) {
                        openWithRequestId( activity, uri );
                        showAlertDialogMessage = null;
                    } else {
                        // Fallback to a plain view intent; when nothing can resolve it, the
                        // warning is logged and the failure message stays set.
                        Intent intent = createBrowseIntent( activity, uri );
                        if ( !BaseUIUtil.canResolveIntent( intent ) ) {
                            host.getLogger().logWarning(String.format(".openUrl Failed to open URL %s since no appropriate application found.", url));
                        } else {
                            activity.startActivity( intent );
                            showAlertDialogMessage = null;
                        }
                    }
                } catch (Exception e) {
                    // Any exception only logs; the message is still set, so the failure dialog
                    // follows.
                    host.getLogger().logException(".openUrl Failed to open URL:" + url, e);
                }

                if ( showAlertDialogMessage != null ) {
                    // The message and URL are stored before showDialog so they are in place when
                    // dialog 76 is requested.
                    pendingLinkDialog = new LabeledValue( showAlertDialogMessage, url );
                    activity.showDialog( 76 );
                }
            } else {
                host.getLogger().logMessage( ".openUrl Failed to open url '" + url + "' due unbinded activity", true );
            }
        } else {
            host.getLogger().logWarning( ".openUrl Attempt to open empty link in browser!" );
        }

        return showAlertDialogMessage == null;
    }

    public boolean openUrl(String url, boolean internal, String linkDesc) {
        BrowserType browserType = BrowserType.browserType(internal);
        // Always realizes external targets and passes no SSO action, SSO type or tool callback.
        return openUrlWithOptions(url, browserType, linkDesc, true, null, null, null);
    }
}
