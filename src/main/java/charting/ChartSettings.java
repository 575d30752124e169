package charting;

// SKELETON (temporary)
public class ChartSettings  {
}
