package atws.shared.chart;

// SKELETON (temporary)
public class ChartTraderLineHandler  {
    public static interface OrderLineCallback {}
}
