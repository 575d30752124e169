package feature.fyi.lib.model;

/**
 * An item that the FYI service hands to an ItemListener.
 */
public interface BalanceCallback {
}
