/*
 * Contract for records that expose a symbol and can turn themselves into ContentValues for
 * storage.
 */
package atws.shared.db;

import android.content.ContentValues;

public interface SymbolRecord {
    String getSymbol();

    ContentValues toContentValues();

}
