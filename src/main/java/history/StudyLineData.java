package history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.ValueProvider;

/**
 * One line of a chart study: its id (the line name), caption, width and colour, and its points for
 * the bar period of the chart.
 */
public class StudyLineData implements ValueProvider<StudyLineData> {

    /** How the points of a line are drawn. */
    public enum StudyLineFormat {
        LINE, DOT, ZERO_BAR
    }

    /** Where a study is drawn: over the price chart or in a chart of its own. */
    public enum StudyLinePlacement {
        SAME_CHART(0), SEPARATE_CHART(1);

        private final int id;

        StudyLinePlacement(int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }
    }

    private final String lineId;
    private final String caption;
    private final Integer width;
    private final String color;
    private final List<StudyPoint> points = new ArrayList<>();
    private int period;

    public StudyLineData(String lineId, String caption, Integer width, String color) {
        this.lineId = lineId;
        this.caption = caption;
        this.width = width;
        this.color = color;
    }

    /** A copy of the line for another period; a pan keeps the points, which the pan then extends. */
    public StudyLineData(StudyLineData original, int period, TimeSeriesPan pan) {
        this(original.lineId, original.caption, original.width, original.color);
        this.period = period;
        if (TimeSeriesPan.isPan(pan) || original.period == period) {
            copyPoints(original.points, points);
        }
    }

    private static void copyPoints(List<StudyPoint> from, List<StudyPoint> to) {
        for (StudyPoint p : from) {
            to.add(p.getValue());
        }
    }

    @Override
    public StudyLineData getValue() {
        StudyLineData copy = new StudyLineData(lineId, caption, width, color);
        copy.period = period;
        copyPoints(points, copy.points);
        return copy;
    }

    public String getLineId() {
        return lineId;
    }

    public String getCaption() {
        return caption;
    }

    public Integer getWidth() {
        return width;
    }

    public String getColor() {
        return color;
    }

    public int getPeriod() {
        return period;
    }

    public List<StudyPoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /**
     * Takes the period; points of the previous state of the line are kept when it had the same
     * period, unless the chart is being set up anew.
     */
    public void update(StudyLineData previous, int period, boolean isInitializing) {
        if (previous != null && !isInitializing && previous.period == period && points.isEmpty()) {
            copyPoints(previous.points, points);
        }
        this.period = period;
    }

    /** Adds the points of a pan: before the present ones for a backward pan, after them otherwise. */
    public void applyPan(StudyLineData line, TimeSeriesPan pan) {
        List<StudyPoint> added = new ArrayList<>();
        copyPoints(line.points, added);
        if (pan != null && pan.isBackward()) {
            points.addAll(0, added);
        } else {
            points.addAll(added);
        }
    }

    /** A delta of the same period replaces the last points with its own. */
    public void applyDelta(StudyLineData line, int period) {
        if (period != this.period) {
            return;
        }
        int replace = Math.min(line.points.size(), points.size());
        for (int i = 0; i < replace; i++) {
            points.remove(points.size() - 1);
        }
        copyPoints(line.points, points);
    }

    @Override
    public String toString() {
        return "StudyLineData[" + lineId + ", " + points.size() + " points]";
    }
}
