/*
 * Maps the two stored watchlist source keys to constants; get compares each key with
 * StringUtils.areEqual and returns null when none matches, while toString shows the constant name
 * rather than the key.
 */
package atws.shared.activity.base;

import app.logging.StringUtils;

public enum WatchlistSource {
    PAPER_CONFIG("local_paper"),
    LIVE_CONFIG("local_prod");

    private final String m_name;

    private WatchlistSource(String name) {
        m_name = name;
    }

    public static WatchlistSource get(String name) {
        for (WatchlistSource source : WatchlistSource.values()) {
            if (StringUtils.areEqual(name, source.m_name)) {
                return source;
            }
        }
        return null;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return "WatchlistSource:" + name();
    }
}
