/*
 * Selectable row that also exposes a string key.
 */
package app.table2;

import atws.shared.ui.table.Selectable;

public interface KeyedRow extends Selectable {
    String getKey();
}
