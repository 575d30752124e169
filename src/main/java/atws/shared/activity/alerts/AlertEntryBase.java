/*
 * Manages the fields of an alert editor screen as an ordered list of OrderParamItem, and turns
 * their values into an AlertInfo. The constructor gets every field from abstract factory methods,
 * then initViews runs the onInit hook, sets defaults through resetFields and adds the seven fields
 * in a fixed order that getChangedFlags and restoreState rely on. Field edits reach orderListener,
 * which marks fields as changed, fills a default name, schedules a refresh and records telemetry;
 * updateFields applies an AlertInfo to the fields with that listener switched off. The account
 * listener registered in the constructor stays until release removes it.
 */
package atws.shared.activity.alerts;

import account.Account;
import account.AccountListener;
import account.AllocationDataHolder;

import app.alert.AlertInfo;
import app.alert.AlertStatusInfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import atws.activity.base.MessageHost;
import atws.shared.activity.orders.AccountOrderField;
import atws.shared.activity.orders.OrderDialogView;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderParamItemText;
import atws.shared.activity.orders.SwitchOrderControl;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.util.BaseUIUtil;

import colors.ColorUtil;

import app.logging.StringUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import l10n.L10n;

import orders.FieldType;
import orders.LabeledInt;
import orders.TimeInForce;

import app.nav.AppFacade;

import resources.DrawableIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import telemetry.AlertsTelemetryManager;

import utils.CommonUtils;
import utils.PipeVector;

public abstract class AlertEntryBase extends ArrayList<OrderParamItem> {

    public final AlertActivityView host;
    public final Activity activity;
    public final ScrollView scrollView;
    public final AlertTextField nameField;
    public final AccountOrderField accountField;
    public final OrderParamItemText timeField;
    public final AlertItemAdapter contractField;
    public final OrderParamItem activeField;
    public final OrderParamItem emailNoteField;
    public final AbstractDateTimeField expiryField;
    /**
     * Set by markSubmitted; once true, selectAccount keeps the account field disabled.
     */
    public boolean submitted;
    /**
     * True while updateFields applies a record, so onItemChanged does not mark fields as changed
     * by the user.
     */
    public boolean updating;

    /**
     * Field specs compared with each item's getFieldSpec() in onItemChanged to pick the telemetry
     * category; their labels come from localized strings.
     */
    public static final FieldType emailOrderType = new FieldType(22, L10n.getString(StringIds.alert_email));
    public static final FieldType emailNoteOrderType = new FieldType(23, L10n.getString(StringIds.alert_email_note));
    public static final FieldType alertNameOrderType = new FieldType(24, L10n.getString(StringIds.alert_name));
    public static final FieldType extendedHoursOrderType = new FieldType(25, L10n.getString(StringIds.alert_extended_hours));
    public static final FieldType durationOrderType = new FieldType(26, L10n.getString(StringIds.alert_duration));

    public final AccountListener m_statusListener = new AccountListener() {
        @Override
        public void onAccountUpdate() {
            // selectAccount changes view state, so account updates are moved to the UI thread
            // first.
            BaseTwsPlatform.runOnUiThread(this::onAccountChanged);
        }

        public final void onAccountChanged() {
            selectAccount();
        }
    };

    public final OrderParamItem.EnableToggleListener orderListener = new OrderParamItem.EnableToggleListener() {
        @Override
        public void onChange(Object item, Object val) {
            onItemChanged((OrderParamItem) item, val);
        }

        public void onItemChanged(OrderParamItem item, final Object val) {
            // Disabled by updateFields while it applies a record, so those programmatic changes
            // are ignored here.
            if (!isEnabled()) {
                return;
            }
            // The contract adapter is reset on every change; other items only on their first
            // change, which also marks them active unless a record is being applied.
            if (item != null && (!item.isActive() || item instanceof AlertItemAdapter)) {
                if (!updating) {
                    item.setActive(true);
                }
                item.onReset();
            }
            if (item == contractField) {
                String name = nameField.getRawValue();
                // Fills an empty, enabled name from the first condition, so a new alert gets a
                // default name while a name the user typed is left alone.
                if (StringUtils.isEmpty(name) && !nameField.isDisabled()) {
                    nameField.setValue(describeFirstOrder());
                }
                scheduleRefresh();
            }
            // Runs for every change, including a null item, which then records no telemetry.
            host.showLoading();
            LabeledInt fieldType = item != null ? item.getFieldSpec() : null;
            if (StringUtils.areEqual(fieldType, emailOrderType)) {
                AlertsTelemetryManager.INSTANCE.touchedBy(AlertsTelemetryManager.TouchedBy.Email);
            } else if (StringUtils.areEqual(fieldType, emailNoteOrderType)) {
                AlertsTelemetryManager.INSTANCE.touchedBy(AlertsTelemetryManager.TouchedBy.EmailNote);
            } else if (StringUtils.areEqual(fieldType, alertNameOrderType)) {
                AlertsTelemetryManager.INSTANCE.touchedBy(AlertsTelemetryManager.TouchedBy.AlertName);
            } else if (StringUtils.areEqual(fieldType, extendedHoursOrderType)) {
                AlertsTelemetryManager.INSTANCE.touchedBy(AlertsTelemetryManager.TouchedBy.ExtendedHours);
            } else if (StringUtils.areEqual(fieldType, durationOrderType)) {
                AlertsTelemetryManager.INSTANCE.touchedBy(AlertsTelemetryManager.TouchedBy.Duration);
            }
        }
    };

    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls onUpdate on every registered field, then invalidates the scroll view so it
            // redraws.
            for (OrderParamItem i : AlertEntryBase.this) {
                i.onUpdate();
            }
            scrollView.invalidate();
        }
    };

    public abstract AccountOrderField createAccountField(AlertActivityView host, Activity activity);

    public abstract AlertItemAdapter createContractField(Activity activity);

    public abstract AbstractDateTimeField createExpiryField(AlertActivityView orderAdapter);

    public abstract AlertTextField createNameField(AlertActivityView host);

    public abstract OrderParamItem createActiveField(AlertActivityView host);

    public void onInit(AlertActivityView host, Activity activity) {
    }

    public abstract OrderParamItem createEmailField(AlertActivityView host);

    public abstract OrderParamItemText createDurationField(AlertActivityView host, Activity activity);

    public abstract int getLayoutId();

    /**
     * The factory methods run inside this constructor, before the subclass constructor body and
     * its field initializers, so their overrides cannot rely on subclass fields. getLayoutId is
     * called here as well, to find the scroll view. The account listener added at the end stays
     * registered until release.
     */
    public AlertEntryBase(final AlertActivityView host) {
        this.host = host;
        activity = host.getActivity();
        scrollView = (ScrollView) host.requireViewById(getLayoutId());
        nameField = createNameField(host);
        accountField = createAccountField(host, activity);
        timeField = createDurationField(host, activity);
        contractField = createContractField(activity);
        activeField = createActiveField(host);
        emailNoteField = createEmailField(host);
        expiryField = createExpiryField(host);
        initViews(host);
        Control.getInstance().addAccountListener(m_statusListener);
    }

    public void setVisible(boolean visible) {
        scrollView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * With no status, the default icon is returned. With a status, the icon comes from
     * AlertStatusInfo when it yields info; otherwise the default icon is tinted with colorOf,
     * after mutate so the tint does not change the drawable state shared with other users of that
     * resource.
     */
    public Drawable getIcon(AlertInfo order) {
        if (order.getStatus() != null) {
            AlertStatusInfo statusInfo = AlertStatusInfo.fromData(order);
            if (statusInfo != null) {
                return AppCompatResources.getDrawable(host.getActivity(), statusInfo.getColor());
            }
            Drawable icon = AppCompatResources.getDrawable(host.getActivity(), DrawableIds.alert_default_icon);
            Integer rgb = colorOf(order);
            if (icon != null && rgb != null) {
                icon.mutate();
                icon.setTint(rgb);
            }
            return icon;
        }
        return AppCompatResources.getDrawable(host.getActivity(), DrawableIds.alert_default_icon);
    }

    public String getTitle(AlertInfo order) {
        AlertStatusInfo statusInfo = AlertStatusInfo.fromData(order);
        String title = statusInfo != null ? statusInfo.getDisplayText() : L10n.getString(StringIds.alert_default_title);
        return title;
    }

    /**
     * Reads the color from the order's currency string through ColorUtil.parseHex; the result is
     * null when that string is null.
     */
    public static Integer colorOf(AlertInfo order) {
        Integer rgb = null;
        String syntax = order.getCurrency();
        if (syntax != null) {
            rgb = ColorUtil.parseHex(syntax);
        }
        return rgb;
    }

    public static void fillFlagField(AlertInfo order, OrderParamItem field) {
        field.setValue(order.isOutsideRth());
    }

    public void refresh() {
        scheduleRefresh();
    }

    /**
     * Starts from the field's account and falls back to the globally selected one when it is null
     * or invalid. In multi-account mode before submission the field is enabled and reloaded with
     * the allowed accounts; otherwise it is disabled. An empty account list leaves the choice as
     * it is.
     */
    public final void selectAccount() {
        Account selected = accountField.getRawValue();
        if (selected == null || Account.isInvalid(selected)) {
            selected = Control.getInstance().getSelectedAccount();
        }
        if (Control.getInstance().isMultiAccount() && !submitted) {
            accountField.setDisabled(false);
            List<Account> accounts = AllocationDataHolder.getAccounts(20L);
            accountField.reloadItems(new ArrayList<>(accounts));
            search: {
                // The selected account may be a different instance of an allowed account; match it by id
                if (!CommonUtils.isCollectionEmpty(accounts) && !accounts.contains(selected) && selected != null) {
                    for (Account a : accounts) {
                        if (StringUtils.stringsEqual(a.getAccountId(), selected.getAccountId())) {
                            selected = a;
                            break search;
                        }
                    }
                }
            }
            // When the account is still not in the allowed list, the first allowed account
            // replaces it.
            if (!CommonUtils.isCollectionEmpty(accounts)) {
                if (!accounts.contains(selected)) {
                    // Format arguments are evaluated left to right, so the first placeholder logs
                    // the old account before the assignment to accounts.get(0) inside the call
                    // changes selected.
                    CommonUtils.logWithFlag(String.format("AlertEntryDataHolder: selected account '%s' isn't allowed for Alerts, using '%s' as selected.", selected, selected = accounts.get(0)), true);
                }
            }
        } else {
            accountField.setDisabled(true);
        }
        accountField.setAccount(selected);
    }

    /**
     * With the listener disabled and updating set, applyRecord writes every field when force is
     * true, otherwise only fields the user has not changed (inactive ones). The view is shown even
     * when order is null.
     */
    public void updateFields(final AlertInfo order, boolean force) {
        if (order != null) {
            updating = true;
            orderListener.disable();
            for (OrderParamItem f : this) {
                if (force || !f.isActive()) {
                    f.applyRecord(order);
                }
            }
            updating = false;
            orderListener.enable();
        }
        setVisible(true);
    }

    /**
     * Keeps user edits: only inactive fields take the order's values.
     */
    public void updateFromOrder(AlertInfo order) {
        updateFields(order, false);
    }

    /**
     * Registration order gives each field its index, name at 0 through expiry at 6;
     * getChangedFlags and restoreState use those indices, so reordering breaks saved flags.
     */
    public void registerFields() {
        add(nameField); //  0
        add(accountField); // 1
        add(timeField); // 2
        add(contractField); // 3
        add(activeField); // 4
        add(emailNoteField); // 5
        add(expiryField);
    }

    /**
     * The onInit hook runs first, then defaults are set, then the fields are registered; the list
     * stays empty until registerFields.
     */
    public void initViews(AlertActivityView host) {
        onInit(host, activity);
        resetFields();
        registerFields();
    }

    /**
     * Clears each field's changed mark and lets it redraw through onReset.
     */
    public void resetAll() {
        for (OrderParamItem f : this) {
            f.setActive(false);
            f.onReset();
        }
    }

    /**
     * Text of the first condition, or an empty string when there are none; items must be
     * AlertInfo.Condition for the cast to succeed.
     */
    public final String describeFirstOrder() {
        PipeVector conditions = contractField.getItems();
        return !conditions.isEmpty() ? AlertInfo.conditionText((AlertInfo.Condition) conditions.get(0), true) : "";
    }

    public void fillField(AlertInfo order, OrderParamItem field) {
        field.setValue(order.isActive());
    }

    public void clearErrors() {
        for (OrderParamItem w : this) {
            w.clearFocus();
        }
    }

    /**
     * View.getHandler returns null while the view is detached; the refresh then runs at once on
     * the calling thread instead of being posted.
     */
    public void scheduleRefresh() {
        Handler handler = scrollView.getHandler();
        if (handler != null) {
            handler.post(refreshRunnable);
        } else {
            refreshRunnable.run();
        }
    }

    /**
     * True when any registered field has been changed, that is, is active.
     */
    public boolean hasChanges() {
        for (OrderParamItem i : this) {
            if (i.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name field is filled from the alert's symbol. With no expiry the expiry field is
     * disabled and keeps its previous value; otherwise it is enabled and set from the parsed
     * string.
     */
    public void loadAlert(AlertData alert) {
        nameField.setValue(alert.getSymbol());
        List<AlertParcelable> order = alert.getOrders();
        contractField.setItems(order);
        activeField.setValue(alert.isActive());
        if (alert.getExpiry() != null) {
            expiryField.setDisabled(false);
            expiryField.setValue(expiryField.parseValue(alert.getExpiry()));
        } else {
            expiryField.setDisabled(true);
        }
        expiryField.onReset();
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public AlertItemAdapter getContractField() {
        return contractField;
    }

    /**
     * The account field is read-only unless the app allows account selection; the time field is
     * editable; both flags start false and expiry starts at defaultExpiry.
     */
    public void resetFields() {
        selectAccount();
        accountField.setReadOnly(!AppFacade.instance().allowsAccountSelection());
        timeField.setReadOnly(false);
        activeField.setValue(Boolean.FALSE);
        emailNoteField.setValue(Boolean.FALSE);
        expiryField.setValue(defaultExpiry());
    }

    /**
     * Next calendar day at 23:59:00.000 in the default time zone: called at 10:15 on the last day
     * of a month, it gives the first day of the next month at 23:59, since add rolls the month
     * over.
     */
    public final Calendar defaultExpiry() {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        return end;
    }

    public abstract void setMessages(String note, String directionalNoteKey, boolean isNoteError);

    public abstract String getSymbol();

    /**
     * Undoes the constructor's registration with Control; without it the listener keeps calling
     * selectAccount on this editor.
     */
    public void release() {
        expiryField.hideDialog();
        Control.getInstance().removeAccountListener(m_statusListener);
        contractField.reloadSelection();
    }

    /**
     * Every field is disabled and marked unchanged first, so updateFromOrder then writes the order
     * into all of them.
     */
    public void fillFromOrder(AlertInfo order) {
        for (OrderParamItem f : this) {
            f.setDisabled(true);
        }
        resetAll();
        updateFromOrder(order);
    }

    public abstract String getNote();

    public void setAccount(Account account) {
        accountField.setAccount(account);
    }

    public Account getAccount() {
        return accountField.getRawValue();
    }

    /**
     * One flag per registered field in registration order; restoreState reads such an array back.
     */
    public boolean[] getChangedFlags() {
        boolean[] flags = new boolean[size()];
        for (int i = 0; i < size(); i += 1) {
            flags[i] = get(i).isActive();
        }
        return flags;
    }

    /**
     * Sets submitted so later account updates keep the account field disabled, marks every field
     * pending, and locks the name, account, time, active and email-note fields.
     */
    public void markSubmitted() {
        submitted = true;
        for (OrderParamItem f : this) {
            f.setPendingFlag(true);
        }
        nameField.setDisabled(true);
        accountField.setDisabled(true);
        timeField.setReadOnly(true);
        activeField.setDisabled(true);
        emailNoteField.setDisabled(true);
    }

    /**
     * The flags array must have at least size() entries, indexed as in registerFields. The loaded
     * alert is then forced onto every field, and the alert held in the state is cleared.
     */
    public void restoreState(AlertCommonView state) {
        boolean[] enableFlags = state.getConditionFlags();
        if (enableFlags != null) {
            for (int i = 0; i < size(); i += 1) {
                OrderParamItem field = get(i);
                field.setActive(enableFlags[i]);
                field.onReset();
            }
        }
        updateFields(state.getLoadedAlert(), true);
        state.clearAlertState();
    }

    /**
     * Maps fields to an AlertInfo: enabled only with a non-empty symbol, the literal $MESSAGE$ as
     * message when the note is empty, the note taken from the expiry display text, recurring from
     * the active field, the active flag only when the email-note field is available and on, and a
     * description holding the TimeInForce code, GTD when an expiry calendar is selected and GTC
     * otherwise.
     */
    public AlertInfo buildOrder() {
        AlertInfo alert = new AlertInfo();
        alert.setAccountId(accountField.getDisplayText());
        alert.setConditions(contractField.getItems());
        String symbol = getSymbol();
        alert.setSymbolFilter(symbol);
        alert.setEnabled(StringUtils.isNotEmpty(symbol));
        alert.setNote(expiryField.getDisplayText());
        String note = getNote();
        alert.setMessage(StringUtils.isEmpty(note) ? "$MESSAGE$" : note);
        alert.setName(nameField.getDisplayText());
        alert.setRecurring((Boolean) activeField.getRawValue());
        alert.setActive(emailNoteField.isAvailable() && (Boolean) emailNoteField.getRawValue());
        alert.setDescription((expiryField.getSelectedCalendar() != null ? TimeInForce.GTD : TimeInForce.GTC).getCode());
        alert.setAutoCancel(Boolean.FALSE);
        alert.setExpiry("");
        alert.setSaved(Boolean.FALSE);
        return alert;
    }

    /**
     * Switch row whose toggles go through orderListener, so they reach onItemChanged like edits to
     * the other fields.
     */
    public abstract class InfoRow extends SwitchOrderControl {
        public final String details;
        public final String title;

        public InfoRow(int title, OrderDialogView host, int controller) {
            this(title, host, controller, null, null);
        }

        public InfoRow(int title, OrderDialogView host, int controller, String details, String description) {
            super(host,
                    controller,
                    ViewIds.switch_container,
                    ViewIds.switch_label,
                    ViewIds.switch_toggle,
                    orderListener);
            getTextView().setText(title);
            // The title field takes the details argument and details takes description; showInfo
            // uses them as dialog title and body.
            this.title = details;
            this.details = description;
            View infoBtn = getHostView().findViewById(ViewIds.info_button);
            // The info button shows only when both texts are non-empty; the click listener is set
            // only when the layout has the button.
            BaseUIUtil.setVisibleOrGone(infoBtn, StringUtils.isNotEmpty(details) && StringUtils.isNotEmpty(description));
            if (infoBtn != null) {
                infoBtn.setOnClickListener(this::showInfo);
            }
        }

        /**
         * Shows a dialog when the context is a MessageHost, otherwise a long toast with title and
         * details on separate lines.
         */
        private void showInfo(View view) {
            Context c = view.getContext();
            if (c instanceof MessageHost) {
                ((MessageHost) c).showDialogWithCallback(StringUtils.normalize(title), details, null, null, -1);
            } else {
                Toast.makeText(c, title + "\n" + details, Toast.LENGTH_LONG).show();
            }
        }

        public void onSwitchValueChanged(Boolean checked) {
        }

        @Override
        public int getMaxRange() {
            return Integer.MAX_VALUE;
        }

        /**
         * Switch values arrive as Boolean and go to the onSwitchValueChanged hook, which does
         * nothing unless overridden.
         */
        @Override
        public void updateText(final Object value) {
            onSwitchValueChanged((Boolean) value);
        }
    }
}
