package app.studies;

// SKELETON (temporary)
public abstract class ChartUtilsBase  {
}
