package app.rows;

/**
 * A row host that also drives totals, control state and touch enabling.
 */
public interface RowPresenter extends RowFactory {


    /**
     * Updates total counts and message.
     */
    void updateTotals(String iMessage, int iTotalSize);

    /**
     * Update control controls appearance with value changed, replenish etc
     */
    void updateControlState();


    /**
     * Enable or disable touch on buttons.
     */
    void setTouchEnabled(boolean iEnable);

    void refresh();


}
