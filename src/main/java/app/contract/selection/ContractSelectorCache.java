package app.contract.selection;

import app.contracts.ContractDescription;
import app.contracts.ContractDetailsMessage;
import app.contracts.RequestBuilder;
import app.contracts.SecurityType;

import app.logging.StringUtils;

import resources.StringResources;

import app.resources.StringIds;

import atws.contract.info.NamedValue;

import contract.BondFilteringCommand;
import contract.ContractSection;
import contract.ContractSelector;
import contract.TypeGroupSection;

import control.Control;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import java.util.Hashtable;

import utils.PipeVector;
import utils.StringTools;

public abstract class ContractSelectorCache extends ContractSelector {
   public Hashtable entries = new Hashtable();

   /** The put/call row's choices; the name is the right sent in requests. */
   public static final NamedValue[] PUT_CALL_VALUES = {
         new NamedValue("Call", StringResources.getString(StringIds.CALL)),
         new NamedValue("Put", StringResources.getString(StringIds.PUT))};

   // The contract selection screen's choices beyond exchange (contract code), month (symbol) and
   // right (qualifier), kept by ContractSelector.
   public String strike;
   public String listingExchange;
   public String tradingClass;
   public String multiplier;
   public String dividendProtect;
   public BondFilteringCommand.FilterValue issuer;
   public JSONObject filter;
   public boolean applyFilters = true;
   public boolean includeNonTradable;
   public QuickAddToWatchlist quickAdd = QuickAddToWatchlist.NONE;
   /** The bond filter groups of the last filter reply; null until one arrived. */
   public List<BondFilteringCommand.FilterGroup> filterGroups;
   public boolean nonTradableSupported;
   public boolean filtersPending;
   public boolean strikesPending;
   public boolean detailsRequested;
   public boolean locked;
   /** The last contracts reply for the current choices, with its lists of further choices. */
   public TypeGroupSection contractDetails;

   /** A copy of this selector (same cache), for completing a selection without changing this one. */
   public abstract ContractSelectorCache copy();

   /** A bond filter reply arrived (filterGroups, supportsNonTradable changed). */
   public abstract void onFiltersUpdated();

   public abstract void onFiltersFailed(String message);

   @Override
   public void initialize(ContractDetailsMessage data, ContractSection source, boolean refreshOnly, QuickAddToWatchlist add) {
      quickAdd = add;
      super.initialize(data, source, refreshOnly, add);
   }

   public SecurityType getSecType() {
      return getSearchType();
   }

   public boolean isBond() {
      return isTerminal();
   }

   public ContractParams getContractParams() {
      return getParams();
   }

   /** The search result the selection started from. */
   public ContractDetailsMessage getGroup() {
      return getAccount();
   }

   /** Whether the contract rows offer the quick add to a watchlist. */
   public boolean getDisplayMode() {
      return quickAdd == QuickAddToWatchlist.ADD;
   }

   public String getExchange() {
      return getContractCode();
   }

   public void setExchange(String exchange) {
      setContractCode(exchange);
   }

   public void applyExchange(String exchange) {
      setContractCode(exchange);
   }

   /** The contract month is the filter symbol of the section ("*" for any month). */
   public String getMonth() {
      return getSymbol();
   }

   public void setMonth(String month) {
      setSymbol(month);
   }

   public void applyMonth(String month) {
      setSymbol(month);
   }

   /** The right (put or call) is the qualifier of the optional-state types. */
   public String getRight() {
      return getQualifier();
   }

   public void setRight(String right) {
      setQualifier(right);
   }

   public void applyRight(String right) {
      setQualifier(right);
   }

   public String getStrike() {
      return strike;
   }

   public void setStrike(String strike) {
      this.strike = strike;
   }

   public void applyStrike(String strike) {
      this.strike = strike;
   }

   public String getListingExchange() {
      return listingExchange;
   }

   public void setListingExchange(String listingExchange) {
      this.listingExchange = listingExchange;
   }

   public String getTradingClass() {
      return tradingClass;
   }

   public void setTradingClass(String tradingClass) {
      this.tradingClass = tradingClass;
   }

   public void clearTradingClass() {
      tradingClass = null;
   }

   public String getMultiplier() {
      return multiplier;
   }

   public void setMultiplier(String multiplier) {
      this.multiplier = multiplier;
   }

   public void clearMultiplier() {
      multiplier = null;
   }

   /** The chosen multiplier as shown under the list ("1pt = ..."). */
   public String getFormattedMultiplier() {
      return multiplier;
   }

   public String getDividendProtect() {
      return dividendProtect;
   }

   public void setDividendProtect(String dividendProtect) {
      this.dividendProtect = dividendProtect;
   }

   public void clearDividendProtect() {
      dividendProtect = null;
   }

   // The further choices come with the contracts reply: trading classes, multipliers and dividend
   // protection as its primary, secondary and tertiary values.
   public TypeGroupSection.ParsedValues getTradingClassValues() {
      return contractDetails == null ? null : contractDetails.getPrimaryValues();
   }

   public TypeGroupSection.ParsedValues getMultiplierValues() {
      return contractDetails == null ? null : contractDetails.getSecondaryValues();
   }

   public TypeGroupSection.ParsedValues getDividendProtectValues() {
      return contractDetails == null ? null : contractDetails.getTertiaryValues();
   }

   public TypeGroupSection.ParsedValues getIssuers() {
      return new TypeGroupSection.ParsedValues(getParams().getIssuers(), issuer);
   }

   public BondFilteringCommand.FilterValue getIssuer() {
      return issuer;
   }

   public void setIssuer(BondFilteringCommand.FilterValue issuer) {
      this.issuer = issuer;
   }

   public JSONObject getFilter() {
      return filter;
   }

   public void setFilter(JSONObject filter) {
      this.filter = filter;
   }

   public boolean isApplyFilters() {
      return applyFilters;
   }

   public void setApplyFilters(boolean applyFilters) {
      this.applyFilters = applyFilters;
   }

   public boolean isIncludeNonTradable() {
      return includeNonTradable;
   }

   public void setIncludeNonTradable(boolean includeNonTradable) {
      this.includeNonTradable = includeNonTradable;
   }

   public boolean supportsNonTradable() {
      return nonTradableSupported;
   }

   public boolean hasExchanges() {
      return !getParams().getExchanges().getValues().isEmpty();
   }

   public boolean hasMonths() {
      return !getParams().getMonths().isEmpty();
   }

   public boolean hasPutCall() {
      return OPTIONAL_STATES.contains(searchType);
   }

   /** An exchange, month or right that the section asks for is not chosen yet. */
   public boolean isIncomplete() {
      return needsContractCode() || needsSymbol() || needsQualifier();
   }

   /** The contract is picked from the list for the types that need a contract filter. */
   public boolean isContractListEnabled() {
      return MANDATORY_STATES.contains(searchType);
   }

   /** Set once the selection is completed. */
   public boolean isLocked() {
      return locked;
   }

   /** A bond filter request is in flight. */
   public boolean isBusy() {
      return filtersPending;
   }

   /** A strikes request is in flight. */
   public boolean isRequestPending() {
      return strikesPending;
   }

   public boolean isDetailsRequested() {
      return detailsRequested;
   }

   public PipeVector getContractDetails() {
      return contractDetails == null ? null : contractDetails.getItems();
   }

   /** The contracts of the last reply by listing exchange. */
   public Hashtable getGroups() {
      return contractDetails == null ? new Hashtable() : groupWrappers(contractDetails.getItems());
   }

   public void setSelectedContract(ContractItem item) {
      setContractFilter(item.getContract());
   }

   public void applyContract(ContractDescription contract) {
      setContractFilter(contract);
   }

   /** Loads the chosen contract's details; NONE completes the selection, ADD/REMOVE go to the watchlist. */
   public void complete(QuickAddToWatchlist quickAddToWatchlist) {
      locked = true;
      addToWatchlist(quickAddToWatchlist);
   }

   /** The strikes of the month for the current right; null until they arrived. */
   public PipeVector getStrikes() {
      SelectionEntry entry = getEntry(new RequestBuilder().setSymbol(getSymbol()).setExpiry(getMonth()));
      if (entry == null) {
         return null;
      }
      return StringUtils.areEqual(getRight(), PUT_CALL_VALUES[1].getName()) ? entry.getSecondary() : entry.getPrimary();
   }

   public void requestStrikes(String exchange, String month) {
      strikesPending = true;
      updateStrikes(month, getRight());
   }

   /** Strikes arrived: the first one of the current right is chosen when none is. */
   public void strikesLoaded(String right, PipeVector calls, PipeVector puts) {
      strikesPending = false;
      PipeVector strikes = StringUtils.areEqual(right, PUT_CALL_VALUES[1].getName()) ? puts : calls;
      if (strike == null && strikes != null && !strikes.isEmpty()) {
         strike = String.valueOf(strikes.get(0));
      }
   }

   /** Clears what depends on exchange, month and right. */
   public void resetDependentSelections() {
      strike = null;
      listingExchange = null;
      tradingClass = null;
      multiplier = null;
      dividendProtect = null;
      contractFilter = null;
      contractDetails = null;
      detailsRequested = false;
      strikesPending = false;
   }

   /** After a new exchange, month or right: strikes for the put/call types, else the contracts. */
   public void refreshContracts() {
      if (isIncomplete()) {
         return;
      }
      if (hasPutCall()) {
         requestStrikes(getExchange(), getMonth());
      } else {
         setupContract();
      }
   }

   /** Requests the contracts of the current choices again. */
   public void setupContract() {
      if (isIncomplete()) {
         return;
      }
      contractFilter = null;
      RequestBuilder rb = new RequestBuilder().setType(getSecType());
      rb.setExchange(getExchange());
      rb.setExpiry(getMonth());
      rb.setRight(getRight());
      rb.setStrike(strike);
      rb.setDividendProtect(dividendProtect);
      rb.setTradingClass(tradingClass);
      rb.setMultiplier(multiplier);
      rb.setIssuer(issuer != null ? (String) issuer.getValue() : null);
      if (supportsNonTradable() || isApplyFilters()) {
         rb.setPayload(filter);
      }
      requestContractDetails(rb);
   }

   public void requestContractDetails(RequestBuilder rb) {
      detailsRequested = true;
      loadMassContracts(rb);
   }

   /** The contracts reply for the current choices arrived. */
   public void contractsLoaded(TypeGroupSection message) {
      detailsRequested = false;
      contractDetails = message;
      // the list shows the contracts of the chosen listing exchange: the first of the reply's when none of them is chosen
      Hashtable groups = getGroups();
      if (!groups.isEmpty() && (listingExchange == null || !groups.containsKey(listingExchange))) {
         listingExchange = groupKey((ContractDescription) contractDetails.getItems().get(0));
      }
   }

   public boolean hasBondFilters() {
      return filterGroups != null;
   }

   public List<BondFilteringCommand.FilterGroup> getFilterGroups() {
      return filterGroups == null ? new ArrayList<>() : filterGroups;
   }

   /**
    * Asks the server for the bond filters of the contract and issuer ("BF"; message type chosen
    * here, the stand-in server answers with the same).
    */
   public void requestBondFilters() {
      filtersPending = true;
      FixMessage msg = new FixMessage("BF");
      msg.addField(AlertFieldIds.KEY.create(resolveCode()));
      if (issuer != null) {
         msg.addField(AlertFieldIds.ISSUER.create(issuer.getValue()));
      }
      Control.getInstance().sendMessage(msg, new BondFilteringCommand(new BondFilteringCommand.FilterCallback() {
         @Override
         public void onFilters(List groups, boolean hasDisabled) {
            filtersPending = false;
            filterGroups = groups;
            nonTradableSupported = hasDisabled;
            onFiltersUpdated();
         }

         @Override
         public void onError(String error) {
            filtersPending = false;
            onFiltersFailed(error);
         }
      }));
   }

   /**
    * Skips null parts and puts "_" only after a non-empty prefix, so ("A", null, "B") gives "A_B"
    * and ("", "B") gives "B".
    */
   public static String joinKey(String... strings) {
      String result = "";
      for (String s : strings) {
         if (s != null) {
            if (!StringUtils.isEmpty(result)) {
               result += "_";
            }
            result += s;
         }
      }
      return result;
   }

   // Groups the contracts by listing exchange; bonds and bills share the empty key.
   public static Hashtable groupWrappers(PipeVector wrappers) {
      // Within each group, contracts keep their input order and are wrapped in ContractItem.
      Hashtable<String, PipeVector> map = new Hashtable();
      for (int i = 0; i < wrappers.size(); i++) {
         ContractDescription wrapper = (ContractDescription) wrappers.get(i);
         String exchangeKey = groupKey(wrapper);
         PipeVector exchangeWrappers = map.get(exchangeKey);
         if (exchangeWrappers == null) {
            exchangeWrappers = new PipeVector();
            map.put(exchangeKey, exchangeWrappers);
         }
         exchangeWrappers.add(new ContractItem(wrapper));
      }
      return map;
   }

   private static String groupKey(ContractDescription wrapper) {
      String exchangeKey = wrapper.getListingExchange();
      SecurityType securityType = wrapper.getSecType();
      // A missing listing exchange also falls into the empty-key group.
      if (exchangeKey == null || StringUtils.areEqual(SecurityType.BOND, securityType) || StringUtils.areEqual(SecurityType.BILL, securityType)) {
         return "";
      }
      return exchangeKey;
   }

   public static String formatSymbolLabel(String symbol) {
      // The two literal texts map to the plain no-contracts string; any other symbol is formatted
      // into the search error.
      return !"No symbol found".equals(symbol) && !"No Contracts found".equals(symbol) ? StringResources.formatString(StringIds.SYMBOL_SEARCH_ERROR, symbol) : StringResources.getString(StringIds.NO_CONTRACTS_FOUND);
   }

   public void clearCache() {
      entries.clear();
   }

   public SelectionEntry getEntry(RequestBuilder builder) {
      String key = cacheKey(builder);
      return (SelectionEntry) entries.get(key);
   }

   public void putEntry(RequestBuilder builder, SelectionEntry entry) {
      String key = cacheKey(builder);
      entries.put(key, entry);
   }

   public void evictIfOversized() {
      // Above 100 entries the whole cache is dropped, not just the oldest entries.
      if (entries.size() > 100) {
         clearCache();
      }
   }

   public void copyStateTo(ContractSelectorCache target) {
      super.copyTo(target);
      // Shares the same table rather than copying it, so clearing either object clears both.
      target.entries = entries;
      target.strike = strike;
      target.listingExchange = listingExchange;
      target.tradingClass = tradingClass;
      target.multiplier = multiplier;
      target.dividendProtect = dividendProtect;
      target.issuer = issuer;
      target.filter = filter;
      target.applyFilters = applyFilters;
      target.includeNonTradable = includeNonTradable;
      target.quickAdd = quickAdd;
      target.filterGroups = filterGroups;
      target.nonTradableSupported = nonTradableSupported;
      target.contractDetails = contractDetails;
   }

   public final String cacheKey(RequestBuilder builder) {
      // Terminal selectors key by payload and order id; earlier steps key by symbol and expiry.
      return isTerminal() ? joinKey((builder.getPayload() != null ? builder.getPayload().toString() : ""), builder.getOrderId()) : joinKey(builder.getSymbol(), builder.getExpiry());
   }

   @Override
   public void setStep(int i) {
   }

   public void removeEntry(String symbol, String stepKey) {
      // Matches a non-terminal cache key only when stepKey equals the builder's expiry.
      String key = joinKey(symbol, stepKey);
      entries.remove(key);
   }

   public static class SelectionEntry {
      public Hashtable subEntries;
      public Hashtable values;
      public PipeVector primary;
      public PipeVector secondary;

      public SelectionEntry(PipeVector primary, PipeVector secondary) {
         values = new Hashtable();
         this.primary = primary;
         this.secondary = secondary;
      }

      public PipeVector getSecondary() {
         return secondary;
      }

      public Hashtable getSubEntries(String key) {
         // Sub-entries are created on the first put, so reads and removes return null before that.
         return subEntries == null ? null : (Hashtable) subEntries.get(key);
      }

      public String getValue(String key) {
         // Empty keys are never stored, so they always read as null.
         return StringUtils.isNotEmpty(key) ? (String) values.get(key) : null;
      }

      public void putValue(String key, String value) {
         // Empty keys or values are silently dropped.
         if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
            values.put(key, value);
         }
      }

      public void putSubEntries(String key, Hashtable subEntries) {
         if (this.subEntries == null) {
            this.subEntries = new Hashtable();
         }
         this.subEntries.put(key, subEntries);
      }

      public PipeVector getPrimary() {
         return primary;
      }

      public Object removeSubEntries(String key) {
         return subEntries == null ? null : subEntries.remove(key);
      }
   }

   public static class ContractItem {
      public ContractDescription contract;

      public ContractItem(ContractDescription contract) {
         this.contract = contract;
      }

      public ContractDescription getContract() {
         return contract;
      }

      @Override
      public String toString() {
         // A null contract shows a fixed placeholder string instead of throwing.
         if (contract == null) {
            return StringResources.getString(StringIds.NO_CONTRACT);
         }

         String desc = contract.getDescription();
         String desc2 = contract.getDescription2();
         // Uses whichever description is present, or both joined by a single space.
         if (StringUtils.isEmpty(desc)) {
            desc = desc2;
         } else if (!StringUtils.isEmpty(desc2)) {
            desc = StringTools.concat3(desc, " ", desc2);
         }

         // Infinity normalization is applied only to contracts that carry a company name.
         if (StringUtils.isNotEmpty(contract.getCompanyName())) {
            desc = StringTools.normalizeInfinity(desc);
         }

         return desc;
      }
   }
}
