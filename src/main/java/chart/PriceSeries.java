package chart;

// SKELETON (temporary)
public class PriceSeries  {
}
