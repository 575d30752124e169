package app.contract.selection;

import app.contracts.ContractDescription;
import app.contracts.RequestBuilder;
import app.contracts.SecurityType;

import app.logging.StringUtils;

import resources.StringResources;

import app.resources.StringIds;

import contract.ContractSelector;

import java.util.Hashtable;

import utils.PipeVector;
import utils.StringTools;

public abstract class ContractSelectorCache extends ContractSelector {
   public Hashtable entries = new Hashtable();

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
         String exchangeKey = wrapper.getListingExchange();
         SecurityType securityType = wrapper.getSecType();
         // A missing listing exchange also falls into the empty-key group.
         if (exchangeKey == null || StringUtils.areEqual(SecurityType.BOND, securityType) || StringUtils.areEqual(SecurityType.BILL, securityType)) {
            exchangeKey = "";
         }
         PipeVector exchangeWrappers = map.get(exchangeKey);
         if (exchangeWrappers == null) {
            exchangeWrappers = new PipeVector();
            map.put(exchangeKey, exchangeWrappers);
         }
         exchangeWrappers.add(new ContractItem(wrapper));
      }
      return map;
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
