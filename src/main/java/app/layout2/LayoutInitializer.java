package app.layout2;

import atws.shared.ui.table.LayoutType;

import utils.CommonUtils2;

/**
 * Registers the app's table layout types at platform start, before stored layouts are read back
 * by their type names.
 */
public class LayoutInitializer {

    public static void init() {
        // Loading the holder class creates, and so registers, every layout type it defines.
        LayoutType watchlist = LayoutTypes.watchlistLayout;
        CommonUtils2.logWithFlag("LayoutInitializer: layout types registered, e.g. " + watchlist.getName(), false);
    }
}
