/*
 * Drives an order-entry screen for one contract. The constructor reads required Intent extras and
 * throws IllegalArgumentException if one is missing. It also sets up the authorization callback
 * and, when the auth store is enabled, a subscribed DebitCardEntry, then builds the price panel.
 * bindSubscription must come next: it wires the account chooser, trade buttons, price picker and
 * layout, and before it runs any method using getSubscriptionOrThrow throws IllegalStateException.
 * A trade button stores a PresetRunnable as m_pendingAction and runs it at once or after
 * confirmation dialog 94. disposeHelpers releases the callback and the DebitCardEntry.
 */
package app.alrafen;

import account.Account;
import account.AllocationDataHolder;
import account.DebitCardEntry;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.app.R;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.activity.alerts.AlertDialogs;
import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerPanel;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.CenterScrollView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import auth.AuthorizationCallback;

import app.fenvenia.ActivityHost;
import app.fenvenia.OrderTypeItem;
import app.fenvenia.OrderTypePicker;

import contract.clarification.ClarificationCache;

import app.contracts.ContractDescription2;

import control.Control;
import control.ExchangeUtils;
import control.PriceRule;
import control.QsRecordManager;
import control.Record;

import crypto.ContractClarificationOrigin;

import java.util.List;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.nav.AppFacade;

import orders.OrderPresets;
import orders.OrderKey;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import app.quoteinfo.ui.SnapshotDialog;

import resources.StringResources;

import app.logging.StringUtils;

import utils.CommonUtils2;

public abstract class AlraFenOrderBase {
    /**
     * Market data fields each order template starts from; applyColumns builds a FlagSet from these
     * and may add snapshot fields.
     */
    public static final FlagSet defaultColumns = new FlagSet(MarketDataField.tag0Alias, MarketDataField.tag0, MarketDataField.tag1, MarketDataField.tag2, MarketDataField.tag3, MarketDataField.tag4, MarketDataField.tag5, MarketDataField.tag6, MarketDataField.tag48, MarketDataField.tag8, MarketDataField.tag9, MarketDataField.tag15, MarketDataField.tag16, MarketDataField.tag51, MarketDataField.tag72, MarketDataField.tag93, MarketDataField.tag18, MarketDataField.tag14, MarketDataField.tag19, MarketDataField.tag470, MarketDataField.tag471, MarketDataField.tag162, MarketDataField.tag478, MarketDataField.tag578);
    /**
     * Stays null when the allocation holder says no chooser should be shown; bindSubscription then
     * falls back to the selected account or Account.NONE.
     */
    public AccountChoicerPanel accountChooser = null;
    public final AuthorizationCallback m_authCallback;
    /**
     * setupButtons treats 'B' as buy; any other value, including the '0' default when the extra is
     * absent, gets sell colors.
     */
    public char m_orderSide;
    /**
     * Null unless the auth store was enabled at construction; its data changes rerun
     * setupAccountChooser on the UI thread.
     */
    public final DebitCardEntry m_orderEntryLogic;
    /**
     * Action of the last pressed trade button, kept so dialog 94 can run it after confirmation;
     * persistState clears it.
     */
    public Runnable m_pendingAction;
    public OrderTypePicker m_priceListView;
    public PricePanel m_pricePanel;
    /**
     * Taken from the subscription's order at bind time; true shows the complex buttons container
     * and hides the simple one.
     */
    public boolean m_simpleMode;
    public AlraFenOrderEntrySubscription m_subscription;
    public final ActivityHost mainActivityContext;
    public final TextView titleView;
    public final Record m_record;
    /**
     * Taken from the order at bind time, flipped by toggleFlag, returned by isEditing and passed
     * with each submit.
     */
    public boolean priceFlag = false;
    public View simpleArea;
    public Button costImpactButton;
    public View complexArea;
    /**
     * Buy or sell theme colors chosen by setupButtons and applied to every trade button.
     */
    public int selectedColor;
    public int selectedTextColor;
    /**
     * These four strings come from Intent extras that must be non-empty, otherwise the constructor
     * throws IllegalArgumentException.
     */
    public final String mConidExch;
    public final String mBasePrice;
    public final String toolId;
    public final String secType;
    /**
     * Rules rebuilt from the Intent's parcelable snapshot; setupAccountChooser,
     * setupOrderPreviewView and updateButtonVisibility read the subscription's rules instead.
     */
    public final OrderRulesResponse m_orderRules;

    public abstract void onRefresh();

    public abstract void onSubscriptionReady();

    public abstract void prepareSubmit();

    public abstract int getLayoutId();

    /**
     * Wires the screen to its subscription; later steps read state that earlier steps set, so the
     * order matters.
     */
    public void bindSubscription(AlraFenOrderEntrySubscription subscription) {
        this.m_subscription = subscription;
        // Mode and flag must be set before updateButtonVisibility and before any submit reads
        // priceFlag.
        this.m_simpleMode = subscription.getOrder2().isEnabled();
        this.priceFlag = subscription.getOrder2().isVisible();
        // Runs first so that, when no chooser is created, the fallback below can fill in an
        // account before the buttons and the auth callback use it.
        setupAccountChooser();
        if (this.accountChooser == null) {
            Account selectedAccount = Control.getInstance().getSelectedAccount();
            // An account already on the subscription is kept; otherwise the globally selected
            // account is used, or Account.NONE if there is none.
            if (subscription.getAccount() == null) {
                subscription.setAccount(selectedAccount != null ? selectedAccount : Account.NONE);
            }
        }
        setupButtons();
        LinearLayout accountHolderLayout = (LinearLayout) findViewById(R.id.view_acc_holder);
        // Hides the soft keyboard using the account holder layout's window token.
        BaseUIUtil.hideKeyboardFromBinder(this.mainActivityContext.getActivity(), accountHolderLayout.getWindowToken());
        setupOrderPreviewView();
        setupScrollLayout();
        // The subclass hook runs after the chooser, buttons and picker exist but before visibility
        // and refresh.
        onSubscriptionReady();
        updateButtonVisibility();
        onRefresh();
        this.m_authCallback.onAccountChanged(subscription.getAccount());
        // The default column template is applied only when the subscription has none, so an
        // existing template is kept.
        boolean isEmpty = subscription.getTemplate() == null;
        applyColumns(isEmpty);
    }

    /**
     * Checks the conid exchange, base price, tool id and security type in that order before
     * building helpers; missing order rules throw at the end.
     */
    public AlraFenOrderBase(ActivityHost host, Intent intent) {
        this.mainActivityContext = host;
        // Defaults to '0' when the extra is absent, which setupButtons treats as sell.
        this.m_orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');
        final String conidExchange = intent.getStringExtra("atws.activity.conidExchange");
        if (StringUtils.isEmpty(conidExchange)) {
            throw new IllegalArgumentException("CONID_EXCHANGE is not found in Intent");
        }
        this.mConidExch = conidExchange;
        final String basePriceS = intent.getStringExtra("atws.activity.alrafen.basePrice");
        if (StringUtils.isEmpty(basePriceS)) {
            throw new IllegalArgumentException("BASE_PRICE is not found in Intent");
        }
        this.mBasePrice = basePriceS;
        final String toolId = intent.getStringExtra("atws.activity.alrafen.toolId");
        if (StringUtils.isEmpty(toolId)) {
            throw new IllegalArgumentException("Tool ID is not found in Intent");
        }
        this.toolId = toolId;
        final String secType = intent.getStringExtra("atws.activity.secType");
        if (StringUtils.isEmpty(secType)) {
            throw new IllegalArgumentException("SEC_TYPE is not found in Intent");
        }
        this.secType = secType;
        View rootView = host.getActivity().getWindow().getDecorView();
        // Each auth change also recomputes which button containers and the cost impact button are
        // shown.
        this.m_authCallback = new AuthorizationCallback(rootView, null) {
            @Override
            public void onAuthChanged() {
                super.onAuthChanged();
                AlraFenOrderBase.this.updateButtonVisibility();
            }
        };
        // The DebitCardEntry exists only when the auth store is enabled; it is subscribed here and
        // unsubscribed in disposeHelpers.
        if (Control.getInstance().getAuthStore().isEnabled()) {
            this.m_orderEntryLogic = new DebitCardEntry("AlraFenOrderEntryLogic") {
                @Override
                public void onDataChanged() {
                    // The chooser rebuild touches views, so it is posted to the UI thread.
                    BaseTwsPlatform.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlraFenOrderBase.this.setupAccountChooser();
                        }
                    });
                }
            };
            this.m_orderEntryLogic.subscribe();
        } else {
            this.m_orderEntryLogic = null;
        }
        this.m_record = Control.getInstance().getRecordByConid(conidExchange);
        OrderKey orderRules = null;
        // From TIRAMISU on, the class-typed getParcelableExtra is used; earlier API levels use the
        // untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            orderRules = intent.getParcelableExtra("atws.act.order.orderRules", OrderKey.class);
        } else {
            orderRules = intent.getParcelableExtra("atws.act.order.orderRules");
        }
        // Rules and title view are assigned only when the extra is present; a null extra falls
        // through to the throw below.
        if (orderRules != null) {
            this.m_orderRules = OrderRulesResponse.fromSnapshot(orderRules);
            this.titleView = host.getTitleView();
            // Needs m_record and the host's views, both ready at this point, but no subscription.
            setupPricePanel();
            return;
        }
        throw new IllegalArgumentException("Order rules were not found in intent");
    }

    /**
     * Called when the screen saves its state or is reset. Mode and price flag are read again from
     * the subscription's rule by bindSubscription, so only the pending button action is dropped:
     * it must not run on a recreated or reset screen.
     */
    public void persistState() {
        m_pendingAction = null;
    }

    /**
     * Flips priceFlag; the new value is what isEditing returns and what the next submitOrder
     * passes.
     */
    public void toggleFlag() {
        boolean z = this.priceFlag;
        this.priceFlag = z ? false : true;
    }

    // Grows the price list when the scroll panel is shorter than the top panel.
    public final void setupScrollLayout() {
        final View scrollView = findViewById(R.id.be_scroll_panel);
        final View topPanel = findViewById(R.id.view_top_panel);
        // Only on tablets or in portrait orientation, since 1 is
        // Configuration.ORIENTATION_PORTRAIT.
        if (this.mainActivityContext.getActivity() != null && (BaseUIUtil.isTabletMinWidth(this.mainActivityContext.getActivity()) || this.mainActivityContext.getActivity().getResources().getConfiguration().orientation == 1)) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: list height 300, top panel 500, scroll panel 400 gives 300 + (500 -
                    // 400) = 400, then capped by the line below.
                    if (scrollView.getHeight() < topPanel.getHeight()) {
                        CenterScrollView price_scroll = (CenterScrollView) AlraFenOrderBase.this.findViewById(R.id.price_list);
                        ViewGroup.LayoutParams layoutParams = price_scroll.getLayoutParams();
                        int resizeHeight = layoutParams.height + (topPanel.getHeight() - scrollView.getHeight());
                        // The cap keeps the list no taller than visibleCount rows of the minimum
                        // row height.
                        layoutParams.height = Math.min(resizeHeight, StringResources.getDimension(R.dimen.alrafen_price_list_min_height) * OrderTypePicker.visibleCount);
                        price_scroll.resetPosition();
                    }
                    // Removed after the first layout pass, so the adjustment runs once per
                    // setupScrollLayout call.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Builds the column set from the defaults plus snapshot fields when the user setting asks for
     * them; the template is replaced only when needApplyTemplate is true, so a false call has no
     * lasting effect.
     */
    public final void applyColumns(boolean needApplyTemplate) {
        FlagSet flagSet = new FlagSet(defaultColumns);
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Missing settings behave like the snapshot option being off.
        if (settings != null && settings.showSnapshotFields()) {
            flagSet.merge(QsRecordManager.SNAPSHOT_FIELDS);
        }
        if (needApplyTemplate) {
            getSubscriptionOrThrow().setTemplate(new records.OrderDraft(this.mainActivityContext, flagSet));
        }
    }

    public boolean isEditing() {
        return this.priceFlag;
    }

    /**
     * Maps dialog ids to dialogs: 13 gives the error state dialog, 16 the subscription's error
     * dialog, 91 the pending-account dialog and 94 the agreement dialog that runs m_pendingAction;
     * any other id, or 94 with no pending action, gives null.
     */
    public Dialog createDialog(int dialogId) {
        if (dialogId == 13) {
            return getSubscriptionOrThrow().errorState.createDialog(this.mainActivityContext.getActivity());
        }
        if (dialogId != 16) {
            if (dialogId != 91) {
                if (dialogId == 94) {
                    Runnable runnable = this.m_pendingAction;
                    if (runnable != null) {
                        return AlertDialogs.createPersistentAgreementDialog(this.mainActivityContext.getActivity(), runnable, null, true, dialogId);
                    }
                    return null;
                }
                return null;
            }
            return AlertDialogs.createPendingAccountDialog(this.mainActivityContext.getActivity(), dialogId);
        }
        return getSubscriptionOrThrow().getErrorDialog();
    }

    /**
     * Marks the subscription's price rule adjustable before returning it.
     */
    public PriceRule createOrderPreview() {
        PriceRule rule = getSubscriptionOrThrow().getOrderRules().getPriceRules();
        rule.setAdjustable(true);
        return rule;
    }

    public Record getRecord() {
        return this.m_record;
    }

    /**
     * Marks the subscription running, then checks storage permissions. Only when
     * requestStoragePermissionsIfNeeded returns false is running cleared and the preview with cost
     * report requested; on true, running stays set and an error is logged.
     */
    public void requestOrderPreview() {
        getSubscriptionOrThrow().setRunning(true);
        if (!PermissionsManager.requestStoragePermissionsIfNeeded(this.mainActivityContext.getActivity())) {
            getSubscriptionOrThrow().setRunning(false);
            getSubscriptionOrThrow().requestOrderPreviewWithEuCostReport(null);
            return;
        }
        CommonUtils2.logError("BaseOrderEditFragment.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
    }

    public String getConidExchange() {
        return this.mConidExch;
    }

    public String getSecType() {
        return this.secType;
    }

    public abstract OrderTypeItem getOrderTypeItem();

    /**
     * Depends on the order type item the subclass currently reports.
     */
    public boolean isStopOrder() {
        return getOrderTypeItem().getToken() == OrderTypeToken.STOP;
    }

    public char getOrderSide() {
        return this.m_orderSide;
    }

    /**
     * True when ExchangeUtils classes the record's data availability as snapshot; this drives the
     * price panel's snapshot mode.
     */
    public boolean hasRecordFlag() {
        return ExchangeUtils.isSnapshot(this.m_record.getDataAvailability());
    }

    /**
     * Creates the panel on the first call and reuses it after that; the constructor and every
     * record update call this. Each call re-checks hasRecordFlag and turns snapshot mode on when
     * it holds; nothing here turns it off.
     */
    public final void setupPricePanel() {
        if (this.m_pricePanel == null) {
            this.m_pricePanel = new PricePanel(this.mainActivityContext.getActivity(), findViewById(R.id.pricePanel), null, hasRecordFlag());
            // The panel's refresh click goes to onCostClick.
            this.m_pricePanel.setRefreshListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlraFenOrderBase.this.onCostClick(view);
                }
            });
        }
        if (hasRecordFlag()) {
            this.m_pricePanel.setSnapshotMode(hasRecordFlag());
        }
    }

    /**
     * Counterpart to the constructor: disposes the auth callback and, when one was created,
     * unsubscribes the DebitCardEntry.
     */
    public void disposeHelpers() {
        this.m_authCallback.dispose();
        DebitCardEntry debitCardEntry = this.m_orderEntryLogic;
        if (debitCardEntry != null) {
            debitCardEntry.unsubscribe();
        }
    }

    /**
     * Every view lookup in this class goes through the host.
     */
    public View findViewById(int id) {
        return this.mainActivityContext.findViewById(id);
    }

    /**
     * Shows an account chooser only when the allocation holder allows one for the order-placement
     * display mode and the market rules. The first allowed call builds the chooser and picks an
     * initial account: the subscription's, or else a default chosen from the account list, the
     * selected account and the preset allocation. It then adds the chooser to the account holder
     * layout and syncs it. Later calls only resync, and when no chooser is allowed nothing
     * changes.
     */
    public void setupAccountChooser() {
        OrderRulesResponse orderRules = getSubscriptionOrThrow().getOrderRules();
        List marketRules = orderRules.getMarketRuleIds();
        OrderPresets ruleData = orderRules.getRuleData();
        // The preset allocation, when rule data has one, feeds the default account choice below.
        Account orderPreset = ruleData != null ? ruleData.getAllocation() : null;
        AllocationDataHolder allocationHolder = Control.getInstance().getAllocationHolder();
        ExpandableAllocationDisplayMode displayMode = ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT;
        if (allocationHolder.shouldShowChooser(displayMode, marketRules)) {
            if (this.accountChooser == null) {
                this.accountChooser = AccountChoicerPanel.createWithOptions(this.mainActivityContext.getActivity(), R.layout.account_chooser_order_entry, false, true, BaseUIUtil.getThemeColor(this.mainActivityContext.getActivity(), R.attr.secondary_text), true);
                AccountChoicerView accountChoicerView = this.accountChooser.getAccountChoicerView();
                if (accountChoicerView != null) {
                    accountChoicerView.selectAccountById(216L);
                    accountChoicerView.setAllowAllAccounts(false);
                    accountChoicerView.setAutoSelectFirst(false);
                    Account selectedAccount = getSubscriptionOrThrow().getAccount();
                    if (selectedAccount == null) {
                        List accountList = AllocationDataHolder.getAccounts(216L, orderRules.getMarketRuleIds());
                        Account selAccount = Control.getInstance().getSelectedAccount();
                        selectedAccount = OrderSubscriptionLogic.selectDefaultAccount(accountList, selAccount, orderPreset, false, false, null);
                    }
                    accountChoicerView.setSelectedAccount(selectedAccount);
                    accountChoicerView.setDisplayMode(displayMode);
                    accountChoicerView.setAccounts(marketRules);
                    // Full width and wrapped height, since -1 is MATCH_PARENT and -2 WRAP_CONTENT.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
                    LinearLayout accountHolderLayout = (LinearLayout) findViewById(R.id.view_acc_holder);
                    accountHolderLayout.addView(this.accountChooser.getRootView(), params);
                    accountChoicerView.setOnItemSelectedListener(this.accountSelectedListener);
                    syncAccountSelection();
                    return;
                }
                // A panel without its chooser view ends setup with an IllegalStateException.
                throw new IllegalStateException("Account chooser view is null");
            }
            syncAccountSelection();
        }
    }

    // Selects the subscription's account in the chooser without firing the selection listener.
    public final void syncAccountSelection() {
        AccountChoicerView accountChooserView = this.accountChooser.getAccountChoicerView();
        Account selectedAccount = getSubscriptionOrThrow().getAccount();
        // Rebuilds the entries first so the positions searched below match the current accounts.
        accountChooserView.rebuildAdapter();
        if (selectedAccount != null) {
            // Detaching the listener around the reset to position 0 keeps that reset from changing
            // the subscription's account.
            accountChooserView.setOnItemSelectedListener(null);
            accountChooserView.setSelected(false);
            accountChooserView.setSelection(0, false);
            accountChooserView.setOnItemSelectedListener(this.accountSelectedListener);
            int count = accountChooserView.getCount();
            int i = 0;
            // Linear search using equals. When the account is found, setSelection(i) runs with the
            // listener attached, which sets the same account again; when it is absent, the
            // selection stays at 0.
            while (true) {
                if (i >= count) {
                    break;
                }
                Object item = accountChooserView.getItemAtPosition(i);
                if (!item.equals(selectedAccount)) {
                    i++;
                } else {
                    accountChooserView.setSelection(i);
                    break;
                }
            }
        }
        // Runs even when the subscription has no account.
        accountChooserView.validateSelection();
    }
    /**
     * Copies a user's choice into the subscription, the chooser and the auth callback; an item
     * that is not an Account is looked up by its text, and a name that finds no account is
     * ignored.
     */
    public final AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            AccountChoicerView chooser = AlraFenOrderBase.this.accountChooser.getAccountChoicerView();
            Object item = chooser.getItemAtPosition(position);
            Account account2 = item instanceof Account ? (Account) item : AllocationDataHolder.findAccount(item.toString());
            if (account2 == null) {
                return;
            }
            AlraFenOrderBase.this.getSubscriptionOrThrow().setAccount(account2);
            chooser.setSelectedAccount(account2);
            AlraFenOrderBase.this.m_authCallback.onAccountChanged(account2);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    public String getToolId() {
        return this.toolId;
    }

    public OrderRulesResponse getOrderRules() {
        return this.m_orderRules;
    }

    /**
     * Builds the price picker from the subscription's price rule, the Intent's base price and the
     * resolved start price; resolvePrice may write a price into the subscription first.
     */
    public void setupOrderPreviewView() {
        OrderRulesResponse orderRules = getSubscriptionOrThrow().getOrderRules();
        PriceRule rule = orderRules.getPriceRules();
        String basePriceString = resolvePrice(rule);
        // The price increment at the resolved price, parsed with auto rounding, is the picker's
        // step.
        String basePriceStringFork = orderRules.convertPrice(basePriceString);
        double basePriceAutofork = rule.parseAuto(basePriceStringFork).doubleValue();
        this.m_priceListView = new OrderTypePicker(this.mainActivityContext.getActivity(), this.mainActivityContext.getLayoutInflater(), rule, this.mBasePrice, basePriceString, basePriceAutofork, this.mainActivityContext.getContentResId());
    }

    // Falls back to the base price from the intent when no price has been set.
    public String resolvePrice(PriceRule rule) {
        // A negative price counts as unset and is replaced by the base price parsed with the rule;
        // for example, a price of -1 and a base of "1.25" store 1.25, and the text of
        // rule.toPrice(1.25) is returned.
        if (getSubscriptionOrThrow().getPrice() < 0.0d) {
            getSubscriptionOrThrow().setPrice(rule.parse(this.mBasePrice).doubleValue());
        }
        // The mBasePrice fallback is reached only when getPrice is still negative after the write
        // above.
        return getSubscriptionOrThrow().getPrice() >= 0.0d ? rule.toPrice(getSubscriptionOrThrow().getPrice()).toString() : this.mBasePrice;
    }

    /**
     * Offers limit at position 0 and stop at position 1, and preselects stop only when the order's
     * type token is STOP; any other type shows limit. Passing false to setSelection skips the
     * animation.
     */
    public void setupOrderTypeSpinner(Spinner spinner) {
        OrderTypeItem[] objArr = {new OrderTypeItem(OrderTypeToken.LIMIT), new OrderTypeItem(OrderTypeToken.STOP)};
        ArrayAdapter<OrderTypeItem> customItemsAdapter = new ArrayAdapter<>(this.mainActivityContext.getActivity(), getLayoutId(), objArr);
        spinner.setAdapter(customItemsAdapter);
        OrderTypeToken token = OrderTypeToken.fromValue(getSubscriptionOrThrow().getOrder2().getOrderType());
        boolean isStopOrder = token == OrderTypeToken.STOP;
        spinner.setSelection(isStopOrder ? 1 : 0, false);
    }

    /**
     * Guard for every path that needs a bound subscription; it throws IllegalStateException before
     * bindSubscription has run.
     */
    public final AlraFenOrderEntrySubscription getSubscriptionOrThrow() {
        AlraFenOrderEntrySubscription sub = this.m_subscription;
        if (sub == null) {
            throw new IllegalStateException("Subscription is null");
        }
        return sub;
    }

    /**
     * The Integer tag becomes the action id that orderButtonClickListener wraps in a
     * PresetRunnable.
     */
    public final void setupButton(Button button, String text, Integer tag) {
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(this.orderButtonClickListener);
        button.setBackgroundColor(this.selectedColor);
        button.setTextColor(this.selectedTextColor);
    }

    /**
     * Colors follow the side: 'B' gets buy colors and any other side sell colors. Tags 100 to 104
     * go to the limit, stop, target, bracket and trailing-stop buttons in that order.
     */
    public final void setupButtons() {
        if (this.m_orderSide == 'B') {
            this.selectedColor = BaseUIUtil.getThemeColor(this.mainActivityContext.getActivity(), R.attr.colorBuy);
            this.selectedTextColor = BaseUIUtil.getThemeColor(this.mainActivityContext.getActivity(), R.attr.colorOnBuy);
        } else {
            this.selectedColor = BaseUIUtil.getThemeColor(this.mainActivityContext.getActivity(), R.attr.colorSell);
            this.selectedTextColor = BaseUIUtil.getThemeColor(this.mainActivityContext.getActivity(), R.attr.colorOnSell);
        }
        Button limitButton = (Button) findViewById(R.id.button_trade_limit);
        Button stopButton = (Button) findViewById(R.id.button_trade_stop);
        Button targetButton = (Button) findViewById(R.id.button_trade_w_target);
        Button bracketButton = (Button) findViewById(R.id.button_trade_w_bracket);
        Button trailingStopButton = (Button) findViewById(R.id.button_trade_w_stop);
        this.simpleArea = findViewById(R.id.simple_order_buttons_container);
        this.complexArea = findViewById(R.id.complex_order_buttons_container);
        this.costImpactButton = (Button) findViewById(R.id.book_trader_cost_impact);
        this.costImpactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AlraFenOrderBase.this.onCostImpactClick(view);
            }
        });
        String sideStr = BaseUIUtil.getSideLabel(this.m_orderSide);
        setupButton(limitButton, StringResources.getFormattedString(R.string.LIMIT_FOR_BOOK_TRADER, sideStr), 100);
        setupButton(stopButton, StringResources.getFormattedString(R.string.STOP_FOR_BOOK_TRADER, sideStr), 101);
        setupButton(targetButton, StringResources.getFormattedString(R.string.TARGET_FOR_BOOK_TRADER, sideStr), 102);
        setupButton(bracketButton, StringResources.getFormattedString(R.string.BRACKETED_FOR_BOOK_TRADER, sideStr), 103);
        setupButton(trailingStopButton, StringResources.getFormattedString(R.string.STOP_FOR_BOOK_TRADER, sideStr), 104);
    }

    public void updateButtonVisibility() {
        // Exactly one of the two containers shows. The cost impact
        // button appears only when rule data exists and reports a cost report.
        this.simpleArea.setVisibility(this.m_simpleMode ? View.GONE : View.VISIBLE);
        this.complexArea.setVisibility(this.m_simpleMode ? View.VISIBLE : View.GONE);
        Button button = this.costImpactButton;
        boolean isCostReport = (getSubscriptionOrThrow().getOrderRules().getRuleData() == null || !getSubscriptionOrThrow().getOrderRules().getRuleData().isCostReport()) ? false : true;
        BaseUIUtil.setVisibleOrGone(button, isCostReport);
    }

    /**
     * Applies a record update on the UI thread. It makes sure the price panel exists, shows the
     * record with its market data mode and resets the subscription for snapshot data. It also
     * updates the header when the record has a description and requests a clarification when the
     * record carries an id.
     */
    public void onRecordUpdated(final Record record) {
        this.mainActivityContext.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlraFenOrderBase.this.setupPricePanel();
                boolean brokenFeed = record.isBrokenFeed();
                int mktDataShowMode = BaseUIUtil.getMktDataShowModeForRecord(record, brokenFeed, false);
                AlraFenOrderBase.this.m_pricePanel.updateRecordWithState(record, mktDataShowMode);
                if (ExchangeUtils.isSnapshot(record.getDataAvailability())) {
                    AlraFenOrderBase.this.getSubscriptionOrThrow().reset2();
                }
                String title = ContractDescription2.describeRecord(record);
                if (StringUtils.isNotEmpty(title)) {
                    AlraFenOrderBase.this.updateHeader(BaseUIUtil.buildSpanWithSuffix(title, record.isBrokenFeed(), 0.5F), AlraFenOrderBase.this.m_orderSide);
                }
                String clActionId = record.getClarificationId();
                if (StringUtils.isNotEmpty(clActionId)) {
                    ClarificationCache.getInstance().requestClarification(clActionId, ContractClarificationOrigin.ORDER, new ClarificationCache.ClarificationWaiter() {
                    });
                }
            }
        });
    }

    /**
     * Does nothing before the panel exists.
     */
    public void refreshPricePanel() {
        PricePanel pricePanel = this.m_pricePanel;
        if (pricePanel != null) {
            pricePanel.refreshSnapshotOnUiThread();
        }
    }

    /**
     * The header reads as the side label, a space, then the instrument text, wrapped for
     * bidirectional display; without a title view nothing happens.
     */
    public final void updateHeader(CharSequence colInstrument, char orderSide) {
        TextView textView = this.titleView;
        if (textView != null) {
            textView.setText(BaseUIUtil.wrapWithBidi(TextUtils.concat(BaseUIUtil.getSideLabel(orderSide) + " ", colInstrument)));
        }
    }

    /**
     * Every trade button lands here. A pending account, taken from the subscription or else the
     * selected account, shows dialog 91 and stops. Otherwise the button's tag becomes
     * m_pendingAction, which runs at once or, when trading intents require confirmation, after
     * dialog 94.
     */
    public final View.OnClickListener orderButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Account customAccount = getSubscriptionOrThrow().getAccount() != null ? getSubscriptionOrThrow().getAccount() : Control.getInstance().getSelectedAccount();
            if (customAccount != null && customAccount.isPending()) {
                ActivityHost activityHost = AlraFenOrderBase.this.mainActivityContext;
                activityHost.getActivity().showDialog(91);
                return;
            }
            // The tag is the Integer that setupButton stored.
            Integer tag = (Integer) view.getTag();
            AlraFenOrderBase.this.m_pendingAction = new PresetRunnable(tag, null);
            if (AppFacade.getTradingIntents().requiresConfirmation()) {
                ActivityHost activityHost2 = AlraFenOrderBase.this.mainActivityContext;
                activityHost2.getActivity().showDialog(94);
                return;
            }
            AlraFenOrderBase.this.m_pendingAction.run();
        }
    };

    /**
     * Adds a price type label to the price panel; updateInfoIcon computes its visibility and only
     * onBondReportChanged applies it.
     */
    public static class PricePanel extends PricePanelViewModel {
        public final TextView priceTypeView;
        public int priceTypeVisibility;

        public PricePanel(Activity activity, View rootView, ContractDescription2 contractDescription, boolean snapshot) {
            super(activity, rootView, contractDescription, snapshot);
            // 8 is View.GONE, so the label starts hidden.
            this.priceTypeVisibility = 8;
            this.priceTypeView = (TextView) rootView.findViewById(R.id.priceTypeS);
            BaseUIUtil.setContentDescriptionByMode(this.priceTypeView, null, "PRICE_TYPE_S");
        }

        @Override
        public void updateInfoIcon(Record record) {
            super.updateInfoIcon(record);
            if (!this.collapsed) {
                boolean brokenFeed = record.isBrokenFeed();
                int mktDataShowMode = BaseUIUtil.getMktDataShowModeForRecord(record, brokenFeed, false);
                // 0 (View.VISIBLE) for supported modes and 8 (View.GONE) otherwise; a collapsed
                // panel always hides the label.
                this.priceTypeVisibility = BaseUIUtil.isSupportedOrderType(mktDataShowMode) ? 0 : 8;
                String priceTypeLabel = BaseUIUtil.getStatusLabel(mktDataShowMode, false);
                this.priceTypeView.setText(priceTypeLabel);
                return;
            }
            this.priceTypeVisibility = 8;
        }

        @Override
        public void setInfoIconVisible(boolean visible) {
            super.setInfoIconVisible(visible);
            // The label forwards clicks to the info listener only while the icon is visible.
            this.priceTypeView.setOnClickListener(visible ? this.infoClickListener : null);
        }

        /**
         * When collapsed, schedules the snapshot refresher with zero delay, then clears the label
         * text in either case.
         */
        public void clearPriceText() {
            if (this.collapsed) {
                orders.OrderStatusRecord.schedule(0L, this.snapshotRefresher);
            }
            this.priceTypeView.setText("");
        }

        @Override
        public void onBondReportChanged(boolean cbfa) {
            this.priceTypeView.setVisibility(this.priceTypeVisibility);
        }
    }

    /**
     * The subclass prepares first, then the subscription receives the action resource id and the
     * current priceFlag.
     */
    public void submitOrder(int actionResId) {
        prepareSubmit();
        getSubscriptionOrThrow().setOrderOption(actionResId, this.priceFlag);
    }

    /**
     * For snapshot data, clears the price label only if the subscription reports a modification;
     * otherwise opens the snapshot dialog for the record.
     */
    public final void onCostClick(View view) {
        if (ExchangeUtils.isSnapshot(getRecord().getDataAvailability())) {
            if (getSubscriptionOrThrow().isModified()) {
                this.m_pricePanel.clearPriceText();
            }
        } else {
            SnapshotDialog.showSnapshot(this.mainActivityContext.getActivity(), this.m_record);
        }
    }

    public final void onCostImpactClick(View view) {
        requestOrderPreview();
    }

    /**
     * Mirrors isSubmitActive into the panel, then reapplies the column template with the
     * subscription's notifications switched off and turns them back on afterwards.
     */
    public void updateSubmitState(boolean isSubmitActive) {
        this.m_pricePanel.setSnapshotEnabled(isSubmitActive);
        getSubscriptionOrThrow().setNotificationsEnabled(false);
        applyColumns(true);
        getSubscriptionOrThrow().setNotificationsEnabled(true);
    }

    /**
     * Holds one button's action id; running it passes the id to the host's setTitleResId, and a
     * null id makes run do nothing.
     */
    public final class PresetRunnable implements Runnable {
        public final Integer m_actionResId;

        /**
         * The AlraFenTag argument is ignored.
         */
        public PresetRunnable(Integer title2, AlraFenTag tag) {
            this(title2);
        }

        public PresetRunnable(Integer title2) {
            this.m_actionResId = title2;
        }

        @Override
        public void run() {
            Integer num = this.m_actionResId;
            if (num != null) {
                AlraFenOrderBase.this.mainActivityContext.setTitleResId(num.intValue());
            }
        }
    }
}
