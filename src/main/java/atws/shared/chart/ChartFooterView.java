package atws.shared.chart;

// SKELETON (temporary)
public class ChartFooterView extends android.view.View {
}
