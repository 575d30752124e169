package atws.shared.chart;

// SKELETON (temporary)
public enum ChartTraderLineType  {
    ;
}
