package atws.shared.chart;

// SKELETON (temporary)
public interface BaseStorage  {
}
