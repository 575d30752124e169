package table;

/** Constants shared by the order tables. */
public final class TableConstants {
    /**
     * The highest sort mode of the order tables (app.base3.JaltaVioSubscription: NO_SORT 0,
     * SORT_BY_CONID 1, SORT_BY_TIME 2), i.e. sorting by time. Value chosen here.
     */
    public static final int MAX_SORT = 2;

    private TableConstants() {
    }
}
