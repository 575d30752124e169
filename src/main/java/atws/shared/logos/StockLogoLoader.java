/*
 * Single concrete logo loader, created lazily through an AtomicReference like CompanyLogoManager.
 * It builds the query string, image path and cache directory used by LogoLoader.
 */
package atws.shared.logos;

import app.logging.StringUtils;

import atws.shared.util.BaseUIUtil;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

public class StockLogoLoader extends LogoLoader {

    /**
     * Raw reference to the shared loader; null until getInstance first runs.
     */
    public static final AtomicReference instance = new AtomicReference();

    public static StockLogoLoader getInstance() {
        return (StockLogoLoader) instance.updateAndGet((UnaryOperator<StockLogoLoader>) StockLogoLoader::instanceOrNew);
    }

    public static StockLogoLoader instanceOrNew(StockLogoLoader disposable) {
        return disposable != null ? disposable : new StockLogoLoader();
    }

    @Override
    public String buildImageUrl(int conid, CompanyLogoManager.CompanyLogoType type, String logoId) {
        // Pixel size capped at 160; e.g. if dpToPx(64) returns 192, the size is 160, and if it
        // returns 128, it stays 128.
        int size = Math.min(BaseUIUtil.dpToPx(type.largestSupportedSizeDp()), 160);
        // E.g. conid 123 gives "conid=123&type=mark_" plus the logo id, then
        // "&composite_radius=50&scale=128x128".
        return "conid=" + StringUtils.valueOf(conid) + "&type=" + type.type() + "_" + logoId
                + "&composite_radius=50&scale=" + size + "x" + size;
    }

    @Override
    public String getImagePath() {
        return "tws.proxy/public/icons/benzinga";
    }

    @Override
    public String getCacheDirName() {
        return "StockLogoLoader";
    }
}
