/*
 * Holds a fixed symbol, conidex and date and turns them into ContentValues under the keys conidex,
 * symbol and date, ready for a database write.
 */
package atws.shared.db;

import android.content.ContentValues;

public class ConidSymbolRecord implements SymbolRecord {
    public final String symbol;
    public final String conidEx;
    public final long date;

    public ConidSymbolRecord(String symbol, String conidEx, long date) {
        super();
        this.symbol = symbol;
        this.conidEx = conidEx;
        this.date = date;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("conidex", conidEx);
        contentValues.put("symbol", symbol);
        contentValues.put("date", date);
        return contentValues;
    }

    public String getConidEx() {
        return conidEx;
    }

    /**
     * Returns only the conidex, so string output shows neither the symbol nor the date.
     */
    @Override
    public String toString() {
        return conidEx;
    }
}
