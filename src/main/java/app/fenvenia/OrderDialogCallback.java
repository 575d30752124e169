/*
 * Callback contract for setting, reading and validating a price, updating quantity, resetting, and
 * reaching order rules, panel and dialogs.
 */
package app.fenvenia;

import android.app.Dialog;

import atws.shared.activity.orders.OrderSubmitHandler;

import orders.OrderRulesResponse;

public interface OrderDialogCallback {

  void setPrice(double price);

  void updateQuantity(Long qty, double price);

  boolean validatePrice(double price);

  void reset();

  OrderRulesResponse getOrderRules();

  double getPrice();

  OrderSubmitHandler getOrderPanel();

  Dialog getPriceDialog();

  Dialog getErrorDialog();

}
