/*
 * Builds and drives the close-all-positions form: it binds order-entry widgets to rows of a
 * container view, keeps their visibility in step with the chosen order type, and turns their
 * values into a CloseAllPositionsParams. initViews runs once from the constructor and creates the
 * fields in a fixed order, each registered in fieldList with a persistence key and a default.
 * pause saves every keyed field's display value into the session's persistent settings map. resume
 * reads those values back, calls each field's onUpdate, then refreshes the limit previews and the
 * summary line. Listeners created in the constructor tie the order-type, limit-type and
 * limit-offset fields together, and the amount and positions-filter fields rewrite the summary
 * text.
 */
package bramevik;

import account.Account;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import atws.shared.activity.orders.OrderEntryFlags;
import atws.shared.activity.orders.OrderParamItem;
import atws.shared.activity.orders.OrderScreenHost;
import atws.shared.persistent.PersistentStoreBase;
import atws.shared.ui.AbstractTextWatcher;
import atws.shared.util.BaseUIUtil;

import app.orders.entry.CalendarOrderEntry;
import app.orders.entry.DoubleOrderEditor;
import app.orders.entry.IntegerOrderEditor;
import app.orders.entry.OrderEntryValueSource;
import app.orders.entry.PairOrderEntry;
import app.orders.entry.SymbolOrderEntry;
import app.orders.entry.TickerOrderEntry;

import closeparams.CloseAllPositionsParams;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import resources.StringResources;

import orders.OrderDestination;
import orders.OrderTypeSpec;

import app.resources.StringIds;
import app.resources.ViewIds;

import session.ActiveSession;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.ValidPair;

/**
 * Across the dependent fields, setReadOnly(true) marks a field as active and shown, and
 * createParams sends a field's value only while isReadOnly() is true, so a hidden field
 * contributes null.
 */
public class AccountController {
    public Activity activity;
    public ViewGroup container;

    public View relativeOffsetSection;
    public View relativeReplacementSection;
    public View limitSectionHeader;
    public View limitSectionFooter;
    public View limitPreviewHeader;
    public View limitTypeSection;
    public View accountSection;
    public View padAccountSection;
    public View priceReferencePreviewRow;
    public View offsetPreviewRow;
    public TextView priceReferencePreviewText;
    public TextView offsetPreviewText;
    /**
     * Percentage of each position to close; updateSummaryText treats values below 100 as a partial
     * close and 100 or more as closing everything.
     */
    public IntegerOrderEditor amountEditor;
    public PairOrderEntry secTypeSpinner;
    public PairOrderEntry positionsFilterSpinner;
    public SymbolOrderEntry orderTypeSpinner;
    public DoubleOrderEditor relativeOffsetEditor;
    public SymbolOrderEntry relativeReplacementSpinner;
    public TickerOrderEntry tifSpinner;
    public PairOrderEntry limitTypeSpinner;
    public DoubleOrderEditor limitOffsetEditor;
    public CalendarOrderEntry accountSelector;
    public CalendarOrderEntry padAccountSelector;
    public TextView summaryText;


    /**
     * Static labels and formats are resolved through StringResources once, when the class is first
     * initialized, not per screen.
     */
    public static final String LIMIT_PRICE_REFERENCE_LABEL = StringResources.getString(StringIds.limit_price_reference);

    public static final String LIMIT_OFFSET_LABEL = StringResources.getString(StringIds.limit_offset);

    public static final String CLOSE_ACTION_TEXT = StringResources.getString(StringIds.close_action);

    public static final String OBSERVER_CLOSE_ACTION_TEXT = StringResources.getString(StringIds.observer_close_action);

    public static final String CLOSE_ALL_FORMAT = StringResources.getString(StringIds.close_all_summary);

    public static final String CLOSE_PERCENT_FORMAT = StringResources.getString(StringIds.close_percent_summary);

    public static final String CLOSE_ALL_FILTER_FORMAT = StringResources.getString(StringIds.close_all_filter_summary);

    public static final String CLOSE_PERCENT_FILTER_FORMAT = StringResources.getString(StringIds.close_percent_filter_summary);

    public static final String MODEL_CLOSE_ALL_FORMAT = StringResources.getString(StringIds.model_close_all_summary);

    public static final String MODEL_CLOSE_PERCENT_FORMAT = StringResources.getString(StringIds.model_close_percent_summary);

    public static final String ALL_ACCOUNTS_TEXT = StringResources.getString(StringIds.all_accounts);

    public static final String ACCOUNT_GROUP_FORMAT = StringResources.getString(StringIds.account_group);

    public static final String SINGLE_ACCOUNT_TEXT = StringResources.getString(StringIds.selected_account);

    /**
     * Shared listener for fields whose changes need no reaction here.
     */
    public static final OrderParamItem.OrderParamListener NO_OP_LISTENER = new OrderParamItem.OrderParamListener() {
        @Override
        public void onChange(Object source, Object newValue) {
        }
    };

    /**
     * Host handed to the spinner entries so they can reach the container and activity; account
     * changes pushed through it are only logged as a warning.
     */
    public OrderScreenHost providerAdapter = new OrderScreenHost() {
        @Override
        public ViewGroup getContainerView() {
            return container;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void updateAccount(Account account) {
            CommonUtils2.logWarning("CloseAllPositionsLogic.m_provider.notifyAccountChanged is not supported");
        }
    };
    /**
     * Raw list of every field, in creation order; loadSettings, saveSettings and destroy cast each
     * entry to OrderEntryValueSource, and the order decides which onUpdate runs first on load.
     */
    public List fieldList = new ArrayList<>();
    /**
     * Order types are compared by identity (==) elsewhere, so only these exact instances match.
     */
    public static final OrderTypeSpec ORDER_TYPE_LIMIT = new OrderTypeSpec("LIMIT");
    public static final OrderTypeSpec ORDER_TYPE_MARKET = new OrderTypeSpec("MARKET");
    public static final OrderTypeSpec ORDER_TYPE_RELATIVE = new OrderTypeSpec("RELATIVE");
    public static final OrderDestination TIF_DAY;
    public static final OrderDestination TIF_GTC;
    public static final ValidPair SEC_TYPE_ALL;
    public static final ValidPair SEC_TYPE_STOCK;
    public static final ValidPair SEC_TYPE_OPTION;
    public static final ValidPair SEC_TYPE_FUTURES;
    public static final ValidPair SEC_TYPE_FUTURES_OPTION;
    public static final ValidPair SEC_TYPE_WARRANT;
    public static final ValidPair SEC_TYPE_BOND;
    public static final ValidPair SEC_TYPE_CRYPTO;
    public static final ValidPair[] SEC_TYPES;
    public static final ValidPair POSITIONS_SHORT_LONG;
    public static final ValidPair POSITIONS_LONG;
    public static final ValidPair POSITIONS_SHORT;
    public static final ValidPair[] POSITION_FILTERS;
    public static final ValidPair LIMIT_TYPE_NONE;
    public static final ValidPair LIMIT_TYPE_BID;
    public static final ValidPair LIMIT_TYPE_ASK;
    public static final ValidPair LIMIT_TYPE_MIDPOINT;
    public static final ValidPair[] LIMIT_TYPES;
    public static final OrderEntryFlags ACCOUNT_FLAGS;

    static {

        // Time-in-force choices; DAY is the default in initTif.
        TIF_DAY = new OrderDestination("DAY", 0);
        TIF_GTC = new OrderDestination("GTC", 1);
        // Each ValidPair holds a code that createParams sends and a localized label shown in
        // spinners and summaries.
        SEC_TYPE_ALL = new ValidPair("ALL", StringResources.getString(StringIds.sec_type_all));
        SEC_TYPE_STOCK = new ValidPair("Stock", StringResources.getString(StringIds.sec_type_stock));
        SEC_TYPE_OPTION = new ValidPair("Option", StringResources.getString(StringIds.sec_type_option));
        SEC_TYPE_FUTURES = new ValidPair("Futures", StringResources.getString(StringIds.sec_type_futures));
        SEC_TYPE_FUTURES_OPTION = new ValidPair("Futures_Option", StringResources.getString(StringIds.sec_type_futures_option));
        SEC_TYPE_WARRANT = new ValidPair("Warrant", StringResources.getString(StringIds.sec_type_warrant));
        SEC_TYPE_BOND = new ValidPair("Bond", StringResources.getString(StringIds.sec_type_bond));
        SEC_TYPE_CRYPTO = new ValidPair("Crypto", StringResources.getString(StringIds.sec_type_crypto));

        // crypto is not part of the default list, it is added only when allowed
        SEC_TYPES = (new ValidPair[]{SEC_TYPE_ALL, SEC_TYPE_STOCK, SEC_TYPE_OPTION, SEC_TYPE_FUTURES, SEC_TYPE_FUTURES_OPTION, SEC_TYPE_WARRANT, SEC_TYPE_BOND});
        // Position filters; SHORT_LONG is the default and its label also appears in several
        // summary formats.
        POSITIONS_SHORT_LONG = new ValidPair("SHORT_LONG", StringResources.getString(StringIds.positions_short_long));
        POSITIONS_LONG = new ValidPair("LONG", StringResources.getString(StringIds.positions_long));
        POSITIONS_SHORT = new ValidPair("SHORT", StringResources.getString(StringIds.positions_short));
        POSITION_FILTERS = (new ValidPair[]{POSITIONS_SHORT_LONG, POSITIONS_LONG, POSITIONS_SHORT});
        LIMIT_TYPE_NONE = new ValidPair("NONE", StringResources.getString(StringIds.limit_type_none));
        LIMIT_TYPE_BID = new ValidPair("BID", StringResources.getString(StringIds.limit_type_bid));
        LIMIT_TYPE_ASK = new ValidPair("ASK", StringResources.getString(StringIds.limit_type_ask));
        LIMIT_TYPE_MIDPOINT = new ValidPair("BIDASK_MIDPOINT", StringResources.getString(StringIds.limit_type_midpoint));
        // NONE is a real choice, but createParams rejects it for LIMIT orders and
        // limitOffsetEditor hides itself when it is selected.
        LIMIT_TYPES = (new ValidPair[]{LIMIT_TYPE_NONE, LIMIT_TYPE_BID, LIMIT_TYPE_ASK, LIMIT_TYPE_MIDPOINT});
        // Flags for both account selectors: they always report read-only, and they report pending
        // changes whenever the selected account is a multi-account one.
        ACCOUNT_FLAGS = new OrderEntryFlags() {
            @Override
            public boolean isReadOnly() {
                return true;
            }

            @Override
            public boolean hasPendingChanges() {
                return Account.isMultiAccount(Control.getInstance().getSelectedAccount());
            }
        };
    }

    /**
     * Listener for the limit-type spinner, also called directly by refreshPreviews.
     */
    public OrderParamItem.OrderParamListener sellLimitChangeListener;
    /**
     * Despite its name, this listens to the limit-offset editor and fills the offset preview.
     */
    public OrderParamItem.OrderParamListener orderTypeListener;

    /**
     * The listeners must exist before initViews, because initLimitType and initLimitOffset pass
     * them to the constructors of the entries; creating them later would hand those entries null.
     */
    public AccountController(Activity activity, ViewGroup viewHolder, String accountKey, String padKey) {
        this.activity = activity;
        container = viewHolder;

        // the preview shows the price of the opposite side of the chosen limit type
        sellLimitChangeListener = new OrderParamItem.OrderParamListener() {
            @Override
            public void onChange(Object source, Object newValue) {
                // Re-evaluates the limit-offset editor first, so picking NONE hides the whole
                // limit preview block along with the offset.
                limitOffsetEditor.onUpdate();
                // Mapping: BID shows the ASK label, ASK shows the BID label, MIDPOINT shows
                // itself, and anything else shows the NONE label.
                ValidPair limitType = (ValidPair) limitTypeSpinner.getRawValue();
                if (LIMIT_TYPE_BID == limitType) {
                    priceReferencePreviewText.setText((CharSequence) LIMIT_TYPE_ASK.getLabel());
                } else if (LIMIT_TYPE_ASK == limitType) {
                    priceReferencePreviewText.setText((CharSequence) LIMIT_TYPE_BID.getLabel());
                } else if (LIMIT_TYPE_MIDPOINT == limitType) {
                    priceReferencePreviewText.setText((CharSequence) LIMIT_TYPE_MIDPOINT.getLabel());
                } else {
                    priceReferencePreviewText.setText((CharSequence) LIMIT_TYPE_NONE.getLabel());
                }

            }
        };
        // the preview shows the offset with the opposite sign
        orderTypeListener = new OrderParamItem.OrderParamListener() {
            @Override
            public void onChange(Object source, Object newValue) {
                // The editor must hold a value: unboxing a null Double here would throw a
                // NullPointerException.
                Double value = (Double) limitOffsetEditor.getRawValue();
                // Offset 0.25 is shown as the formatted value of -0.25; an offset of -1.5 is shown
                // as 1.5.
                String formated = limitOffsetEditor.formatValue(0.0D - value);
                offsetPreviewText.setText(formated);
            }
        };
        initViews(accountKey, padKey);
    }

    /**
     * Shared onUpdate body for the two relative-only fields: they are active and their section is
     * shown only while the order type is ORDER_TYPE_RELATIVE.
     */
    public final void applyRelativeVisibility(OrderParamItem item, View view) {
        boolean isRelative = orderTypeSpinner.getRawValue() == ORDER_TYPE_RELATIVE;
        item.setReadOnly(isRelative);
        view.setVisibility(isRelative ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null after a long toast when a LIMIT order has limit type NONE; RELATIVE with NONE
     * passes and sends the code NONE with a null limit offset.
     */
    public CloseAllPositionsParams createParams() {
        if (orderTypeSpinner.getRawValue() == ORDER_TYPE_LIMIT && limitTypeSpinner.getRawValue() == LIMIT_TYPE_NONE) {
            Toast.makeText(activity, StringResources.getString(StringIds.limit_type_required), Toast.LENGTH_LONG).show();
            return null;
        }
        // Optional arguments are null unless their field is active: relative offset and
        // replacement only for RELATIVE, limit type for any type except MARKET, and limit offset
        // only when a limit type other than NONE is active.
        return new CloseAllPositionsParams((Integer) amountEditor.getRawValue(),
                ((ValidPair) secTypeSpinner.getRawValue()).getCode(),
                ((ValidPair) positionsFilterSpinner.getRawValue()).getCode(),
                orderTypeSpinner.getRawValue().getOrderType().getName(),
                relativeOffsetEditor.isReadOnly() ? (Double) relativeOffsetEditor.getRawValue() : null,
                relativeReplacementSpinner.isReadOnly() ? relativeReplacementSpinner.getRawValue().getOrderType().getName() : null,
                ((OrderDestination) tifSpinner.getRawValue()).getTimeInForce().getCode(),
                limitTypeSpinner.isReadOnly() ? ((ValidPair) limitTypeSpinner.getRawValue()).getCode() : null,
                limitOffsetEditor.isReadOnly() ? (Double) limitOffsetEditor.getRawValue() : null,
                accountSelector.isReadOnly() ? accountSelector.getSelectedId() : null,
                padAccountSelector.isReadOnly() ? padAccountSelector.getSelectedId() : null);
    }

    /**
     * Tears down every field, including the two account selectors that were added without
     * registerField.
     */
    public void destroy() {
        // Every entry must be an OrderEntryValueSource, or the cast fails.
        for (Object item : fieldList) {
            ((OrderEntryValueSource) item).destroy();
        }
    }

    /**
     * Call order matters: the limit preview rows must exist before limitOffsetEditor.onUpdate
     * touches them, and fieldList order (amount, sec type, filter, order type, relative offset,
     * replacement, TIF, limit type, limit offset, account, pad account) is the order loadSettings
     * updates them in.
     */
    public void initViews(String accountKey, String padKey) {
        relativeOffsetSection = container.findViewById(ViewIds.relative_offset_section);
        relativeReplacementSection = container.findViewById(ViewIds.relative_replacement_section);
        limitSectionFooter = container.findViewById(ViewIds.limit_section_footer);
        limitTypeSection = container.findViewById(ViewIds.limit_type_section);
        limitSectionHeader = container.findViewById(ViewIds.limit_section_header);
        accountSection = container.findViewById(ViewIds.account_section);
        padAccountSection = container.findViewById(ViewIds.pad_account_section);

        summaryText = (TextView) container.findViewById(ViewIds.summary_text);
        initAccountHeader();
        initLimitPreview();
        initAmount();
        initSecType();
        initPositionsFilter();
        initOrderType();

        initRelativeOffset();
        initRelativeReplacement();
        initTif();
        initLimitType();
        initLimitOffset();

        initAccount(accountKey);
        initPadAccount(padKey);
    }

    /**
     * Header text for the selected account, wrapped in parentheses: the display name when the auth
     * store asks for names, otherwise the translated all-accounts text for code "All", otherwise
     * the account code itself.
     */
    public final void initAccountHeader() {
        String accountId;
        Account currentAccount = Control.getInstance().getSelectedAccount();
        if (currentAccount != null) {
            if (Control.getInstance().getAuthStore().showDisplayName()) {
                accountId = currentAccount.getDisplayName();
            } else if (StringUtils.areEqualStrings(currentAccount.getAccountCode(), "All")) {
                accountId = ALL_ACCOUNTS_TEXT;
            } else {
                accountId = currentAccount.getAccountCode();
            }
        } else {
            // Without a selected account the header shows the literal "No account selected" in
            // parentheses, not a localized string.
            accountId = "No account selected";
        }
        TextView targetText = (TextView) container.findViewById(ViewIds.account_header);
        accountId = "(" + accountId + ")";
        targetText.setText(accountId);
    }

    /**
     * The amount editor reports both committed changes and raw keystrokes, and each of them
     * rewrites the summary.
     */
    public final void initAmount() {
        View rowView = container.findViewById(ViewIds.amount_row);

        setLabel(rowView, ViewIds.row_label, StringIds.amount);
        amountEditor = new IntegerOrderEditor(providerAdapter.getContainerView(), activity, null, rowView, new OrderParamItem.OrderParamListener() {
            @Override
            public void onChange(Object source, Object newValue) {
                updateSummaryText();
            }
        }, new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateSummaryText();
            }
        });
        // Default 100, so with no saved value the summary describes closing entire positions.
        registerField(amountEditor, "cap_amount", 100);
    }

    /**
     * The key stored with setText2 is what loadSettings and saveSettings look up, and the value
     * stored with setData is the fallback loadSettings uses when nothing is saved.
     */
    public final void registerField(OrderEntryValueSource item, String key, Object defaultValue) {
        fieldList.add(item);
        item.setText2(key);
        item.setData(defaultValue);
    }

    /**
     * Looks up the preview header and the two preview rows used by the limit listeners and by
     * limitOffsetEditor.onUpdate, and labels both rows.
     */
    public final void initLimitPreview() {
        limitPreviewHeader = container.findViewById(ViewIds.limit_preview_header);
        View sellOrderLimitRow = container.findViewById(ViewIds.price_reference_preview_row);
        priceReferencePreviewRow = sellOrderLimitRow;
        ((TextView) sellOrderLimitRow.findViewById(ViewIds.row_label)).setText(LIMIT_PRICE_REFERENCE_LABEL);
        priceReferencePreviewText = (TextView) priceReferencePreviewRow.findViewById(ViewIds.row_value);
        offsetPreviewRow = container.findViewById(ViewIds.offset_preview_row);
        ((TextView) offsetPreviewRow.findViewById(ViewIds.row_label)).setText(LIMIT_OFFSET_LABEL);
        offsetPreviewText = (TextView) offsetPreviewRow.findViewById(ViewIds.row_value);
    }

    public final void initLimitOffset() {
        View rowView = container.findViewById(ViewIds.limit_offset_row);
        setLabel(rowView, ViewIds.row_label, StringIds.limit_offset);
        // onUpdate shows the limit header, footer and both preview rows only when the limit-type
        // field is active and not NONE, and it marks itself active under the same condition.
        limitOffsetEditor = new DoubleOrderEditor(providerAdapter.getContainerView(), null, activity, null, rowView, Integer.MAX_VALUE, ViewIds.row_value, ViewIds.editor_input, ViewIds.editor_input_container, ViewIds.editor_down, ViewIds.editor_up, orderTypeListener) {
            @Override
            public void onUpdate() {
                boolean limitTypeActive = limitTypeSpinner.isReadOnly();
                // Example: order type MARKET leaves the limit type inactive, so everything hides;
                // LIMIT with BID shows it all; LIMIT with NONE hides it.
                boolean isShow = limitTypeActive && limitTypeSpinner.getRawValue() != LIMIT_TYPE_NONE;

                int visibility = isShow ? View.VISIBLE : View.GONE;
                limitSectionHeader.setVisibility(visibility);
                limitSectionFooter.setVisibility(visibility);
                priceReferencePreviewRow.setVisibility(visibility);
                offsetPreviewRow.setVisibility(visibility);
                limitPreviewHeader.setVisibility(visibility);
                this.setReadOnly(isShow);
            }
        };
        registerField(limitOffsetEditor, "cap_sell_limit_offset", Double.valueOf(0.0D));
    }

    /**
     * The limit-type choice, active and shown for every order type except MARKET, with BID as the
     * default.
     */
    public final void initLimitType() {
        View rowView = container.findViewById(ViewIds.limit_type_row);
        setLabel(rowView, ViewIds.row_label, StringIds.sell_limit_type);
        List limitTypes = Arrays.asList(LIMIT_TYPES);
        limitTypeSpinner = new PairOrderEntry(providerAdapter, limitTypes, rowView, sellLimitChangeListener) {
            @Override
            public void onUpdate() {
                // Reads orderTypeSpinner, so it must run after that spinner holds its value; in
                // loadSettings the order type comes earlier in fieldList.
                boolean readOnly = orderTypeSpinner.getRawValue() != ORDER_TYPE_MARKET;
                this.setReadOnly(readOnly);
                limitTypeSection.setVisibility(readOnly ? View.VISIBLE : View.GONE);
            }
        };
        registerField(limitTypeSpinner, "cap_sell_limit_type", LIMIT_TYPE_BID);
    }

    /**
     * Second account selector; its section is visible only while the selector reports read-only,
     * and an info icon opens an explanatory dialog.
     */
    public final void initPadAccount(String padKey) {
        View rowView = container.findViewById(ViewIds.pad_account_row);
        padAccountSelector = new CalendarOrderEntry(ACCOUNT_FLAGS, activity, rowView, NO_OP_LISTENER) {
            @Override
            public void onUpdate() {
                super.onUpdate();
                BaseUIUtil.setVisibleOrGone(padAccountSection, isReadOnly() ? true : false);
            }
        };
        setLabel(rowView, ViewIds.row_label, StringIds.pad_account);
        View infoIcon = rowView.findViewById(ViewIds.info_icon);
        infoIcon.setVisibility(View.VISIBLE);
        View.OnClickListener infoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseUIUtil.createDialogWithResId(activity, StringIds.pad_account_info, null).show();
            }
        };
        infoIcon.setOnClickListener(infoClickListener);
        // Added without a key, so loadSettings and saveSettings skip persisting it, though
        // loadSettings still calls its onUpdate; its value comes in through padKey instead.
        fieldList.add(padAccountSelector);
        // A non-empty padKey restores a previous value (the string getPadAccount returns);
        // otherwise the selector starts from the currently selected account.
        if (StringUtils.isNotEmpty(padKey)) {
            padAccountSelector.setDateAndRefresh(padKey);
        } else {
            padAccountSelector.applyAccountState(Control.getInstance().getSelectedAccount());
        }
    }

    /**
     * Main account selector, built like the pad selector but without the info icon; its section
     * follows isReadOnly after the base update.
     */
    public final void initAccount(String accountKey) {
        View rowView = container.findViewById(ViewIds.account_row);
        accountSelector = new CalendarOrderEntry(ACCOUNT_FLAGS, activity, rowView, NO_OP_LISTENER) {
            @Override
            public void onUpdate() {
                super.onUpdate();
                BaseUIUtil.setVisibleOrGone(accountSection, isReadOnly() ? true : false);
            }
        };
        setLabel(rowView, ViewIds.row_label, StringIds.account);
        fieldList.add(accountSelector);
        // A non-empty accountKey restores the value getAccount returned earlier; otherwise the
        // selector takes its state from the selected account.
        if (StringUtils.isNotEmpty(accountKey)) {
            accountSelector.setDateAndRefresh(accountKey);
        } else {
            accountSelector.applyAccountState(Control.getInstance().getSelectedAccount());
        }
    }

    /**
     * Order type offers LIMIT (the default), MARKET and RELATIVE; a change re-evaluates every
     * dependent field.
     */
    public final void initOrderType() {
        View rowView = container.findViewById(ViewIds.order_type_row);
        setLabel(rowView, ViewIds.row_label, StringIds.order_type);
        ArrayList orderTypes = new ArrayList<>();
        OrderTypeSpec defaultType = ORDER_TYPE_LIMIT;
        orderTypes.add(defaultType);
        orderTypes.add(ORDER_TYPE_MARKET);
        orderTypes.add(ORDER_TYPE_RELATIVE);
        // The listener calls onUpdate on fields that initViews creates after this one, so it needs
        // initViews to have finished first.
        orderTypeSpinner = new SymbolOrderEntry(providerAdapter, orderTypes, rowView, ViewIds.row_spinner, ViewIds.row_value, ViewIds.row_arrow, new OrderParamItem.OrderParamListener() {
            @Override
            public void onChange(Object source, Object newValue) {
                // limitTypeSpinner.onUpdate must precede limitOffsetEditor.onUpdate, because the
                // offset editor decides its visibility from the limit type's fresh active state.
                relativeOffsetEditor.onUpdate();
                relativeReplacementSpinner.onUpdate();
                limitTypeSpinner.onUpdate();
                limitOffsetEditor.onUpdate();
            }
        });
        registerField(orderTypeSpinner, "cap_order_type", defaultType);
    }

    /**
     * No label is set for this row here, unlike the other rows; a change rewrites the summary,
     * which quotes the filter's label.
     */
    public final void initPositionsFilter() {
        View rowView = container.findViewById(ViewIds.positions_filter_row);
        List positionFilters = Arrays.asList(POSITION_FILTERS);
        positionsFilterSpinner = new PairOrderEntry(providerAdapter, positionFilters, rowView, new OrderParamItem.OrderParamListener() {
            @Override
            public void onChange(Object source, Object newValue) {
                updateSummaryText();
            }
        });
        registerField(positionsFilterSpinner, "cap_positions_filter", POSITIONS_SHORT_LONG);
    }

    /**
     * Offset used only for RELATIVE orders, defaulting to 0.0.
     */
    public final void initRelativeOffset() {
        View rowView = container.findViewById(ViewIds.relative_offset_row);
        setLabel(rowView, ViewIds.row_label, StringIds.limit_offset);
        relativeOffsetEditor = new DoubleOrderEditor(providerAdapter.getContainerView(), null, activity, null, rowView, Integer.MAX_VALUE, ViewIds.row_value, ViewIds.editor_input, ViewIds.editor_input_container, ViewIds.editor_down, ViewIds.editor_up, NO_OP_LISTENER) {
            @Override
            public void onUpdate() {
                applyRelativeVisibility(this, relativeOffsetSection);
            }
        };
        registerField(relativeOffsetEditor, "cap_rel_offset", Double.valueOf(0.0D));
    }

    /**
     * Replacement order type for RELATIVE orders, limited to LIMIT or MARKET with LIMIT as the
     * default.
     */
    public final void initRelativeReplacement() {
        View rowView = container.findViewById(ViewIds.relative_replacement_row);
        setLabel(rowView, ViewIds.row_label, StringIds.replacement_order_type);
        ArrayList orderTypes = new ArrayList<>();
        OrderTypeSpec defaultType = ORDER_TYPE_LIMIT;
        orderTypes.add(defaultType);
        orderTypes.add(ORDER_TYPE_MARKET);
        relativeReplacementSpinner = new SymbolOrderEntry(providerAdapter, orderTypes, rowView, ViewIds.row_spinner, ViewIds.row_value, ViewIds.row_arrow, NO_OP_LISTENER) {
            @Override
            public void onUpdate() {
                applyRelativeVisibility(this, relativeReplacementSection);
            }
        };
        registerField(relativeReplacementSpinner, "cap_rel_replacement", defaultType);
    }

    /**
     * Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
     * optional add; adding to it directly would throw UnsupportedOperationException.
     */
    public final void initSecType() {
        View rowView = container.findViewById(ViewIds.sec_type_row);
        setLabel(rowView, ViewIds.row_label, StringIds.sec_type);
        List secTypes = new ArrayList<>(Arrays.asList(SEC_TYPES));
        // Crypto is appended last, only when the auth store allows it.
        if (Control.getInstance().getAuthStore().isCryptoAllowed()) {
            secTypes.add(SEC_TYPE_CRYPTO);
        }

        secTypeSpinner = new PairOrderEntry(providerAdapter, secTypes, rowView, NO_OP_LISTENER);
        registerField(secTypeSpinner, "cap_sectype", SEC_TYPE_ALL);
    }

    /**
     * TIF choices are DAY (the default) and GTC.
     */
    public final void initTif() {
        View rowView = container.findViewById(ViewIds.tif_row);
        setLabel(rowView, ViewIds.row_label, StringIds.time_in_force);
        ArrayList tifs = new ArrayList<>();
        OrderDestination defaultTif = TIF_DAY;
        tifs.add(defaultTif);
        tifs.add(TIF_GTC);
        tifSpinner = new TickerOrderEntry(providerAdapter, tifs, rowView, ViewIds.row_spinner, ViewIds.row_value, ViewIds.row_arrow, NO_OP_LISTENER, "Close All Position");
        registerField(tifSpinner, "cap_tif", defaultTif);
    }

    /**
     * The saved fields are read back whenever the screen comes to the front.
     */
    public void resume() {
        loadSettings();
    }

    /**
     * Writes each keyed field's display value into the persistent settings so resume can restore
     * it.
     */
    public void pause() {
        saveSettings();
    }

    /**
     * Closes the dialogs the fields may have open; the fields stay usable when the screen returns.
     */
    public void stop() {
        destroy();
    }

    /**
     * The order time in the form the constructor's accountKey takes back.
     */
    public String getOrderTime() {
        return getAccount();
    }

    /**
     * The cancel time in the form the constructor's padKey takes back.
     */
    public String getCancelTime() {
        return getPadAccount();
    }

    /**
     * Display string of the pad selector, in the same form the constructor's padKey accepts.
     */
    public String getPadAccount() {
        return padAccountSelector.getDisplayValue();
    }

    /**
     * Display string of the main selector, in the same form the constructor's accountKey accepts.
     */
    public String getAccount() {
        return accountSelector.getDisplayValue();
    }

    /**
     * Fires both preview listeners with the current values, so the previews match restored
     * settings without waiting for a user change.
     */
    public final void refreshPreviews() {
        OrderParamItem.OrderParamListener limitTypeListener = sellLimitChangeListener;
        limitTypeListener.onChange(limitTypeSpinner, limitTypeSpinner.getRawValue());

        OrderParamItem.OrderParamListener offsetListener = orderTypeListener;
        offsetListener.onChange(limitOffsetEditor, limitOffsetEditor.getRawValue());
    }

    /**
     * Does nothing when no persistent store is available; then the previews and the summary are
     * also left as they are.
     */
    public void loadSettings() {
        PersistentStoreBase store = ActiveSession.getPersistentStore();
        if (store != null) {
            Map settings = store.getBrameVikSettings();
            for (Object item : fieldList) {
                OrderEntryValueSource field = (OrderEntryValueSource) item;
                // Fields without a key, such as the two account selectors, skip loading but still
                // get onUpdate below.
                String key = field.getText2();
                if (StringUtils.isNotEmpty(key)) {
                    // Values are read as strings because saveSettings stores getDisplayValue, so
                    // parseValue2 must accept that display form.
                    String savedValue = (String) settings.get(key);
                    if (StringUtils.isNotEmpty(savedValue)) {
                        field.setValue(field.parseValue2(savedValue));
                    } else {
                        // A missing or empty saved value falls back to the default that
                        // registerField placed in setData.
                        field.setValue(field.getData());
                    }
                }

                // Updating right after setting each value means a field's onUpdate sees the
                // earlier fields already restored, for example limit type before limit offset.
                field.onUpdate();
            }

            refreshPreviews();
            updateSummaryText();
        }
    }

    /**
     * Leaves the text unchanged when the amount is null or no account is selected.
     */
    public final void updateSummaryText() {
        Control control = Control.getInstance();
        boolean observerEnable = control.getObserverRegistry().isObserverEnabled();
        boolean isFxSupported = control.getAuthStore().isFxSupported();
        // Account wording and the action text are used when FX is supported or an observer is
        // enabled or requested; otherwise the summary names only the position filter.
        boolean writeEnable = isFxSupported || observerEnable || control.getObserverRegistry().isObserverRequested();

        Integer percent = (Integer) amountEditor.getRawValue();

        Account account = control.getSelectedAccount();

        if (percent != null && account != null) {
            // Example: 50 picks a percent format with 50; 100, or anything above it, picks a
            // close-all format without a number.
            boolean isByShares = percent.intValue() < 100;

            AllocationDetailsHolder.AllocationType allocationType = account.getAllocationType();
            String executeAccount = account.getAccountCode();

            // Model allocations always use the model formats with the filter label and the account
            // code, whatever writeEnable is.
            if (StringUtils.areEqual(AllocationDetailsHolder.AllocationType.MODEL, allocationType)) {
                String summary;
                if (isByShares) {
                    summary = String.format(NumberUtils.FORMAT_LOCALE, MODEL_CLOSE_PERCENT_FORMAT, percent, ((ValidPair) positionsFilterSpinner.getRawValue()).getLabel(), executeAccount);
                } else {
                    summary = String.format(NumberUtils.FORMAT_LOCALE, MODEL_CLOSE_ALL_FORMAT, ((ValidPair) positionsFilterSpinner.getRawValue()).getLabel(), executeAccount);
                }
                summaryText.setText(summary);
            } else {
                String accountDisplay;
                // The account wording is the all-accounts text, the group format filled with the
                // account code, or the single-account text, checked in that order.
                if (account.isAllAccounts()) {
                    accountDisplay = ALL_ACCOUNTS_TEXT;
                } else if (StringUtils.areEqual(AllocationDetailsHolder.AllocationType.GROUP, allocationType)) {
                    // Unlike the other formats, this one uses the default locale rather than
                    // NumberUtils.FORMAT_LOCALE.
                    accountDisplay = String.format(ACCOUNT_GROUP_FORMAT, executeAccount);
                } else {
                    accountDisplay = SINGLE_ACCOUNT_TEXT;
                }

                String summary;
                // An enabled observer swaps in the observer action text; a requested but not
                // enabled observer keeps the plain close action.
                if (writeEnable) {
                    if (isByShares) {
                        summary = String.format(NumberUtils.FORMAT_LOCALE, CLOSE_PERCENT_FORMAT, accountDisplay, percent, observerEnable ? OBSERVER_CLOSE_ACTION_TEXT : CLOSE_ACTION_TEXT);
                    } else {
                        summary = String.format(NumberUtils.FORMAT_LOCALE, CLOSE_ALL_FORMAT, accountDisplay, observerEnable ? OBSERVER_CLOSE_ACTION_TEXT : CLOSE_ACTION_TEXT);
                    }
                } else if (isByShares) {
                    summary = String.format(NumberUtils.FORMAT_LOCALE, CLOSE_PERCENT_FILTER_FORMAT, percent, ((ValidPair) positionsFilterSpinner.getRawValue()).getLabel());
                } else {
                    summary = String.format(NumberUtils.FORMAT_LOCALE, CLOSE_ALL_FILTER_FORMAT, ((ValidPair) positionsFilterSpinner.getRawValue()).getLabel());
                }
                summaryText.setText(summary);
            }
        }
    }

    /**
     * Writes into the map from getBrameVikSettings and hands it back with setBrameVikSettings;
     * keyless fields are not stored.
     */
    public void saveSettings() {
        PersistentStoreBase store = ActiveSession.getPersistentStore();
        if (store != null) {
            Map settings = store.getBrameVikSettings();
            Iterator iterator = fieldList.iterator();

            while (iterator.hasNext()) {
                Object item = iterator.next();
                OrderEntryValueSource field = (OrderEntryValueSource) item;
                String key = field.getText2();
                if (StringUtils.isNotEmpty(key)) {
                    // Stores the display value, which loadSettings turns back into a field value
                    // through parseValue2.
                    settings.put(key, field.getDisplayValue());
                }
            }

            store.setBrameVikSettings(settings);
        }
    }

    /**
     * Finds the label view inside a row and sets it to the resolved string.
     */
    public final void setLabel(View view, int labelId, int textId) {
        TextView label = (TextView) view.findViewById(labelId);
        label.setText(StringResources.getString(textId));
    }
}
