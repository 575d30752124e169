package app.studies;

/**
 * How a chart draws its series. Line-type modes (a line, an area, study lines) work for any time
 * period; bar-size modes (bars, candles) need a bar size.
 */
public enum SeriesMode {
    LINE("line", "Line", 0),
    AREA("area", "Area", 0),
    BAR("bar", "Bar", 1),
    CANDLE("candle", "Candle", 1),
    ZERO_BAR("zeroBar", "Zero bar", 1),
    LAST("last", "Last", 0),
    DEFAULT("default", "Default", 0),
    NO_BALLOON("noBalloon", "No balloon", 0);

    /** Type of the line modes. */
    public static final int LINE_TYPE = 0;
    /** Type of the modes that need a bar size. */
    public static final int BAR_SIZE_TYPE = 1;

    /** The bar-size mode a chart switches to when a bar size is picked. */
    public static final SeriesMode BAR_SIZE_MODE = CANDLE;
    /** The mode a chart switches to when its period has no bar size. */
    public static final SeriesMode PERIOD_MODE = LINE;

    /** The modes of the settings selector, in its order. */
    public static final SeriesMode modeFirst = LINE;
    public static final SeriesMode modeSecond = CANDLE;
    public static final SeriesMode modeThird = BAR;
    public static final SeriesMode[] SELECTABLE_MODES = {modeFirst, modeSecond, modeThird};

    private final String m_id;
    private final String m_title;
    private final int m_type;

    SeriesMode(String id, String title, int type) {
        m_id = id;
        m_title = title;
        m_type = type;
    }

    public String getId() {
        return m_id;
    }

    public String getKey() {
        return m_id;
    }

    public String getTitle() {
        return m_title;
    }

    public int getType() {
        return m_type;
    }

    public static boolean isBarSizeType(int type) {
        return type == BAR_SIZE_TYPE;
    }

    public static boolean usesBarSize(SeriesMode mode) {
        return mode != null && isBarSizeType(mode.m_type);
    }

    public static boolean isLineType(SeriesMode mode) {
        return mode == null || mode.m_type == LINE_TYPE;
    }

    /**
     * The mode with that id, null when there is none.
     */
    public static SeriesMode fromString(String id) {
        for (SeriesMode mode : values()) {
            if (mode.m_id.equalsIgnoreCase(id)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * The mode with that enum name, null when there is none.
     */
    public static SeriesMode fromName(String name) {
        for (SeriesMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }
}
