/*
 * Tree adapter for contract search results in QueryContractActivity. updateItems turns each
 * ContractDetailsMessage into a QuoteInfoNode row, optionally after a header or no-results row. It
 * keeps the full list in items and shows a filtered one; refreshItems later shows the full list
 * and keeps selected rows selected. onCreateViewHolder picks a holder from each item's view type,
 * 0 to 6. The holders call back into the adapter, which sends derivative taps to the activity's
 * contract or contract-selector screen and reports changes to the activity and the content
 * listener.
 */
package app.quoteinfo.tree;

import app.contracts.ContractDetailsMessage;
import app.contracts.ContractSearchResult;
import app.contracts.SecurityType;

import android.graphics.Typeface;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.selectcontract.ContractSearchLogic;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.shared.ui.ListItemAdapter;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.TreeAdapter;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;
import atws.util.UiUtil;

import common.BaseUtils;

import contract.ContractSection;
import contract.ContractSelector;
import contract.OptionsWizardMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import resource.StringRes;

import utils.CollectionsUtil;
import utils.CommonUtils2;
import utils.FeaturesHelper;

public class ContractSearchAdapter extends TreeAdapter {
  /**
   * Static forwarders that the nested view holders use to reach adapter methods.
   */
  public static void notifyChangeOf(ContractSearchAdapter instance) {
    instance.notifyChange();
  }

  public static void showErrorOf(ContractSearchAdapter instance, String error) {
    instance.showError(error);
  }

  public final LayoutInflater inflater;
  public final QueryContractActivity activity;
  public final ContractSearchLogic.ContentChangeListener listener;
  public final OptionsWizardMode wizardMode;
  /**
   * Whether contract rows show the chevron; only then does it get a click handler.
   */
  public final boolean expandable;
  public final ContractSearchResult.SecTypeInfo query;
  /**
   * Full list from the last updateItems, with the reveal-all leaf when one was appended;
   * refreshItems shows this list in place of the filtered one.
   */
  public List items;
  /**
   * True until the first update, when updateItems gets null, or when replaceItems gets an empty
   * list. An empty but non-null node list in updateItems leaves it false.
   */
  public boolean empty = true;

  public ContractSearchAdapter(QueryContractActivity activity, ContractSearchLogic.ContentChangeListener listener, OptionsWizardMode wizardMode, boolean expandable,
      ContractSearchResult.SecTypeInfo query) {
    inflater = LayoutInflater.from(activity);
    this.activity = activity;
    this.listener = listener;
    this.wizardMode = wizardMode;
    this.expandable = expandable;
    this.query = query;
  }

  /**
   * Event contracts go to the contract selector only while the event trader feature is on; with it
   * off they fall through to the next check. Bonds and sections with an error also go to the
   * selector, and all other sections open the contract directly.
   */
  public void onDerivativeClicked(ContractDetailsMessage detailsNode, ContractSection selectedItem, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
    SecurityType securityType = SecurityType.fromCode(selectedItem.getTypeKey());
    boolean isEvent = SecurityType.isEvent(securityType);
    if (isEvent && FeaturesHelper.instance().isEventTraderEnabled()) {
      CommonUtils2.log("onDerivativeClicked: EventTrader: underlyingConid=" + detailsNode.underlyingConid(), true);
      activity.openContractSelector(detailsNode, selectedItem, quickAddToWatchlist);
    } else if (BaseUtils.areEqual(securityType, SecurityType.BOND) || selectedItem.hasError()) {
      activity.openContractSelector(detailsNode, selectedItem, quickAddToWatchlist);
    } else {
      activity.openContract(detailsNode, selectedItem, quickAddToWatchlist);
    }
  }

  /**
   * Reports the query name, or null without a query, along with the selected positions.
   */
  public final void notifyChange() {
    String query = this.query == null ? null : this.query.getName();
    activity.onSearchContentChanged(query, getSelectedPositions());
  }

  /**
   * Example, not isCnBuild, headers on, singleDetailOnly false: node A partly selected, node B
   * fully selected. allItems is [header, A, B] and the visible list is [header, A]. A is the first
   * node with a selection, so items becomes [header, A, B, leaf(true)] and the visible list
   * [header, A, leaf(false)].
   */
  public void updateItems(List nodes, Pattern pattern, boolean showCvi, int[] prevPositions, boolean singleDetailOnly, boolean withSectionHeaders) {
    empty = nodes == null;
    List allItems = new ArrayList();
    if (!empty) {
      // An empty node list gets the no-results row, a non-empty one the header row.
      if (withSectionHeaders)
        allItems.add(nodes.isEmpty() ? new EmptyTreeNode() : new EmptyItem());
      for (Object nodeObj : nodes) {
        ContractDetailsMessage node = (ContractDetailsMessage) nodeObj;
        allItems.add(new QuoteInfoNode(node, pattern, showCvi, singleDetailOnly, wizardMode));
      }
    }
    // items is copied before the reveal-all leaf is appended to it.
    items = new ArrayList(allItems);

    List visibleItems = new ArrayList();
    boolean quesIncluded = false;
    // This local query shadows the field: it holds the description of the first node with any
    // selection and becomes the leaf text.
    String query = "";
    for (Object itemObj : allItems) {
      SearchResultItem item = (SearchResultItem) itemObj;
      ContractDetailsMessage details = item instanceof QuoteInfoNode ? ((QuoteInfoNode) item).getInfo() : null;
      if (item instanceof QuoteInfoNode) {
        // With singleDetailOnly every node stays visible; otherwise fully selected nodes are left
        // out of the visible list but stay in items.
        if (singleDetailOnly) {
          visibleItems.add(item);
        } else if (!details.allSelected()) {
          visibleItems.add(item);
        }
        // Only the first node with a selection sets the query; later nodes keep it.
        if (!quesIncluded && details.hasAnySelected()) {
          query = details.getDescription();
          quesIncluded = true;
        }
      } else if ((item instanceof EmptyItem) || (item instanceof EmptyTreeNode)) {
        visibleItems.add(item);
      }
    }
    if (quesIncluded) {
      if (!control.AllowedFeatures.isCnBuild()) {
        items.add(new LeafTreeNode(query, true));
      }
      // The visible list can be empty only without header rows, without singleDetailOnly and with
      // every node fully selected. The full list is then shown at once.
      if (visibleItems.isEmpty()) {
        refreshItems(prevPositions);
      } else {
        // When isCnBuild is true and singleDetailOnly is set, no leaf is added; otherwise the leaf
        // carries singleDetailOnly.
        if (!(control.AllowedFeatures.isCnBuild() && singleDetailOnly)) {
          visibleItems.add(new LeafTreeNode(query, singleDetailOnly));
        }
        setItemsWithSelection(visibleItems, prevPositions);
      }
    } else {
      setItemsWithSelection(visibleItems, prevPositions);
    }
  }

  /**
   * Shows the given list directly without touching items, and empty follows its size.
   */
  public void replaceItems(ArrayList items) {
    empty = items.isEmpty();
    super.setItems(items);
  }

  public void refreshItems(int... prevPositions) {
    listener.onContentChanged();
    // When isCnBuild is false, the last entry is left out of the refresh loop; that is where
    // updateItems appends the leaf in those builds. An empty list gives a limit of -1, so the loop
    // does not run.
    int limit = control.AllowedFeatures.isCnBuild() ? items.size() : items.size() - 1;
    for (int i = 0; i < limit; i++) {
      Object it = items.get(i);
      SearchResultItem rsItem = (SearchResultItem) it;
      boolean isQuoteInfoNode = rsItem instanceof QuoteInfoNode;
      QuoteInfoNode infoNode = isQuoteInfoNode ? (QuoteInfoNode) rsItem : null;
      if (isQuoteInfoNode) {
        infoNode.refresh();
      }
    }
    if (prevPositions != null) {
      // Selected items are looked up in the list shown now, before setItemsWithSelection replaces
      // it, so prevPositions must index the current list.
      if (getItemCount() > 0 && prevPositions.length > 0) {
        List selectedItems = new ArrayList();
        for (int pos : prevPositions) {
          selectedItems.add((SearchResultItem) getItem(pos));
        }
        // positions of the selected items in the full list, counting the children of expanded items
        List items = new ArrayList();
        // Example: items [header, A with 2 children, B], A selected. The header moves pos to 1, A
        // records 1 and moves pos to 4, and B would get 4 if also selected. The result is [1].
        for (int pos = 0, i = 0; i < this.items.size(); i++) {
          boolean isSelected = false;
          for (int k = 0; k < selectedItems.size(); k++) {
            if (((SearchResultItem) this.items.get(i)).equals(selectedItems.get(k))) {
              items.add(pos);
              pos += ((SearchResultItem) this.items.get(i)).getChildCount() + 1;
              isSelected = true;
              break;
            }
          }
          if (!isSelected)
            pos++;
        }
        setItemsWithSelection(this.items, CollectionsUtil.toIntArray(items));
      } else {
        setItemsWithSelection(this.items, prevPositions);
      }
    } else {
      setItems(this.items);
    }
    notifyChange();
  }

  private void showError(String error) {
    activity.requestTradingPermission(error);
  }


  public String getQuery() {
    return query == null ? null : query.getName();
  }

  @Override
  public int getItemViewType(int position) {
    // Each item's own type chooses the holder in onCreateViewHolder.
    return ((SearchResultItem) getItem(position)).getType();
  }

  public boolean isEmpty() {
    return empty;
  }

  @Override
  public ListItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ListItemAdapter.ItemViewHolder vh;
    switch (viewType) {
      case 0:
        vh = new ContractViewHolder(parent, inflater, this, expandable);
        break;
      case 1:
        vh = new DerivativeViewHolder(parent, inflater, this);
        break;
      case 2:
        vh = new IndentedDerivativeViewHolder(parent, inflater, this);
        break;
      case 3:
        vh = new RevelAllViewHolder(parent, inflater, this);
        break;
      case 4:
        vh = new TradingPermissionViewHolder(parent, inflater, this);
        break;
      case 5:
        vh = new HeaderViewHolder(parent, inflater, this);
        break;
      case 6:
        vh = new NoResultsViewHolder(parent, inflater, this);
        break;
      // Any type outside 0 to 6 throws, so a new item type needs its own case here.
      default:
        throw new IllegalArgumentException("onCreateViewHolder() called with unknown viewType = " + viewType);
    }
    return vh;
  }

  /**
   * Shared base with the two row backgrounds and an adapter accessor typed to this class.
   */
  public abstract static class ContractViewHolderBase extends ListItemAdapter.ItemViewHolder {
    public final int enabledBackgroundRes = R.drawable.enabled_sec_type_row_background;
    public final int restrictedBackgroundRes = R.drawable.restricted_sec_type_row_background;

    public ContractViewHolderBase(View itemView, SelectableAdapter adapter) {
      super(itemView, adapter);
    }

    public ContractSearchAdapter getAdapter() {
      return (ContractSearchAdapter) adapter;
    }
  }

  public static class HeaderViewHolder extends ContractViewHolderBase {

    public HeaderViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a) {
      super(inflater.inflate(R.layout.type_ahead_search_header, parent, false), a);
      TextView headerView = (TextView) itemView.findViewById(R.id.header);
      TextView subHeaderView = (TextView) itemView.findViewById(R.id.subheader);

      // Header texts are fixed, set once here, so bindHeader has nothing to update.
      headerView.setText(StringRes.getString(R.string.TYPE_AHEAD_HEADER_TEXT));
      subHeaderView.setText(StringRes.getString(R.string.TYPE_AHEAD_SUB_HEADER_TEXT));
    }

    @Override
    public void bind(Object data) {
      // The item at this position must be an EmptyItem, or the cast throws.
      bindHeader((EmptyItem)data);
    }

    public void bindHeader(EmptyItem headerRecord) {

    }
  }

  public static class NoResultsViewHolder extends ContractViewHolderBase {
    /**
     * Opens the FAQ entry for more effective contract search; it runs as the pre-click action of
     * the no-results link.
     */
    private static void trackSearchMore() {
      LinksUtils2.openFaqByTag("contract_search_more_effective", R.string.SEARCHING_PRODUCTS_ON_OUR_PLATFORMS);
    }

    public NoResultsViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a) {
      super(inflater.inflate(R.layout.type_ahead_no_results, parent, false), a);
      LinkTextView noResultsFound = (LinkTextView) itemView.findViewById(R.id.no_result_details);
      noResultsFound.setText(BaseUIUtil.toSpannable(StringRes.getString(R.string.NO_RESULTS_DETAILS)), TextView.BufferType.SPANNABLE);
      noResultsFound.setPreClickAction(NoResultsViewHolder::trackSearchMore, true);
    }

    @Override
    public void bind(Object data) {
      bindNoResults((EmptyTreeNode)data);
    }

    public void bindNoResults(EmptyTreeNode noResultsRecord) {

    }
  }

  public static class ContractViewHolder extends ContractViewHolderBase {
    public final ForegroundColorSpan primaryColorSpan;
    public final StyleSpan boldSpan;
    /**
     * Field initialisers run after the superclass constructor has set itemView, so these lookups
     * see the inflated layout.
     */
    public final TextView exchangeView = (TextView) itemView.findViewById(R.id.exchange);
    public final TextView hyphenView = (TextView) itemView.findViewById(R.id.hyphen);
    public final TextView companyNameView = (TextView) itemView.findViewById(R.id.company_name);
    public final TextView symbolView = (TextView) itemView.findViewById(R.id.symbol);
    public final TextView extPosView = (TextView) itemView.findViewById(R.id.ext_pos_holder);

    public ContractViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a, boolean expandable) {
      super(inflater.inflate(R.layout.query_contract_type_ahead_header, parent, false), a);
      View chevron = itemView.findViewById(R.id.expand_chevron);
      BaseUIUtil.setVisibleOrGone(chevron, expandable);
      if (expandable)
        chevron.setOnClickListener(view -> onClick());
      int primaryTextColor = BaseUIUtil.getThemeColor(parent.getContext(), R.attr.primary_text);
      primaryColorSpan = new ForegroundColorSpan(primaryTextColor);
      boldSpan = new StyleSpan(Typeface.BOLD);
    }

    @Override
    public void onItemClick() {
      // A position of -1 means the holder has no current row, so the tap is ignored.
      if (getAdapterPosition() == -1)
        return;
      QuoteInfoNode detailsNode = (QuoteInfoNode) getAdapter().getItem(getAdapterPosition());
      ContractSelector.QuickAddToWatchlist quickAddToWatchlist = ContractSelector.QuickAddToWatchlist.NONE;
      // Precondition: the node has at least one child, and the first one is a DerivativeItem. A
      // row tap opens that child's contract without a watchlist add.
      getAdapter().onDerivativeClicked(detailsNode.getInfo(),
          ((DerivativeItem) detailsNode.getChildren().get(0)).getContract(), quickAddToWatchlist);
    }

    @Override
    public void bind(Object data) {
      bindContract((QuoteInfoNode)data);
    }

    /**
     * Calls the base item click and skips this class's override, then reports the change to the
     * activity.
     */
    public final void onClick() {
      super.onItemClick();
      notifyChangeOf(getAdapter());
    }

    public void bindContract(QuoteInfoNode detailsNode) {
      Pattern pattern = detailsNode.getPattern();
      String companyName = detailsNode.getName();
      // The company name row is hidden when the name is empty.
      if (BaseUtils.isNotEmpty(companyName)) {
        companyNameView.setVisibility(View.VISIBLE);
        UiUtil.setHighlightedText(companyNameView, companyName, pattern, primaryColorSpan, boldSpan);
      } else {
        companyNameView.setVisibility(View.GONE);
      }
      String exchange = detailsNode.getSubtitle();
      if (BaseUtils.isNotEmpty(exchange)) {
        exchangeView.setText(exchange);
        exchangeView.setVisibility(View.VISIBLE);
        // The hyphen is shown and hidden together with the exchange.
        hyphenView.setVisibility(View.VISIBLE);
      } else {
        exchangeView.setVisibility(View.GONE);
        hyphenView.setVisibility(View.GONE);
      }
      BaseUIUtil.setTextWithColorTag(extPosView, detailsNode.getDescription());
      // The label is bidi-wrapped before it is highlighted with the node's pattern.
      UiUtil.setHighlightedText(symbolView, BaseUIUtil.wrapWithBidi(detailsNode.getLabel()).toString(), pattern, primaryColorSpan, boldSpan);
    }
  }

  public static class DerivativeViewHolder extends ContractViewHolderBase {
    public final TextView derivativeNameView = (TextView) itemView.findViewById(R.id.derivative_name);
    public final View favoriteButton = itemView.findViewById(R.id.hearth_button);
    public final View containerView = itemView.findViewById(R.id.clickable_container);

    public DerivativeViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a) {
      super(inflater.inflate(R.layout.query_contract_type_ahead_derivative, parent, false), a);
    }

    @Override
    public void bind(Object data) {
      bindDerivative((DerivativeItem)data);
    }

    /**
     * Reads the adapter position at tap time, so a holder that was moved still opens the row it
     * shows now.
     */
    public final void onRowClicked(View view) {
      if (getAdapterPosition() == -1) {
        return;
      }
      DerivativeItem derivativeItem = (DerivativeItem) getAdapter().getItem(getAdapterPosition());
      getAdapter().onDerivativeClicked(derivativeItem.getContractDetails(), derivativeItem.getContract(), ContractSelector.QuickAddToWatchlist.NONE);
    }

    /**
     * Same route as a row tap, but with a watchlist add.
     */
    public final void onFavoriteClicked(View view) {
      if (getAdapterPosition() == -1) {
        return;
      }
      DerivativeItem derivativeItem = (DerivativeItem) getAdapter().getItem(getAdapterPosition());
      getAdapter().onDerivativeClicked(derivativeItem.getContractDetails(), derivativeItem.getContract(), ContractSelector.QuickAddToWatchlist.ADD);
    }

    public void bindDerivative(DerivativeItem derivative) {
      String derivativeName = derivative.getDisplayName();
      derivativeNameView.setText(derivativeName);
      // isAvailable returns the contract's disabled flag, so true here selects the restricted
      // background.
      boolean disabled = derivative.isAvailable();
      containerView.setBackgroundResource((disabled) ? restrictedBackgroundRes : enabledBackgroundRes);
      containerView.setOnClickListener(this::onRowClicked);
      // The favourite button shows only for eligible derivatives whose type key is in
      // WATCHLIST_ADD_TYPES; otherwise it is hidden.
      if (derivative.isEligible() && ContractSearchLogic.WATCHLIST_ADD_TYPES.contains(derivative.getSymbol())) {
        favoriteButton.setVisibility(View.VISIBLE);
        favoriteButton.setOnClickListener(this::onFavoriteClicked);
      } else {
        favoriteButton.setVisibility(View.GONE);
      }
    }
  }

  public static class IndentedDerivativeViewHolder extends DerivativeViewHolder {
    public final View itemContainer;

    public IndentedDerivativeViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a) {
      super(parent, inflater, a);
      int bottomPadding = StringRes.getDimension(R.dimen.card_offset);
      itemContainer = itemView.findViewById(R.id.item_container);
      // Copies the root view's padding and adds the card offset to the bottom.
      itemContainer.setPadding(itemView.getPaddingStart(), itemView.getPaddingTop(), itemView.getPaddingEnd(), itemView.getPaddingBottom() + bottomPadding);
    }

    @Override
    public void bind(Object data) {
      bindDerivative((DerivativeItem)data);
    }

    @Override
    public void bindDerivative(DerivativeItem derivativeRecord) {
      super.bindDerivative(derivativeRecord);
      // Besides the row background set by super, the outer item container turns restricted when
      // every entry of the parent details is selected.
      boolean allSelected = derivativeRecord.getContractDetails().allSelected();
      itemContainer.setBackgroundResource((allSelected) ? restrictedBackgroundRes : enabledBackgroundRes);
    }
  }

  public static class RevelAllViewHolder extends ContractViewHolderBase {
    public RevelAllViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a) {
      super(inflater.inflate(R.layout.query_contract_revel_all_search_result_row, parent, false), a);
      View container = itemView.findViewById(R.id.show_more_container);
      // Horizontal padding is removed and vertical padding is kept.
      container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
    }

    @Override
    public void onItemClick() {
      // A tap on reveal-all shows the full list and keeps the current selection.
      getAdapter().refreshItems(getAdapter().getSelectedPositions());
    }

    @Override
    public void bind(Object data) {
      bindShowMore((LeafTreeNode)data);
    }

    public void bindShowMore(LeafTreeNode showMoreRecord) {

    }
  }

  public static class TradingPermissionViewHolder extends ContractViewHolderBase {
    public final TextView requestLinkView;

    public TradingPermissionViewHolder(ViewGroup parent, LayoutInflater inflater, ContractSearchAdapter a) {
      super(inflater.inflate(R.layout.query_contract_trading_permissons_row, parent, false), a);
      View container = itemView.findViewById(R.id.trading_permission_row_container);
      container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
      requestLinkView = (TextView) itemView.findViewById(R.id.permission_request_link);
      String accentColor = BaseUIUtil.toHexColorString(BaseUIUtil.getThemeColor(itemView.getContext(), R.attr.colorAccent));
      // The theme accent colour goes into the HTML text as a hex string, so the link is drawn in
      // that colour.
      requestLinkView.setText(Html.fromHtml(StringRes.getFormattedString(R.string.REQUEST_TRADING_PERMISSION, accentColor)));
    }

    @Override
    public void bind(Object data) {
      bindPermission((LeafTreeNode)data);
    }

    public final void onRequestClicked(LeafTreeNode permissionRecord, View view) {
      // Passes the leaf's text to the activity's trading permission request.
      ContractSearchAdapter.showErrorOf(getAdapter(), permissionRecord.getText());
    }

    public void bindPermission(LeafTreeNode permissionRecord) {
      // The listener is set again on each bind, so it captures the record shown now.
      requestLinkView.setOnClickListener(view -> onRequestClicked(permissionRecord, view));
    }
  }
}
