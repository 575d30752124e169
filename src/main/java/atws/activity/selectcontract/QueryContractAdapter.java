/*
 * Backs a RecyclerView of contract search results: each search message becomes a card listing its
 * selectable sections, optionally preceded by local search header rows and followed by a show-more
 * or trading-permission row. setItems is the entry point: it filters the messages into items2,
 * hands the full list to the base adapter, rebuilds matchIndices of stock matches when
 * highlighting, and may open a lone section straight away. getItemCount and getItemViewType derive
 * the row layout from items2, header, matchIndices, showAll and hasTradingPermission, and bindItem
 * maps positions back into those lists, so all of them must change together. Clicks on card rows,
 * company headers and heart buttons reach the activity's onContractSelected through
 * addToWatchlist.
 */
package atws.activity.selectcontract;

import app.contracts.ComboContract;
import app.contracts.ContractDetailsMessage;
import app.contracts.SecurityType;
import app.contracts.SecurityTypeInfo;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.contractsearch.BaseContractAdapter;
import app.contractsearch.SetUtils;
import contractsearch.ContractSearchHost;

import app.logging.StringUtils;

import atws.app.R;
import atws.shared.util.BaseUIUtil;

import contract.ContractSection;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import resources.StringResources;

import utils.CollectionUtils;
import utils.CommonUtils2;
import utils.Filter2;

public class QueryContractAdapter extends BaseContractAdapter {

    /**
     * Row types returned by getItemViewType; createItemViewHolder builds a contract card for any
     * type other than header, show-more or permission text, so TYPE_FIRST_ROW also gets a card
     * holder there.
     */
    private static final int TYPE_CONTRACT = 0;
    // Row type of the first position
    private static final int TYPE_FIRST_ROW = 1;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_SHOW_MORE_RESULTS_BUTTON = 4;
    private static final int TYPE_PERMISSION_TEXT = 5;

    /**
     * Format string for the local search rows: LocalSearchHolder passes it to String.format with
     * the upper-cased search text. When null, no header rows are counted or bound.
     */
    public final String header;
    public final String headerText;
    public final boolean highlightMatches;
    public final OptionsWizardMode wizardMode;
    public final boolean allowWatchlist;
    /**
     * Indices into the full list given to setItems, not into items2, of messages holding at least
     * one stock section; rebuilt on each setItems only when highlightMatches is set, and each
     * index adds one header row.
     */
    public List matchIndices = new ArrayList<>();
    /**
     * Rows shown as contract cards: null until setItems gets a non-empty list, then either a
     * filtered copy or, after showAllItems, the very list object that was passed in.
     */
    public List items2;
    public final ContentChangeListener listener;
    public final int bgColor;
    public final int transparentColor;
    /**
     * When false, messages whose sections are all selected are left out of items2; once true, the
     * trailing row becomes the permission text instead of the show-more button.
     */
    public boolean showAll;
    /**
     * Set only when setItems opened a lone contract section by itself; nothing here resets it.
     */
    public boolean autoAdded;
    /**
     * True when any message passed to the last setItems reports hasAnySelected; decides whether a
     * trailing show-more or permission row is counted.
     */
    public boolean hasTradingPermission;

    /**
     * Security type codes whose sections get a visible heart button on a contract card, provided
     * the adapter allows watchlist adds.
     */
    public static final Set WATCHLIST_TYPES = SetUtils.unmodifiableSetOf(new Object[]{
            SecurityType.INDEX.getCode(),
            SecurityType.STOCK.getCode(),
            SecurityType.CFD.getCode(),
            SecurityType.COMMODITY.getCode(),
            SecurityType.IOPTION.getCode(),
            SecurityType.WARRANT.getCode(),
            SecurityType.BOND.getCode(),
            SecurityType.FUND.getCode(),
            SecurityType.FOREX.getCode(),
            SecurityType.CRYPTO.getCode()});

    public QueryContractAdapter(QueryContractActivity queryContractActivity, String header, boolean highlightMatches, String headerText, boolean allowWatchlist, boolean showAll, ContentChangeListener listener, OptionsWizardMode wizardMode) {
        super(queryContractActivity);
        this.header = header;
        this.highlightMatches = highlightMatches;
        this.headerText = headerText;
        this.allowWatchlist = allowWatchlist;
        // Both colors are resolved once here and reused for the derivative-list margins of every
        // card.
        bgColor = BaseUIUtil.getThemeColor(queryContractActivity, R.attr.bg_level_4);
        transparentColor = StringResources.getColor(R.color.transparent_black);
        this.showAll = showAll;
        this.listener = listener;
        this.wizardMode = wizardMode;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder type first, then maps position to a data index. In highlight
        // mode the first matchIndices.size() positions bind matched messages as local search rows
        // and later positions index items2 shifted back by that count; e.g. with 2 matches,
        // position 4 binds items2[2]. Otherwise a header takes position 0 and cards shift back by
        // one.
        if (holder.getItemViewType() == TYPE_SHOW_MORE_RESULTS_BUTTON) {
            // nothing
        } else if (holder.getItemViewType() == TYPE_PERMISSION_TEXT) {
            // The permission row always describes the first shown message.
            ContractDetailsMessage message = (ContractDetailsMessage) items2.get(0);
            ((PermissionHolder) holder).bindContract(message);
        } else if (header != null && highlightMatches) {
            if (position < matchIndices.size()) {
                // matchIndices points into getItems(), the full list, so the matched message is
                // read from there rather than from items2; the row opens it through a
                // ComboContract key built from its conId and display name.
                ContractDetailsMessage message = (ContractDetailsMessage) getItems().get((Integer) matchIndices.get(position));
                ((LocalSearchHolder) holder).bindContract(header, message.getSymbol() + " " + message.getDisplayName(), new ComboContract(message.getConId(), message.getDisplayName()).toString());
            } else {
                ((ContractCardHolder) holder).bind((ContractDetailsMessage) items2.get(position - matchIndices.size()), getInflater());
            }
        } else if (position == 0 && header != null) {
            ((LocalSearchHolder) holder).bindText(header, headerText);
        } else {
            ((ContractCardHolder) holder).bind((ContractDetailsMessage) items2.get(header != null ? position - 1 : position), getInflater());
        }
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Each special type gets its own layout; every other type, contract and first row
        // included, falls through to a contract card.
        if (viewType == TYPE_HEADER) {
            return new LocalSearchHolder(getInflater().inflate(R.layout.query_contract_local_search_card, parent, false));
        } else if (viewType == TYPE_SHOW_MORE_RESULTS_BUTTON) {
            return new ShowMoreHolder(getInflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false));
        } else if (viewType == TYPE_PERMISSION_TEXT) {
            return new PermissionHolder(getInflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false), this);
        } else {
            return new ContractCardHolder(getInflater().inflate(R.layout.query_contract_card, parent, false), allowWatchlist);
        }
    }

    @Override
    public void setItems(List items) {
        // Both values are reset first so a shorter or empty new list keeps no rows or permission
        // flag from the previous one.
        items2 = null;
        hasTradingPermission = false;
        if (!CommonUtils2.isCollectionEmpty(items)) {
            items2 = new ArrayList();
            for (Iterator it = items.iterator(); it.hasNext(); ) {
                ContractDetailsMessage message = (ContractDetailsMessage) it.next();
                // With showAll every message is kept; otherwise only messages with some section
                // not yet selected.
                if (showAll) {
                    items2.add(message);
                } else if (!message.allSelected()) {
                    items2.add(message);
                }
                // The permission flag looks at every message, including ones filtered out above.
                if (message.hasAnySelected()) {
                    hasTradingPermission = true;
                }
            }
            // If filtering hid everything, e.g. a single message whose sections are all selected,
            // the full list is shown instead; this sets showAll, which also skips the auto-select
            // below.
            if (items2.isEmpty()) {
                showAllItems(items);
            }
        }

        // The base adapter keeps the unfiltered list, which getItems returns and matchIndices
        // indexes into.
        super.setItems(items);
        if (highlightMatches) {
            matchIndices.clear();
            // A message matches when any of its sections is of the stock type, via
            // matchesSelectedType.
            Filter2 filter = candidate -> matchesSelectedType((ContractSection) candidate);

            if (!CommonUtils2.isCollectionEmpty(items)) {
                for (int i = 0; i < items.size(); i++) {
                    if (CollectionUtils.indexOf(((ContractDetailsMessage) items.get(i)).getContracts(), filter) != -1) {
                        matchIndices.add(i);
                    }
                }
            }
        }

        // Auto-select runs only for the filtered view with exactly one remaining message and when
        // the auth store allows lite users.
        if (!showAll && Control.getInstance().getAuthStore().isLiteUserAllowed() && !CommonUtils2.isCollectionEmpty(items2) && items2.size() == 1) {
            List contractSections = ((ContractDetailsMessage) items2.get(0)).getContracts();
            boolean isOpintWiz = false;
            // With the utils flag, a section that is an options or futures-options combo leg means
            // the options wizard applies, and then nothing is opened automatically.
            if (Control.getInstance().getAuthStore().hasUtilsFlag()) {
                final int usIndex = CollectionUtils.findIndex(contractSections, new ContractDetailsMessage.ComboLegFilter(SecurityTypeInfo.OPTIONS));
                final int futuresIndex = CollectionUtils.findIndex(contractSections, new ContractDetailsMessage.ComboLegFilter(SecurityTypeInfo.FUTURES_OPTIONS));
                isOpintWiz = usIndex != -1 || futuresIndex != -1;
            }

            // Several sections leave the list on screen for the user to choose.
            if (contractSections.size() == 1 && !isOpintWiz) {
                // a single contract section is opened directly
                autoAdded = true;
                // The search state is marked before onContractSelected runs; isAutoAdded reports
                // the same outcome to callers.
                getActivity().getSearchState().setAutoSelected(true);
                // NONE opens the section without a quick watchlist add.
                addToWatchlist((ContractDetailsMessage) items2.get(0), (ContractSection) contractSections.get(0), ContractSelector.QuickAddToWatchlist.NONE);
            }
        }
    }

    public boolean isAutoAdded() {
        return autoAdded;
    }

    /**
     * Used as the highlight filter: true only for sections whose type key carries the stock code.
     */
    public static boolean matchesSelectedType(ContractSection section) {
        return SecurityType.STOCK.matchesCode(section.getTypeKey());
    }

    /**
     * Card rows, company headers and heart buttons all end here; the hosting activity decides what
     * selection means for the given quick-add action.
     */
    public final void addToWatchlist(ContractDetailsMessage query, ContractSection chosenContract, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        getActivity().onContractSelected(query, chosenContract, quickAddToWatchlist);
    }

    /**
     * Replaces the shown rows with the given list itself, switches to showAll and notifies the
     * listener; it does not refresh the adapter, so ShowMoreHolder calls notifyDataSetChanged
     * afterwards.
     */
    public final void showAllItems(List items) {
        items2 = items;
        showAll = true;
        listener.onContentChanged();
    }

    /**
     * Shows the contract description in a message dialog; does nothing when no activity is
     * attached.
     */
    private void notifySymbolPicked(String contract) {
        final ContractSearchHost act = getActivity();
        if (act != null) {
            act.showMessageDialog(contract);
        }
    }

    @Override
    public int getItemCount() {
        // Zero until setItems has received a non-empty list.
        if (items2 == null) {
            return 0;
        }
        // On CN builds the trailing row is dropped once everything is shown.
        boolean liteLimitReached = AllowedFeatures.isCnBuild() && showAll;
        // Example: 3 shown messages, a header without highlighting and permission text give 3 + 2
        // + 1 = 6 rows; with highlighting and 2 matches the middle term becomes 2 + 1.
        boolean showPermissionText = hasTradingPermission && !liteLimitReached;
        // first row, header rows and the optional permission row come on top of the items
        return items2.size() + ((header != null) ? ((highlightMatches) ? matchIndices.size() + 1 : 2) : 1) + (showPermissionText ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        boolean liteLimitReached = AllowedFeatures.isCnBuild() && showAll;
        // Position 0 is the first row in every mode.
        if (position == 0) {
            return TYPE_FIRST_ROW;
        }

        // The last row is special only when getItemCount counted it, under the same permission and
        // CN-build condition.
        if (position == getItemCount() - 1 && hasTradingPermission && !liteLimitReached) {
            return showAll ? TYPE_PERMISSION_TEXT : TYPE_SHOW_MORE_RESULTS_BUTTON;
        }

        if (header != null && highlightMatches) {
            // With highlighting, positions 1 to matchIndices.size() are local search rows; e.g. 2
            // matches make positions 1 and 2 headers and position 3 the first card.
            boolean local = position < matchIndices.size() + 1;
            return local ? TYPE_HEADER : TYPE_CONTRACT;
        }
        // Without highlighting a single header row sits at position 1.
        if (header != null && position == 1) {
            return TYPE_HEADER;
        }
        return TYPE_CONTRACT;
    }

    /**
     * Called by showAllItems after the shown rows switch to the full list.
     */
    public interface ContentChangeListener {
        void onContentChanged();
    }

    /**
     * Trailing row linking to a trading-permission request.
     */
    public static class PermissionHolder extends RecyclerView.ViewHolder {
        public final TextView permissionLink;
        public final QueryContractAdapter adapter;

        public PermissionHolder(View view, QueryContractAdapter adapter) {
            super(view);
            this.adapter = adapter;
            permissionLink = view.findViewById(R.id.permission_request_link);
            // The link text is HTML from a string resource filled with the theme accent color as a
            // hex string.
            permissionLink.setText(Html.fromHtml(StringResources.formatString(R.string.REQUEST_TRADING_PERMISSION, BaseUIUtil.toHexColorString(BaseUIUtil.getThemeColor(view.getContext(), R.attr.colorAccent)))));
        }

        /**
         * Rebound on each bind so the click refers to the current message's description.
         */
        public void bindContract(final ContractDetailsMessage details) {
            permissionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.notifySymbolPicked(details.getDescription());
                }
            });
        }
    }

    /**
     * Click target for card rows, company headers and heart buttons; each instance carries its
     * message, section and quick-add action and forwards them to addToWatchlist.
     */
    public class ContractClickListener implements View.OnClickListener {
        public final ContractDetailsMessage order;
        public final ContractSection contract;
        public final ContractSelector.QuickAddToWatchlist watchlistAction;

        public ContractClickListener(ContractDetailsMessage order, ContractSection contract, ContractSelector.QuickAddToWatchlist watchlistAction) {
            this.order = order;
            this.contract = contract;
            this.watchlistAction = watchlistAction;
        }

        @Override
        public void onClick(View view) {
            addToWatchlist(order, contract, watchlistAction);
        }
    }

    /**
     * Card for one message: a company header plus one row per selectable section, with child rows
     * reused across binds.
     */
    public class ContractCardHolder extends RecyclerView.ViewHolder {
        public final int restrictedBackground;
        public final int enabledBackground;
        public final View companyHeader;
        public final TextView symbolView;
        public final TextView companyView;
        public TextView extPosView;
        public final TextView exchangeView;
        public final LinearLayout derivativesList;
        public final View topMargin;
        public final View bottomMargin;
        public final boolean allowWatchlistFlag;

        public ContractCardHolder(View view, boolean allowWatchlist) {
            super(view);
            companyHeader = view.findViewById(R.id.company_header);
            symbolView = view.findViewById(R.id.symbol);
            companyView = view.findViewById(R.id.company);
            extPosView = view.findViewById(R.id.ext_pos_holder);
            BaseUIUtil.setContentDescriptionRes(companyView, R.string.COMPANY, "COMPANY");
            exchangeView = view.findViewById(R.id.exchange);
            derivativesList = view.findViewById(R.id.derivativesList);
            BaseUIUtil.setContentDescriptionRes(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");
            allowWatchlistFlag = allowWatchlist;
            topMargin = view.findViewById(R.id.derivative_list_top_margin);
            bottomMargin = view.findViewById(R.id.derivative_list_bottom_margin);
            // Drawable resource ids, not colors; the restricted one marks disabled sections and
            // messages whose sections are all selected.
            enabledBackground = R.drawable.enabled_sec_type_row_background;
            restrictedBackground = R.drawable.restricted_sec_type_row_background;
        }

        /**
         * The icon depends on both the section's type key and its type code.
         */
        public final int getIconRes(ContractSection contractSection) {
            return BaseUIUtil.getAccountIconRes(SecurityType.fromCode(contractSection.getTypeKey()), SecurityTypeInfo.fromCode(contractSection.getTypeCode()), contractSection);
        }

        public void bind(ContractDetailsMessage query, LayoutInflater inflater) {
            String company = query.getCompanyName();
            // Falls back to the alternative company name only when the primary one is null; an
            // empty name is kept as is.
            if (company == null) {
                String fallback = query.getFallbackCompanyName();
                if (fallback != null) {
                    company = fallback;
                }
            }
            companyView.setText(company);

            String symbol = query.getSymbol();
            symbolView.setText(BaseUIUtil.wrapWithBidi(symbol));
            BaseUIUtil.setContentDescriptionByMode(symbolView, symbol, "SYMBOL");

            String exchange = query.getDisplayName();
            exchangeView.setText(exchange);
            BaseUIUtil.setContentDescriptionByMode(exchangeView, exchange, "EXCHANGE");

            // Symbol and exchange are hidden only when both are null or empty; if either is
            // present both stay visible.
            if ((symbol == null || symbol.length() == 0) && (exchange == null || exchange.length() == 0)) {
                exchangeView.setVisibility(View.GONE);
                symbolView.setVisibility(View.GONE);
            } else {
                exchangeView.setVisibility(View.VISIBLE);
                symbolView.setVisibility(View.VISIBLE);
            }

            // A message whose sections are all selected gets the restricted header background.
            if (!query.allSelected()) {
                companyHeader.setBackgroundResource(enabledBackground);
            } else {
                companyHeader.setBackgroundResource(restrictedBackground);
            }
            BaseUIUtil.setTextWithColorTag(extPosView, query.getExtPosText());
            // Which sections are offered depends on showAll and is further narrowed by the wizard
            // mode.
            List selectableContracts = ContractDetailsMessage.filterByWizardMode(query.getSelectableContracts(showAll), wizardMode);
            // With no sections the card is left without rows and returns before any click listener
            // is set.
            if (selectableContracts.isEmpty()) {
                CommonUtils2.logWarning("No section in TypeGroupSubsection. It is really weird.");
                derivativesList.removeAllViews();
                return;
            }
            // Child rows are reused: their count is brought to the number of sections before
            // binding. E.g. 3 existing and 1 needed gives dif -2, removing 2 views from index 1; 2
            // existing and 5 needed inflates 3.
            final int dif = selectableContracts.size() - derivativesList.getChildCount();
            if (dif < 0) {
                derivativesList.removeViews(derivativesList.getChildCount() + dif, dif * -1);
            } else if (dif > 0) {
                for (int i = 0; i < dif; i++) {
                    LinearLayout child = (LinearLayout) inflater.inflate(R.layout.query_contract_card_item, null);
                    derivativesList.addView(child);
                }
            }

            for (int i = 0; i < selectableContracts.size(); i++) {
                final ContractSection section = (ContractSection) selectableContracts.get(i);
                LinearLayout view = (LinearLayout) derivativesList.getChildAt(i);

                // background selection.
                final boolean isDisabled = section.isDisabled();
                // Each row's background follows its own disabled state.
                view.setBackgroundResource(isDisabled ? restrictedBackground : enabledBackground);
                // The margin views above the first row and below the last take the theme
                // background when that end row is disabled, and are transparent otherwise.
                if (i == 0) {
                    topMargin.setBackgroundColor(isDisabled ? bgColor : transparentColor);
                }
                if (i == selectableContracts.size() - 1) {
                    bottomMargin.setBackgroundColor(isDisabled ? bgColor : transparentColor);
                }

                TextView itemTxt = view.findViewById(R.id.item_txt);
                final String typeValue = section.getDisplayValue();
                // The type key doubles as the accessibility id; combo sections are split by their
                // display text into distinct ids, falling back to the section's fallback value
                // when it is not empty.
                String uid = section.getTypeKey();
                if (StringUtils.areEqual(uid, SecurityType.BAG.toString())) {
                    if (StringUtils.areEqual(StringResources.getString(R.string.FUTURES_SPREAD), typeValue)) {
                        uid = "FUT_SPREAD";
                    } else if (StringUtils.areEqual(StringResources.getString(R.string.FUTURES_OPTION_CHAIN), typeValue) || StringUtils.areEqual(StringResources.getString(R.string.FUTURES_OPTION_CHAIN_SPREADS), typeValue)) {
                        uid = "FUTURES_OPTION_CHAIN";
                    } else if (StringUtils.areEqual(StringResources.getString(R.string.OPTION_CHAIN_COMBO_BUILDER), typeValue) || StringUtils.areEqual(StringResources.getString(R.string.OPTION_CHAIN_STRATEGY), typeValue)) {
                        uid = "OPTION_CHAIN_COMBO_BUILDER";
                    } else if (StringUtils.areEqual(StringResources.getString(R.string.OPTION_WIZARD), typeValue)) {
                        uid = "OPTIONS_WIZARD";
                    } else if (StringUtils.isNotEmpty(section.getFallbackValue())) {
                        uid = section.getFallbackValue();
                    }
                }
                itemTxt.setText(typeValue);
                BaseUIUtil.setContentDescriptionByMode(itemTxt, typeValue, uid);

                ImageView itemImg = view.findViewById(R.id.item_img);
                itemImg.setImageResource(getIconRes(section));
                view.setOnClickListener(new ContractClickListener(query, section, ContractSelector.QuickAddToWatchlist.NONE));
                View heartView = view.findViewById(R.id.hearth_button);
                // The heart shows only when watchlist adds are allowed and the section's type key
                // is in WATCHLIST_TYPES; it triggers the ADD quick action, while the row itself
                // uses NONE.
                if (allowWatchlistFlag && WATCHLIST_TYPES.contains(section.getTypeKey())) {
                    heartView.setVisibility(View.VISIBLE);
                    heartView.setOnClickListener(new ContractClickListener(query, section, ContractSelector.QuickAddToWatchlist.ADD));
                } else {
                    heartView.setVisibility(View.GONE);
                }
            }

            // Tapping the company header selects the first selectable section.
            companyHeader.setOnClickListener(new ContractClickListener(query, (ContractSection) selectableContracts.get(0), ContractSelector.QuickAddToWatchlist.NONE));
        }
    }

    /**
     * Header row: either a prompt to search the typed text or, in highlight mode, a matched local
     * contract.
     */
    public class LocalSearchHolder extends RecyclerView.ViewHolder {
        public final TextView label;
        public String contractKey;
        public String symbol;

        public LocalSearchHolder(View view) {
            super(view);
            label = view.findViewById(R.id.text);
            view.setOnClickListener(v -> onRowClick());
        }

        /**
         * A stored contract key wins; without one the click searches the symbol text.
         */
        private void onRowClick() {
            if (contractKey != null) {
                getActivity().openContractKey(contractKey);
            } else {
                getActivity().searchSymbol(symbol);
            }
        }

        /**
         * Clears contractKey, so a recycled holder that showed a contract falls back to symbol
         * search.
         */
        public void bindText(String format, String headerText) {
            label.setText(String.format(format, BaseUIUtil.wrapWithBidi(headerText.toUpperCase())));
            symbol = headerText;
            contractKey = null;
        }

        /**
         * bindText runs first because it clears contractKey, and the key is set afterwards; here
         * the symbol becomes the combined symbol-and-exchange text.
         */
        public void bindContract(String header, String s, String contractKey) {
            bindText(header, s);
            this.contractKey = contractKey;
        }
    }

    /**
     * Show-more row: switches to the full list and refreshes the whole adapter, since showAllItems
     * itself only notifies the content listener.
     */
    public class ShowMoreHolder extends RecyclerView.ViewHolder {
        public ShowMoreHolder(View view) {
            super(view);
            view.findViewById(R.id.show_more_results).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAllItems(getItems());
                    notifyDataSetChanged();
                }
            });
        }
    }
}
