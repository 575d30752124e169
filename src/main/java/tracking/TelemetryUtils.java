package tracking;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import atws.app.R;

/**
 * Names for the telemetry: of a screen (its class), of the views on the path to a touched view
 * and of an exception.
 */
public final class TelemetryUtils {

    private TelemetryUtils() {
    }

    /** The name of a screen or other source: its class name. */
    public static String getName(Object source) {
        return source == null ? null : source.getClass().getSimpleName();
    }

    /**
     * The names of the views from the window root to the view under the touch, each the view's
     * telemetry tag or its id name (views with neither are skipped); the telemetry tags also go to
     * features.
     */
    public static List<String> getTouchPath(Activity activity, Window window, MotionEvent event, List features) {
        View root = window != null ? window.getDecorView() : activity.getWindow().getDecorView();
        View touched = findViewAt(root, (int) event.getRawX(), (int) event.getRawY());
        return touched != null ? getViewPath(activity, root, touched, features) : new ArrayList<>();
    }

    /** The names of the views from root (the window root when null) down to the view. */
    @SuppressWarnings("unchecked")
    public static List<String> getViewPath(Activity activity, View root, View view, List features) {
        View top = root != null ? root : activity.getWindow().getDecorView();
        List<String> path = new ArrayList<>();
        View v = view;
        while (v != null) {
            Object tag = v.getTag(R.id.telemetry_name);
            if (tag != null) {
                path.add(tag.toString());
                if (features != null) {
                    features.add(tag.toString());
                }
            } else if (v.getId() != View.NO_ID && v.getResources() != null) {
                try {
                    path.add(v.getResources().getResourceEntryName(v.getId()));
                } catch (android.content.res.Resources.NotFoundException e) {
                    // a view id made at run time has no name
                }
            }
            if (v == top || !(v.getParent() instanceof View)) {
                break;
            }
            v = (View) v.getParent();
        }
        Collections.reverse(path);
        return path;
    }

    /** The deepest visible view at the screen point. */
    private static View findViewAt(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        Rect r = new Rect();
        if (!view.getGlobalVisibleRect(r) || !r.contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findViewAt(g.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view;
    }

    /** The exception and its message with the first frames of its trace. */
    public static String getShortStackTrace(Exception exception) {
        StringBuilder sb = new StringBuilder(exception.toString());
        StackTraceElement[] trace = exception.getStackTrace();
        for (int i = 0; i < trace.length && i < 5; i++) {
            sb.append("\n at ").append(trace[i]);
        }
        return sb.toString();
    }
}
