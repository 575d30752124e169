package atws.shared.chart;

/**
 * A layer a chart listener draws over the painted series; listeners without one give null.
 */
public interface ChartOverlay {
}
