/*
 * Opens FAQ pages and web app screens by building intents for the web app activity, with a
 * WebAppParams payload under a fixed extra key. The bind methods all narrow to bindFaqClickFull,
 * which installs a click listener only when featureFilter passes and otherwise hides the view. A
 * click then resolves its title and goes through openFaqPage to the current top activity. The FAQ
 * base URL comes from the stored link for the FAQ tag, falling back to the misc URL storage and a
 * built-in address.
 */
package atws.shared.util;

import links.LinkType;

import resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.logging.StringUtils;
import app.nav.AppFacade;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.web.WebAppParams;

import control.AppType;
import control.Control;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import utils.CommonUtils2;

public abstract class LinksUtils2 {

    public static String getFxConversionTag() {
        return AppType.globalTrader() ? "globaltrader_fxconv" : "fxconv_impact";
    }

    public static String getFaqUrl() {
        String url = ConfigStorage.instance.getLinkUrl(LinkType.FAQ_TAG);
        // Used only when no stored link exists for the FAQ tag.
        if (StringUtils.isEmpty(url)) {
            url = LinksUtils.getUrlOrFallback(MiscUrlStorage.getFaqUrl(), "https://www.broker.example/portal.proxy/v1/portal/faq/tag/");
        }
        return url;
    }

    public static void openFaqFromView(String faqPage, Integer strResId, boolean transparent, View widget) {
        // A null resource id gives a null title; the clicked view is not used.
        String title = strResId != null ? StringResources.getString(strResId) : null;
        openFaqPage(faqPage, title, transparent);
    }

    /**
     * Ignores its argument and passes only outside paper mode, so in paper mode every FAQ trigger
     * bound here is hidden.
     */
    public static final Predicate featureFilter = ignore -> isNotRestricted(ignore);

    public static boolean isNotRestricted(Object v) {
        return !Control.isPaperMode();
    }

    public static void startFaqActivity(Context context, String faqPage, String title, boolean transparent) {
        context.startActivity(buildFaqIntent(context, faqPage, title, null, transparent));
    }

    public static void openFaq(String faqPage, int titleTag) {
        openFaqByTag(faqPage, titleTag);
    }

    public static void openFaqByTag(String faqPage, int titleTag) {
        // A title tag of zero means no title.
        String title = titleTag == 0 ? null : StringResources.getString(titleTag);
        openFaqForTag(faqPage, title);
    }

    public static void openFaqForTag(String faqPage, String title) {
        openFaqPage(faqPage, title, false);
    }

    public static void openFaqPage(String faqPage, String title, boolean transparent) {
        Activity topActivity = AppFacade.getTopActivity();
        // Needs a foreground activity; without one, the request is only logged.
        if (topActivity != null) {
            startFaqActivity(topActivity, faqPage, title, transparent);
        } else {
            CommonUtils2.logError("LinksUtils.openFAQ Failed to open FAQ page '" + faqPage + "' due absent activity");
        }
    }

    public static Intent createWebAppIntent(Context context, String baseUrl, String title, List displayRules, Map uriQuery) {
        Intent intent = new Intent(context, AppFacade.getAlertIntents().getWebAppActivityClass());
        intent.putExtra("atws.activity.webapp.url.data", new WebAppParams()
                .setBaseUrl(baseUrl)
                .setTitle(title)
                .setDisplayRules(displayRules)
                .setUriQuery(uriQuery));
        return intent;
    }

    public static Intent createFaqIntent(Context context, String faqPage, String title, List displayRules) {
        return buildFaqIntent(context, faqPage, title, displayRules, false);
    }


    public static Intent buildFaqIntent(Context c, String faqPage, String title, List displayRules, boolean transparent) {
        String faqUrl = getFaqUrl();
        // The FAQ page is sent as a relative URL on top of the base URL, and the transparent flag
        // goes in a separate extra; without a base URL, null is returned.
        if (StringUtils.isNotEmpty(faqUrl)) {
            Intent intent = new Intent(c, AppFacade.getAlertIntents().getWebAppActivityClass());
            intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().setBaseUrl(faqUrl).setRelUrl(faqPage).setTitle(title).setDisplayRules(displayRules));
            intent.putExtra("atws.activity.transparent", transparent);
            return intent;
        } else {
            CommonUtils2.logError(String.format("'%s' misc url is missing using! Couldn't open FAQ page for '%s' tag.", "faq_tag", faqPage));
            return null;
        }
    }

    public static void setClickIfAllowed(View v, Predicate featureFilter, View.OnClickListener listener) {
        if (v != null) {
            // The predicate is tested with null, and a null view is ignored entirely.
            if (featureFilter.test(null)) {
                v.setOnClickListener(listener);
            } else {
                BaseUIUtil.setVisibleOrGone(v, false);
            }
        }
    }

    public static void bindFaqClick(View trigger, String faqPage) {
        bindFaqClickForId(trigger, faqPage, null);
    }

    public static void bindFaqClickForId(View v, String faqPage, Integer titleId) {
        bindFaqClickFull(v, faqPage, titleId, false);
    }

    public static void bindFaqClickFull(View v, String faqPage, Integer titleId, boolean transparent) {
        setClickIfAllowed(v, featureFilter, clicked -> openFaqFromView(faqPage, titleId, transparent, clicked));
    }


}
