/*
 * Editor screen that lists contract details sections as rows whose order and checkboxes decide
 * which sections are shown open. buildAdapter fills the rows either from the stored section states
 * or, when a column list is passed, by matching those ids against the default sections.
 * onSaveStateHook stores the check states under the key that buildAdapter reads back.
 * finishWithResult writes the rows' order and check states to user storage and returns RESULT_OK.
 * isChanged compares the rows with what is stored to detect unsaved edits.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.logging.StringUtils;

import atws.activity.quotes.edit.QuotesPageEditBaseActivity;
import atws.activity.quotes.edit.QuoteEditAdapter;
import atws.activity.quotes.edit.QuotesPageEditTouchCallback;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.Selectable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CdSectionEditorActivity extends QuotesPageEditBaseActivity {

    public ColumnAdapter adapter;

    @Override
    public boolean isThemeable() {
        return true;
    }

    /**
     * Adapter over CdSectionEditorTableRow items that inflates column_editor_row for each row.
     */
    public static class ColumnAdapter extends QuoteEditAdapter {
        public ColumnAdapter(ArrayList items, EditAdapterListener listener){
            super (items, listener);
        }

        @Override
        public EditViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.column_editor_row, parent, false);
            return new RowHolder(view, getListener());
        }

        public void onItemSelected(int i, EditViewHolder holder) {

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((EditViewHolder)holder, position);
        }

        public void bindRow(EditViewHolder viewHolder, int position) {
            viewHolder.bind(getItem(position));
        }

        public class RowHolder extends EditViewHolder {
            public TextView titleView;
            public CheckBox checkBox;

            public RowHolder(View v, EditAdapterListener listener) {
                super(v, listener);
                titleView = v.findViewById(R.id.row_text);
                checkBox = v.findViewById(R.id.check_id);
            }

            @Override
            public void bind(Selectable selectable) {
                CdSectionEditorTableRow item = (CdSectionEditorTableRow) selectable;
                super.bind(item);
                titleView.setText(item.getDisplayName());
                // Non-editable rows leave the box's check state untouched, but the box is
                // INVISIBLE, so it still takes its space in the row.
                if (item.isEditable2()) {
                    checkBox.setChecked(item.isSelected2());
                }
                checkBox.setVisibility(item.isEditable2() ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void select(Selectable selectable) {
                CdSectionEditorTableRow item = (CdSectionEditorTableRow) selectable;
                super.select(item);
                // Flips the visible box after the base class handles the selection, so the box
                // follows each tap.
                checkBox.setChecked(!checkBox.isChecked());
            }
        }
    }

    @Override
    public void buildAdapter(Bundle savedInstanceState, String title, String[] availableColumns, boolean[] columnsSelected) {
        ArrayList items = new ArrayList();

        // With no column list, rows come from the stored states, or from the defaults when nothing
        // is stored, in the map's iteration order, skipping sections that are not available.
        if (availableColumns == null) {
            //  generate from saved settings
            Map sectionKey2BooleanMap = getSavedColumns();
            for (Iterator iterator = sectionKey2BooleanMap.keySet().iterator(); iterator.hasNext(); ) {
                CdSectionWrapperId sectionId = (CdSectionWrapperId) iterator.next();
                if (sectionId.isAvailable()) {
                    Boolean isOpened = (Boolean) sectionKey2BooleanMap.get(sectionId);
                    items.add(createItem(sectionId, isOpened.booleanValue()));
                }
            }
        } else {
            if (savedInstanceState == null) {
                // Falls back to the launching intent's extras, so a caller can preselect sections
                // through the same key.
                savedInstanceState = getIntent().getExtras();
            }
            boolean savedColumns[] = null;
            if (savedInstanceState != null) {
                savedColumns = savedInstanceState.getBooleanArray("atws.selected_items");
            }

            Map defaultColumns = getDefaultColumns();

            for (int i = 0; i < availableColumns.length; i++) {
                String columnTitle = availableColumns[i];
                if (columnTitle == null) {
                    continue;
                }

                boolean isSelected = false;
                if (savedColumns != null) {
                    // savedColumns is indexed like availableColumns, so entry i is the check state
                    // of availableColumns[i].
                    isSelected = savedColumns[i];
                }

                // Each title is matched against the default section ids; only the first available
                // match adds a row, and titles with no available match are dropped.
                for (Iterator iterator = defaultColumns.keySet().iterator(); iterator.hasNext(); ) {
                    CdSectionWrapperId sectionId = (CdSectionWrapperId) iterator.next();
                    if (StringUtils.areEqual(columnTitle, sectionId.getId()) && sectionId.isAvailable()) {
                        items.add(createItem(sectionId, isSelected));
                        break;
                    }
                }
            }
        }

        adapter = new ColumnAdapter(items, this);
    }

    @Override
    public QuotesPageEditTouchCallback createTouchCallback() {
        return new QuotesPageEditTouchCallback(adapter);
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    public int getTitleRes() {
        return R.string.SECTIONS;
    }

    @Override
    public void finishWithResult(Intent intent) {
        // LinkedHashMap keeps the adapter order, so the stored order is the order shown on screen.
        LinkedHashMap sectionKey2BooleanMap = new LinkedHashMap();
        for (Iterator iterator = adapter.getItems().iterator(); iterator.hasNext(); ) {
            CdSectionEditorTableRow item = (CdSectionEditorTableRow) iterator.next();
            sectionKey2BooleanMap.put(item.getSubscription(), Boolean.valueOf(item.isSelected2()));
        }

        PersistentSettings persistentSettings = UserPersistentStorage.getInstance();
        // Without user storage nothing is saved, but the activity still finishes with RESULT_OK.
        if (persistentSettings != null) {
            persistentSettings.setCdSectionStates(sectionKey2BooleanMap);
        }
        // A null intent is replaced by an empty one, so the caller always receives a result
        // intent.
        setResult(Activity.RESULT_OK, intent != null ? intent : new Intent());
        finish();
    }

    @Override
    public QuoteEditAdapter getAdapter() {
        return adapter;
    }

    @Override
    public String loggerName() {
        return "CdSectionEditorActivity";
    }

    @Override
    public boolean isAddEnabled() {
        return false;
    }

    @Override
    public void onSaveStateHook(Bundle outState) {
        super.onSaveStateHook(outState);
        // Check states are saved by adapter position.
        boolean checked[] = new boolean[getAdapter().getItemCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = ((CdSectionEditorTableRow) getAdapter().getItem(i)).isSelected2();
        }
        outState.putBooleanArray("atws.selected_items", checked);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.quote_page_edit;
    }

    public final Map getDefaultColumns() {
        return CdSectionWrapperId.getDefaultSettings();
    }

    public final Map getSavedColumns() {
        PersistentSettings persistentSettings = UserPersistentStorage.getInstance();
        // Unlike finishWithResult, reading the stored states needs storage and throws when it is
        // missing.
        if (persistentSettings == null) {
            throw new IllegalStateException("User persistent storage not initialized");
        }
        Map sectionKey2BooleanMap = persistentSettings.getCdSectionStates();
        // Null or empty stored states fall back to the default sections.
        if (StringUtils.isNullOrEmpty(sectionKey2BooleanMap)) {
            sectionKey2BooleanMap = getDefaultColumns();
        }
        return sectionKey2BooleanMap;
    }

    /**
     * Saved sections are compared with adapter rows by position: a different section at a
     * position, or a different open state, counts as a change.
     */
    @Override
    public boolean isChanged() {
        Map sectionKey2BooleanMap = new LinkedHashMap(getDefaultColumns());
        int i = 0;
        Map savedColumns = getSavedColumns();
        for (Iterator iterator1 = savedColumns.keySet().iterator(); iterator1.hasNext();) {
            CdSectionWrapperId sectionKey = (CdSectionWrapperId) iterator1.next();
            // Unavailable stored sections have no row, so they are skipped without advancing the
            // row index.
            if (!sectionKey.isAvailable()) {
                continue;
            }
            CdSectionEditorTableRow cdSectionEditorTableRow = (CdSectionEditorTableRow) getAdapter().getItem(i++);
            // For example, stored A (open) and B (closed) against rows B, A: row 0 holds B rather
            // than A, so this returns true.
            if (!cdSectionEditorTableRow.getSubscription().equals(sectionKey)) {
                return true;
            }
            if (cdSectionEditorTableRow.isSelected2() != ((Boolean) savedColumns.get(sectionKey)).booleanValue()) {
                return true;
            }
            sectionKey2BooleanMap.remove(sectionKey);
        }

        // Rows beyond the stored available sections count as a change only when checked.
        for (; i < getAdapter().getDataSize(); i++) {
            CdSectionEditorTableRow cdSectionEditorTableRow = (CdSectionEditorTableRow) getAdapter().getItem(i);
            if (cdSectionEditorTableRow.isSelected2()) {
                return true;
            }
        }

        // When neither the sections nor their states differ, the base class decides.
        return super.isChanged();
    }

    public static CdSectionEditorTableRow createItem(CdSectionWrapperId subscription, boolean isSelected) {
        return new CdSectionEditorTableRow(subscription, isSelected);
    }
}
