/*
 * Declares what a view must offer its logic: making an OrderRowModel from a StyleResolver,
 * progress, refresh, alerts, failures, messages, closing, and handing a Runnable to postToUi.
 */
package app.elvenor;

import app.itemlist.StyleResolver;

import atws.shared.activity.alrafen.AlraFenLogic;

import utils.StringVector;

public interface AlraFenView {

  OrderRowModel createOrderModel(StyleResolver order);

  void setProgress(int type);

  void refresh();

  void showAlert(String title, StringVector values);

  void close();

  void showFailure(AlraFenLogic.FailReason type);

  void showMessage(String result);

  void postToUi(Runnable action);
}
