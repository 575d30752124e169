/*
 * Lets the user narrow a contract choice row by row: exchange, month, put/call, strike, listing
 * exchange, trading class, dividend protect, multiplier and, for bonds, issuer and filter columns.
 * It then hands the result back through the ContractSelectorCache held by the subscription.
 * onCreateContent builds the spinner rows into the contract adapter's header container from the
 * cache's contract params. onResumeSetup redraws them with updateSpinners and then attaches the
 * listeners of the upper rows. Each user change writes into the cache and calls refreshContracts,
 * setupContract or requestBondFilters on it, while updateSpinners redraws from the cache and may
 * request strikes, bond filters or contract details. Picking or applying a contract goes through
 * applySelectionsToSelector, which pushes the row values into the cache and calls complete.
 */
package atws.activity.selectcontract;

import app.logging.StringUtils;

import contract.BondFilteringCommand;
import contract.BondFilteringCommand.FilterGroup;
import contract.BondFilteringCommand.FilterValue;
import contract.ContractSelector.ContractParams;
import contract.ContractSelector.QuickAddToWatchlist;
import contract.TypeGroupSection.ParsedValues;

import app.contracts.ContractDetailsMessage;
import app.contracts.RequestBuilder;
import app.contracts.SecurityType;

import contractsearch.ContractSearchActivity;

import control.AllowedFeatures;
import control.AppType;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.ActivityLogic;
import atws.activity.base.ActivityLogic.Host;
import atws.activity.base.ActivityNavigationMenu;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;

import app.contract.selection.ContractSelectorCache.ContractItem;
import app.contract.selection.ContractSelectorCache;

import utils.CommonUtils2;
import utils.PipeVector;

import atws.contract.info.NamedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Contract selection Activity
 */
public class ContractSelectActivity extends ContractSearchActivity implements ConfigMenuSupport {
    /**
     * Adapter for the contract list. Its header container hosts every spinner row and both switch
     * rows. It is created in onCreateContent and stays null when that method finishes early, which
     * is why most methods check it first.
     */
    public ContractAdapter m_contractAdapter;
    /**
     * Each row field stays null when the cache has no such dimension or when createSelectorRow got
     * no values. applySelectionsToSelector and updateSpinners read that null as "skip this
     * dimension".
     */
    public SelectorSpinner exchangeSelector;
    public SelectorSpinner monthSelector;
    public SelectorSpinner putCallSelector;
    public SelectorSpinner strikeSelector;
    public SelectorSpinner listingExchangeSelector;
    public SelectorSpinner tradingClassSelector;
    public SelectorSpinner dividendProtectSelector;
    public SelectorSpinner multiplierSelector;
    public SelectorSpinner issuerSelector;
    /**
     * Bond filter rows keyed by filter group column id. updateSpinners creates a row the first
     * time a column appears and rebinds it afterwards. A key may map to null when its row was
     * built without values, which still stops the column from being created again.
     */
    public final Map<String, SelectorSpinner> bondSelectors = new HashMap<>();
    public RecyclerView contractListView;
    public TextView formattedMultiplierView;
    /**
     * Both switch rows are inflated once and later only moved inside the header container, so
     * their listeners are attached a single time.
     */
    public View nonTradableRow;
    public View applyFiltersRow;
    /**
     * Quick add mode taken from the intent extra, or NONE when the extra is absent. It is used
     * only by the adapter's onApply callback.
     */
    public QuickAddToWatchlist quickAddToWatchlist;

    /**
     * Non-empty value list of two empty strings, given to rows whose real values arrive later.
     * Because it is non-empty, createSelectorRow builds a working spinner instead of hiding the
     * row, and updateSpinners later replaces the items through bind or setItems.
     */
    public static final ParsedValues EMPTY_FILTER = new ParsedValues(new ArrayList(Arrays.asList(new String[]{"", ""})));

    /**
     * Used with asTextView as filter and map steps on the toolbar's optional title view, so a
     * title that is not a TextView is left alone.
     */
    public static boolean isTextView(View v) { return v instanceof TextView;}

    public static TextView asTextView(View v) { return (TextView)v;}

    public static void setUpperCaseText(SecurityType secType, TextView tv) {
        tv.setText(secType.resolveName().toUpperCase());
    }

    /**
     * A null company text is shown as an empty string instead of being passed to setText.
     */
    public static void setCompanyText(String text, TextView tv) {
        tv.setText(StringUtils.nullToEmpty(text));
    }

    /**
     * Closes the screen from the toolbar navigation button; unlike finishWithCancel it sets no
     * result itself.
     */
    private void onNavigationClick(View v) {
        finish();
    }

    private void bindNavigation(View navView) {
        navView.setOnClickListener(this::onNavigationClick);
    }

    /**
     * Runs at the end of onCreateContent, after contractListView has been looked up and the
     * adapter created. It returns without effect when the layout has no list view.
     */
    private void setupRecyclerView() {
        if (contractListView == null) {
            return;
        }
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setSmoothScrollbarEnabled(true);
        contractListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        contractListView.setLayoutManager(llm);
        contractListView.setAdapter(m_contractAdapter);

        // Every security type other than future, for example an option or a bond, switches the
        // adapter into non-future mode.
        if (!SecurityType.FUTURE.matchesCode(getSelector().getSecType().getCode())) {
            if (m_contractAdapter != null) {
                m_contractAdapter.setNonFutureMode();
            }
        }
    }

    private ContractSelectorCache getSelector() {
        return getSubscription4().getContractSelector();
    }

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    /**
     * Called on each bond pass of updateSpinners after the column rows have been added. Removing
     * and re-adding at index 0 keeps this switch first in the header even when new column rows
     * were appended after it.
     */
    public final void addApplyFiltersRow() {
        if (applyFiltersRow != null && m_contractAdapter != null) {
            m_contractAdapter.getHeaderContainer().removeView(applyFiltersRow);
            m_contractAdapter.getHeaderContainer().addView(applyFiltersRow, 0);
        } else {
            applyFiltersRow = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
            if (m_contractAdapter != null) {
                m_contractAdapter.getHeaderContainer().addView(applyFiltersRow, 0);
            }
            BaseUIUtil.setAccessibilityInfo(applyFiltersRow, StringResources.getString(R.string.APPLY_FILTERS), "APPLY_FILTERS");
            CompoundButton onOff = (CompoundButton) applyFiltersRow.findViewById(R.id.on_off);
            TextView onOffText = (TextView) applyFiltersRow.findViewById(R.id.on_off_label);
            onOffText.setText(R.string.APPLY_FILTERS);
            onOff.setChecked(getSelector().isApplyFilters());
            // Toggling stores the flag, rebuilds the filter JSON (column values are only included
            // while filters apply) and redraws the rows so column rows are shown or hidden to
            // match.
            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSelector().setApplyFilters(isChecked);
                    saveFilters();
                    updateSpinners();
                }
            });
        }
    }

    /**
     * Same pattern as addApplyFiltersRow, but the row is re-appended at the end, so it stays below
     * any bond column rows created earlier in the same updateSpinners pass.
     */
    public final void addNonTradableRow() {
        if (nonTradableRow != null && m_contractAdapter != null) {
            m_contractAdapter.getHeaderContainer().removeView(nonTradableRow);
            m_contractAdapter.getHeaderContainer().addView(nonTradableRow);
        } else {
            nonTradableRow = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
            if (m_contractAdapter != null) {
                m_contractAdapter.getHeaderContainer().addView(nonTradableRow);
            }
            BaseUIUtil.setAccessibilityInfo(nonTradableRow, StringResources.getString(R.string.INCLUDE_NONE_TRADABLE), "NON_TRADABLE");
            CompoundButton onOff = (CompoundButton) nonTradableRow.findViewById(R.id.on_off);
            TextView onOffText = (TextView) nonTradableRow.findViewById(R.id.on_off_label);
            onOffText.setText(R.string.INCLUDE_NONE_TRADABLE);
            onOff.setChecked(getSelector().isIncludeNonTradable());
            // Only the filter JSON is rebuilt here; unlike the apply-filters switch, no row
            // visibility depends on this flag, so updateSpinners is not called.
            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSelector().setIncludeNonTradable(isChecked);
                    saveFilters();
                }
            });
        }
    }

    /**
     * Shows the upper-cased security type name as the toolbar title, then fills the company and
     * derivative lines. When the company name or the derivative name is missing, the company line
     * falls back to getCompanyHeader. For example, company "X" with a null derivative name shows
     * the company header instead, if there is one. A missing header is logged only for non-bonds.
     */
    public final void setupHeader(ContractParams p, ContractDetailsMessage cd) {
        SecurityType secType = SecurityType.fromCode(p.getSecTypeCode());
        final TwsToolbar toolBar = getToolbar();
        if (toolBar != null) {
            toolBar
                    .getTitleViewOptional()
                    .filter(ContractSelectActivity::isTextView)
                    .map(ContractSelectActivity::asTextView)
                    .ifPresent(r -> setUpperCaseText(secType, r));
        }
        String compName = cd.getCompanyName();
        String derivativeName = cd.getDerivativeName();
        String fullExchange = StringUtils.nullToEmpty(cd.getFullExchange());
        if ((compName == null || derivativeName == null)) {
            String companyNameExchange = cd.getCompanyHeader();
            if (companyNameExchange != null) {
                compName = companyNameExchange;
            } else {
                if (!getSelector().isBond()) {
                    CommonUtils2.logError("There is no company name or exchange at Select Contract screen and also no companyHeader.");
                }
            }
        }

        // The lambda below needs an effectively final variable, and compName may have been
        // reassigned above.
        String compNameEx = compName;

        BaseUIUtil.applyToTextView(this, R.id.tvCompanyNameExchange, r -> setCompanyText(compNameEx, r));
        // fullExchange is never null here because of nullToEmpty, which setDerivativeText relies
        // on when it measures its length.
        BaseUIUtil.applyToTextView(this, R.id.tvDerivative, r -> setDerivativeText(fullExchange, derivativeName, r));
    }

    /**
     * Order matters here: the layout and navigation are set first, then three guards
     * (subscription, contract params, group) each cancel the activity before any row exists,
     * leaving every row field null. After that the adapter is created and the rows are built. Each
     * row is appended to the header container, so the order of the createSelector calls is the
     * order the rows appear on screen.
     */
    @Override
    public void onCreateContent(Bundle state) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.contract_select);

        final TwsToolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.getNavigationViewOptional().ifPresent(this::bindNavigation);
        }

        if (getCurrentSubscription() == null) {
            finishWithCancel();
            return;
        }
        final ContractSelectorCache selector = getSelector();
        final ContractParams cp = selector.getContractParams();
        if (cp == null) {
            getLogger().log(".onCreateGuarded section was not found in selector. Finish activity");
            finishWithCancel();
            return;
        }

        ContractDetailsMessage cd = selector.getGroup();
        if (cd == null) {
            getLogger().log(".onCreateGuarded group was not found in selector. Finish activity");
            finishWithCancel();
            return;
        }

        setupHeader(cp, cd);

        // Tapping a contract completes without quick add, the quick add button completes with ADD,
        // and apply uses the mode from the intent. Items without a contract, such as the
        // ContractItem(null) row that updateGroupSpinner adds for an empty list, are ignored.
        m_contractAdapter = new ContractAdapter(this, new ContractAdapter.Listener() {
            @Override public void onContractSelected(ContractItem contract) {
                if (contract == null || contract.getContract() == null) {
                    return;
                }
                selector.setSelectedContract(contract);
                applySelectionsToSelector(QuickAddToWatchlist.NONE);
            }
            @Override public void onApply() {
                applySelectionsToSelector(quickAddToWatchlist);
            }
            @Override public void onQuickAdd(ContractItem ci) {
                if (ci == null || ci.getContract() == null) {
                    return;
                }
                selector.setSelectedContract(ci);
                applySelectionsToSelector(QuickAddToWatchlist.ADD);
            }
        }, selector.getDisplayMode(), selector.isBond());
        ViewGroup panel = m_contractAdapter.getHeaderContainer();

        // The exchange row starts on the default exchange given in the contract params.
        if (selector.hasExchanges()) {
            //*************** Exchange row
            ParsedValues groupHashTab = selector.getContractParams().getExchanges();
            exchangeSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.EXCHANGE), "EXCHANGE",
                    new ParsedValues(groupHashTab.getValues()),
                    (String) groupHashTab.getDefaultValue(),
                    SelectionListener.NO_OP,
                    this,
                    panel
            );
        }

        // When there is no month list but any month is allowed, the month is set to "*". This is
        // why applySelectionsToSelector also applies the month when monthSelector is null but
        // isAnyMonth holds.
        if (selector.hasMonths()) {
            //*************** Month row
            PipeVector monthArray = cp.getMonths();
            monthSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.CONTRACT_MONTH), "CONTRACT_MONTH",
                    new ParsedValues(monthArray),
                    null,
                    SelectionListener.NO_OP,
                    this,
                    panel
            );
        } else if (cp.isAnyMonth()) {
            selector.setMonth("*");
        }

        // Put/call and strike rows are created only together. The strike row starts from
        // EMPTY_FILTER and gets its real strikes in updateSpinners. The listing exchange, trading
        // class, dividend protect and multiplier rows that follow are built for every security
        // type and are hidden later when their values turn out empty.
        if (selector.hasPutCall()) {
            //*************** type row (Call/Put)
            putCallSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.PUT_CALL), "PUT_CALL",
                    new ParsedValues(new PipeVector(ContractSelectorCache.PUT_CALL_VALUES)),
                    null,
                    SelectionListener.NO_OP,
                    this,
                    panel
            );

            //*************** strike row
            strikeSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.STRIKE),
                    "STRIKE",
                    EMPTY_FILTER,
                    null,
                    SelectionListener.NO_OP,
                    this,
                    panel
            );
        }
        // Listing Exchange
        listingExchangeSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.LISTING_EXCHANGE), "LISTING_EXCHANGE",
                EMPTY_FILTER,
                null,
                SelectionListener.NO_OP,
                this,
                panel
        );

        // Trading class
        tradingClassSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.TRADING_CLASS), "TRADING_CLASS",
                EMPTY_FILTER,
                null,
                tradingClassListener,
                this,
                panel
        );
        //*************** Dividend Protect
        dividendProtectSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.DVD_PROTECT), "DIV_PROTECT",
                EMPTY_FILTER,
                null,
                dividendProtectListener,
                this,
                panel
        );
        //*************** Multiplier
        multiplierSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.MULTIPLIER), "MULTIPLIER",
                EMPTY_FILTER,
                null,
                multiplierListener,
                this,
                panel
        );
        // The issuer row exists only for bonds with at least two issuers. With a single issuer
        // there is nothing to pick, so issuerSelector stays null and updateSpinners skips binding
        // it.
        if (selector.isBond()) {
            final ParsedValues issuers = selector.getIssuers();
            List<String> issuerText = issuers.getValues();
            if (!CommonUtils2.isEmpty(issuerText) && issuerText.size() > 1) {
                //*************** Issuer
                issuerSelector = SelectorFactory.createSelector(new SelectorFactory(), StringResources.getString(R.string.ISSUER), "ISSUER",
                        issuers,
                        (FilterValue) issuers.getDefaultValue(),
                        issuerListener,
                        this,
                        panel
                );
            }
        }

        // The permission button is revealed only when the params ask for trading permission and
        // name a non-empty security type. The click handler reads that type again from the params
        // at click time.
        String secType = cp.getPermissionSecType();
        if (cp.needsTradingPermission() && StringUtils.isNotEmpty(secType)) {
            final View requestFullTradePermissionButton = findViewById(R.id.request_trading_permission_container);
            requestFullTradePermissionButton.setVisibility(View.VISIBLE);
            final TextView requestFullTradePermissionButtonText = (TextView) requestFullTradePermissionButton.findViewById(R.id.request_trading_permission_button);
            requestFullTradePermissionButtonText.setText(StringResources.getFormattedString(R.string.REQUEST_TRADING_PERMISSION_FOR_SEC_TYPE, selector.getSecType().resolveName()));
            requestFullTradePermissionButtonText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String secType = cp.getPermissionSecType();
                    requestTradingPermission(secType);
                }
            });
        }
        // Looked up after all rows are built; setupRecyclerView below depends on both this view
        // and the adapter.
        contractListView = findViewById(R.id.contractListView);
        formattedMultiplierView = findViewById(R.id.tvFormattedMultiplier);
        QuickAddToWatchlist qaSelector = (QuickAddToWatchlist) getIntent().getSerializableExtra("atws.selectcontract.quick_add_to_watchlist");
        quickAddToWatchlist = (qaSelector == null) ? QuickAddToWatchlist.NONE : qaSelector;

        setupRecyclerView();
    }

    /**
     * Hides the view when both parts are empty. Otherwise it shows the exchange, then a space and
     * the derivative name, with only the derivative part tinted in the theme's primary color at
     * 80% size. Example: "ABCD" and "EF" give "ABCD EF", and both spans cover indices 4 to 7, i.e.
     * " EF". With a null derivative name the span range is empty, so nothing is styled.
     */
    public final void setDerivativeText(String fullExchange, String derivativeName, TextView tvDerivative) {
        if (StringUtils.isEmpty(fullExchange) && StringUtils.isEmpty(derivativeName)) {
            tvDerivative.setVisibility(View.GONE);
            return;
        }
        int primaryColor = BaseUIUtil.getThemeColor(this, R.attr.colorPrimary);
        ForegroundColorSpan fcs = new ForegroundColorSpan(primaryColor);
        RelativeSizeSpan rss = new RelativeSizeSpan(.8f);
        final SpannableString text = new SpannableString(fullExchange + (derivativeName != null ? (" " + derivativeName) : ""));
        text.setSpan(fcs, fullExchange.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(rss, fullExchange.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDerivative.setText(text);
        tvDerivative.setVisibility(View.VISIBLE);
    }

    /**
     * Used as a posted Runnable from updateSpinners, so the adapter refresh runs on a later pass
     * of the UI thread's message queue.
     */
    public final void notifyAdapterChanged() {
        m_contractAdapter.notifyDataSetChanged();
    }

    /**
     * For any mode other than NONE, the applies and complete go to the object returned by copy()
     * instead of the subscription's cache. Each dimension is applied only when its row exists,
     * with the month also applied in the any-month case. The contract is applied only when the
     * adapter reports a selected item. complete receives the mode that was passed in, not the
     * quickAddToWatchlist field.
     */
    public final void applySelectionsToSelector(QuickAddToWatchlist quickAddToWatchlist) {
        ContractSelectorCache selector = getSelector();
        if (quickAddToWatchlist != QuickAddToWatchlist.NONE) {
            selector = selector.copy();
        }
        if ((exchangeSelector != null)) {
            selector.applyExchange(selector.getExchange());
        }
        if ((monthSelector != null) || selector.getContractParams().isAnyMonth()) {
            selector.applyMonth(selector.getMonth());
        }
        if (putCallSelector != null) {
            selector.applyRight(selector.getRight());
        }
        if (strikeSelector != null) {
            selector.applyStrike(selector.getStrike());
        }
        if (contractListView != null && m_contractAdapter != null && m_contractAdapter.getSelectedItem() != null) {
            selector.applyContract(m_contractAdapter.getSelectedItem().getContract());
        }
        selector.complete(quickAddToWatchlist);
    }

    /**
     * Left empty; subscribing happens in the delegate's onSubscriptionReady.
     */
    @Override
    public void updateSubscriptionState(boolean unsubscribe) {
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    /**
     * The keys of hGroupSets become the listing exchange choices, and the list stored under the
     * currently selected listing exchange goes to the contract adapter. With no keys, no selected
     * listing exchange or an empty list, the adapter gets a single ContractItem(null) row. The
     * listing exchange row is shown only with two or more keys, e.g. keys A and B. The key order
     * comes from Hashtable enumeration and so is not defined by insertion.
     */
    public final void updateGroupSpinner(Hashtable hGroupSets) {
        PipeVector groupTab = hashtableToList(hGroupSets);
        //*************** itemList box
        if (listingExchangeSelector != null) {
            listingExchangeSelector.setItems(groupTab);
            listingExchangeSelector.selectItem(getSelector().getListingExchange());
        }
        if (m_contractAdapter != null) {
            List listingPipe;
            if (groupTab == null || groupTab.isEmpty() || (getSelector().getListingExchange() == null)) {
                listingPipe = new PipeVector();
            } else {
                listingPipe = (List) hGroupSets.get(getSelector().getListingExchange());
            }
            if (CommonUtils2.isEmpty(listingPipe)) {
                listingPipe = new ArrayList();
                listingPipe.add(new ContractItem(null));
            }
            m_contractAdapter.setItems(listingPipe);
        }

        if (listingExchangeSelector != null) {
            // groupTab is never null here because hashtableToList always returns a list.
            if (groupTab.size() > 1) {
                listingExchangeSelector.show();
            } else {
                listingExchangeSelector.hide();
            }
        }
    }

    /**
     * Entry point used on resume; it only forwards to updateSpinners.
     */
    public void refreshSpinners() {
        updateSpinners();
    }

    public final void updateSpinners() {
        // Set when a bind had to fall back to a default and report it through listener.apply,
        // which writes the cache without calling setupContract. setupContract is then called once
        // at the end instead of once per row. It is cleared again when a contract details request
        // is sent instead.
        boolean applyToSetupContract = false;
        ContractSelectorCache selector = getSelector();

        if (exchangeSelector != null) {
            exchangeSelector.selectItem(selector.getExchange());
        }
        if (monthSelector != null) {
            monthSelector.selectItem(selector.getMonth());
        }
        // Any right other than "Call", null included, selects the second put/call entry.
        if (putCallSelector != null) {
            putCallSelector.selectItem(
                    StringUtils.stringsEqual(selector.getRight(), "Call")
                            ? ContractSelectorCache.PUT_CALL_VALUES[0]
                            : ContractSelectorCache.PUT_CALL_VALUES[1]);
        }

        if (dividendProtectSelector != null) {
            applyToSetupContract |= dividendProtectSelector.bind(selector.getDividendProtectValues(), selector.getDividendProtect());
        }

        if (multiplierSelector != null) {
            applyToSetupContract |= multiplierSelector.bind(selector.getMultiplierValues(), selector.getMultiplier());
        }

        if (tradingClassSelector != null) {
            applyToSetupContract |= tradingClassSelector.bind(selector.getTradingClassValues(), selector.getTradingClass());
        }

        // When the cache is incomplete the strike row is emptied and disabled. Otherwise a known
        // strike or a pending request refills the row, which stays disabled while the strike is
        // still null. With no strike and nothing pending, the row is disabled and strikes are
        // requested for the current exchange and month.
        if (strikeSelector != null) {
            if (!selector.isIncomplete()) {
                String strike = selector.getStrike();

                if (strike != null || selector.isRequestPending()) {
                    strikeSelector.setItems(selector.getStrikes());
                    strikeSelector.selectItem(strike);
                    strikeSelector.notifyAdapterChanged();
                    strikeSelector.setEnabled(strike != null);
                } else {
                    strikeSelector.setEnabled(false);
                    selector.requestStrikes(selector.getExchange(), selector.getMonth());
                }
            } else {
                strikeSelector.setItems(null);
                strikeSelector.notifyAdapterChanged();
                strikeSelector.setEnabled(false);
            }
        }

        // Read once before the bond block. The same object supplies each column's saved selection
        // below and the payload of a details request further down.
        JSONObject obj = selector.getFilter();
        if (selector.isBond()) {
            // On the first bond pass without filter data, only a request is made; the issuer and
            // column rows are bound on a later call once hasBondFilters is true.
            if (!selector.hasBondFilters()) {
                selector.requestBondFilters();
            } else {
                if ((issuerSelector != null)) {
                    issuerSelector.bind(selector.getIssuers(), selector.getIssuer());
                    // When the cache has no issuer yet, it adopts whatever the issuer spinner now
                    // shows.
                    if (selector.getIssuer() == null) {
                        selector.setIssuer((FilterValue) issuerSelector.getSpinnerValue());
                    }
                }

                // Iterates a snapshot, so changes to the cache's list made while rows are bound or
                // created do not disturb the loop.
                List<FilterGroup> filterGroups = new ArrayList<>(selector.getFilterGroups());

                for (FilterGroup group : filterGroups) {
                    String colId = group.getColumnId();
                    List values = group.getValues();
                    FilterValue selectedVal = BondFilteringCommand.findFilterValue(group.getColumnId(), obj);
                    ParsedValues parsedValues = new ParsedValues(values, selectedVal);
                    // An existing column is rebound with its saved JSON value as the reset value.
                    // A new column gets a row wired to bondColumnListener, and the map entry is
                    // stored even when the row comes back null.
                    if (bondSelectors.containsKey(colId)) {
                        SelectorSpinner rowSpinner = bondSelectors.get(colId);
                        if (rowSpinner != null) {
                            rowSpinner.bind(parsedValues, (FilterValue) parsedValues.getDefaultValue());
                        }
                    } else {
                        if (m_contractAdapter != null) {
                            SelectorSpinner rowSpinner = SelectorFactory.createSelector(
                                    new SelectorFactory(),
                                    group.getDisplayText(),
                                    "BOND_COL_" + colId,
                                    parsedValues,
                                    null,
                                    bondColumnListener,
                                    this,
                                    m_contractAdapter.getHeaderContainer());
                            bondSelectors.put(colId, rowSpinner);
                        }
                    }
                }

                boolean hasFilters = false;
                // A column row is hidden when the current filter groups no longer offer that
                // column, or when filters are switched off. Rows that stay are made visible by
                // bind, which calls show for non-empty values.
                for (String column : bondSelectors.keySet()) {
                    boolean send = false;
                    for (FilterGroup fi : filterGroups) {
                        if (StringUtils.stringsEqual(fi.getColumnId(), column)) {
                            send = true;
                            break;
                        }
                    }
                    hasFilters |= hasFilters || send; // any known column is still offered by the filter groups
                    if (send && selector.isApplyFilters()) {
                        continue;
                    }
                    SelectorSpinner h = bondSelectors.get(column);
                    if (h != null) {
                        h.hide();
                    }
                }
                // The switch rows are placed after the column rows so the non-tradable switch ends
                // up last and the apply-filters switch first. The apply-filters switch is visible
                // only when at least one stored column is still offered.
                addNonTradableRow();
                if (nonTradableRow != null) {
                    nonTradableRow.setVisibility(selector.supportsNonTradable()
                            ? View.VISIBLE
                            : View.GONE);
                    final CompoundButton onOffButton = (CompoundButton) nonTradableRow.findViewById(R.id.on_off);
                    if (onOffButton != null) {
                        onOffButton.setChecked(getSelector().isIncludeNonTradable());
                    }
                }
                addApplyFiltersRow();
                BaseUIUtil.setVisible(applyFiltersRow, hasFilters);
            }
        }

        // The contract list is refreshed only when enabled and the cache is not incomplete, locked
        // or busy. If details exist or are already requested or pending, only the listing exchange
        // groups are redrawn. Otherwise a details request is built from every current selection.
        // The filter JSON is attached only when non-tradable is supported or filters apply, and
        // setupContract is skipped since the request takes its place.
        if (selector.isContractListEnabled()) {
            if (!selector.isIncomplete() && !selector.isLocked() && !selector.isBusy()) {
                if (selector.getContractDetails() != null || selector.isDetailsRequested() || selector.isRequestPending()) {
                    updateGroupSpinner(selector.getGroups());

                    if (listingExchangeSelector != null) {
                        listingExchangeSelector.notifyAdapterChanged();
                    }
                } else {
                    if (listingExchangeSelector != null) {
                        listingExchangeSelector.hide();
                    }
                    final RequestBuilder rb = new RequestBuilder().setType(selector.getSecType());
                    rb.setExchange(selector.getExchange());
                    rb.setExpiry(selector.getMonth());
                    rb.setRight(selector.getRight());
                    rb.setStrike(selector.getStrike());
                    rb.setDividendProtect(selector.getDividendProtect());
                    rb.setTradingClass(selector.getTradingClass());
                    rb.setMultiplier(selector.getMultiplier());
                    // The issuer is sent as the string value of its FilterValue, or null when none
                    // is chosen.
                    rb.setIssuer(selector.getIssuer() != null
                            ? (String) selector.getIssuer().getValue()
                            : null
                    );
                    if (getSelector().supportsNonTradable()
                            || getSelector().isApplyFilters()) {
                        rb.setPayload(obj);
                    }
                    selector.requestContractDetails(rb);
                    applyToSetupContract = false;
                }
            } else {
                if (listingExchangeSelector != null) {
                    listingExchangeSelector.hide();
                }
            }
        } else {
            if (listingExchangeSelector != null) {
                listingExchangeSelector.hide();
            }
        }

        // The adapter refresh is posted to the list view instead of run directly.
        if (m_contractAdapter != null && contractListView != null) {
            m_contractAdapter.setListEnabled(selector.isContractListEnabled());
            contractListView.post(this::notifyAdapterChanged);
        }
        if (applyToSetupContract) {
            selector.setupContract();
        }

        // Example: a formatted multiplier of "100" shows "1pt = 100". A null or empty value clears
        // the text and hides the view.
        final String formattedMultiplier = selector.getFormattedMultiplier();
        if (formattedMultiplierView != null) {
            formattedMultiplierView.setText(StringUtils.isNotEmpty(formattedMultiplier)
                            ? String.format("1pt = %s", formattedMultiplier)
                            : ""
            );
            formattedMultiplierView.setVisibility(StringUtils.isNotEmpty(formattedMultiplier)
                    ? View.VISIBLE
                    : View.GONE
            );
        }
    }

    @Override
    public boolean shouldShowMenu() {
        return !AppType.impact() && AllowedFeatures.isCesEligible();
    }

    /**
     * The adapter is null when onCreateContent cancelled early, so restoring is skipped in that
     * case; onSaveStateHook follows the same rule.
     */
    @Override
    public void onRestoreStateHook(Bundle state) {
        super.onRestoreStateHook(state);
        if (m_contractAdapter != null) {
            m_contractAdapter.restoreState(state);
        }
    }

    /**
     * Rows are redrawn from the cache before attachSpinnerListeners replaces the NO_OP listeners
     * of the exchange, month, put/call, strike and listing exchange rows. Each resume attaches new
     * listener objects.
     */
    @Override
    public void onResumeSetup() {
        refreshSpinners();
        getSubscription4().setResumed(true);
        attachSpinnerListeners();
        super.onResumeSetup();
    }

    @Override
    public void onSaveStateHook(Bundle state) {
        if (m_contractAdapter != null) {
            m_contractAdapter.saveState(state);
        }
        super.onSaveStateHook(state);
    }

    /**
     * Once the subscription is ready, the delegate attaches this activity to it and subscribes; a
     * null subscription is skipped.
     */
    @Override
    public ActivityLogic createDelegate(Host host) {
        return new ActivityNavigationMenu(host) {
            @Override
            public void onSubscriptionReady(Host host) {
                final BaseSubscription sub = host.getSubscription();
                if (sub != null) {
                    final Activity activity = host.getActivity();
                    sub.attachActivity(activity);
                    sub.subscribe(activity);
                }
            }
        };
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public void setProgressVisible(boolean show) {
    }

    /**
     * A first back press while the list is scrolled down, i.e. the first completely visible
     * position is above 0, scrolls to the top and is consumed. A later press leaves the screen.
     * When no item is completely visible the position is RecyclerView.NO_POSITION (-1), so back
     * goes straight to the default handling.
     */
    @Override
    public void onBackPressed() {
        if (contractListView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) contractListView.getLayoutManager();
            if (layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                contractListView.smoothScrollToPosition(0);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public String getLogTag() {
        return "ContractSelectActivity";
    }

    /**
     * Marks the result as cancelled before closing, so the caller can tell it apart from a
     * completed selection.
     */
    public final void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Collects only the keys, in the Hashtable's enumeration order. A null table gives an empty
     * list, never null.
     */
    public final PipeVector hashtableToList(Hashtable hashtable) {
        PipeVector keys = new PipeVector();
        if (hashtable != null) {
            Enumeration enumeration = hashtable.keys();
            while (enumeration.hasMoreElements()) {
                keys.add(enumeration.nextElement());
            }
        }
        return keys;
    }

    /**
     * apply writes a value into the cache only and is what bind calls on its fallback path.
     * applyIfChanged is what a user selection triggers through SelectorSpinner, and it usually
     * also asks the cache to recompute.
     */
    public interface SelectionListener {
        // has to be applied all the time
        void apply(Object selectedValue);
        // has to be applied only if value changed
        void applyIfChanged(Object selectedValue);

        /**
         * Default listener for every SelectorSpinner and for rows that have no reaction, such as
         * exchange and month before attachSpinnerListeners runs.
         */
        SelectionListener NO_OP = new SelectionListener() {
            @Override public void apply(Object selectedValue) {

            }
            @Override public void applyIfChanged(Object selectedValue) {
            }
        };
    }

    /**
     * The stored value is the item's toString after the previous value is cleared. applyIfChanged
     * returns early when the item equals the cache's value under StringUtils.objectsEqual;
     * otherwise it stores the value and calls setupContract. The trading class and multiplier
     * listeners below follow the same pattern.
     */
    public final SelectionListener dividendProtectListener = new SelectionListener() {
        @Override
        public void apply(Object selectedValue) {
            final ContractSelectorCache selector = getSelector();
            selector.clearDividendProtect();
            selector.setDividendProtect(selectedValue.toString());
        }

        @Override
        public void applyIfChanged(Object selectedValue) {
            if (StringUtils.objectsEqual(selectedValue, getSelector().getDividendProtect())) {
                return;
            }
            apply(selectedValue);
            getSelector().setupContract();
        }
    };

    /**
     * Same clear-then-set and compare-then-setupContract sequence as the dividend protect
     * listener, applied to the trading class.
     */
    public final SelectionListener tradingClassListener = new SelectionListener() {
        @Override
        public void apply(Object selectedValue) {
            final ContractSelectorCache selector = getSelector();
            selector.clearTradingClass();
            selector.setTradingClass(selectedValue.toString());
        }

        @Override
        public void applyIfChanged(Object selectedValue) {
            if (StringUtils.objectsEqual(selectedValue, getSelector().getTradingClass())) {
                return;
            }
            apply(selectedValue);
            getSelector().setupContract();
        }
    };

    /**
     * Same clear-then-set and compare-then-setupContract sequence as the dividend protect
     * listener, applied to the multiplier.
     */
    public final SelectionListener multiplierListener = new SelectionListener() {
        @Override
        public void apply(Object selectedValue) {
            final ContractSelectorCache selector = getSelector();
            selector.clearMultiplier();
            selector.setMultiplier(selectedValue.toString());
        }

        @Override
        public void applyIfChanged(Object selectedValue) {
            if (StringUtils.objectsEqual(selectedValue, getSelector().getMultiplier())) {
                return;
            }
            apply(selectedValue);
            getSelector().setupContract();
        }
    };

    /**
     * The issuer is stored as the FilterValue itself, not its string. A change calls
     * requestBondFilters instead of setupContract.
     */
    public final SelectionListener issuerListener = new SelectionListener() {
        @Override
        public void apply(Object selectedValue) {
            final ContractSelectorCache selector = getSelector();
            selector.setIssuer((FilterValue) selectedValue);
        }

        @Override
        public void applyIfChanged(Object selectedValue) {
            if (StringUtils.objectsEqual(selectedValue, getSelector().getIssuer())) {
                return;
            }
            apply(selectedValue);
            getSelector().requestBondFilters();
        }
    };

    /**
     * Every selection rebuilds the filter JSON. saveFilters itself calls setupContract only when
     * the JSON differs from the stored filter, so no extra equality check is needed here.
     */
    public final SelectionListener bondColumnListener = new SelectionListener() {
        @Override
        public void apply(Object selectedValue) {
            saveFilters();
        }

        @Override
        public void applyIfChanged(Object selectedValue) {
            apply(selectedValue);
        }
    };

    /**
     * Exchange, month and put/call changes first clear the dependent selections, then store the
     * value and call refreshContracts. Strike and listing exchange changes call setupContract.
     * None of these compare with the cache; they rely on SelectorSpinner ignoring an item whose
     * text equals the last reported one.
     */
    public final void attachSpinnerListeners() {
        if (exchangeSelector != null) {
            exchangeSelector.setListener(new SelectionListener() {
                @Override
                public void apply(Object selectedValue) {
                    clearSpinnerSelections();
                    getSelector().setExchange(selectedValue.toString());
                }

                @Override
                public void applyIfChanged(Object selectedValue) {
                    apply(selectedValue);
                    getSelector().refreshContracts();
                }
            });
        }
        if (monthSelector != null) {
            monthSelector.setListener(new SelectionListener() {
                @Override
                public void apply(Object selectedValue) {
                    clearSpinnerSelections();
                    getSelector().setMonth(selectedValue.toString());
                }

                @Override
                public void applyIfChanged(Object selectedValue) {
                    apply(selectedValue);
                    getSelector().refreshContracts();
                }
            });
        }
        if (putCallSelector != null) {
            putCallSelector.setListener(new SelectionListener() {
                @Override
                public void apply(Object selectedValue) {
                    clearSpinnerSelections();
                    // Put/call items are NamedValue objects, and their name is stored as the
                    // right; updateSpinners maps it back by testing for "Call".
                    getSelector().setRight(((NamedValue) selectedValue).getName());
                }

                @Override
                public void applyIfChanged(Object selectedValue) {
                    apply(selectedValue);
                    getSelector().refreshContracts();
                }
            });
        }
        if (strikeSelector != null) {
            strikeSelector.setListener(new SelectionListener() {
                @Override
                public void apply(Object selectedValue) {
                    getSelector().setStrike(selectedValue.toString());
                    // Clearing the listing exchange makes updateGroupSpinner hand the adapter an
                    // empty list, shown as one ContractItem(null) row, until a listing exchange is
                    // chosen again.
                    getSelector().setListingExchange(null);
                }

                @Override
                public void applyIfChanged(Object selectedValue) {
                    apply(selectedValue);
                    getSelector().setupContract();
                }
            });
        }
        if (listingExchangeSelector != null) {
            listingExchangeSelector.setListener(new SelectionListener() {
                @Override
                public void apply(Object selectedValue) {
                    getSelector().setListingExchange(selectedValue.toString());
                }

                @Override
                public void applyIfChanged(Object selectedValue) {
                    apply(selectedValue);
                    getSelector().setupContract();
                }
            });
        }
    }

    /**
     * Besides the cache reset, the three rows lose their selection, so spinner.getSelectedItem
     * returns null. On the next bind, if the cache's value is also null, that row falls back to
     * its default or first item and reports it through apply.
     */
    public final void clearSpinnerSelections() {
        final ContractSelectorCache selector = getSelector();
        selector.resetDependentSelections();

        if (tradingClassSelector != null) {
            tradingClassSelector.resetSelection();
        }
        if (dividendProtectSelector != null) {
            dividendProtectSelector.resetSelection();
        }
        if (multiplierSelector != null) {
            multiplierSelector.resetSelection();
        }
    }

    /**
     * Gathers the current spinner value of each filter group that has a row and a selection. The
     * non-tradable flag is sent only when supported, and column values only while filters apply;
     * otherwise each is null. The resulting JSON is compared with the stored filter by string
     * form. Only a difference stores it and calls setupContract. Example: switching filters off
     * with a column chosen drops the columns from the JSON, so it differs and setupContract runs
     * once.
     */
    public final void saveFilters() {
        List<FilterValue> vals = new ArrayList<>();
        for (final FilterGroup g : new ArrayList<>(getSelector().getFilterGroups())) {
            final String colVal = g.getColumnId();
            final SelectorSpinner spinner = bondSelectors.get(colVal);

            FilterValue v = null;
            if (spinner != null) {
                v = (FilterValue) spinner.getSpinnerValue();
            }
            if (v != null) {
                vals.add(v);
            }
        }

        Boolean includeNonTradable = getSelector().supportsNonTradable()
                ? getSelector().isIncludeNonTradable()
                : null;

        List<FilterValue> selectedBondsColumns = !getSelector().isApplyFilters()
                ? null
                : vals;
        final JSONObject obj = BondFilteringCommand.createFilterJson(includeNonTradable, selectedBondsColumns);
        final JSONObject filterObject = getSelector().getFilter();

        String vertical = obj != null
                ? obj.toString()
                : null;
        String horizontal = filterObject != null
                ? filterObject.toString()
                : null;
        if (!StringUtils.stringsEqual(vertical, horizontal)) {
            getSelector().setFilter(obj);
            getSelector().setupContract();
        }
    }

    /**
     * Builds one labelled spinner row in the given container. The row is always inflated and
     * appended, but with a null or empty value list it is only hidden and null is returned, which
     * is the null callers test for later. The initial selection is the explicit selected value if
     * given, otherwise the value list's default.
     */
    public static class SelectorFactory {
        public final SelectorSpinner createSelectorRow(String label, final String text, ParsedValues filter, Object selectedValue,
                                                  SelectionListener listener, Activity host, ViewGroup contractParams) {
            final LayoutInflater inflater = LayoutInflater.from(host);
            SelectorSpinner selectorSpinner = null;
            final View row = inflater.inflate(R.layout.contract_select_simple_row, null);
            contractParams.addView(row);

            if (filter != null && !CommonUtils2.isEmpty(filter.getValues())) {
                ((TextView) row.findViewById(R.id.SpinnerLabel)).setText(label);
                selectorSpinner = new SelectorSpinner(R.id.SpinnerValue, row,
                        new ArrayList<>(filter.getValues()),
                        (selectedValue == null)
                                ? filter.getDefaultValue()
                                : selectedValue);
                BaseUIUtil.setAccessibilityInfo(selectorSpinner.spinner, label, text);
                selectorSpinner.setListener(listener);
                selectorSpinner.show();
            } else {
                row.setVisibility(View.GONE);
            }
            return selectorSpinner;
        }

        /**
         * Static entry used at every call site; it only forwards to the given factory instance.
         */
        public static SelectorSpinner createSelector(SelectorFactory simpleRow, String caption, final String text,
                                              ParsedValues filter, Object selectedVal, SelectionListener selectionListener,
                                              Activity host, ViewGroup contractParams) {
            return simpleRow.createSelectorRow(caption, text, filter, selectedVal, selectionListener, host, contractParams);
        }
    }

    /**
     * Wraps a Spinner and its ArrayAdapter. selectedValue holds the last item reported to the
     * listener, so a repeat selection with the same text is not reported twice. notifyEnabled is
     * false during bind, so refilling and reselecting from code does not reach applyIfChanged.
     */
    public static class SelectorSpinner {
        public SelectionListener listener = SelectionListener.NO_OP;
        public final View container;
        public Spinner spinner;
        public ArrayAdapter adapter;
        public Object selectedValue;
        public boolean notifyEnabled = true;

        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        /**
         * The initial selection is set only when the value is found in the adapter; otherwise the
         * spinner keeps its default position.
         */
        public SelectorSpinner(int id, View container, List items, Object selectedValue) {
            this.container = container;
            this.spinner = (Spinner) container.findViewById(id);
            adapter = new ArrayAdapter(container.getContext(), R.layout.multi_line_spinner, R.id.spinner_dropdown, items);
            adapter.setDropDownViewResource(R.layout.multiline_drop_down);
            spinner.setAdapter(adapter);
            if (selectedValue != null && adapter.getPosition(selectedValue) >= 0) {
                spinner.setSelection(adapter.getPosition(selectedValue));
            }
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!notifyEnabled) {
                        return; // suppress
                    }
                    Object item = parent.getItemAtPosition(position);
                    // Comparison uses toString, so two distinct objects with the same text count
                    // as the same selection.
                    if ((SelectorSpinner.this.selectedValue != null)
                            && SelectorSpinner.this.selectedValue.toString().equals(item.toString())) {
                        // do nothing
                    } else {
                        SelectorSpinner.this.selectedValue = item;
                        listener.applyIfChanged(item);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        /**
         * INVALID_POSITION leaves the spinner with no selected item, and clearing selectedValue
         * lets the next pick be reported even if it matches the old one.
         */
        public final void resetSelection() {
            spinner.setSelection(AdapterView.INVALID_POSITION);
            selectedValue = null;
        }

        public void hide() {
            container.setVisibility(View.GONE);
        }

        public void notifyAdapterChanged() {
            adapter.notifyDataSetChanged();
        }

        /**
         * Reads what the spinner shows now, which can differ from selectedValue while reporting is
         * suppressed.
         */
        public final Object getSpinnerValue() {
            return spinner.getSelectedItem();
        }

        /**
         * Change notification is turned off for the refill, so callers refresh the view with
         * notifyAdapterChanged, as the strike row does. selectedValue becomes the first item. A
         * null or empty list just leaves the adapter empty.
         */
        public void setItems(List items) {
            adapter.setNotifyOnChange(false);
            adapter.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (i == 0) {
                        selectedValue = items.get(i);
                    }
                    adapter.add(items.get(i));
                }
            }
        }

        /*
         * Refills the spinner from config and selects resetValue if it differs from the current selection,
         * else the current selection if it is still in the list, else the default or first item,
         * which is also reported to the listener. Returns true only in that last case.
         * An empty config clears and hides the row.
         */
        public boolean bind(ParsedValues config, Object resetValue) {
            boolean changed = false;
            if (config == null
                    || CommonUtils2.isEmpty(config.getValues())) {
                adapter.setNotifyOnChange(false);
                adapter.clear();
                resetSelection();
                adapter.notifyDataSetChanged();
                hide();
            } else {
                // Reporting stays off until enableNotify below; the only report in this pass is
                // the explicit listener.apply in the fallback branch.
                suppressNotify();
                show();

                // Captured before the clear, because clearing the adapter loses the current
                // selection.
                Object value = spinner.getSelectedItem();
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(config.getValues());
                adapter.notifyDataSetChanged();

                // Example: showing "A" with reset value "B" selects B without reporting. With a
                // null reset value and "A" still in the new list, A is kept. If "A" is gone and
                // there is no default, the first item is selected, passed to apply, and true is
                // returned.
                if (resetValue != null
                        && !StringUtils.objectsEqual(resetValue, value)) {
                    selectItem(resetValue);
                } else {
                    if (value != null
                            && adapter.getPosition(value) >= 0) {
                        selectItem(value);
                    } else {
                        Object itemToSelect = (config.getDefaultValue() != null) ? config.getDefaultValue() : config.getValues().get(0);
                        selectItem(itemToSelect);
                        listener.apply(itemToSelect);
                        changed = true;
                    }
                }
                enableNotify();
            }
            return changed;
        }

        public void setEnabled(boolean enabled) {
            spinner.setEnabled(enabled);
        }

        /**
         * A null item is ignored. An item missing from the adapter gives position -1 and clears
         * selectedValue.
         */
        public void selectItem(Object spinnerItem) {
            if (spinnerItem == null) return;
            final int itemIndex = adapter.getPosition(spinnerItem);
            selectedValue = (itemIndex < 0)
                    ? null
                    : spinnerItem;
            spinner.setSelection(itemIndex);
        }

        /**
         * Makes the whole row visible, label included; hide is its counterpart.
         */
        public void show() {
            ContractSelectActivity.SelectorSpinner.this.container.setVisibility(View.VISIBLE);
        }

        public final void enableNotify() {
            notifyEnabled = true;
        }

        public final void suppressNotify() {
            notifyEnabled = false;
        }
    }

}
