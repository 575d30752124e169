package app.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contracts.ComboContract;
import atws.shared.web.ForecastVersions;

import control.EventContractData;

public interface EventContractIntentFactory {
  /**
   * Forecast intent with null component, title and versions, so implementations must accept those
   * nulls.
   */
  default Intent createDefaultEventIntent(Context ctx) {
    return createForecastIntent(ctx, null, null, null);
  }

  Intent createForecastIntent(Context ctx, String componentId, String title, ForecastVersions versions);

  /**
   * The screen of an event (by its key) traded on the exchanges: the event has no screen of its
   * own, so the forecast screen opens on the event's key.
   */
  default Intent createEventIntent(Context ctx, String exchange, String listingExchange, String eventKey, String eventDate, String eventName) {
    return createForecastIntent(ctx, eventKey, null, null);
  }

  /** The start screen of the event trader: the default forecast screen. */
  default Intent createIntent(Context ctx) {
    return createDefaultEventIntent(ctx);
  }

  default Intent getEventTraderIntent(Context ctx) {
    return createDefaultEventIntent(ctx);
  }

  Intent createEventContractIntent(Context ctx, String category, String title, EventContractData.Side side, ComboContract contract, ComboContract activeComboContract);

  default Intent createIntent(Context ctx, String category, String title, EventContractData.Side side, ComboContract contract, ComboContract activeComboContract) {
    return createEventContractIntent(ctx, category, title, side, contract, activeComboContract);
  }

  /**
   * The event contract screen of a position: its contract is the conid (as text) on the exchange;
   * the symbol is the event's. Company and listing exchange are shown by the screen from its data.
   */
  default Intent createEventContractIntent(Context ctx, String conid, String exchange, String symbol, String companyName, String listingExchange) {
    ComboContract contract = new ComboContract(Integer.parseInt(conid), exchange);
    return createEventContractIntent(ctx, symbol, contract.conIdExchange(), null, contract, null);
  }

  /** The event contract screen of a watchlist row, whose contract is given by its conidEx. */
  default Intent createEventContractIntent(Context ctx, String conidEx, int conid, String symbol, String companyName, String listingExchange) {
    return createEventContractIntent(ctx, symbol, conidEx, null, new ComboContract(conidEx), null);
  }

  /**
   * The product details of an event contract: the screen of its product (the product conid on the
   * exchange) with the contract of the row (conidEx) active; without a product, the row's contract.
   */
  default Intent createProductDetailsIntent(Context ctx, String productConid, String conidEx, String symbol, String exchange, String companyName) {
    ComboContract active = new ComboContract(conidEx);
    ComboContract product = productConid != null && !productConid.isEmpty() ? new ComboContract(Integer.parseInt(productConid), exchange) : active;
    return createEventContractIntent(ctx, symbol, companyName, null, product, active);
  }

  void openEventContract(Activity activity, String ticker, String defaultService, Bundle params);

  /**
   * Same as openEventContract with null params, so params may be null there.
   */
  default void openEventContractDefault(Activity activity, String ticker, String defaultService) {
    openEventContract(activity, ticker, defaultService, null);
  }
}
