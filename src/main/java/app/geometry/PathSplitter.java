/*
 * Turns a list of QuotesAdapter ticks into polyline segments that break at gaps and gain an
 * explicit point wherever the line crosses y = 0. The constructor copies each tick's x and y into
 * points and keeps null ticks as gap markers. splitSegments then groups the points between gaps,
 * drops runs of fewer than two points, and inserts interpolated zero crossings. getSegments
 * returns an empty list until splitSegments has run, and segments is only ever added to, never
 * cleared.
 */
package app.geometry;

import app.optionchain.QuotesAdapter;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PathSplitter {
    /**
     * Parallel to the input list: one PointF per tick, with null wherever the tick was null.
     */
    public final List points  = new ArrayList();
    /**
     * Each element is a List of PointF holding at least two points. Inserted zero crossings go
     * only into these lists, never into points.
     */
    public final List segments = new ArrayList();

    public PathSplitter(List optionChartPoints) {
        Iterator iterator = optionChartPoints.iterator();
        while(iterator.hasNext()) {
            QuotesAdapter tick = (QuotesAdapter)iterator.next();
            if (tick == null) {
                points.add(null);
            } else {
                points.add(new PointF(tick.getX(), tick.getY()));
            }
        }
    }

    public void splitSegments() {
        List segment = new ArrayList();
        Iterator i = points.iterator();
        while (i.hasNext()) {
            PointF point = (PointF)i.next();
            // A null point closes the current run. A run with fewer than two points is dropped
            // before a new run starts.
            if (point == null) {
                if (segment.size() > 1) {
                    segments.add(segment);
                }
                segment = new ArrayList();
            } else {
                segment.add(point);
            }
        }
        // Flushes the last run, since no trailing null closes it.
        if (segment.size() > 1) {
            segments.add(segment);
        }
        for (int j = 0; j < segments.size(); j++) {
            List seg = (List)segments.get(j);
            int total = seg.size();
            if (total > 1) {
                PointF first = (PointF)seg.get(0);
                int k = 1;
                while (k < total) {
                    PointF second = (PointF)seg.get(k);
                    // insert the zero crossing between two points of opposite sign
                    if (first.y > 0.0f && second.y < 0.0f ||
                            first.y < 0.0f && second.y > 0.0f) {

                        // Linear interpolation to y = 0. For first (0, 2) and second (3, -1), x =
                        // 0 + 3 * 2 / (1 + 2) = 2, which gives the point (2, 0).
                        float x = first.x + (second.x - first.x)
                                * (Math.abs(first.y) / (Math.abs(second.y) + Math.abs(first.y)));
                        PointF newPoint = new PointF(x, 0.0f);
                        seg.add(k, newPoint);
                        // Steps past the inserted point so that k indexes second again, and grows
                        // total to match the longer list. A y of exactly 0 never triggers an
                        // insertion because both sign tests are strict.
                        k++;
                        total++;
                    }
                    first = second;
                    k++;
                }
            }
        }

    }

    public List getSegments() {
        return segments;
    }
}
