package app.studies;

/**
 * Display options of a series: its name, and the mode it is drawn in when it has its own.
 */
public class SeriesOptions {
    private final String m_name;
    private SeriesMode m_seriesMode;

    public SeriesOptions(String name) {
        m_name = name;
    }

    public SeriesOptions(String name, SeriesMode seriesMode) {
        m_name = name;
        m_seriesMode = seriesMode;
    }

    public String getName() {
        return m_name;
    }

    public SeriesMode getSeriesMode() {
        return m_seriesMode;
    }

    public void setSeriesMode(SeriesMode seriesMode) {
        m_seriesMode = seriesMode;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
