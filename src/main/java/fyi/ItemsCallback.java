package fyi;

import java.util.List;

import utils.PrefixedLogger2;

/**
 * Receives the items an FYI request delivers (the searchable FYI settings...): the reply code
 * and the items, null when the request failed.
 */
public abstract class ItemsCallback {

    public final PrefixedLogger2 logger;

    public ItemsCallback(PrefixedLogger2 logger) {
        this.logger = logger;
    }

    public abstract void onItems(int errorCode, List attachment);
}
