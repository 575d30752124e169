package atws.shared.activity.orders;

import app.logging.StringUtils;

/**
 * Auto currency conversion info of an order preview: whether the order converts automatically and the disclosure link shown with it.
 */
public class AutoConversionInfo {
    private final Boolean autoConversion;
    private final String disclosureLink;

    public AutoConversionInfo(Boolean autoConversion, String disclosureLink) {
        this.autoConversion = autoConversion;
        this.disclosureLink = disclosureLink;
    }

    public Boolean isAutoConversion() {
        return autoConversion;
    }

    public static boolean hasDisclosureLink(AutoConversionInfo info) {
        return info != null && StringUtils.isNotEmpty(info.disclosureLink);
    }
}
