package studies;

/**
 * Debug values of a chart paint: the bar size, the offset of the data and the series factor in
 * use, and whether the y axis shows its label.
 */
public class ChartDebugSettings {
    private float m_barSize;
    private float m_dataOffset;
    private float m_seriesFactor = 1;
    private boolean m_showYAxisLabel;

    public float getBarSize() {
        return m_barSize;
    }

    public void setBarSize(float barSize) {
        m_barSize = barSize;
    }

    public float getDataOffset() {
        return m_dataOffset;
    }

    public void setDataOffset(float dataOffset) {
        m_dataOffset = dataOffset;
    }

    public float getSeriesFactor() {
        return m_seriesFactor;
    }

    public void setSeriesFactor(float seriesFactor) {
        m_seriesFactor = seriesFactor;
    }

    public boolean isShowYAxisLabel() {
        return m_showYAxisLabel;
    }

    public void setShowYAxisLabel(boolean showYAxisLabel) {
        m_showYAxisLabel = showYAxisLabel;
    }
}
