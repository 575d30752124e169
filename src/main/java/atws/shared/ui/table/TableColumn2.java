/*
 * Describes a table column through its key, title, symbol text, tooltip, text, formatter and
 * description. getSide defaults to null and isHidden2 to false, so implementers may leave those
 * two out.
 */
package atws.shared.ui.table;

import android.content.Context;

import app.contracts.ComboContract;

import control.EventContractData;

public interface TableColumn2 {

    boolean isEditable();

    String getKey2();

    String getTitle();

    /**
     * The row's bare symbol, without the extra texts of its title.
     */
    String getSymbolOnlyString();

    String getTooltip();

    CharSequence getText(Context ctx);

    ComboContract getFormatter();

    String getColumnName();

    String getDescription5();

    default EventContractData.Side getSide() {return null;}

    default boolean isHidden2() { return false; }
}
