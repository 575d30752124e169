package charting;

// SKELETON (temporary)
public class GraphData  {
}
