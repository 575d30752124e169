/*
 * Image cache for company logos; a subclass supplies the query string and the image path.
 * initialize asks for the COMPANY_LOGOS links. When they arrive, it sets the URL prefix and then
 * calls flushPending. The load methods build an image query from a conid, the logo type and the
 * theme's logo id. They then either queue a refresh, ask for the image with a requester id and a
 * callback, or read the cached bitmap. A null or zero conid gives no query: loadIfValid then does
 * nothing, and the other load methods pass a null path on.
 */
package atws.shared.logos;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import app.image.CachedImageDownloader;
import app.image.ImageCache;

import app.nav.AppFacade;

import app.service.request.ObjectLists;
import app.service.request.SsoAuthImageLoader;

import android.graphics.Bitmap;

import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtils;

import control.ContractHolder;
import control.LinksCache;

import java.util.List;
import java.util.Map;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import utils.CommonUtils2;
import utils.OrderUiUtils;

public abstract class LogoLoader extends ImageCache {
    /**
     * The security types whose logos are requested; isSupported only checks membership in this
     * list.
     */
    public static final List supportedSymbols = ObjectLists.of(SecurityType.STOCK, SecurityType.CFD, SecurityType.EVENT_CONTRACT, SecurityType.OPTION, SecurityType.INDEX);

    public static String encodeLogoPath(String path) {
        return OrderUiUtils.getQueryString(path);
    }

    public static String getLogoId() {
        // Derived from the current theme type, so a theme change yields a different query for the
        // same conid.
        return ThemeUtils.getThemeType(AppFacade.getPlatformAccess().getContext()).getIdForLogo();
    }

    public static boolean isSupported(SecurityType securityType) {
        return supportedSymbols.contains(securityType);
    }

    @Override
    public String buildKey(String id) {
        // The argument handed to super.buildKey is always empty; the id is appended after "?", so
        // the key is the base key followed by "?" and the query string.
        return super.buildKey("") + "?" + id;
    }

    public void loadIfValid(Integer conid, CompanyLogoManager.CompanyLogoType type, String id) {
        // Null or zero conid: nothing is queued.
        if (CommonUtils2.isNullOrZero(conid)) {
            return;
        }
        enqueueRefresh(buildImageUrl(conid, type, id));
    }

    public abstract String buildImageUrl(int conid, CompanyLogoManager.CompanyLogoType type, String logoId);

    /**
     * Appended to the links base URL when on a public network; see initialize.
     */
    public abstract String getImagePath();

    public void loadForSize(ContractHolder cHolder, CompanyLogoManager.CompanyLogoType type, int largestSupportedSize, ImageCallback callback) {
        loadForSession(cHolder, type, String.valueOf(largestSupportedSize), callback);
    }

    public void loadForSession(ContractHolder cHolder, CompanyLogoManager.CompanyLogoType type, String id, ImageCallback callback) {
        // imgPath stays null when the holder is null or its conid is zero, and
        // loadImageWithCallback is still called with that null path.
        String imgPath = null;
        if (cHolder != null && !StringUtils.isZero(cHolder.getSourceType().getConid())) {
            // The query uses the theme logo id; the id parameter is only handed to
            // loadImageWithCallback.
            imgPath = buildImageUrl(cHolder.getSourceType().getConid(), type, getLogoId());
        }
        loadImageWithCallback(imgPath, id, callback);
    }

    public void loadForConid(Integer conid, CompanyLogoManager.CompanyLogoType type, String id, ImageCallback callback) {
        String imgPath = null;
        // As in loadForSession, a null or zero conid leaves the path null, but the callback
        // request is still made.
        if (!CommonUtils2.isNullOrZero(conid)) {
            String logoId = LogoLoader.getLogoId();
            imgPath = buildImageUrl(conid, type, logoId);
        }
        loadImageWithCallback(imgPath, id, callback);
    }

    public Bitmap getBitmap(Integer conid, CompanyLogoManager.CompanyLogoType type) {
        String imgPath = null;
        // Reads only from the cache and starts no download; a null or zero conid looks up a null
        // path.
        if (!CommonUtils2.isNullOrZero(conid)) {
            String logoId = LogoLoader.getLogoId();
            imgPath = buildImageUrl(conid, type, logoId);
        }
        return getCachedBitmap(imgPath);
    }

    @Override
    public CachedImageDownloader getDownloader() {
        // Downloads go through the shared SsoAuthImageLoader.
        return SsoAuthImageLoader.getInstance();
    }

    @Override
    public void initialize() {
        // The links arrive asynchronously, so the prefix is set only in the listener, after this
        // method has returned.
        LinksCache.getInstance().requestLinks(LinkType.COMPANY_LOGOS, new LinkAvailabilityListener() {
            @Override
            public void onFailed(String text) {
                // On failure only a warning is logged; the prefix stays unset and flushPending is
                // not called.
                getStore().warning(".requestLinks.failed: " + text);
            }

            @Override
            public void onLinks(Map links) {
                String linksText = null;
                // Empty links leave linksText null, and buildExchangeTags runs only on non-empty
                // text.
                if (!StringUtils.isEmpty(links)) {
                    linksText = links.toString();
                }
                linksText = StringUtils.isNotEmpty(linksText) ? BaseUIUtil.buildExchangeTags(linksText) : linksText;
                getStore().log(".requestLinks.onLinks OK: " + linksText);
                LinkInfo linkInfo = LinksCache.findLinks(LinkType.COMPANY_LOGOS, links);
                // Without COMPANY_LOGOS link info, no base URL is set and flushPending is
                // not called.
                if (linkInfo == null) {
                    getStore().warning(".requestLinks.onLinks. Link data was not found in response");
                    return;
                }
                // On a public network the prefix is the link's base URL plus getImagePath();
                // otherwise a fixed endpoint is used and the link's URL is ignored.
                String url = ConfigStorage.instance.isPublicNetwork() ? linkInfo.getBaseUrl() + getImagePath() : "https://api.broker.example/tws.proxy/benzinga/v2/image/search";
                setPrefix(url);
                // Runs after setPrefix, so the requests queued before the links arrived are sent
                // with the new prefix.
                flushPending();
            }
        });
    }
}
