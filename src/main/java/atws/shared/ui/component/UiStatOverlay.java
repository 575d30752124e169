/*
 * A debug overlay that counts view calls with four stopwatches and draws the counts as one line of
 * text on a canvas. Each instance registers a reset Runnable in the shared static listeners list,
 * so resetAllStats clears every registered overlay. toggleEnabled flips the global switch read by
 * the factory methods and drops all registered listeners.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.logging.Stopwatch;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.CommonUtils2;

public class UiStatOverlay {

    /**
     * Read only by the factory methods; overlays that already exist are not affected when it
     * changes.
     */
    public static boolean enabled;

    /**
     * Grows by one for each overlay created and is emptied only by toggleEnabled.
     */
    public static List listeners = new ArrayList();

    public Stopwatch dispatchStat = new Stopwatch();
    public Stopwatch measureStat = new Stopwatch();
    public Stopwatch layoutStat = new Stopwatch();
    public Stopwatch invalidateStat = new Stopwatch();

    public Paint textPaint;

    public static UiStatOverlay createIfEnabled(int htmlColor) {
        return enabled ? new UiStatOverlay(htmlColor) : null;
    }

    public UiStatOverlay(int htmlColor) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(htmlColor);
        textPaint.setTextSize(BaseUIUtil.getScaleFactor() * 7);
        listeners.add(new Runnable() {
            @Override public void run() {
                resetStats();
            }
        });
    }

    public static void resetAllStats() {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            ((Runnable) iterator.next()).run();
        }
        CommonUtils2.logError("UiStatDataNano.reset done for " + listeners.size() + " listeners");
    }

    public static void toggleEnabled() {
        enabled = !enabled;
        listeners.clear();
    }

    public String getMeasureLabel() {
        return " m:" + measureStat.calls;
    }

    public String getDebugText() {
        return "d:" + dispatchStat.calls +
                getMeasureLabel() +
                " l:" + layoutStat.calls +
                " i:" + invalidateStat.calls;
    }

    public void drawStats(Canvas canvas, View toView) {
        drawStatsAt(canvas, toView, true);
    }

    public void drawStatsAt(Canvas canvas, View toView, boolean atBottom) {
        String debugText = getDebugText();
        int x = toView.getScrollX() + 1;
        // Bottom mode places the text baseline 5 pixels above the view's lower edge; top mode
        // places it 10 scaled units down. Both add the scroll offset, so the text follows the
        // visible area.
        int y = toView.getScrollY() + ( atBottom ? toView.getHeight() - 5 : (int) (BaseUIUtil.getScaleFactor() * 10));
        canvas.drawText(debugText, x, y, textPaint);
    }

    public void resetStats() {
        dispatchStat.reset();
        measureStat.reset();
        layoutStat.reset();
        invalidateStat.reset();
    }
}
