/*
 * Lets the user edit one quotes page. Rows are shown through PageEditAdapter, and selected rows
 * can be deleted or moved onto other pages; the caller gets the result back in an Intent. The base
 * onCreateContent builds the adapter (via buildAdapter) and the touch helper first. This class
 * then reads the other-page ids, sizes and pending moved rows from saved state or launch extras,
 * and wires the toolbar's delete and move buttons. Rows moved away collect per page in
 * otherPageRows, indexed like otherPageIds and otherPageSizes; they are saved as key arrays and
 * resolved again through findRowById on restore.
 */
package atws.activity.quotes.edit;

import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.model.OrderRow;
import app.quote.QuotePersistentItem;
import app.quotes2.QuotePage;
import resources.StringResources;
import app.watchlist.HiddenWatchlistRow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.ColoredColumnBase;
import atws.shared.ui.table.Selectable;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Edits a quotes page: selected rows can be deleted or moved to other pages.
 */
public class QuotesPageEditActivity extends QuotesPageEditBaseActivity implements ConfigMenuSupport {
    /**
     * Supplies one of two row layouts per position, chosen by the row's tradable flag and the
     * shared dragActive flag.
     */
    public class PageEditAdapter extends QuoteEditAdapter {
        public final int rowViewType = 0;
        public final int blankViewType = 1;

        public PageEditAdapter(ArrayList list) {
            super(list, QuotesPageEditActivity.this);
        }

        public void bindRow(final EditViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        @Override
        public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 gets the editable row with its checkbox; any other value gets the
            // blank-row layout with a FixedEditViewHolder.
            if (viewType == rowViewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_edit_row_layout, parent, false);
                return new EditRowViewHolder(view, getListener());
            }

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quote_blank_row_layout, parent, false);
            return new FixedEditViewHolder(view, getListener());
        }

        @Override
        public int getItemViewType(int position) {
            // A row gets the full edit layout when it is not tradable, or while dragActive is set;
            // otherwise it gets the blank layout. Because dragActive is static, flipping it
            // changes the type of every tradable row in every instance at once.
            HiddenWatchlistRow row = (HiddenWatchlistRow) getItem(position);
            if (!row.isTradable() || dragActive.get()) {
                return rowViewType;
            }
            return blankViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((EditViewHolder) holder, position);
        }

        @Override
        public void onItemSwiped(int position, EditViewHolder holder) {
        }

        public class EditRowViewHolder extends EditViewHolder {
            public final ColoredColumnBase.ColoredCellBase rowHelper;
            public final CheckBox checkBox;

            public EditRowViewHolder(View itemView, EditAdapterListener listener) {
                super(itemView, listener);
                // The cell text is the display name, a space, then the exchange. The exchange part
                // is blanked for SMART routing, forex and index contracts, and for rows that hide
                // their exchange. For example, IBM on NYSE gives "IBM NYSE", while IBM on SMART
                // gives "IBM ". The full text and the plain name both go to buildSubtitleText.
                rowHelper = new ColoredColumnBase.ColoredCellBase(itemView, 75, false) {
                    @Override
                    public CharSequence buildText(OrderRow row) {
                        CharSequence displayName = super.buildText(row);
                        String exchange = row.getPosition().getExchange();
                        String secType = row.getPosition().getSecType();
                        if ("SMART".equals(exchange) || SecurityType.FOREX.getCode().equals(secType) || SecurityType.INDEX.getCode().equals(secType)) {
                            exchange = "";
                        } else {
                            if (row.hidesExchange()) {
                                exchange = "";
                            }
                        }
                        return BaseUIUtil.buildSubtitleText(displayName + " " + exchange, displayName.toString(), subtitleStyle());
                    }
                };
                // The checkbox can be missing from the layout, which is why bindWatchlistRow
                // checks it for null.
                checkBox = (CheckBox) itemView.findViewById(R.id.check_id);
            }

            @Override
            public void bind(Selectable row) {
                bindWatchlistRow((HiddenWatchlistRow) row);
            }

            @Override
            public void select(Selectable item) {
                toggleRow((HiddenWatchlistRow) item);
            }

            /**
             * Base binding runs first, then the cell text, then the checkbox is set from the row's
             * own flag, so a recycled view never shows the previous row's selection.
             */
            public void bindWatchlistRow(final HiddenWatchlistRow row) {
                super.bind(row);
                rowHelper.bindValue(row);
                if (checkBox != null) {
                    checkBox.setChecked(row.isSelected());
                }
            }

            /**
             * The checkbox is flipped from its current state rather than read back from the row
             * after super.select.
             */
            public void toggleRow(HiddenWatchlistRow row) {
                super.select(row);
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    public static final String editTitle = StringResources.getString(R.string.EDIT);
    public static final String selectedTitle = StringResources.getString(R.string.SELECTED);
    /**
     * Static, so one flag is shared by all instances and adapters; getItemViewType reads it for
     * every row.
     */
    public static final AtomicBoolean dragActive = new AtomicBoolean();
    public ImageView deleteButton;
    public ImageView moveButton;
    public PageEditAdapter adapter;

    // indicates if there are added or deleted rows, order change is not included
    public boolean contentModified;
    // IDs of another quote pages
    public String[] otherPageIds;
    // sizes of another quote pages
    public int[] otherPageSizes;
    // content of another quote pages
    public ArrayList[] otherPageRows;
    /**
     * Title shown when no row is selected; it comes from the bundle and defaults to editTitle.
     */
    public String activityTitle;
    // page array index for each entry shown in the move dialog
    private final List<Integer> moveDialogPageIndexes = new ArrayList<Integer>();

    /**
     * Counts over the adapter's live list; the toolbar state and the delete action both depend on
     * it.
     */
    private int countSelected() {
        int n = 0;
        ArrayList<Selectable> rows = adapter.getItems();
        for (Selectable row : rows) {
            if (row.isSelected()) {
                ++n;
            }
        }
        return n;
    }

    private void removeSelectedRows() {
        int selectedCount = countSelected();
        // With nothing selected the list is left untouched. Otherwise only unselected rows are
        // kept, and contentModified turns true as soon as one row is dropped.
        if (selectedCount > 0) {
            ArrayList list = adapter.getItems();
            ArrayList filteredList = new ArrayList();
            for (int index = 0; index < list.size(); index++) {
                HiddenWatchlistRow row = (HiddenWatchlistRow) list.get(index);
                if (!row.isSelected()) {
                    filteredList.add(row);
                } else {
                    contentModified = true;
                }
            }
            replaceRows(filteredList);
        }
    }

    /**
     * Clears and refills the adapter's own list rather than handing it a new one, so the adapter
     * keeps the same list object. It then redraws and refreshes the toolbar; for example, after
     * all selected rows are deleted the title returns to activityTitle and the buttons hide.
     */
    private void replaceRows(ArrayList rows) {
        adapter.getItems().clear();
        adapter.getItems().addAll(rows);
        adapter.notifyDataSetChanged();
        updateSelectionState();
    }

    /**
     * pos is an index into otherPageIds, otherPageSizes and otherPageRows, not a dialog position;
     * the dialog maps through moveDialogPageIndexes. An out-of-range pos does nothing.
     */
    public final void moveSelectedTo(int pos) {
        if (pos < otherPageRows.length && pos < otherPageSizes.length) {
            // Capacity counts the page's size from the extras plus the rows already moved to it on
            // this screen.
            int pageSize = otherPageSizes[pos];
            ArrayList list = otherPageRows[pos];
            if (list == null) {
                list = new ArrayList();
                otherPageRows[pos] = list;
            }

            // Rows are taken in list order while room remains. With maxRows of 3, pageSize 1, an
            // empty list and three selected rows, the first two move (1+0 and 1+1 are below 3).
            // The third stays (1+2 equals 3) and the toast below appears.
            if (pageSize + list.size() < QuotePage.maxRows) {
                // Ends up true when at least one selected row stayed behind because the target
                // filled up.
                boolean lastRowsWereMoved = false;
                ArrayList leftRows = new ArrayList();
                ArrayList allRows = adapter.getItems();
                for (int idx = 0; idx < allRows.size(); idx++) {
                    HiddenWatchlistRow row = (HiddenWatchlistRow) allRows.get(idx);
                    if (row.isSelected()) {
                        if (pageSize + list.size() < QuotePage.maxRows) {
                            list.add(row);
                        } else {
                            leftRows.add(row);
                            lastRowsWereMoved = true;
                        }
                    } else {
                        leftRows.add(row);
                    }
                }

                if (lastRowsWereMoved) {
                    Toast.makeText(this, StringResources.formatString(R.string.PAGE_MOVE_ALL_QUOTES_FAILED, Integer.toString(QuotePage.maxRows)), Toast.LENGTH_LONG).show();
                }

                // True once the target's list holds any rows, including rows moved there earlier
                // or restored from state.
                contentModified = contentModified || list.size() > 0;
                replaceRows(leftRows);
            } else {
                // The target is already full, so no row moves and the selection stays as it was.
                Toast.makeText(this, StringResources.formatString(R.string.PAGE_SIZE_FULL_TO_MOVE, Integer.toString(QuotePage.maxRows)), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // Super runs first: it builds the adapter, layout, touch helper and title, so the adapter
        // already exists when this method continues.
        super.onCreateContent(savedInstanceState);
        // Stays null when there is no bundle; the move button then shows PAGE_NOT_CREATED_TO_MOVE
        // instead of the dialog.
        otherPageIds = null;
        // Saved state is preferred over launch extras, so a recreated screen keeps its pending
        // moves.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            activityTitle = bundle.getString("atws.activity.title", editTitle);
            otherPageIds = bundle.getStringArray("atws.form.quotes.quotesOtherPageList");
            otherPageSizes = bundle.getIntArray("atws.form.quotes.quotesOtherPageListSize");
            String watchlistNameOrId = bundle.getString("atws.form.quotes.id_or_name");
            // One slot per other page, at the same indexes as otherPageIds; a slot stays null
            // until it is restored or a first move creates it.
            otherPageRows = new ArrayList[otherPageIds.length];
            // Written as String[][] by getOtherPageRowKeys. The keys are resolved against this
            // page's watchlist, because moved rows still come from it.
            Object[] rows = (Object[]) bundle.getSerializable("atws.form.quotes.quotesOtherPageListValues");
            if (rows != null && rows.length > 0) {
                fillOtherPageRows(rows, watchlistNameOrId);
            }
            // After a restore this holds the saved isChanged() value, so earlier order changes
            // also keep counting.
            contentModified = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
        }
        TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            deleteButton = (ImageView) toolbar.findViewById(R.id.deleteTool);
            if (deleteButton != null) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteClicked(QuotesPageEditActivity.this);
                    }
                });
            }
            moveButton = (ImageView) toolbar.findViewById(R.id.moveTool);
            if (moveButton != null) {
                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The move dialog opens only when at least one other page exists.
                        if (getOtherPageIds(QuotesPageEditActivity.this) != null && getOtherPageIds(QuotesPageEditActivity.this).length != 0) {
                            showDialog(116);
                        } else {
                            Toast.makeText(QuotesPageEditActivity.this, R.string.PAGE_NOT_CREATED_TO_MOVE, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    public static String[] getOtherPageIds(QuotesPageEditActivity activity) {
        return activity.otherPageIds;
    }

    public static void onDeleteClicked(QuotesPageEditActivity activity) {
        activity.removeSelectedRows();
    }

    /**
     * rows[i] is the String[] of row keys for page i. Each key found in watchlistNameOrId becomes
     * a selected HiddenWatchlistRow, and any restored row sets contentModified because it is a
     * pending move. Unknown keys are logged and skipped; a null or empty key array gives an empty
     * list.
     */
    public final void fillOtherPageRows(Object[] rows, String watchlistNameOrId) {
        if (otherPageRows == null || rows == null) {
            return;
        }
        for (int pageIdx = 0; pageIdx < rows.length; pageIdx++) {
            String[] currRowIds = (String[]) rows[pageIdx];
            ArrayList filledRows = new ArrayList();
            if (currRowIds != null && currRowIds.length > 0) {
                for (int i = 0; i < currRowIds.length; i++) {
                    String rowId = currRowIds[i];
                    if (rowId != null && rowId.length() > 0) {
                        QuotePersistentItem row = findRowById(currRowIds[i], watchlistNameOrId);
                        if (row != null) {
                            filledRows.add(new HiddenWatchlistRow(row, true));
                            contentModified = true;
                        } else {
                            getLogger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", currRowIds[i], watchlistNameOrId));
                        }
                    }
                }
            }
            otherPageRows[pageIdx] = filledRows;
        }
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public boolean shouldShowMenu() {
        return AllowedFeatures.isCesEligible();
    }

    @Override
    public void onSaveStateHook(Bundle savedInstanceState) {
        super.onSaveStateHook(savedInstanceState);
        // The flag saved below is isChanged(), not contentModified alone, so order changes survive
        // recreation as a change.
        savedInstanceState.putStringArray("atws.form.quotes.quotesOtherPageList", otherPageIds);
        savedInstanceState.putIntArray("atws.form.quotes.quotesOtherPageListSize", otherPageSizes);
        if (otherPageRows != null) {
            savedInstanceState.putSerializable("atws.form.quotes.quotesOtherPageListValues", getOtherPageRowKeys());
        }
        savedInstanceState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
        savedInstanceState.putString("atws.activity.title", activityTitle);
    }

    @Override
    public QuoteEditAdapter getAdapter() {
        return adapter;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.quote_page_edit;
    }

    /** The themed context whose colours style the subtitle (exchange) part of a row's text. */
    public Context subtitleStyle() {
        return this;
    }

    @Override
    public void buildAdapter(Bundle savedInstance, String watchlistNameOrId, String[] rowKeyList, boolean[] selectedRowsArray) {
        ArrayList rows;

        if (rowKeyList != null) {
            rows = new ArrayList(rowKeyList.length);
            for (int i = 0; i < rowKeyList.length; i++) {
                if (rowKeyList[i] != null) {
                    QuotePersistentItem row = findRowById(rowKeyList[i], watchlistNameOrId);
                    if (row != null) {
                        rows.add(new HiddenWatchlistRow(row, selectedRowsArray == null ? false : selectedRowsArray[i]));
                    } else {
                        getLogger().err(String.format(".fillAdapter: failed to find row with ID=%s in watchlist=%s", rowKeyList[i], watchlistNameOrId));
                    }
                }
            }
        } else {
            rows = new ArrayList();
        }
        adapter = new PageEditAdapter(rows);
    }

    /**
     * findWatchlistsByName can return several watchlists. They are scanned in the returned order,
     * and the first quote whose unique id equals rowId wins; null is returned when none matches.
     */
    public static QuotePersistentItem findRowById(String rowId, String watchlistNameOrId) {
        List<LocalWatchlist> watchlists = WatchlistToCcpStorageMgr.findWatchlistsByName(watchlistNameOrId);

        for (LocalWatchlist watchlist : watchlists) {
            for (QuotePersistentItem quote : (List<QuotePersistentItem>) watchlist.getQuotes()) {
                if (StringUtils.areEqual(quote.getUniqueId(), rowId)) {
                    return quote;
                }
            }
        }
        return null;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_quote_edit_tools;
    }

    @Override
    public boolean isChanged() {
        return contentModified || isOrderChanged();
    }

    @Override
    public QuotesPageEditTouchCallback createTouchCallback() {
        // The adapter serves as the touch listener. The base calls this from setupItemTouchHelper
        // after loadItems has built the adapter, so getAdapter is set by then.
        return new QuotesPageEditTouchCallback(getAdapter());
    }

    @Override
    public final void updateSelectionState() {
        int selected = countSelected();
        getToolbar().setTitleText(selected > 0 ? selected + " " + selectedTitle : activityTitle);
        deleteButton.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        moveButton.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
        updateToolbarColors(selected > 0);
    }

    @Override
    public void applyToolTint(int tint) {
        deleteButton.setColorFilter(tint);
        moveButton.setColorFilter(tint);
    }

    @Override
    public void finishWithResult(Intent data) {
        if (data == null) {
            data = new Intent();
        }
        int rowsCnt = getAdapter().getDataSize();
        // Selection is cleared first because the base putResultExtras leaves selected rows out of
        // the returned keys. Deleted and moved rows are already gone from the adapter, so every
        // remaining row is returned.
        for (int idx = 0; idx < rowsCnt; idx++) {
            getRowAt(idx).setSelected(false);
        }
        // Pending moves travel back with the page ids and sizes, so the caller can apply them to
        // the other pages.
        if (otherPageRows != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("atws.form.quotes.quotesOtherPageListValues", getOtherPageRowKeys());
            data.putExtras(bundle);
            data.putExtra("atws.form.quotes.quotesOtherPageList", otherPageIds);
            data.putExtra("atws.form.quotes.quotesOtherPageListSize", otherPageSizes);
        }
        super.finishWithResult(data);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // 116 is the id the move button passes to showDialog.
        if (id == 116) {
            return createMoveDialog();
        }
        return super.onCreateDialog(id);
    }

    public final ArrayAdapter createMoveDialogAdapter() {
        List<String> names = new ArrayList();
        // Pages whose watchlist cannot be found are left out, so a dialog position can differ from
        // the page index; moveDialogPageIndexes records the page index for each entry. For
        // example, pages [A, B, C] with B unresolved show A and C, mapped to [0, 2].
        moveDialogPageIndexes.clear();
        for (int pageIdx = 0; pageIdx < otherPageIds.length; pageIdx++) {
            String pageId = otherPageIds[pageIdx];
            List<LocalWatchlist> watchlist = WatchlistToCcpStorageMgr.findWatchlistsByName(pageId);
            if (!StringUtils.isEmpty(watchlist)) {
                names.add(watchlist.get(0).getName());
                moveDialogPageIndexes.add(pageIdx);
            } else {
                getLogger().err(String.format(".createMoveDialogAdapter: failed to detect watchlist by ID=%s", pageId));
            }
        }
        return new ArrayAdapter(this, R.layout.simple_list_item_custom, names);
    }

    @Override
    public String getLoggerName() {
        return "QuotesPageEditActivity";
    }

    /**
     * Activity.showDialog creates a managed dialog once per id and then reuses it, so the names
     * and index mapping come from the first display. Tapping an entry dismisses the dialog and
     * moves the selected rows to the mapped page.
     */
    public final Dialog createMoveDialog() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onMoveTargetChosen(QuotesPageEditActivity.this, moveDialogPageIndexes.get(which));
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true).setAdapter(createMoveDialogAdapter(), onClickListener).setTitle(getResources().getString(R.string.MOVE_TO_WATCHLIST)).create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public static void onMoveTargetChosen(QuotesPageEditActivity activity, int pos) {
        activity.moveSelectedTo(pos);
    }

    /**
     * Returns one key array per page, in otherPageRows order; a null page gives an empty array.
     * Each array is sized by its list, and null rows are skipped, leaving trailing nulls: [r1,
     * null, r2] gives [k1, k2, null]. Returns null when otherPageRows is null.
     */
    public final String[][] getOtherPageRowKeys() {
        String[][] rowIds = null;
        if (otherPageRows != null) {
            rowIds = new String[otherPageRows.length][];
            int idx = 0;
            for (ArrayList pageRows : otherPageRows) {
                List rows2select;
                if (pageRows != null) {
                    rows2select = pageRows;
                } else {
                    rows2select = new ArrayList();
                }
                rowIds[idx] = new String[rows2select.size()];

                if (pageRows != null) {
                    int idx2 = 0;
                    Iterator it = pageRows.iterator();
                    while (it.hasNext()) {
                        HiddenWatchlistRow row = (HiddenWatchlistRow) it.next();
                        if (row != null) {
                            rowIds[idx][idx2] = row.getKey();
                            idx2++;
                        }
                    }
                }
                idx++;
            }
        }
        return rowIds;
    }
}
