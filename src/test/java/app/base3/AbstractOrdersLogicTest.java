/*
 * Drives AbstractOrdersLogic with a model, a host and a subclass that do nothing but record calls.
 * It checks that start subscribes exactly once and that the first orders reply ends the loading
 * state.
 */
package app.base3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ColumnItem;
import app.model.ItemList;
import app.model.ListContainer;
import app.model.ListModel;
import utils.ObjectComparator;
import utils.OrderEntry;
import utils.OrdersStorage;

@RunWith(RobolectricTestRunner.class)
public class AbstractOrdersLogicTest {

    @Test
    public void startSubscribesAndAnUpdateEndsTheLoading() {
        ItemList items = new ItemList();
        // The model wraps an empty item list. Its overrides ignore selection and change events and
        // return empty messages, so no result of the test depends on them.
        ListModel model = new ListModel(new ListContainer() {
            @Override public ItemList getList() { return items; }
        }) {
            @Override public String getTag() { return "Orders"; }
            @Override public void applySelection(int[] indexes) { }
            @Override public void notifyChanged(int event, int count) { }
            @Override public String getErrorMessage() { return ""; }
            @Override public String getEmptyMessage() { return ""; }
            @Override public String getLoadingMessage() { return ""; }
        };
        OrdersLogicHost host = new OrdersLogicHost() {
            // Posted tasks run at once on the calling thread. The listener's UI work is therefore
            // done before onOrders returns, and the assertion can follow directly.
            @Override public void postToUi(Runnable task) { task.run(); }
            @Override public void showError(String errorMsg) { }
            @Override public ColumnItem buildRow(OrderEntry entry, ColumnItem oldRow) { return oldRow; }
        };
        List<String> calls = new ArrayList<>();
        // The table model and sorter are null and indexOf finds nothing, so the logic runs with no
        // rows. Subscribe and unsubscribe only record their names in calls.
        AbstractOrdersLogic logic = new AbstractOrdersLogic(model, host) {
            @Override public OrdersStorage getTableModel() { return null; }
            @Override public ObjectComparator createSorter(List rows) { return null; }
            @Override public boolean shouldUpdate(OrderEntry order, ColumnItem item) { return false; }
            @Override public int indexOf(Object order) { return -1; }
            @Override public void subscribe() { calls.add("subscribe"); }
            @Override public void unsubscribe() { calls.add("unsubscribe"); }
        };
        logic.start();
        // Start must call subscribe exactly once and must not call unsubscribe.
        assertEquals(Collections.singletonList("subscribe"), calls);
        // An empty order list is passed with the flag true. Loading must be over after this one
        // reply.
        logic.getOrdersListener().onOrders(new ArrayList(), true);
        assertFalse(logic.isLoading());
    }
}
