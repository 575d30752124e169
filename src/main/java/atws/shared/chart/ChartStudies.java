package atws.shared.chart;

// SKELETON (temporary)
public class ChartStudies  {
}
