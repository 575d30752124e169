package atws.shared.activity.base;

import atws.contract.info.NamedValue;

/**
 * A screen that tells the user which of its contracts lack market data: the messages arrive one by
 * one, keyed by contract, and are shown together until the user dismisses them.
 */
public interface MktDataAvailabilityListener {

    void onSnapshotAvailable(boolean snapshotAvailable);

    void addMktDataMessage(String key, NamedValue value);

    String getMktDataMessage();

    void clearMktDataMessages();
}
