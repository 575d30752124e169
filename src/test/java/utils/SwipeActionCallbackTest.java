/*
 * Lays out a RecyclerView of three rows and attaches a SwipeActionCallback whose listener allows
 * only start swipes, then detaches it at once. A touch on the first row, followed by five seconds
 * of main-looper time, must not call the highlight lambda given to attachToRecyclerView.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeActionCallbackTest {

    /** Once detached, touching the list no longer re-arms the swipe hint, so no row is animated. */
    @Test
    public void detachedHintStaysOffAfterTouch() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // The adapter has three fixed-height TextView rows and binds nothing. The rows only need
        // to exist and be hit by the touch.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out at 1000 by 1000 places the three 100-pixel rows, so a touch at
        // y = 50 lands on the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        // With canSwipeStart true and canSwipeEnd false, each row can be swiped one way. A hint
        // would therefore have a row to animate if the callback were still listening.
        SwipeActionCallback callback = new SwipeActionCallback(new SwipeActionCallback.SwipeListener() {
            public boolean canSwipeEnd(int position) { return false; }
            public boolean canSwipeStart(int position) { return true; }
            public boolean isDraggable(int position) { return false; }
            public boolean onItemMove(int fromPos, int toPos) { return false; }
            public void onSwipeEnd(int position) { }
            public void onSwipeStart(int position) { }
        }, null);
        // This counts calls of the first lambda passed to attachToRecyclerView; the second lambda
        // does nothing. Both return Unit.INSTANCE because Kotlin function types expect Unit.
        int[] highlighted = {0};
        callback.attachToRecyclerView(list, () -> { highlighted[0]++; return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        callback.detachFromRecyclerView(list);

        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500f, 50f, 0));
        // Five seconds of main-looper time covers any delayed hint posted around the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(0, highlighted[0]);
    }
}
