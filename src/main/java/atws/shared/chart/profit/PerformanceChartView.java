package atws.shared.chart.profit;

// SKELETON (temporary)
public class PerformanceChartView  {
}
