package atws.shared.persistent;

import app.quote.QuotePersistentItem;

import java.util.ArrayList;
import java.util.List;

import app.logging.StringUtils;

/**
 * A quote of the shared (pre-login) quote list, and the text form of that list: the quotes'
 * records joined by the row separator of the watchlist pages.
 */
public class ConditionFactory extends QuotePersistentItem {

    public ConditionFactory(String data) {
        super(data);
    }

    /** A copy of the quote, made through its stored form. */
    public ConditionFactory(QuotePersistentItem other) {
        super(other.serialize());
    }

    public static List deserializeQuotes(String text) {
        List result = new ArrayList();
        if (StringUtils.isNotEmpty(text)) {
            for (String row : text.split(LocalWatchlist.PAGE_SEPARATOR)) {
                if (!row.isEmpty()) {
                    result.add(new ConditionFactory(row));
                }
            }
        }
        return result;
    }

    public static String serializeQuotes(List quotes) {
        StringBuilder sb = new StringBuilder();
        for (Object quote : quotes) {
            if (sb.length() > 0) {
                sb.append(LocalWatchlist.PAGE_SEPARATOR);
            }
            sb.append(((QuotePersistentItem) quote).serialize());
        }
        return sb.toString();
    }
}
