/*
 * Callbacks from order entry for price text, clearing, rule updates and completion; price text
 * changes default to setPriceText.
 */
package atws.shared.activity.orders;

import java.util.Map;

public interface OrderEntryCallbacks2 {
  default void onPriceTextChanged(String text) {
    setPriceText(text);
  }

  void setPriceText(String text);

  void onClear();

  void updateRules(Map ruleMap, Long conid, Long underlying, String orderRuleId, String precautionsText);

  void notifyDone();
}
