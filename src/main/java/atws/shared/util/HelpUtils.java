package atws.shared.util;

import control.LinksCache;

import links.LinkType;

/**
 * Help of the app: offered when the server gave help links.
 */
public final class HelpUtils {

    private HelpUtils() {
    }

    public static boolean isHelpAvailable() {
        return LinksCache.getInstance().findLink(LinkType.HELP) != null;
    }
}
