/*
 * Fixed set of scanner kinds, each holding a display name, two fix identifiers, and two string
 * resource ids for its title and action text. Callers read one constant's values through the
 * getters, or walk all constants through getEntries, whose list is built once from values() when
 * the enum class loads.
 */
package atws.impact.search.scanner;

import app.resources.StringIds;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScannerType {
    STOCKS("Stocks", "SM", "SQ", StringIds.stocksTitle, StringIds.stocksAction),
    ETFS("ETFS", "EM", "EQ", StringIds.etfsTitle, StringIds.etfsAction);

    /**
     * Built once from values(), so getEntries always returns the same list in declaration order,
     * with STOCKS before ETFS.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String m_name;
    private final String m_filtersFixId;
    private final String m_instrumentsFixId;
    private final int m_titleStringId;
    private final int m_actionStringId;

    ScannerType(String m_name,
                String instrumentsFiltersFix,
                String instrumentsFix,
                int titleStringId, int actionStringId) {
        this.m_name = m_name;
        this.m_filtersFixId = instrumentsFiltersFix;
        this.m_instrumentsFixId = instrumentsFix;
        this.m_titleStringId = titleStringId;
        this.m_actionStringId = actionStringId;
    }

    public static EnumEntries<ScannerType> getEntries() {
        return $ENTRIES;
    }

    public final String getM_name() {
        return m_name;
    }

    public final String getM_filtersFixId() {
        return m_filtersFixId;
    }

    public final String getM_instrumentsFixId() {
        return m_instrumentsFixId;
    }

    public final int getM_titleStringId() {
        return m_titleStringId;
    }

    public final int getM_actionStringId() {
        return m_actionStringId;
    }
}
