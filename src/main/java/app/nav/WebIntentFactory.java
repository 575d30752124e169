/*
 * Builds an order screen intent from an account, contract, currencies, order id and quantity-price
 * text.
 */
package app.nav;

import android.content.Context;
import android.content.Intent;

public interface WebIntentFactory {
  Intent createOrderIntent(Context ctx, String accountId, Integer conId, String exchange, String[] currencies, String secType, String orderId, String qtyPrice);
}
