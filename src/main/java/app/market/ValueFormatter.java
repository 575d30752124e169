/*
 * Turns trade fields into display strings: amounts go through formatPrice, times through
 * TimeFormatUtils with the caller's calendar, and labels through formatSymbolLabel, which the
 * contract and aggregated-trade label methods feed with their own fields. Missing or invalid
 * values give null, and a label with no recognised trade action is an empty string.
 */
package app.market;

import app.logging.StringUtils;

import resources.AndroidResources;
import app.resources.StringIds;

import android.text.TextUtils;

import control.Control;
import control.TradeAction;

import java.math.BigDecimal;
import java.util.Calendar;

import app.trades.Trade;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.TimeFormatUtils;

import ws.services.AggTradeDataService;

/**
 * Formatting helpers for trade values and labels.
 */
public abstract class ValueFormatter {

  /**
   * Keeps as many decimals as the double's shortest decimal form has: 1.25 has scale 2 and shows
   * two places, while 1.0E10 has scale -9 and falls back to two places. Null, invalid doubles and
   * a NumberFormatException from BigDecimal give null.
   */
  public static String formatPrice(Double arg) {
    String str;
    if (arg == null || !CommonUtils2.isValidDouble(arg)) {
      str = null;
    } else {
      try {
        int scale = BigDecimal.valueOf(arg.doubleValue()).scale();
        str = NumberUtils.formatDecimal(arg, scale < 0 ? 2 : scale);
      } catch (NumberFormatException e) {
        str = null;
      }
    }
    return str;
  }

  /** An amount as formatPrice shows it. */
  public static String format(Double value) {
    return formatPrice(value);
  }

  public static String formatCommission(Trade trade) {
    return formatPrice(trade.getCommissionAmount());
  }

  /** The cost basis of the trade: its net amount, as the aggregated trade rows show it. */
  public static String formatCostBasis(Trade trade) {
    return formatPrice(trade.getNetAmount());
  }

  public static String formatPnl(Trade trade) {
    return formatPrice(trade.getRealizedPnl());
  }

  /** The time of the trade; null when the trade has none. */
  public static String formatTime(final Trade trade, final Calendar calendar) {
    String tradeTime = trade.getTradeTime();
    return StringUtils.isNotEmpty(tradeTime) ? TimeFormatUtils.formatDateTime(tradeTime, calendar) : null;
  }

  public static String formatBid(Trade trade) {
      return formatPrice(trade.getAveragePrice());
  }

  public static String formatAsk(Trade trade) {
      return formatPrice(trade.getQuantity());
  }

  public static String formatLast(Trade trade) {
      return formatPrice(trade.getCommissionAmount());
  }

  /**
   * Builds "first second": first is primaryValue for an investment-type action that has one,
   * otherwise the action's label; second is the expiry date for an investment-type action that has
   * one, otherwise secondaryValue, otherwise empty.
   */
  public static CharSequence formatSymbolLabel(final Character side, final String primaryValue,
      final String secondaryValue, final String expiryDate, final boolean showExpiryDate) {

      // Tags show only when the user setting is on and the caller also asked for expiry dates.
      boolean showTags = Control.getInstance().getUserSettings().showTags() && showExpiryDate;

      TradeAction action = null == side ? null : TradeAction.fromCode(side);
      if (action != null) {
        String firstPart = StringUtils.isNotEmpty(primaryValue)
            && action.isInvestmentType() ? primaryValue : action.getLabel();
        String secondPart;

        if (showTags) {
          // The value copied into secondPart here is always replaced below; only the tag suffix on
          // firstPart lasts.
          secondPart = firstPart;
            firstPart = secondPart + " (" + AndroidResources.getString(StringIds.TAG_LABEL) + ")";
        }
        if (StringUtils.isNotEmpty(expiryDate)
            && action.isInvestmentType()) {
          secondPart = expiryDate;
        } else if (StringUtils.isEmpty(secondaryValue)) {
          secondPart = "";
        } else {
          secondPart = secondaryValue;
        }
          // An empty second part still leaves a trailing space after the first part.
          return TextUtils.concat(firstPart, " ", secondPart);
        } else {
          return "";
        }
  }

  public static CharSequence formatContractLabel(final Trade trade, boolean showExpiryDate) {
      return formatSymbolLabel(trade.getLiquidityFlag(), trade.getPortfolioId(), trade.getNotes(),
          trade.getContractMonth(), showExpiryDate);
  }

  /**
   * No expiry date is passed, so the second part is always the formatted size, or empty when that
   * size formats to null.
   */
  public static CharSequence formatTradeLabel(final AggTradeDataService.AggTrade trade, boolean showExpiryDate) {
    return formatSymbolLabel(trade.getEffectiveSide().getCode(),
        trade.getEffectiveSide().getLabel(),
        formatPrice(trade.getSize()), null, showExpiryDate);
  }

  /**
   * Formats the trade's secondary code as a date-time; null when that code is empty.
   */
  public static String formatDate(final Trade trade, final Calendar calendar) {

    String expirationDate = trade.getSecondaryCode();
    return  StringUtils.isNotEmpty(expirationDate)
        ? TimeFormatUtils.formatDateTime(expirationDate, calendar)
        : null;
  }

}
