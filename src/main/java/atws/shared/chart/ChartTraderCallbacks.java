/*
 * Host callbacks for the chart trader: show, hide and query it, reach the chart helper and canvas,
 * show tooltips, open order entry at a price, and switch a TV mode on or off.
 */
package atws.shared.chart;

import android.view.View;

import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.ui.tooltip.TextTooltip;

import control.TradeAction;

public interface ChartTraderCallbacks extends ChartCanvasHolder {

    void hideChartTrader();

    ActivityChartHelper getChartHelper();

    void showChartTrader();

    boolean isChartTraderVisible();

    void showTooltip(TextTooltip tooltip, View chartTraderView);

    void setChartTraderState(boolean state);

    boolean isChartTraderAllowed();

    void openOrderEntry(Double price, orders.OrderRecord editOrder, TradeAction tradeAction);

    boolean isTvModeOn();

    boolean isImpactIconVisible();

    void disableTvMode();

    void changeTvMode(boolean tvMode);
}
