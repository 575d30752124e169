/*
 * A web-app subscription that opens the relative URL userVoice through a REST-backed URL logic and
 * lets the page drive the native toolbar. Page commands arrive in processCommand; a native_header
 * command is parsed on the UI thread by webListener. Its onLeftButton override maps the given code
 * name to a left icon type, sets the navigation icon and refreshes the toolbar. createUrlLogic
 * builds UserVoiceUrlLogic, which fixes the page's behaviour flags and appends a clientVersion
 * parameter to the composed URL.
 */
package app.uservoice;

import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AppPlatformInfo;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppParams;

import quotes.details.QuoteDetailsHandler;

import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.UrlBuilder;

import melneno.RestWebAppName;

public class UserVoiceSubscription extends RestWebAppSubscription {

    /**
     * Null until a header names a left button, and also when the code name matches no type;
     * isCloseIcon then returns false.
     */
    public WebDrivenSubscription.LeftIconType leftIconType;
    public final QuoteDetailsHandler webListener = new QuoteDetailsHandler() {
        @Override
        public void onLeftButton(String id, String name, String url) {
            super.onLeftButton(id, name, url);
            leftIconType = WebDrivenSubscription.LeftIconType.getByCodeName(url);
            // Falls back to the back arrow when getByCodeName finds no match for the code name.
            setNavDrawable(leftIconType != null ? leftIconType.navDrawable() : TwsToolbar.NavDefaultDrawable.BACK);
            updateToolbar();
        }
    };

    public boolean isCloseIcon() {
        return leftIconType == WebDrivenSubscription.LeftIconType.CLOSE;
    }

    @Override
    public String processCommand(final JSONObject json, String method) {
        // Commands that the URL logic handles are skipped here; every path returns null, whether
        // or not the command was handled.
        if (isHandledByUrlLogic(method)) {
            return null;
        }

        if (CommonUtils2.equalsIgnoreCase("native_header", method)) {
            // Posted to the UI thread because parsing ends in setNavDrawable and updateToolbar.
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    onNativeHeader(json);
                }
            });
        }
        return null;
    }

    public final void onNativeHeader(JSONObject json) {
        webListener.parseData(json);
    }

    @Override
    public String getSubscriptionName() {
        return "UserVoiceSubscription";
    }

    public UserVoiceSubscription(BaseSubscription.SubscriptionKey key, WebAppParams initData) {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // With no init data, a fresh WebAppParams is used; otherwise the existing initData object
        // itself has its relative URL overwritten, because only the reference is assigned.
        WebAppParams newInitData = initData;
        if (newInitData == null) {
            logger().log(".newLogicInstance no webapp init data. New one created");
            newInitData = new WebAppParams();
        }
        newInitData.setRelUrl("userVoice");
        return new UserVoiceUrlLogic(newInitData);
    }

    public class UserVoiceUrlLogic extends RestWebAppInitDataLogic {
        public UserVoiceUrlLogic(WebAppParams initData) {
            super(UserVoiceSubscription.this, RestWebAppName.CES_and_RATING2, initData);
        }

        @Override
        public boolean useRestApi() {
            return true;
        }

        @Override
        public boolean usesDarkTheme() {
            return false;
        }

        @Override
        public boolean showToolbarTitle() {
            return false;
        }

        @Override
        public boolean cacheContent() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean openInExternalBrowser() {
            return false;
        }

        @Override
        public boolean supportsNativeHeader() {
            return true;
        }

        @Override
        public boolean includeSsoParams() {
            return true;
        }

        @Override
        public boolean allowBackNavigation() {
            return false;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
            StringBuilder sb = super.composeUrl(paramsHolder);
            // Example: with white-label enabled and app version V, this appends
            // clientVersion=Android/Nightly/V; otherwise the value is Android/Prod/V.
            UrlBuilder.appendParam(sb, "clientVersion", "Android/" + (AppPlatformInfo.isWhiteLabelEnabled() ? "Nightly" : "Prod") + "/" + ConfigHolder.instance().appVersion());
            return sb;
        }
    }
}
