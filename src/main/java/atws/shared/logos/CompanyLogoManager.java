/*
 * Hands out one shared logo manager and forwards each logo request to the single StockLogoLoader.
 * The manager holds no state of its own. The request methods turn a contract holder into its
 * conid, and a requester id or pixel size into a string id, before handing off to the loader.
 * Requests that take an ImageCallback report back through it. The others only queue a refresh, or
 * build the query string.
 */
package atws.shared.logos;

import app.contracts.SecurityType;

import app.image.ImageCache;

import control.ContractHolder;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import ixrivik.BaseRemoteFileDownloader;

public class CompanyLogoManager {

    /**
     * Raw reference to the shared manager; it stays null until getInstance first runs.
     */
    public static final AtomicReference instance = new AtomicReference();

    public static String encodeName(String name) {
        // Delegates to LogoLoader.encodeLogoPath, which passes the name to
        // OrderUiUtils.getQueryString.
        return LogoLoader.encodeLogoPath(name);
    }

    public static CompanyLogoManager instanceOrNew(CompanyLogoManager disposable) {
        // Keeps an existing manager and creates one only when the reference is still null, which
        // is what makes getInstance return the same object after its first call.
        return disposable != null ? disposable : new CompanyLogoManager();
    }

    public static CompanyLogoManager getInstance() {
        // updateAndGet applies instanceOrNew to the stored value and stores the result, so the
        // first call creates the manager and later calls return the stored one.
        return (CompanyLogoManager) instance.updateAndGet((UnaryOperator<CompanyLogoManager>) CompanyLogoManager::instanceOrNew);
    }
    public static boolean isSupportedSymbol(SecurityType securityType) {
        // True only for the security types listed in LogoLoader.supportedSymbols.
        return LogoLoader.isSupported(securityType);
    }

    public void clear() {
        StockLogoLoader.getInstance().clear();
    }

    public void requestLogo(ContractHolder cHolder, CompanyLogoType type) {
        // The theme-derived logo id goes into the image query, so the same contract is requested
        // separately per theme.
        requestLogoForId(cHolder, type, LogoLoader.getLogoId());
    }

    public void requestLogoForId(ContractHolder cHolder, CompanyLogoType type, String id) {
        // cHolder is dereferenced here, so it must not be null. A null or zero conid makes
        // loadIfValid return without queueing anything.
        StockLogoLoader.getInstance().loadIfValid(cHolder.getSourceType().getConid(), type, id);
    }

    /** The contract's logo, reported to the callback; the id tells one requester from another. */
    public void requestLogo(ContractHolder cHolder, CompanyLogoType type, int id, final ImageCache.ImageCallback callback) {
        // The int id only becomes the requester id string; loadForConid builds the query with the
        // theme logo id, not with this one.
        requestLogoByName(cHolder.getSourceType().getConid(), type, String.valueOf(id), callback);
    }

    public void requestLogoForConid(Integer conid, CompanyLogoType type, String id) {
        StockLogoLoader.getInstance().loadIfValid(conid, type, id);
    }

    /**
     * Returns the query string from StockLogoLoader.buildImageUrl, for example conid, type and
     * scale parameters, with no download started.
     */
    public String getLogoUrl(int conid, CompanyLogoType type, String id) {
        return StockLogoLoader.getInstance().buildImageUrl(conid, type, id);
    }

    public void requestLogoForSize(ContractHolder cHolder, CompanyLogoType type, int largestSupportedSize, final ImageCache.ImageCallback callback) {
        StockLogoLoader.getInstance().loadForSize(cHolder, type, largestSupportedSize, callback);
    }

    public void requestLogoForConidSize(Integer conid, CompanyLogoType type, int largestSupportedSize, final ImageCache.ImageCallback callback) {
        // The size is passed as the requester id, e.g. 64 becomes "64"; the image scale still
        // comes from the logo type.
        requestLogoByName(conid, type, String.valueOf(largestSupportedSize), callback);
    }

    public void requestLogoByName(Integer conid, CompanyLogoType type, String id, final ImageCache.ImageCallback callback) {
        StockLogoLoader.getInstance().loadForConid(conid, type, id, callback);
    }

    public void cancelPending() {
        // Delegates to the shared loader's reinitIfNeeded.
        StockLogoLoader.getInstance().reinitIfNeeded();
    }

    public void addListener(BaseRemoteFileDownloader.DownloadListener2 listener) {
        // Listeners are held by the shared loader, so they outlive this manager's calls; remove
        // them with removeListener and the same object.
        StockLogoLoader.getInstance().registerCallback(listener);
    }

    public void removeListener(BaseRemoteFileDownloader.DownloadListener2 l) {
        StockLogoLoader.getInstance().removeCallback(l);
    }

    public enum CompanyLogoType {
        /**
         * The type string "mark" is joined with the theme logo id in the query, giving "mark_"
         * followed by that id; 64 is the largest size in dp.
         */
        MARK_SMALL("mark_small", "mark", 64);

        private final String m_id;
        private final String m_type;
        /**
         * Converted to pixels and capped at 160 in StockLogoLoader.buildImageUrl.
         */
        private final int m_largestSupportedSizeDp;

        CompanyLogoType(String id, String type, int largestSupportedSizeDp) {
            m_id = id;
            m_type = type;
            m_largestSupportedSizeDp = largestSupportedSizeDp;
        }

        public String id() {
            return m_id;
        }

        public int largestSupportedSizeDp() {
            return m_largestSupportedSizeDp;
        }

        public String type() {
            return m_type;
        }
    }
}
