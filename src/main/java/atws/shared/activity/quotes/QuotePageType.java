/*
 * Maps each quote page kind to the short code written by toStream and read back by findByCode,
 * which returns null for an empty or unmatched code.
 */
package atws.shared.activity.quotes;

import app.logging.StringUtils;

public enum QuotePageType {
    WATCHLIST("watchlist"),
    SCANNER("scanner");

    private final String m_pageTypeCode;

    QuotePageType(String pageTypeCode) {
        m_pageTypeCode = pageTypeCode;
    }

    public static QuotePageType findByCode(String typeCode) {
        if (StringUtils.isEmpty(typeCode)) {
            return null;
        } else {
            for (QuotePageType type : values()) {
                if (StringUtils.areEqual(type.m_pageTypeCode, typeCode)) {
                    return type;
                }
            }
        }
        return null;
    }

    public String toStream() {
        return m_pageTypeCode;
    }

    @Override
    public String toString() {
        // Delegates so that string concatenation yields the stream code rather than the constant
        // name.
        return toStream();
    }
}
