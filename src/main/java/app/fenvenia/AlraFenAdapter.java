package app.fenvenia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import atws.app.R;

import atws.shared.ui.table.BaseTableModel;
import atws.shared.ui.table.BoundTableView;
import atws.shared.ui.table.TableColumn;

/**
 * The list adapter of the book trader's ladder; rows whose levels changed are redrawn in place.
 */
public class AlraFenAdapter extends BoundTableView {

    /** Told of a tap on a level's bid cell (side 'B') or ask cell (side 'S'). */
    public interface LevelTapListener {
        void onLevelTapped(char side, int row);
    }

    public LevelTapListener levelTapListener;

    public AlraFenAdapter(Activity activity, BaseTableModel model, int rowResId, TableColumn... columns) {
        super(activity, model, rowResId, columns);
    }

    /** A change of the model's levels: the shown rows are taken from it again. */
    @Override
    public void rebuildRows() {
        super.rebuildRows();
        updateRowList();
    }

    /** Each row's bid and ask cells report their taps with the row's position. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        if (levelTapListener != null) {
            row.findViewById(R.id.bid_cell).setOnClickListener(v -> levelTapListener.onLevelTapped('B', position));
            row.findViewById(R.id.ask_cell).setOnClickListener(v -> levelTapListener.onLevelTapped('S', position));
        }
        return row;
    }

    /**
     * Redraws the rows at these positions that are on screen, on the list's thread.
     */
    public void refreshRowsOnUiThread(final int[] indices) {
        postToListView(new Runnable() {
            @Override
            public void run() {
                ListView list = listViewOf(AlraFenAdapter.this);
                for (int index : indices) {
                    if (isVisiblePosition(AlraFenAdapter.this, index)) {
                        View row = list.getChildAt(index - list.getFirstVisiblePosition());
                        if (row != null) {
                            refreshView(row);
                        }
                    }
                }
            }
        });
    }
}
