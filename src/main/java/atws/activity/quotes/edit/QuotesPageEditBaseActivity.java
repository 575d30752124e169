/*
 * Shared base for the quote-page editors. It restores the page's row keys, selection flags and
 * original key order from saved state or launch extras, has the subclass build its adapter, and
 * sets up the RecyclerView with an ItemTouchHelper. onCreateContent must run loadItems before
 * setupItemTouchHelper and setAdapter, because both ask for the adapter that buildAdapter creates.
 * Back, from the key or the toolbar, goes through handleBack. It compares the rows with
 * originalOrder via isChanged and then finishes with no data, finishes with the edited keys, or
 * shows save dialog 4.
 */
package atws.activity.quotes.edit;

import app.logging.StringUtils;
import resources.StringResources;
import app.table2.KeyedRow;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;

public abstract class QuotesPageEditBaseActivity extends BaseActivity implements QuoteEditAdapter.EditAdapterListener
{
    /**
     * Returns RESULT_OK without the edited key list.
     */
    public Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };
    /**
     * Finishes through finishWithResult, so this result does carry the list of unselected row
     * keys.
     */
    public Runnable discardAction = new Runnable() {
        @Override
        public void run() {
            finishWithResult(null);
        }
    };
    public RecyclerView recyclerView;
    public int primaryColor;
    public int toolbarBgColor;
    public int onPrimaryColor;
    public int toolIconTint;
    public int titleColor;
    public int primaryTextColor;
    /**
     * The key order the page had when editing began; isChanged and isOrderChanged compare
     * positions against it.
     */
    public String[] originalOrder;
    public ItemTouchHelper touchHelper;
    public String idOrName;

    @Override
    public void onCreateContent(Bundle bundle) {
        Bundle stateOrExtras = bundle != null ? bundle : getIntent().getExtras();
        if (stateOrExtras != null) {
            String[] keys = stateOrExtras.getStringArray("atws.form.quotes.quotesPageContent");
            // A saved original order is kept across recreation. On first launch there is none, so
            // the incoming page content becomes the original order.
            originalOrder = stateOrExtras.getStringArray("ITEMS_ORIGINAL_ORDER");
            if (originalOrder == null) {
                originalOrder = keys;
            }
        }
        // Read before loadItems, because loadItems passes it on to buildAdapter.
        idOrName = stateOrExtras != null ? stateOrExtras.getString("atws.form.quotes.id_or_name") : null;
        loadItems(bundle, stateOrExtras);
        primaryColor = BaseUIUtil.getThemeColor(this, R.attr.colorPrimary);
        toolbarBgColor = BaseUIUtil.getThemeColor(this, R.attr.windowTitleBG);
        onPrimaryColor = BaseUIUtil.getThemeColor(this, R.attr.colorOnPrimary);
        toolIconTint = BaseUIUtil.getThemeColor(this, R.attr.toolIconTint);
        titleColor = onPrimaryColor;
        primaryTextColor = BaseUIUtil.getThemeColor(this, R.attr.primary_text);
        // Order matters here: the layout must exist before findViewById, and the touch helper
        // needs recyclerView and the adapter built by loadItems.
        setContentView(getLayoutResId());
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        setupItemTouchHelper();
        recyclerView.setAdapter(getAdapter());
        TwsToolbar toolbar = getToolbar();
        // The title comes from getTitleRes; a subclass's updateSelectionState can replace it on
        // resume.
        toolbar.setTitleText(StringResources.getString(getTitleRes()));
        toolbar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        updateSelectionState();
    }

    @Override
    public void onSaveStateHook(Bundle outState) {
        super.onSaveStateHook(outState);
        String[] keys = getItemKeys();
        // Keys and selection flags are saved as parallel arrays, with the flags under
        // ITEMS_TO_DELETE. loadItems reads both back so the rebuilt list keeps its selection.
        boolean[] deletedFlags = getDeleteFlags();
        outState.putStringArray("atws.form.quotes.quotesPageContent", keys);
        outState.putBooleanArray("ITEMS_TO_DELETE", deletedFlags);
        outState.putStringArray("ITEMS_ORIGINAL_ORDER", originalOrder);
        if (StringUtils.isNotEmpty(idOrName)) {
            outState.putString("atws.form.quotes.id_or_name", idOrName);
        }
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    public abstract QuoteEditAdapter getAdapter();

    @Override
    public void onSelectionChanged() {
        updateSelectionState();
    }

    public abstract int getLayoutResId();

    public void loadItems(Bundle savedInstanceState, Bundle bundle) {
        String[] keys2select = null;
        boolean[] flags2select = null;

        if (bundle != null) {
            keys2select = bundle.getStringArray("atws.form.quotes.quotesPageContent");
            flags2select = bundle.getBooleanArray("ITEMS_TO_DELETE");
        }

        buildAdapter(savedInstanceState, idOrName, keys2select, flags2select);
    }

    public abstract void buildAdapter(Bundle savedInstance, String watchlistNameOrId, String[] rowKeyList, boolean[] selectedRowsArray);

    public boolean[] getDeleteFlags() {
        int dateSize = getAdapter().getDataSize();
        boolean[] res = new boolean[dateSize];

        for (int i = 0; i < dateSize; i++) {
            res[i] = getRowAt(i).isSelected();
        }

        return res;
    }

    public String[] getItemKeys() {
        int dataSize = getAdapter().getDataSize();
        String[] keysRes = new String[dataSize];

        for (int i = 0; i < dataSize; i++) {
            keysRes[i] = getRowAt(i).getKey();
        }

        return keysRes;
    }

    public KeyedRow getRowAt(int i) {
        return (KeyedRow) getAdapter().getItem(i);
    }

    public void updateToolbarColors(boolean selected) {
        TwsToolbar toolbar = getToolbar();
        // When selected, the toolbar uses the primary background with on-primary title and icons.
        // Otherwise it uses the window-title background, primary text colour and toolIconTint. The
        // same tint reaches applyToolTint.
        toolbar.setBackgroundColor(selected ? primaryColor : toolbarBgColor);
        toolbar.setTitleColor(selected ? titleColor : primaryTextColor);
        int iconTint = selected ? onPrimaryColor : toolIconTint;
        toolbar.setNotificationTintColor(iconTint);
        toolbar.setNavigationTintColor(iconTint);
        toolbar.setFeedbackTintColor(iconTint);
        toolbar.setOptionMenuTintColor(iconTint);
        toolbar.setSelectionMode(selected);
        applyToolTint(iconTint);
    }

    public boolean isChanged() {
        // Only the first originalOrder.length positions are checked. The result is true if any row
        // there is selected, a row is missing where an original key exists, or a key differs. With
        // original [a, b]: [b, a] is true, [a] is true, [a, b, c] is false, and [a, b] with a
        // selected is true.
        if (originalOrder != null) {
            int currentSize = getAdapter().getDataSize();
            for (int i = 0; i < originalOrder.length; i++) {
                KeyedRow row = i >= currentSize ? null : getRowAt(i);
                if (row != null && row.isSelected()) {
                    return true;
                }
                String originalOrder2read = originalOrder[i];
                if (originalOrder2read != null && (row == null || !originalOrder2read.equals(row.getKey()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isOrderChanged() {
        // Same positional check without selection. A missing row counts even when the original key
        // at that position is null. With original [a, b]: [a] gives true and [a, b, c] gives
        // false.
        if (originalOrder != null) {
            int currentSize = getAdapter().getDataSize();
            for (int i = 0; i < originalOrder.length; i++) {
                KeyedRow row = i >= currentSize ? null : getRowAt(i);
                if (row == null) {
                    return true;
                }
                String originalOrder2read = originalOrder[i];
                if (originalOrder2read != null && !originalOrder2read.equals(row.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public abstract QuotesPageEditTouchCallback createTouchCallback();

    /**
     * Rows are reordered by dragging their handle (onStartDrag); editors say so here.
     */
    public boolean isDragEnabled() {
        return true;
    }

    /**
     * Whether the editor lets the user add rows; the editors here only reorder and select.
     */
    public boolean isAddEnabled() {
        return false;
    }

    public boolean isSaveDialogEnabled() {
        return true;
    }

    public void updateSelectionState() {
    }

    public void handleBack() {
        // Only IllegalStateException is caught; it is logged and the screen stays open.
        try {
            if (isChanged()) {
                if (isSaveDialogEnabled()) {
                    // Dialog 4 is the save-changes dialog built in onCreateDialog.
                    showDialog(4);
                } else {
                    discardAction.run();
                }
            } else {
                finishAction.run();
            }
        } catch (IllegalStateException e) {
            getLogger().err(".isChanged " + e.getMessage());
        }
    }

    public void applyToolTint(int color) {
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // The only way a drag starts, since the touch callback turns long-press dragging off.
        touchHelper.startDrag(holder);
    }

    public void finishWithResult(Intent data) {
        // putResultExtras sets the result before finish closes the screen.
        putResultExtras(data);
        finish();
    }

    /**
     * The intent becomes the screen's RESULT_OK result as it is.
     */
    public void onResultIntent(Intent intent) {
        setResult(RESULT_OK, intent);
    }

    public void setOriginalOrder(String[] ordersArray) {
        originalOrder = ordersArray;
    }

    @Override
    public Dialog onCreateDialog(int dialogId) {
        if (dialogId == 4) {
            return BaseUIUtil.createDialog(this, StringResources.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, discardAction, finishAction);
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and handled like the toolbar's navigation button; other keys go
        // to super.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        handleBack();
        return true;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setupItemTouchHelper() {
        QuotesPageEditTouchCallback touchCallback = createTouchCallback();
        // Runs from onCreateContent after recyclerView is assigned; touchHelper must be set before
        // onStartDrag can work.
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public void putResultExtras(Intent data) {
        // Returns the keys of unselected rows in their current order, treating selected rows as
        // removed. Rows [a, b, c] with b selected give ["a", "c"]. A missing Intent is created,
        // and the result is set to RESULT_OK.
        int itemCnt = getAdapter().getDataSize();
        ArrayList keys2put = new ArrayList();
        for (int i = 0; i < itemCnt; i++) {
            if (!getRowAt(i).isSelected()) {
                keys2put.add(getRowAt(i).getKey());
            }
        }
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("atws.form.quotes.quotesPageContentModified", (String[]) keys2put.toArray(new String[keys2put.size()]));
        setResult(RESULT_OK, data);
    }

    public int getTitleRes() {
        return R.string.EDIT;
    }
}
