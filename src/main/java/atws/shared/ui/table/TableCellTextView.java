/*
 * Table cell text view that caches its measured size per text, measure specs and decoration state,
 * so repeated layouts of unchanged cells skip text measurement. A text change or a baseline of -1
 * clears the cache through dismiss. Two optional sets of stopwatches time onMeasure and setText:
 * the static measureTimer with cacheHits while LayoutTimingLog is enabled, and timers while
 * timingEnabled is set.
 */
package atws.shared.ui.table;

import app.logging.Stopwatch;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import atws.shared.ui.component.Dismissable;
import atws.shared.ui.component.LayoutTimingLog;

public class TableCellTextView extends FixedColumnTextView implements Dismissable {
    public static Stopwatch measureTimer = new Stopwatch();
    public static boolean cacheEnabled = true;
    public static boolean debugEnabled = true;
    /**
     * Per-instance map from the buildCacheKey string to a Point holding measured width and height.
     */
    public Map measureCache = new HashMap();
    public static int cacheHits = 0;
    /** Times every cell's measure and setText calls while set. */
    public static boolean timingEnabled = false;
    public static final Timers timers = new Timers();

    /** The stopwatches of all cells' measure and setText calls. */
    public static final class Timers {
        public final Stopwatch measureTimer = new Stopwatch("TableCellTextView.onMeasure", true);
        public final Stopwatch setTextTimer = new Stopwatch("TableCellTextView.setText", true);
    }

    public TableCellTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String buildCacheKey(int widthSpec, int heightSpec) {
        // Text, both specs and isDecorated are joined with no separator; text "12.5" with an exact
        // 200 px width spec (1073742024), height spec 0, undecorated, gives
        // "12.510737420240false".
        StringBuilder key = new StringBuilder(getText());
        key.append(widthSpec).append(heightSpec).append(isDecorated());
        return key.toString();
    }

    /**
     * Resets only the LayoutTimingLog stopwatch and hit count; timers is not touched.
     */
    public static void resetStats() {
        measureTimer.reset();
        cacheHits = 0;
    }

    // Clears the measure cache and propagates dismiss to the parent
    @Override
    public void dismiss() {
        if (measureCache != null) {
            measureCache.clear();
        }
        if (getParent() instanceof Dismissable) {
            ((Dismissable) getParent()).dismiss();
        }
    }

    @Override
    public int getBaseline() {
        int value = super.getBaseline();
        if (value == -1) {
            dismiss(); // clear cache to avoid situation when baseline = -1 is cached
            if (utils.CommonUtils2.isLogEnabled()) {
                utils.CommonUtils2.logDebug(String.format("TableCellTextView: baseline=%s, invalidating measure cache. Painting text '%s'", value, getText()));
            }
        }
        return value;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (timingEnabled) {
            timers.measureTimer.start();
        }
        if (LayoutTimingLog.enabled) {
            measureTimer.start();
        }

        if (cacheEnabled) {
            String cacheKey = buildCacheKey(widthMeasureSpec, heightMeasureSpec);

            // With the cache set to null the view still measures normally, just without storing
            // the result.
            if (measureCache == null) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                Point value = (Point) measureCache.get(cacheKey);
                if (value == null) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    value = new Point(getMeasuredWidth(), getMeasuredHeight());
                    measureCache.put(cacheKey, value);
                } else {
                    // A hit replays the stored size without calling the superclass measure.
                    setMeasuredDimension(value.x, value.y);
                    if (LayoutTimingLog.enabled) {
                        cacheHits += 1;
                    }
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        if (LayoutTimingLog.enabled) {
            measureTimer.stop();
        }
        if (timingEnabled) {
            timers.measureTimer.stop();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (timingEnabled) {
            timers.setTextTimer.start();
        }
        // clear measure cache here, as it is invoked whenever the text changes
        dismiss();
        super.setText(text, type);
        if (timingEnabled) {
            timers.setTextTimer.stop();
        }
    }
}
