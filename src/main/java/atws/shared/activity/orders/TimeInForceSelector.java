/*
 * Drives the time-in-force drop-down of the order entry screen, including two extra switch rows,
 * orth and use-algo, that sit in the same adapter list as the TIF values. applyRecord pulls the
 * orth and algo flags and the TIF out of an OrderData, resolving the TIF against the current items
 * and then against the order rules' TIFs, and sets the selected value. TimeInForcePresenter
 * handles selection and switch toggles, updating the flags, notifying the listener and refreshing
 * the text and side views. TimeInForceModel exposes the flag state to the rows that
 * TimeInForceAdapter draws. Overridable hooks such as isOrthEnabled and isAlgoDefault decide
 * whether the switch rows appear, and they return false in this class.
 */
package atws.shared.activity.orders;

import app.nav.AppFacade;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.logging.StringUtils;

import resources.AndroidResources;

import links.LinkType;

import utils.CommonUtils2;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.AppActivityHost;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.LinksUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import orders.LabeledInt;
import orders.OrderData;
import orders.OrderDestination;
import orders.OrderRulesResponse;
import orders.TimeInForce;

/**
 * Provides Time In Force and Use Algo Strategy
 */
public abstract class TimeInForceSelector extends OrderParamItemSpinner {

    /**
     * Appears only in the error message that applyRecord logs when a TIF cannot be recognized.
     */
    public final String label;

    /**
     * Pseudo entry for the orth switch row; syncOrthItem adds it to the adapter list or removes it
     * according to isOrthEnabled.
     */
    public OrderDestination orthItem = new OrderDestination(TimeInForce.ORTH.getCode(), 98);

    /**
     * Pseudo entry for the use-algo switch row; syncAlgoItem adds it or removes it according to
     * isAlgoDefault.
     */
    public OrderDestination algoItem = new OrderDestination(TimeInForce.USE_ALGO.getCode(), 99);

    /**
     * Side views are looked up in findViews and can be null; every presenter method checks them
     * before use.
     */
    public View orthView;

    /**
     * Null means the order carried no usable orth value; updateOrthVisibility then hides orthView,
     * and isOrthChecked reads null as false.
     */
    public Boolean orthFlag;

    /**
     * Null means the order carried no usable algo value; updateAlgoVisibility then hides algoView,
     * and isAlgoEnabled reads null as false.
     */
    public Boolean algoFlag;

    public View algoView;

    public View infoView;

    public View tifView;


    public TimeInForceSelector(OrderScreenHost orderScreenHost, ArrayList list, View rootView, OrderParamItem.OrderParamListener listener, String label) {
        // Uses the standard TIF spinner view ids.
        this(orderScreenHost, list, rootView, ViewIds.oe_actv_tif_spinner, ViewIds.oe_actv_tif_spinner_dropdown, ViewIds.oe_actv_tif_spinner_rowlay, listener, label);
    }

    public TimeInForceSelector(OrderScreenHost orderScreenHost, ArrayList list, View rootView, int iconResId, int dropDownResourceId, int textFieldResId, OrderParamItem.OrderParamListener listener, String label) {
        super(orderScreenHost, list, rootView, iconResId, dropDownResourceId, textFieldResId, listener);
        this.label = label;
    }

    /**
     * Updates UI
     */
    @Override
    public void onUpdate() {
        // Re-syncs both switch rows, since the hooks that decide their presence can change between
        // updates.
        syncOrthItem();
        syncAlgoItem();
    }

    /**
     * Hook with no behaviour here; applyRecord calls it with the resolved TIF and the
     * isOrthDefault result.
     */
    public void onItemChanged(OrderDestination item, boolean checked) {
    }

    public void setOrthFlag(Boolean orthFlag) {
        this.orthFlag = orthFlag;
        // refreshViews only refreshes the controller here, so subclasses can hook orth-specific
        // redrawing in it.
        refreshViews();
    }

    @Override
    public boolean isSelectable(Object item) {
        return isSelectable((OrderDestination) item);
    }

    public void setAlgoFlag(Boolean algoFlag) {
        this.algoFlag = algoFlag;
        refreshController();
    }

    @Override
    public String formatValue(Object item) {
        return itemText((OrderDestination) item);
    }

    @Override
    public OrderDestination parseValue(String text) {
        // Matches on the TIF display name, the same text that formatValue shows, and returns null
        // when no item carries that name.
        for (OrderDestination destination : (List<OrderDestination>) getItems()) {
            if (CommonUtils2.isEqual(destination.getTimeInForce().getDisplayName(), text)) {
                return destination;
            }
        }
        return null;
    }

    @Override
    public OrderDestination parseValue2(String text) {
        // Returns a fresh default destination whatever the text.
        return OrderDestination.createDefault();
    }

    @Override
    public SpinnerCallbacks createCallbacks(OrderFieldViews orderFieldViews) {
        return new TimeInForceModel(orderFieldViews);
    }

    @Override
    public void findViews() {
        orthView = getRootView().findViewById(ViewIds.orth_layout);
        algoView = getRootView().findViewById(ViewIds.algo_layout);
        infoView = getRootView().findViewById(ViewIds.action_info);
        tifView = getRootView().findViewById(ViewIds.tif_description);
    }

    @Override
    public int getLayoutResId() {
        return ViewIds.oe_actv_tif_spinner_dropdown_row;
    }

    @Override
    public DropDownFieldEditor.DropDownAdapter createAdapter(Activity activity, List list, DropDownFieldEditor dropDownFieldEditor) {
        return new TimeInForceAdapter(activity, LayoutIds.oe_actv_tif_list_item, list, dropDownFieldEditor);
    }

    @Override
    public DropDownFieldEditor createController(SpinnerCallbacks callbacks) {
        return new TimeInForcePresenter(callbacks);
    }

    public TimeInForceAdapter getAdapter2() {
        return (TimeInForceAdapter) super.getAdapter();
    }

    /**
     * Null entries and the NONE time in force can never be chosen, even where the base class would
     * allow them.
     */
    public boolean isSelectable(OrderDestination destination) {
        return super.isSelectable(destination)
                && destination != null
                && !StringUtils.equalsNullSafe(destination.getTimeInForce(), TimeInForce.NONE);
    }

    @Override
    public void applyRecord(Object order) {
        OrderData data = (OrderData) order;
        // The flags are applied before the value so that the refreshes triggered by setValue
        // already see the new orth and algo state.
        applyOrthValue(data);
        applyAlgoValue(data);
        Object value = getRawValue(data);
        // A missing TIF becomes "", so the lookups below and the hasText checks see an empty name
        // rather than null.
        String tif = value != null ? value.toString() : "";
        List items = getItems();
        OrderDestination timeInForce;

        // When StringUtils.matchesDelimiter(" ", tif) holds, no lookup is done and the TIF stays
        // null.
        if (!StringUtils.matchesDelimiter(" ", tif)) {
            OrderDestination predefined = (OrderDestination) OrderUtils.findParamValueHolderByName(items, tif).getValue();

            // A default result means the name was not found among the current items, so the rules'
            // TIF list is searched next; with no rules loaded the lookup gets a null list.
            if (!OrderDestination.isDefaultTimeInForce(predefined)) {
                timeInForce = predefined;
            } else {
                // not among the items: look it up in the TIFs of the order rules
                OrderRulesResponse rules = getOrderRules();
                List availableItems = rules != null ? rules.getTifs() : null;
                timeInForce = (OrderDestination) OrderUtils.findParamValueHolderByName(availableItems, tif).getValue();
            }
        } else {
            timeInForce = null;
        }

        boolean orthDefault = isOrthDefault();

        // With orth as the default, an unknown non-empty TIF name is kept by wrapping it in a new
        // destination instead of being dropped.
        if ((timeInForce == null || OrderDestination.isDefaultTimeInForce(timeInForce)) && orthDefault && StringUtils.hasText(tif)) {
            timeInForce = new OrderDestination(tif, -1, true);
        }

        // The field never holds null: an unresolved TIF shows as the default destination.
        setValue(timeInForce != null ? timeInForce : OrderDestination.createDefault());

        if (timeInForce != null) {
            onItemChanged(timeInForce, orthDefault);
        } else if ((order instanceof OrderData.RulesOrderData)
                && items != null
                && items.size() > 0
                && StringUtils.hasText(tif)) {
            CommonUtils2.logError(String.format(
                    "Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s",
                    label, tif, items));
        }

        if (orthDefault) {
            // When orth is the default, the item list is cleared after the value is set.
            setItems(null);
        }
    }

    /**
     * Hook for the order field that holds this selector's value; getOrderValue and getBrokerValue
     * both end here.
     */
    public Object getRawValue(OrderData order) {
        return order.getTimeInForce();
    }

    /** The field's value as the given order carries it. */
    public Object getOrderValue(OrderData order) {
        return getRawValue(order);
    }

    /** The routing value that the given order carries for this field. */
    public Object getBrokerValue(OrderData order) {
        return getOrderValue(order);
    }

    /** The field holds a change not applied yet. */
    public boolean isChanged() {
        return isPending();
    }

    /** The value chosen in the view differs from the value last set. */
    public boolean hasChanges() {
        // Compares the inherited no-argument getRawValue with the value currently set.
        return !Objects.equals(getRawValue(), getValue());
    }

    public boolean isActiveOrder() {
        return isActive();
    }

    /** The order field whose updates this selector follows. */
    public LabeledInt getSubscription() {
        return getFieldSpec();
    }

    public boolean isValueAllowed() {
        return isValidValue(getValue());
    }

    public boolean isValidForSubmit() {
        return isValid();
    }

    public boolean canSubmit() {
        return isValidForSubmit();
    }

    public boolean isLockedForEdit() {
        return isLocked();
    }

    public boolean isRequiredValue() {
        return isRequired();
    }


    /**
     * The three defaults below keep both switch rows out of the list and disable the ad-hoc TIF in
     * applyRecord, unless a subclass overrides them.
     */
    public boolean isAlgoDefault() {
        return false;
    }

    public boolean isOrthDefault() {
        return false;
    }

    public boolean isOrthEnabled() {
        return false;
    }

    public final void syncOrthItem() {
        TimeInForceAdapter a = getAdapter2();
        // Presence is tested by adapter position; -1 means the pseudo entry is not in the list.
        boolean currentlyPresent = a.getPosition(orthItem) > -1;
        boolean mustBePresent = isOrthEnabled();
        updateListItem(orthItem, mustBePresent, currentlyPresent);
    }

    public final void applyOrthValue(OrderData data) {
        Object orthValue = getOrthValue(data);
        // A Boolean is used as is, a String goes through Boolean.parseBoolean ("TRUE" gives true,
        // "yes" gives false), and any other type, including null, clears the flag.
        if (orthValue instanceof Boolean) {
            setOrthFlag(((Boolean) orthValue));
        } else if (orthValue instanceof String) {
            setOrthFlag(Boolean.parseBoolean(((String) orthValue)));
        } else {
            setOrthFlag(null);
        }
    }

    /**
     * Adds with a re-sort by OrderDestination.priorityComparator so the pseudo row takes its place
     * among the TIFs, or removes it; the controller is refreshed even when nothing changed.
     */
    public final void updateListItem(OrderDestination item, boolean mustBePresent, boolean currentlyPresent) {
        if (mustBePresent && !currentlyPresent) {
            getAdapter2().add(item);
            getAdapter2().sort(OrderDestination.priorityComparator);
            notifyDataChanged();
        } else if (!mustBePresent && currentlyPresent) {
            getAdapter2().remove(item);
            notifyDataChanged();
        }
        refreshController();
    }

    public final void syncAlgoItem() {
        TimeInForceAdapter a = getAdapter2();
        boolean currentlyPresent = a.getPosition(algoItem) > -1;
        // Presence follows isAlgoDefault, while the switch position follows isAlgoEnabled, so the
        // row can show with the switch off.
        boolean mustBePresent = isAlgoDefault();
        updateListItem(algoItem, mustBePresent, currentlyPresent);
    }

    public final void applyAlgoValue(OrderData data) {
        Object algoValue = getAlgoValue(data);
        if (algoValue instanceof Boolean) {
            setAlgoFlag((Boolean) algoValue);
        } else if (algoValue instanceof String) {
            setAlgoFlag(Boolean.parseBoolean((String) algoValue));
        } else {
            setAlgoFlag(null);
        }
    }

    /**
     * Hooks returning null, so the flags stay null unless a subclass reads them from the order.
     */
    public Object getAlgoValue(OrderData data) {
        return null;
    }

    public Object getOrthValue(OrderData data) {
        return null;
    }

    /**
     * Updates orth item in UI.
     */
    public void refreshViews() {
        refreshController();
    }

    /**
     * Callers must ensure infoView is non-null; setRowsClickable checks it before calling this
     * method. Only a PAX time in force gets an info click, and any other value clears the
     * listener.
     */
    public final void updateInfoButton(OrderDestination orderDestination) {
        if (orderDestination != null &&
                TimeInForce.PAX.equals(orderDestination.getTimeInForce())) {
            LinksUtils2.setClickIfAllowed(infoView, LinksUtils2.featureFilter, TimeInForceSelector::onInfoClick);
        } else {
            infoView.setOnClickListener(null);
        }
    }

    /**
     * Null gives an empty label rather than failing.
     */
    public String itemText(OrderDestination timeInForce) {
        return timeInForce != null ? timeInForce.getTimeInForce().getDisplayName() : "";
    }


    //
    // Inner Classes
    //

    public static class TimeInForceAdapter extends DropDownFieldEditor.DropDownAdapter {

        // consumes touches on the switch rows
        public static final View.OnTouchListener NO_OP_TOUCH_LISTENER = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        };

        public TimeInForceAdapter(
                Activity activity,
                int textViewResourceId,
                List objects,
                DropDownFieldEditor dropDownFieldEditor
        ) {
            super(activity, textViewResourceId, objects, dropDownFieldEditor);
        }

        @Override
        public float measureItemWidth(TextPaint textPaint, int position) {
            // Switch rows get a fixed 200 dp width converted to pixels with rounding: at density
            // 2.0 this is (int) 400.5 = 400 px, at 1.5 it is 300 px.
            if (getItemViewType(position) == DropDownRowType.TIF_ORTH.id()
                    || getItemViewType(position) == DropDownRowType.TIF_USE_ALGO.id()) {
                // lots of text
                int width = (int) (200 * getContext().getResources().getDisplayMetrics().density + 0.5f);
                return width;
            }
            return super.measureItemWidth(textPaint, position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vw;
            // Three row kinds: orth switch, use-algo switch, and a plain TIF label; the two switch
            // kinds share one inflated layout.
            if (getItemViewType(position) == DropDownRowType.TIF_ORTH.id()) {
                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.oe_actv_drop_custom_row, null);
                }

                vw = convertView;
                ImageView imgView = (ImageView) vw.findViewById(ViewIds.iv_img);
                imgView.setImageDrawable(AndroidResources.getDrawable(ResourceIds.orth_icon));
                vw.findViewById(ViewIds.iv_info).setVisibility(View.GONE);
                TextView text1 = (TextView) vw.findViewById(ViewIds.tv_txt1);
                text1.setText(StringIds.orth_label);

                SwitchCompat sw = (SwitchCompat) vw.findViewById(ViewIds.tv_db_visible_switch);
                TimeInForcePresenter presenter = (TimeInForcePresenter)getEditor();
                // The switch reads its state from the model and writes changes back through the
                // presenter, so the flags live in the selector, not in the row.
                final TimeInForceModel model = (TimeInForceModel)presenter.getHost();
                sw.setChecked(model.isOrthChecked());
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        presenter.onOrthChecked(isChecked);
                    }
                });
                sw.setEnabled(!model.isOrthDisabled());

                vw.setOnTouchListener(NO_OP_TOUCH_LISTENER);
                return vw;
            } else if (getItemViewType(position) == DropDownRowType.TIF_USE_ALGO.id()) {
                if (convertView == null) {
                    convertView = getInflater().inflate(LayoutIds.oe_actv_drop_custom_row, null);
                }

                vw = convertView;

                ImageView imgView = (ImageView) vw.findViewById(ViewIds.iv_img);
                int color = BaseUIUtil.resolveColor(imgView, ColorIds.grey);
                imgView.setImageDrawable(AndroidResources.getDrawable(ResourceIds.algo_icon));
                // The algo icon is tinted with the resolved grey.
                imgView.setImageTintList(ColorStateList.valueOf(color));

                View infoIv = vw.findViewById(ViewIds.iv_info);
                infoIv.setVisibility(View.VISIBLE);
                infoIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The info icon of the algo row opens the algo help link instead of
                        // selecting the row.
                        openAlgoLinks(TimeInForceAdapter.this);
                    }
                });

                TextView text1 = (TextView) vw.findViewById(ViewIds.tv_txt1);
                text1.setText(StringIds.use_algo_label);

                SwitchCompat sw = (SwitchCompat) vw.findViewById(ViewIds.tv_db_visible_switch);
                TimeInForcePresenter presenter = (TimeInForcePresenter)getEditor();
                final TimeInForceModel model = (TimeInForceModel)presenter.getHost();
                sw.setChecked(model.isAlgoChecked());
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        presenter.onAlgoChecked(isChecked);
                    }
                });
                sw.setEnabled(!model.isAlgoDisabled());

                vw.setOnTouchListener(NO_OP_TOUCH_LISTENER);
                return vw;
            }

            OrderDestination item = (OrderDestination) getItem(position);
            // The label comes from the editor host's formatValue, which for this selector is the
            // TIF display name.
            String label = getEditor().getHost().formatValue(item);

            if (convertView == null) {
                convertView = getInflater().inflate(LayoutIds.tif_spinner_row, null);
            }
            vw = convertView;
            TextView itemLabel = (TextView) vw.findViewById(ViewIds.atws_tif_label);
            itemLabel.setText(label);
            // Only PAX rows show the info icon; other rows hide it and drop its listener, because
            // a recycled view may carry a PAX row's listener.
            boolean isPax = item != null && TimeInForce.PAX.equals(item.getTimeInForce());
            View iv = vw.findViewById(ViewIds.tif_info_icon);
            if (isPax) {
                iv.setVisibility(View.VISIBLE);
                LinksUtils2.setClickIfAllowed(iv, LinksUtils2.featureFilter, TimeInForceAdapter::showInfoFromView);
            } else {
                iv.setVisibility(View.GONE);
                iv.setOnClickListener(null);
            }
            // Called on plain TIF rows only; the switch rows return before this point.
            highlightRow(position, convertView, true);
            return convertView;
        }

        private static void showInfoFromView(View view) {
            showCryptoInfo();
        }


        public static void openAlgoLinks(final TimeInForceAdapter adapter) {
            adapter.openLinks();
        }

        public final void openLinks() {
            // Nothing happens unless the registration intents object is a StateBoundSubscription.
            AppActivityHost link = AppFacade.getTradingIntents().getRegistrationIntents();

            if (link instanceof StateBoundSubscription) {
                final StateBoundSubscription registrationIntents = (StateBoundSubscription) link;

                // Requests the ALGO_INFO link with the support URL as fallback; the handler opens
                // whatever URL string the request returns.
                registrationIntents.requestLink(LinkType.ALGO_INFO, LinksUtils.getSupportUrl(), new LinksUtils.UnsupportedUrlHandler() {
                    @Override
                    public void onResult(Object func) {
                        openSupportLink((String) func);
                    }

                    public void openSupportLink(String url) {
                        registrationIntents.openLink(url, true, null);
                    }
                });
            }
        }
    }

    /**
     * Controller of the drop-down; inner class, so it reads and writes the selector's flags and
     * side views directly.
     */
    public class TimeInForcePresenter extends OrderParamItemSpinner.SpinnerController {

        public TimeInForcePresenter(SpinnerCallbacks callbacks) {
            super(callbacks);
        }

        @Override
        public void setSelectedValue(Object item) {
            // Routes every selection through onItemSelected so the switch rows are re-synced after
            // the value changes.
            onItemSelected((OrderDestination) item);
        }

        @Override
        public void bindViews() {
            super.bindViews();
            // Row clicks are bound after the base bindings so orthView, algoView and tifView all
            // open the drop-down.
            setRowsClickable(true);
            if (tifView != null) {
                bindClickListener(tifView);
            }
        }

        @Override
        public void updateText() {
            TextView val = getHost().getTextView();
            // Nothing is updated, nor is the change notified, while the host has no text view.
            if (val != null) {
                String item = getHost().formatValue((OrderDestination) getSelectedValue());
                val.setText(item);
                // The same text is also written to the selector's own text view, which can differ
                // from the host's.
                TimeInForceSelector.this.getTextView().setText(item);
                updateOrthVisibility();
                updateAlgoVisibility();
                updateInfoVisibility();
                TimeInForceSelector.this.notifyChanged();
            }
        }

        public final void updateOrthVisibility() {
            if (orthView != null) {
                // orthView shows only while the selector is showing, orth is enabled, the flag is
                // set and it is checked; every other case hides it.
                if (TimeInForceSelector.this.isShowing() && isOrthEnabled() && orthFlag != null) {
                    BaseUIUtil.setVisibleOrGone(orthView, isOrthChecked());
                } else {
                    orthView.setVisibility(View.GONE);
                }
            }
        }

        public static void showInfoStatic(View view) {
            showCryptoInfo();
        }

        public final void updateInfoVisibility() {
            if (infoView != null) {
                OrderDestination item = (OrderDestination) TimeInForceSelector.this.getValue();
                // The info view shows for a PAX value only, and its click opens the crypto FAQ
                // when allowed.
                if (item != null &&
                        TimeInForce.PAX.equals(item.getTimeInForce())) {
                    infoView.setVisibility(View.VISIBLE);
                    LinksUtils2.setClickIfAllowed(infoView, LinksUtils2.featureFilter, TimeInForcePresenter::showInfoStatic);
                } else {
                    infoView.setVisibility(View.GONE);
                }
            }
        }

        public final void updateAlgoVisibility() {
            if (algoView != null) {
                // algoView shows only while the selector is showing, the algo row is present, the
                // flag is set and it is true.
                if (TimeInForceSelector.this.isShowing() && isAlgoDefault() && algoFlag != null) {
                    BaseUIUtil.setVisibleOrGone(algoView, isAlgoEnabled());
                } else {
                    algoView.setVisibility(View.GONE);
                }
            }
        }

        public final void applySelection() {
            // A detailed listener gets the current value as both the old and the new value; the
            // text refresh runs after the listener either way.
            OrderParamItem.OrderParamListener listener = TimeInForceSelector.this.getListener();
            OrderDestination selected = (OrderDestination) TimeInForceSelector.this.getValue();
            if (listener instanceof OrderParamItem.OrderParamDetailedListener) {
                ((OrderParamItem.OrderParamDetailedListener) listener).onChangeDetailed(
                        TimeInForceSelector.this, selected, selected);
            } else {
                listener.onChange(TimeInForceSelector.this, selected);
            }
            updateText();
        }

        public void onOrthChecked(boolean checked) {
            // The pending flag is set before the flag changes, so the listener called in
            // applySelection sees the field as pending.
            TimeInForceSelector.this.setPendingFlag(true);
            setOrthFlag(checked);
            applySelection();
        }

        public void onAlgoChecked(boolean checked) {
            TimeInForceSelector.this.setPendingFlag(true);
            setAlgoFlag(checked);
            applySelection();
        }

        public final void setRowsClickable(boolean clickable) {
            // Acts only when all three side views exist; otherwise click bindings are left as they
            // are.
            if (orthView != null && algoView != null && infoView != null) {
                if (clickable) {
                    bindClickListener(orthView);
                    bindClickListener(algoView);
                    TimeInForceSelector.this.updateInfoButton((OrderDestination) TimeInForceSelector.this.getValue());
                } else {
                    orthView.setOnClickListener(null);
                    algoView.setOnClickListener(null);
                    infoView.setOnClickListener(null);
                }
            }
        }


        public void onItemSelected(OrderDestination item) {
            // The value is set before the re-sync, so the row hooks see the new selection.
            super.setSelectedValue(item);
            refreshOrthItem(TimeInForceSelector.this);
            refreshAlgoItem(TimeInForceSelector.this);
        }

        @Override
        public void setClickEnabled(boolean enabled) {
            // Keeps the side-view clicks in step with the drop-down's own click state.
            super.setClickEnabled(enabled);
            setRowsClickable(enabled);
        }

    }

    /**
     * View-facing state for the switch rows, read by TimeInForceAdapter through the presenter's
     * host.
     */
    public class TimeInForceModel extends OrderParamItemSpinner.SpinnerCallbacks {
        public TimeInForceModel(OrderFieldViews views) {
            super(views);
        }

        public boolean isOrthDisabled() {
            return TimeInForceSelector.this.isOrthLocked();
        }

        public boolean isAlgoDisabled() {
            return TimeInForceSelector.this.isAlgoLocked();
        }

        public boolean isOrthChecked() {
            return TimeInForceSelector.this.isOrthChecked();
        }

        public boolean isAlgoChecked() {
            // Checked state of the algo switch is the algo flag itself, null counting as false.
            return TimeInForceSelector.this.isAlgoEnabled();
        }
    }

    /**
     * Static wrappers so the inner presenter can re-sync both rows on the outer selector.
     */
    public static void refreshOrthItem(TimeInForceSelector timeInForceSelector) {
        timeInForceSelector.syncOrthItem();
    }

    public static void refreshAlgoItem(TimeInForceSelector timeInForceSelector) {
        timeInForceSelector.syncAlgoItem();
    }

    /**
     * Both info entry points end in the same FAQ entry opened by tag.
     */
    public static void onInfoClick(View view) {
        showCryptoBuyLimitInfo();
    }

    public static void showCryptoInfo() {
        showCryptoBuyLimitInfo();
    }

    public static void showCryptoBuyLimitInfo() {
        LinksUtils2.openFaqByTag("crypto_buy_limit_info", 0);
    }

    /**
     * Lock hooks; false keeps both switches enabled in the adapter rows.
     */
    public boolean isOrthLocked() {
        return false;
    }
    public boolean isAlgoLocked() {
        return false;
    }
    /**
     * The close time shown under the selector is that of the session the order may trade in:
     * outside regular trading hours when the orth switch is on.
     */
    public boolean isCloseTimeVisible() {
        return isOrthChecked();
    }

    public boolean isOrthChecked() {
        return CommonUtils2.valueOrDefaultBoolean(orthFlag, false);
    }
    public boolean isAlgoEnabled() {
        return CommonUtils2.valueOrDefaultBoolean(algoFlag, false);
    }
}
