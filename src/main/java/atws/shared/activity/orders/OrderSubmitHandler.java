/*
 * Turns order-submit outcomes into calls on the OrderSubscription host. Failures from onError, or
 * the timeout in onDone, record failed telemetry, show the error and end with host.onSubmit. A
 * success message passes through BaseTwsPlatform.runOnUiThread to handleSubmitResult, which finds
 * the order's row, reports warnings or success, calls onSubmit, saves the account id and records
 * submitted telemetry. Position updates show the status and also save the account id.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import localization.ResourceStrings;

import app.resources.StringIds;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import account.Account;

import app.contracts.ComboContract;

import control.OrderEntryTelemetryEvent;
import control.OrderEntryTelemetryManager;
import control.OrderTicket;
import control.Record;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import orders.OrderData;
import orders.OrderData2;
import orders.OrderFailResponse;
import orders.OrderStatusListener;
import orders.OrderSubmitMessage;

import utils.CommonUtils2;
import utils.Defaults;
import utils.TextFormat;

/**
 * Order submit response handler.
 */
public class OrderSubmitHandler
  implements OrderStatusListener
{
  public final OrderSubscription host;

  public OrderSubmitHandler(OrderSubscription hostValue)
  {
    host = hostValue;
  }

  @Override
  public void onError(String errorMessage, OrderFailResponse fail)
  {
    recordTelemetry(false);
    // The pending order is cleared before the error preview is shown.
    host.setPendingOrder(null);
    CommonUtils2.logError("Order submit fail:" + errorMessage);
    // An empty message falls back to the localized ORDER_SUBMIT_FAILED text.
    String msg = StringUtils.isNotEmpty(errorMessage) ? errorMessage : ResourceStrings.get(StringIds.ORDER_SUBMIT_FAILED);
    host.preview(msg, fail);
    host.onSubmit();
  }

  public void reportFailure(String message)
  {
    onError(message, null);
  }

  /** Shows an error of the order form; the screen stays open. */
  public void showError(String message)
  {
    host.setPriceText(message);
  }

  @Override
  public void onDone()
  {
    CommonUtils2.logError("Order submit fail on timeout");
    recordTelemetry(false);
    // A dialog with cancel is used when retry is unavailable or automatic; otherwise the timeout
    // text is only set on the form.
    if (!Defaults.DEFAULT.isRetryAvailable() || Defaults.DEFAULT.isAutoRetry())
    {
      host.showErrorWithCancel(ResourceStrings.get(StringIds.ORDER_TIMEOUT));
    } else
    {
      host.setPriceText(ResourceStrings.get(StringIds.ORDER_TIMEOUT));
    }
    host.onSubmit();
  }

  @Override
  public void onOrder(final OrderSubmitMessage msg)
  {
    BaseTwsPlatform.runOnUiThread(new Runnable()
    {
      public void run()
      {
        submitOnUiThread(msg);
      }
    });
  }

  public final void submitOnUiThread(final OrderSubmitMessage msg)
  {
    handleSubmitResult(msg);
  }

  public final void handleSubmitResult(OrderSubmitMessage msg)
  {
    Map<Integer, String> warnings = msg.getWarnings();
    String acctCode = msg.getAccountCode();
    String subtitle = host.getSubtitle();
    OrderData desiredOrder = host.getOrder();

    String tag;
    Long orderPk;
    Long parentPk;

    Collection<OrderSubmitMessage.OrderIds> orderState = msg.getOrderRows();
    // Without a subtitle or a desired order the ids come from the message itself; otherwise they
    // come from the first row that matches.
    if (subtitle == null || desiredOrder == null)
    {
      orderPk = msg.getOrderId();
      parentPk = msg.getParentOrderId();
      tag = msg.getSource();
    } else
    {
      // Rules-only orders skip the local-id comparison and match on order id alone.
      final boolean hasNativePk = !(desiredOrder instanceof OrderData.RulesOrderData);
      Optional<OrderSubmitMessage.OrderIds> optionalState = orderState.stream()
        .filter(x -> matchesRow(hasNativePk, subtitle, desiredOrder, x))
        .findFirst();
      if (!optionalState.isPresent())
      {
        // When no row matches, the message is dropped without onSubmit, account saving or
        // telemetry.
        return;
      }
      OrderSubmitMessage.OrderIds orderIds = optionalState.get();
      orderPk = orderIds.getOrderId();
      parentPk = orderIds.getParentOrderId();
      tag = orderIds.getTag();
    }


    if (warnings != null)
    {
      if (CommonUtils2.isDebugEnabled())
      {
        CommonUtils2.logInfo(TextFormat.concat2(" warnings: ", warnings));
      }
      // With warnings the host receives the ids through updateRules; without them it takes the
      // plain preview-success path.
      host.updateRules(warnings, orderPk, parentPk, acctCode, tag);
    } else
    {
      host.onPreviewSuccess(orderPk, parentPk, acctCode);
    }
    host.onSubmit();
    persistAccountId();

    OrderEntryTelemetryManager.INSTANCE.setExchange(acctCode);
    Record record = host.getRecord();
    ComboContract contract = record != null ? record.getContract() : null;
    // The contract code goes on the telemetry ticket only when the record has a contract,
    // getEcSelector returns non-null and a ticket exists; it is set before recordTelemetry submits
    // the ticket.
    if (contract != null && host.getEcSelector() != null)
    {
      OrderTicket ticket = OrderEntryTelemetryManager.INSTANCE.getTicket();
      if (ticket != null)
      {
        ticket.getExchangeInfo().setContractCode(record.getContractCode());
      }
    }
    recordTelemetry(true);
  }

  public static boolean matchesRow(boolean hasNativePk, String localPk, OrderData desiredState, OrderSubmitMessage.OrderIds orderState)
  {
    boolean matchesid = StringUtils.isSameValue(orderState.getOrderId(), desiredState.getOrderId());
    // Example: with hasNativePk true and localPk equal to the row's local id by isSameTag, the row
    // matches even when the order ids differ; with hasNativePk false, only equal order ids match.
    return (hasNativePk && StringUtils.isSameTag(orderState.getLocalOrderId(), localPk)) || matchesid;
  }

  public final void recordTelemetry(boolean transmitted)
  {
    OrderEntryTelemetryManager.INSTANCE.recordEvent(transmitted ? OrderEntryTelemetryEvent.ORDER_TICKET_SUBMITTED
                                                                : OrderEntryTelemetryEvent.ORDER_SUBMIT_FAILED);
    // Every outcome records one event and then submits the ticket.
    OrderEntryTelemetryManager.INSTANCE.submitTicket();
  }

  @Override
  public void onPosition(OrderData2 status)
  {
    host.showMessage(status);
    persistAccountId();
  }

  public final void persistAccountId()
  {
    // The account is stored only when the host needs confirmation and both the settings and an
    // account exist.
    if (host.needsConfirmation())
    {
      PersistentSettings use = UserPersistentStorage.getSettings();
      if (use != null)
      {
        Account account = host.getAccount();
        if (account != null)
        {
          use.setLastAccountId(account.getAccountId());
        }
      }
    }
  }

  public void notifySubmitSuccess(Map<Integer, String> warnings, Long orderPk, Long parentId, String accountCode, String tag)
  {
    // Reaches updateRules directly, without row matching, onSubmit or telemetry.
    host.updateRules(warnings, orderPk, parentId, accountCode, tag);
  }
}
