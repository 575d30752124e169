package atws.shared.chart;

// SKELETON (temporary)
public class ChartTraderLine  {
    public static class GroupLine {}
}
