package screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.FragmentHostActivity;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.BoundTableView;

/**
 * A screen built around one table: subclasses hand out the table, and the list view it is drawn
 * in is the table's own.
 */
public abstract class BaseTableActivity extends FragmentHostActivity {

    /**
     * The table of the screen, null before it is built.
     */
    public abstract BoundTableView getTable();

    /**
     * The list view the table is drawn in, null while there is no table or it is not attached.
     */
    public ListView getTableView() {
        BoundTableView table = getTable();
        return table != null ? BaseTableAdapter.listViewOf(table) : null;
    }

    /**
     * What opens the screens the table leads to: the screen itself.
     */
    public BaseTableActivity getNavigator() {
        return this;
    }

    public void open(Intent intent) {
        startActivity(intent);
    }

    /**
     * Shows a table in a list view of the screen and binds the table to its data.
     */
    public void bindTableAdapter(ListView view, BaseTableAdapter tableAdapter) {
        view.setAdapter(tableAdapter);
        tableAdapter.onDataReset();
    }

    /**
     * The table's data is complete; screens that keep the table bound to live data do nothing.
     */
    public void onTableDataReady(BaseTableAdapter tableAdapter) {
    }

    /**
     * The fragment host of the screen: its main fragment (null while there is none).
     */
    public BaseFragmentHost getBaseFragmentHost() {
        return getMainFragment();
    }

    /**
     * False for a table screen that lays out its own content in onCreateGuarded and has no main
     * fragment; the single-fragment layout then doesn't replace that content.
     */
    public boolean hostsMainFragment() {
        return true;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        if (hostsMainFragment()) {
            super.onCreateContent(savedInstanceState);
        } else {
            onCreateGuarded(savedInstanceState);
        }
    }
}
