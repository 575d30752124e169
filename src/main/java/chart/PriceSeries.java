package chart;

import charting.GraphData;

/**
 * The price series of a painted chart, as the web chart reads it.
 */
public class PriceSeries {

    public final GraphData graphData;

    public PriceSeries(GraphData graphData) {
        this.graphData = graphData;
    }

    public GraphData graphData() {
        return graphData;
    }
}
