package atws.shared.chart;

// SKELETON (temporary)
public class ChartDebug  {
    public static interface ChartTraderChangeListener {}
    public static interface LineListener {}
}
