package orders.view;

/**
 * Notifies about refresh.
 */
public interface RefreshListener {

    /**
     * Takes no arguments; listeners must re-read any state they need.
     */
    public void onRefresh2();

}
