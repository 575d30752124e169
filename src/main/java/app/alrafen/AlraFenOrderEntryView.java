/*
 * Builds the order-entry form of the book trader screen: two tabs that switch modes, spinner
 * editors for quantity and three offsets, and a stop-type spinner. bindSubscription sets up the
 * tabs, and onSubscriptionReady creates and fills the editors from the subscription's order rules
 * and its OrderRuleEntry. prepareSubmit copies the editor values back into that OrderRuleEntry and
 * the selected price into the subscription. m_simpleMode decides which rows onRefresh and
 * updateStopLimitRow show, and toggleMode flips it, then refreshes and pushes the values. Edits in
 * any editor set the activity's loading flag.
 */
package app.alrafen;

import app.fenvenia.ActivityHost;
import app.fenvenia.OrderRuleEntry;
import app.fenvenia.OrderTypeItem;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import atws.app.R;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.QuantityAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

import com.google.android.material.tabs.TabLayout;

import control.FractionalPrice;
import control.PriceRule;

public class AlraFenOrderEntryView extends AlraFenOrderBase {
    public TabLayout tabLayout;
    /**
     * These editors and rows stay null until onSubscriptionReady runs; onRefresh or prepareSubmit
     * called earlier throw NullPointerException.
     */
    public TwsSpinnerEditor quantityEditor;
    public TwsSpinnerEditor targetOffsetEditor;
    public TwsSpinnerEditor stopOffsetEditor;
    public View targetOffsetRow;
    public View stopOffsetRow;
    public TwsSpinnerEditor stopLimitOffsetEditor;
    public Spinner stopTypeSpinner;
    public View stopLimitOffsetRow;
    public View stopTypeRow;

    public AlraFenOrderEntryView(ActivityHost alraFenActivity, Intent i) {
        super(alraFenActivity, i);
    }

    @Override
    public void bindSubscription(AlraFenOrderEntrySubscription subscription) {
        super.bindSubscription(subscription);
        tabLayout = (TabLayout) mainActivityContext.findViewById(R.id.tabs);
        setupTabs();
    }

    @Override
    public int getLayoutId() {
        return R.layout.support_simple_spinner_dropdown_item;
    }

    @Override
    public void prepareSubmit() {
        OrderRuleEntry order = m_subscription.getOrder2();
        // The casts require the quantity editor to return an Integer and the offset editors a
        // Double, otherwise a ClassCastException is thrown.
        order.setMinQuantity((Integer) quantityEditor.getSelection());
        order.setRatio((Double) targetOffsetEditor.getSelection());
        order.setMultiplier((Double) stopOffsetEditor.getSelection());
        // The order type code is the token of the item selected in stopTypeSpinner.
        order.setOrderType(getOrderTypeItem().getToken().getCode());
        order.setOffset((Double) stopLimitOffsetEditor.getSelection());
        // The enabled flag records the current mode and the visible flag records isEditing().
        order.setEnabled(m_simpleMode);
        order.setVisible(isEditing());
        m_subscription.setPrice(m_priceListView.getSelectedPrice());
    }

    @Override
    public void onRefresh() {
        // Rows are visible only while m_simpleMode is true; e.g. true and not a stop order shows
        // three rows and hides the stop-limit row, while false hides all four.
        int visibility = m_simpleMode ? View.VISIBLE : View.GONE;
        {
            targetOffsetRow.setVisibility(visibility);
        }
        {
            stopOffsetRow.setVisibility(visibility);
        }
        {
            stopTypeRow.setVisibility(visibility);
        }
        {
            // The stop-limit row needs both the mode and a stop order, the same rule as
            // updateStopLimitRow.
            visibility = isStopOrder() ? visibility : View.GONE;
            stopLimitOffsetRow.setVisibility(visibility);
        }
    }

    public final TwsSpinnerEditor createOffsetEditor(int target, PriceRule priceRule, double ratio) {
        // The ratio is turned into text by the order rules and parsed back by the price rule; that
        // parsed value is the adapter's starting value, while the selection is set from
        // priceRule.toPrice(ratio) as text.
        FractionalPrice data = priceRule.parseAuto(m_subscription.getOrderRules().formatPriceText(ratio));
        PriceEditorAdapter adapter = new PriceEditorAdapter(mainActivityContext.getActivity(), priceRule, data.getValue());
        TwsSpinnerEditor editor = (TwsSpinnerEditor) findViewById(target);
        editor.setAdapter(adapter);
        editor.setSelection(priceRule.toPrice(ratio).toString());
        return editor;
    }

    public final void setupTabs() {
        // The second addTab argument selects the tab: SIMPLE is selected when m_simpleMode is
        // false, COMPLEX when it is true.
        tabLayout.addTab(this.tabLayout.newTab().setText(R.string.SIMPLE), !m_simpleMode);
        tabLayout.addTab(this.tabLayout.newTab().setText(R.string.COMPLEX), m_simpleMode);
        // Any tab selection flips the mode rather than setting it from the tab, so tab and mode
        // stay matched only while each selection moves between the two tabs; reselect and unselect
        // do nothing.
        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                toggleMode();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };
        // The listener is set after both tabs are added, so the selections made by addTab do not
        // toggle the mode.
        this.tabLayout.setOnTabSelectedListener(listener);
    }

    public final void toggleMode() {
        // Order matters: flip, redraw rows for the new mode, then copy values so the order's
        // enabled flag gets the new mode, then set loading.
        m_simpleMode = !m_simpleMode;
        onRefresh();
        prepareSubmit();
        mainActivityContext.setLoading(true);
    }

    public final void updateStopLimitRow() {
        int visibility = m_simpleMode && isStopOrder() ? View.VISIBLE : View.GONE;
        stopLimitOffsetRow.setVisibility(visibility);
    }

    @Override
    public OrderTypeItem getOrderTypeItem() {
        return (OrderTypeItem) this.stopTypeSpinner.getSelectedItem();
    }

    @Override
    public void onSubscriptionReady() {
        // This listener only raises the loading flag; the selected values are read later, in
        // prepareSubmit.
        TwsSpinnerEditor.OnItemSelectedListener refreshOnlyListener = new TwsSpinnerEditor.OnItemSelectedListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor parent, int position) {
                mainActivityContext.setLoading(true);
            }
        };
        // getOrderRules must already be non-null here, since its size increment is read without a
        // check.
        Integer increment = m_subscription.getOrderRules().getSizeIncrement();
        QuantityAdapter adapter = new QuantityAdapter(mainActivityContext.getActivity(), true, increment);
        quantityEditor = (TwsSpinnerEditor) findViewById(R.id.quantityEditor);
        quantityEditor.setAdapter(adapter);
        // Double.toString takes a double, so a minimum quantity of 100 becomes the text "100.0".
        quantityEditor.setSelection(Double.toString(m_subscription.getOrder2().getMinQuantity()));
        quantityEditor.setOnItemSelectedListener(refreshOnlyListener);
        PriceRule orderPreviewRule = this.createOrderPreview();
        targetOffsetEditor = createOffsetEditor(R.id.targetOffsetEditor,  orderPreviewRule, m_subscription.getOrder2().getRatio());
        targetOffsetEditor.setOnItemSelectedListener(refreshOnlyListener);
        targetOffsetRow = findViewById(R.id.alrafen_target_offset_row);
        stopOffsetEditor = createOffsetEditor(R.id.stopOffsetEditor,  orderPreviewRule, m_subscription.getOrder2().getMultiplier());
        stopOffsetEditor.setOnItemSelectedListener(refreshOnlyListener);
        stopOffsetRow = findViewById(R.id.alrafen_stop_off_row_RENAME);
        stopLimitOffsetEditor = createOffsetEditor(R.id.stopLimitOffsetEditor,  orderPreviewRule, m_subscription.getOrder2().getOffset());
        stopLimitOffsetEditor.setOnItemSelectedListener(refreshOnlyListener);
        stopLimitOffsetRow = findViewById(R.id.alrafen_stop_limit_offset_row);
        stopTypeSpinner = (Spinner) findViewById(R.id.stopTypeSpinner);
        setupOrderTypeSpinner(stopTypeSpinner);
        stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                handleStopTypeSelected(AlraFenOrderEntryView.this);
                mainActivityContext.setLoading(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // This runs before stopTypeRow is looked up; that is fine because updateStopLimitRow only
        // touches stopLimitOffsetRow, which is already set.
        updateStopLimitRow();
        stopTypeRow = findViewById(R.id.alrafen_stop_type_row);
    }

    /**
     * Static forwarder; the stop-type spinner listener calls it with the enclosing view.
     */
    public static void handleStopTypeSelected(AlraFenOrderEntryView view) {
        view.updateStopLimitRow();
    }

    public static void handleTabSelected(AlraFenOrderEntryView view) {
        view.toggleMode();
    }
}
