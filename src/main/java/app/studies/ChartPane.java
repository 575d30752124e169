package app.studies;

/**
 * The area of a chart where one series is painted: its pixel bounds, the width of one bar, the y
 * scale of its values and the step between the value grid lines.
 */
public class ChartPane {
    /** Values map linearly onto the pane. */
    public static final int SCALE_LINEAR = 0;
    /** Values map logarithmically onto the pane. */
    public static final int SCALE_LOG = 1;

    private int m_leftX;
    private int m_topY;
    private int m_rightX;
    private int m_bottomY;
    private float m_barWidth = 1;
    private CaptureState m_yScale;
    private int m_scaleMode = SCALE_LINEAR;
    private long m_ySegment;

    public ChartPane() {
    }

    public ChartPane(int leftX, int topY, int rightX, int bottomY) {
        setBounds(leftX, topY, rightX, bottomY);
    }

    public void setBounds(int leftX, int topY, int rightX, int bottomY) {
        m_leftX = leftX;
        m_topY = topY;
        m_rightX = rightX;
        m_bottomY = bottomY;
    }

    public int getLeftX() {
        return m_leftX;
    }

    public int getTopY() {
        return m_topY;
    }

    public int getRightX() {
        return m_rightX;
    }

    public int getBottomY() {
        return m_bottomY;
    }

    public float getBarWidth() {
        return m_barWidth;
    }

    public void setBarWidth(float barWidth) {
        m_barWidth = barWidth;
    }

    /**
     * The y scale; a pane without one maps its full value range 0..1.
     */
    public CaptureState getYScale() {
        if (m_yScale == null) {
            m_yScale = new CaptureState(0, 1, m_topY, m_bottomY, true);
        }
        return m_yScale;
    }

    public void setYScale(CaptureState yScale) {
        m_yScale = yScale;
    }

    public int getScaleMode() {
        return m_scaleMode;
    }

    public void setScaleMode(int scaleMode) {
        m_scaleMode = scaleMode;
    }

    /**
     * Value step between two grid lines of the y axis.
     */
    public long getYSegment() {
        return m_ySegment;
    }

    public void setYSegment(long ySegment) {
        m_ySegment = ySegment;
    }

    public int toY(long value) {
        return getYScale().toY(value);
    }
}
