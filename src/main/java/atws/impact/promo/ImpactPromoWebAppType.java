/*
 * Lists the promo web app screens, each carrying the relative URL path it opens; getEntries
 * returns an EnumEntries view built once from values() when the enum initializes.
 */
package atws.impact.promo;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ImpactPromoWebAppType {
    OPTIONS_REQUEST("promo/requestOptions"),
    OPTIONS_PENDING("promo/pendingOptions");

    private static final EnumEntries<ImpactPromoWebAppType> ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String urlPath;

    ImpactPromoWebAppType(String urlPath) {
        this.urlPath = urlPath;
    }

    public static EnumEntries<ImpactPromoWebAppType> getEntries() {
        return ENTRIES;
    }

    public final String getUrlPath() {
        return this.urlPath;
    }
}
