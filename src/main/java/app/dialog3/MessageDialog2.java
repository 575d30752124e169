/*
 * Cancelable alert dialog whose body shows contract clarification HTML above a
 * MessageBodyViewHolder that tracks a CqeResult, with a positive button and an optional neutral
 * one. Factory methods choose the buttons; createForOrder maps an order's reject options onto them
 * and sends the chosen option's action string through BaseClient. Any button click dismisses
 * first, then runs its action, then onDismiss. updateStatus and hideLoading forward later results
 * to the body holder while the dialog is open.
 */
package app.dialog3;

import app.http2.CqeResult;
import resources.StringResources;
import app.logging.StringUtils;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.app.BaseAlertDialog;
import atws.shared.app.BaseClient;

import orders.OrderFailResponse;

import java.util.List;

public class MessageDialog2 extends BaseAlertDialog {
  public final MessageBodyViewHolder bodyViewHolder;

  public MessageDialog2(
      Context context,
      String contractClarifications,
      CqeResult cqeResult,
      Runnable onDismiss,
      String positiveText,
      Runnable positiveAction,
      String negativeText,
      Runnable negativeAction) {
    super(context);
    setCancelable(true);
    // Inflated without a parent since setView attaches it to the alert dialog.
    ViewGroup bodyView = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.messageDialogBody, null);
    setView(bodyView);
    bodyViewHolder = new MessageBodyViewHolder(bodyView);

    TextView messageContentView = bodyView.findViewById(ViewIds.messageContent);
    messageContentView.setText(Html.fromHtml(contractClarifications));

    // A null or empty positive caption falls back to the localized OK string, so the positive
    // button always exists.
    final String positiveButtonText = StringUtils.isEmpty(positiveText) ? StringResources.get(StringIds.ok) : positiveText;
    setButton(BUTTON_POSITIVE, positiveButtonText, (dialog, which) -> onPositiveClick(positiveAction, onDismiss, dialog, which));

    // The negative choice uses the neutral button slot and appears only with a non-empty caption.
    if (StringUtils.isNotEmpty(negativeText)) {
      setButton(BUTTON_NEUTRAL, negativeText, (dialog, which) -> onNegativeClick(negativeAction, onDismiss, dialog, which));
    }

    // A null result starts in the loading state until updateStatus supplies one.
    bodyViewHolder.bind(cqeResult);
  }

  public static MessageDialog2 createWithButtons(
      Context context,
      String contractClarifications,
      CqeResult cqeResult,
      Runnable onDismiss,
      String positiveText,
      Runnable positiveAction,
      String negativeText,
      Runnable negativeAction) {
    return new MessageDialog2(
        context,
        contractClarifications,
        cqeResult,
        onDismiss,
        positiveText,
        positiveAction,
        negativeText,
        negativeAction);
  }

  public static MessageDialog2 createSimple(
      Context context,
      String contractClarifications,
      CqeResult cqeResult,
      Runnable onDismiss) {
    return new MessageDialog2(
        context,
        contractClarifications,
        cqeResult,
        onDismiss,
        StringResources.get(StringIds.ok),
        null,
        null,
        null);
  }

  public static MessageDialog2 createForOrder(
      Context context,
      String contractClarifications,
      CqeResult cqeResult,
      Runnable onDismiss,
      OrderFailResponse orderFailResponse) {

    // No response or no options gives a plain OK dialog that only dismisses.
    if (orderFailResponse == null || orderFailResponse.getOptions().isEmpty()) {
      return createSimple(context, contractClarifications, cqeResult, onDismiss);
    } else {
      String positiveButtonText = null;
      Runnable positiveAction = null;
      String negativeButtonText = null;
      Runnable negativeAction = null;
      List<OrderFailResponse.RejectOption> options = orderFailResponse.getOptions();

      // One option fills the positive button; with two, the first goes to the neutral button and
      // the second to the positive. An option with an empty action gets a button that only
      // dismisses. With three or more options no caption is set, so the dialog shows just an OK
      // button with no action.
      if (options.size() == 1) {
        OrderFailResponse.RejectOption option = options.get(0);

        positiveButtonText = option.getCaption();
        positiveAction = StringUtils.isNotEmpty(option.getAction()) ? () -> cancelOrder(option) : null;
      } else if (options.size() == 2) {
        OrderFailResponse.RejectOption cancel = options.get(0);

        negativeButtonText = cancel.getCaption();
        negativeAction = StringUtils.isNotEmpty(cancel.getAction()) ? () -> confirmOrderFirst(cancel) : null;

        OrderFailResponse.RejectOption confirm = options.get(1);
        positiveButtonText = confirm.getCaption();
        positiveAction = StringUtils.isNotEmpty(confirm.getAction()) ? () -> confirmOrderSecond(confirm) : null;
      }

      return createWithButtons(context, contractClarifications, cqeResult, onDismiss,
          positiveButtonText, positiveAction, negativeButtonText, negativeAction);
    }
  }

  /**
   * Each option handler sends the option's action string through BaseClient.sendSso.
   */
  private static void cancelOrder(OrderFailResponse.RejectOption option) {
    BaseClient.getInstance().sendSso(option.getAction());
  }

  private static void confirmOrderFirst(OrderFailResponse.RejectOption cancel) {
    BaseClient.getInstance().sendSso(cancel.getAction());
  }

  private static void confirmOrderSecond(OrderFailResponse.RejectOption confirm) {
    BaseClient.getInstance().sendSso(confirm.getAction());
  }

  /**
   * The dialog is dismissed before the action runs, and onDismiss runs last even when there is no
   * action.
   */
  private void onPositiveClick(Runnable okAction, Runnable onDismiss, DialogInterface dialog, int which) {
    dismiss();
    if (okAction != null) {
      okAction.run();
    }
    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  private void onNegativeClick(Runnable cancelAction, Runnable onDismiss, DialogInterface dialog, int which) {
    dismiss();
    if (cancelAction != null) {
      cancelAction.run();
    }
    if (onDismiss != null) {
      onDismiss.run();
    }
  }

  public void hideLoading() {
    bodyViewHolder.stopLoading();
  }

  public void updateStatus(CqeResult cqeResult) {
    bodyViewHolder.bind(cqeResult);
  }
}
