package studies;

// SKELETON (temporary)
public class LegendModel  {
}
