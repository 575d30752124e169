package app.nav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.impact.icons.MarketDataField;
import atws.activity.orders.orderconditions.ConditionCellManager;

/**
 * The alerts of the impact app: a row that can get an alert needs the market data that the alert
 * screens subscribe for their contracts (the price condition's symbol, as RaldeViaPanel requests it).
 */
public class ImpactAlertCenter {

  public List<Integer> marketDataFlags() {
    List<Integer> flags = new ArrayList<>();
    flags.add(MarketDataField.tag478);
    flags.addAll(Arrays.asList(ConditionCellManager.mktDataFlags()));
    return flags;
  }
}
