package chart;

/**
 * A layer of a chart drawn over another: a secondary graph or an overlay keeps the layer it belongs
 * to, so it can line up with it.
 */
public class ChartLayer {
    private final ChartLayer m_parentLayer;

    public ChartLayer(ChartLayer parentLayer) {
        m_parentLayer = parentLayer;
    }

    public ChartLayer getParentLayer() {
        return m_parentLayer;
    }
}
