/*
 * Callback for loaded scanner items and for the loaded list of names.
 */
package atws.contract.info;

import java.util.List;

public interface ScannerItemsListener {
    void onItemsLoaded(List items);

    void onNamesLoaded(String[] names);
}
