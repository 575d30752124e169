/*
 * Builds and opens the app's web links: signup, promo, help, support and disclaimer pages. Most
 * getters take a URL stored by MiscUrlStorage and fall back to a fixed address when it is empty,
 * through getUrlOrFallback, which logs each fallback; buildUrl then appends query parameters. The
 * open methods build the URL the same way and hand it to BaseClient to launch a browser.
 */
package atws.shared.util;

import app.logging.StringUtils;

import app.http2.CqeManager;
import app.http2.CqeResult;

import atws.shared.app.BaseClient;
import atws.shared.app.AppPlatformInfo;
import atws.shared.persistent.MiscUrlStorage;

import control.AppType;
import control.Control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import links.LinkInfo;

import utils.ConfigHolder;
import utils.Logger;
import utils.StringCallback;
import utils.UrlBuilder;

public abstract class LinksUtils {
    /**
     * Uses the stored URL or the fallback, then lets UrlBuilder append the params to it.
     */
    public static String buildUrl(String urlStored, String urlFallback, Map params) {
        StringBuilder b = new StringBuilder(getUrlOrFallback(urlStored, urlFallback));
        UrlBuilder.appendParams(b, params);
        return b.toString();
    }

    @SuppressWarnings("SameParameterValue")
    public static String withEnvironment(String url) {
        // The "{prodOrNightly}/" segment becomes "nightly/" when white label is enabled and is
        // dropped otherwise, so ".../intimpact/{prodOrNightly}/android1/..." turns into
        // ".../intimpact/android1/...".
        return url.replace("{prodOrNightly}/", AppPlatformInfo.isWhiteLabelEnabled() ? "nightly/" : "");
    }

    public static String getHelpUrl() {
        // Paper mode has no help page and gets an empty string.
        return Control.isPaperMode() ? "" : "https://www.tradingplatform.example/en/index.php?f=36735";
    }

    public static String getGlobalTraderUrl() {
        return getUrlOrFallback(MiscUrlStorage.getTwsSignUpUrl(), "https://www.tradingplatform.example/Universal/Application?globalTrader=T&ft=T");
    }

    public static String getImpactUrl() {
        // "&ft=T" is appended to whichever URL is chosen, stored or fallback.
        return getUrlOrFallback(MiscUrlStorage.getTwsSignUpUrl(), "https://www.tradingplatform.example/Universal/Application?impact=T") + "&ft=T";
    }

    public static String getPromoUrl() {
        // Three fallbacks by app type; a stored promo URL wins in each case.
        if (AppType.impact()) {
            return AppType.globalTrader() ? getUrlOrFallback(MiscUrlStorage.getLsPromoUrl(), withEnvironment("https://api.tradingservice.example/intimpact/{prodOrNightly}/globaltrader1/globaltrader.html#/promo/")) :
                    getUrlOrFallback(MiscUrlStorage.getLsPromoUrl(), withEnvironment("https://api.tradingservice.example/intimpact/{prodOrNightly}/impact1/impact.html#/promo/"));
        } else {
            return getUrlOrFallback(MiscUrlStorage.getLsPromoUrl(), withEnvironment("https://api.tradingservice.example/intimpact/{prodOrNightly}/android1/android.html#/promo/"));
        }
    }

    /**
     * Method support case when from server we do not get disclaimer url it this case we use fallback url
     * @return url for disclaimer
     */
    public static String getWorldTraderDisclaimerUrl() {
        // Reads the cached server answer under this key; an empty value counts as missing.
        CqeResult cqeResult = CqeManager.getCqeManager().getCachedResponse("hsbc_disclaimer");
        if (cqeResult != null && StringUtils.isNotEmpty(cqeResult.getValue())) {
            return cqeResult.getValue();
        } else  return "https://www.partnerbank.example/terms/world-trader-disclaimer/";
    }

    public enum TwsSignupType {
        Individual,
        NonIndividual,
        ContinueApplication,
        Unknown,
        Universal;
    }

    public static String getSignupUrl(TwsSignupType xType) {
        Map<String, String> params = new HashMap<>();
        addSignupParams(params, xType);
        String signupUrl;
        // Continuing an application has its own stored URL, replaced by a login page when empty,
        // so buildUrl's fallback then never applies; the other types use the stored signup URL.
        if (xType == TwsSignupType.ContinueApplication) {
            signupUrl = MiscUrlStorage.getContinueApplicationUrl();
            if (StringUtils.isEmpty(signupUrl)) {
                signupUrl = "https://ndcdyn.tradingplatform.example/sso/Login";
            }
        } else {
            signupUrl = MiscUrlStorage.getTwsSignUpUrl();
        }
        return buildUrl(signupUrl, "https://gdcdyn.tradingplatform.example/Universal/Application", params);
    }

    /**
     * Note the argument order: the result is true when url1 contains url2.
     */
    public static boolean containsText(String url2, String url1) {
        return url1.contains(url2);
    }

    public static boolean anyUrlMatches(List<LinkInfo> links, String url) {
        return links.stream()
                .map(LinkInfo::getUrl)
                .filter(Objects::nonNull)
                .anyMatch(linkUrl -> containsText(url, linkUrl));
    }

    public static String getUrlOrFallback(String urlStored, String urlFallback) {
        // An empty stored URL is logged as an error and replaced; any other value is returned as
        // it is.
        if (StringUtils.isEmpty(urlStored)) {
            Logger.logError("Misc url is missing using fallback: " + urlFallback);
            urlStored = urlFallback;
        }
        return urlStored;
    }

    public static void openDefaultSignup() {
        Map<String, String> params = new HashMap<>();
        // The Unknown type adds the upload scanner params from UrlBuilder.
        addSignupParams(params, TwsSignupType.Unknown);
        openUrlWithParams(MiscUrlStorage.getTwsSignUpUrl(), "https://gdcdyn.tradingplatform.example/Universal/Application", null, params);
    }

    public static void openUrl(String storedUrl, String fallbackUrl) {
        // No MIME type and no params.
        openUrlWithParams(storedUrl, fallbackUrl, null, null);
    }

    public static void openUrlWithParams(String storedUrl, String fallbackUrl, String mimeType, Map params) {
        String url = buildUrl(storedUrl, fallbackUrl, params);
        Logger.logWithFlag(String.format("Opening %s", url), true);
        // Logs the final URL, then asks BaseClient to open it with the given MIME type.
        BaseClient.getInstance().launchBrowserWithName(url, true, mimeType);
    }

    /** Opens the FAQ page with this title; see LinksUtils2.openFaqForTag. */
    public static void openFaq(String faqPage, String title) {
        LinksUtils2.openFaqForTag(faqPage, title);
    }

    public static void openWhyIb() {
        openUrl(MiscUrlStorage.getWhyIbUrl(), "https://www.tradingplatform.example/mobile/whyus.php");
    }

    public static String getSupportUrl() {
        // Paper and live modes point to different support hosts.
        return Control.isPaperMode() ? "https://www.paperplatform.example/en/index.php?f=43423" : "https://www.tradingplatform.example/en/index.php?f=43423";
    }

    public static void addSignupParams(Map params, TwsSignupType xType) {
        // Individual falls through into Universal: it gets ft=T, ibkr=T and hardware_info,
        // Universal only the last two; ContinueApplication gets c=t; NonIndividual adds nothing.
        switch (xType) {
            case Individual:
                params.put("ft", "T");
                // fall through
            case Universal:
                params.put("ibkr", "T");
                params.put("hardware_info", ConfigHolder.getConfig().getHardwareInfo());
                break;
            case ContinueApplication:
                params.put("c", "t");
                break;
            case Unknown:
                params.putAll(UrlBuilder.getUploadScannerParams());
                break;
            default:
                break;
        }
    }

    /**
     * Adapts StringCallback for URL fetches: the URL goes to onResult, which is left to
     * subclasses, and errors or unsupported links are only logged.
     */
    public abstract static class UnsupportedUrlHandler implements StringCallback {

        @Override
        public void onError2(String errMsg) {
            Logger.logError("Should not be called when fetching Url.");
        }

        /** The link's URL arrived: it goes on to onResult. */
        public void openUrl(String url) {
            onResult(url);
        }

        /** The server has the link but does not support it here; its message is logged. */
        public void onNotSupported(String message) {
            Logger.logError("Link not supported: " + message);
        }

    }

}
