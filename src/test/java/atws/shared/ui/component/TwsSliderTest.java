/*
 * Drives TwsSlider with made-up touch sequences: a down near the left edge, a move to the right
 * edge, then either a cancel or an up. A counter in the submit listener records completions. The
 * cancelled gesture must leave it at 0, and the released one must raise it to exactly 1.
 */
package atws.shared.ui.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwsSliderTest {

    /** A slide to the end that the system cancels sends nothing; the same slide released sends once. */
    @Test
    public void cancelledSlideDoesNotSubmit() {
        TwsSlider slider = new TwsSlider(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // Measuring and laying out at 600 by 100 gives the slider a real width, so the move to x =
        // 600 reaches its far end.
        slider.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 600, 100);
        // This is a one-element array so the anonymous listener can increment a counter that the
        // method captures.
        int[] completed = new int[1];
        slider.setOnSubmitListener(new TwsSlider.SubmitListener() {
            @Override public void onSliderCompleted(View v) { completed[0]++; }
            @Override public void onSliderTapped(View v) { }
        });

        slide(slider, MotionEvent.ACTION_CANCEL);
        assertEquals("completions after a cancelled slide", 0, completed[0]);
        slide(slider, MotionEvent.ACTION_UP);
        assertEquals("completions after a released slide", 1, completed[0]);
    }

    private static void slide(TwsSlider slider, int endAction) {
        long t = SystemClock.uptimeMillis();
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 600, 50, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t + 100, endAction, 600, 50, 0));
        // Two seconds of main-looper time let any posted animation or delayed submit finish before
        // the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
