/*
 * Callbacks for editing chart prices keyed by ChartTraderLinePriceType, plus editing state, chart
 * trader enabling and arrow clicks.
 */
package atws.shared.chart;

public interface ChartPriceCallbacks {
    void onPriceEditFinished();

    void onPriceChanged(ChartTraderLinePriceType chartTraderLineType, double price);

    void setPriceEditing(boolean state);

    Object getPriceValue(ChartTraderLinePriceType chartTraderLineType);

    boolean isPriceEditable();

    void setChartTraderEnabled(boolean enabled);

    void onArrowClicked();

    boolean hasSelectedPrice();
}
