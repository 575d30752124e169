/*
 * Drives a linear animation over one ping interval that fills a progress bar to 1000 and blends
 * the top and bottom background colors toward a shared end color and the market data text colors
 * from their start to end colors. While it runs the left and right panels are hidden; when it ends
 * they reappear, running is cleared and any pending action is posted to the main thread.
 * startForRecord either finishes at once for a stale record or calls startWithDelay, which shifts
 * the start back by the time since the last data so the bar reflects the data's age.
 */
package atws.shared.ui.component;

import app.resources.ColorIds;
import app.resources.ViewIds;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import atws.shared.activity.orders.OrderSubscriptionLogic;
import atws.shared.ui.AnimationEndListener;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;

/**
 *  Composite animation of progress bar updating market data elements with the progress.
 */
public class ProgressBarAnimation extends Animation {

    public final ProgressBar progressBar;
    public final View rightPanel;
    public final View leftPanel;
    /**
     * Set when an animation is started and cleared in onAnimationEnd.
     */
    public boolean running;
    /**
     * Runnable to post once the current run ends; replaced by each startWithDelay call.
     */
    public Runnable pendingAction;
    /**
     * Last interpolated time, 0 to 1, used to estimate how far a running animation has got.
     */
    public float progress;
    public final int colorStartA;
    public final int colorStartB;
    public final int colorEndA;
    public final int colorEndB;
    public final int topStartColor;
    public final int bottomStartColor;
    public final int endColor;
    public final View topView;
    public final View bottomView;
    public final TextView bidText;
    public final TextView askText;
    public final TextView lastText;
    public final TextView sizeText;
    public final TextView changeText;
    public final TextView bidSizeText;
    public final TextView askSizeText;
    public final TextView volumeText;
    public final TextView noteText;
    public final TextView statusText;

    public ProgressBarAnimation(View root,
                                int topViewId, int bottomViewId,
                                int bidTextId, int askTextId, int lastTextId, int sizeTextId, int changeTextId, int bidSizeTextId, int askSizeTextId,
                                int volumeTextId, int noteTextId, int statusTextId) {
        progressBar = (ProgressBar) root.findViewById(ViewIds.progressBar);
        rightPanel = root.findViewById(ViewIds.rightPanel);
        leftPanel = root.findViewById(ViewIds.leftPanel);

        this.colorStartA = BaseUIUtil.getThemeColorForView(root, ColorIds.textStartColorA);
        this.colorStartB = BaseUIUtil.getThemeColorForView(root, ColorIds.textStartColorB);
        this.colorEndA = BaseUIUtil.getThemeColorForView(root, ColorIds.textEndColorA);
        this.colorEndB = BaseUIUtil.getThemeColorForView(root, ColorIds.textEndColorB);
        this.topStartColor = BaseUIUtil.getThemeColorForView(root, ColorIds.topBackgroundColor);
        this.bottomStartColor = BaseUIUtil.getThemeColorForView(root, ColorIds.bottomBackgroundColor);
        this.endColor = BaseUIUtil.getThemeColorForView(root, ColorIds.backgroundEndColor);
        this.topView = root.findViewById(topViewId);
        this.bottomView = root.findViewById(bottomViewId);
        this.bidText = (TextView) root.findViewById(bidTextId);
        this.askText = (TextView) root.findViewById(askTextId);
        this.lastText = (TextView) root.findViewById(lastTextId);
        this.sizeText = (TextView) root.findViewById(sizeTextId);
        this.changeText = (TextView) root.findViewById(changeTextId);
        this.bidSizeText = (TextView) root.findViewById(bidSizeTextId);
        this.askSizeText = (TextView) root.findViewById(askSizeTextId);
        this.volumeText = (TextView) root.findViewById(volumeTextId);
        this.noteText = (TextView) root.findViewById(noteTextId);
        this.statusText = (TextView) root.findViewById(statusTextId);

        // The max of 1000 matches the scale used in applyTransformation and finish.
        progressBar.setMax(1000);
        setDuration(Control.getInstance().getPingIntervalMs());
        setInterpolator(new LinearInterpolator());
        setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                rightPanel.setVisibility(View.INVISIBLE);
                leftPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rightPanel.setVisibility(View.VISIBLE);
                leftPanel.setVisibility(View.VISIBLE);
                running = false;
                // The field is cleared before posting so a start made by the posted action sets
                // its own pending action instead of re-running this one.
                if (pendingAction != null) {
                    Runnable next = pendingAction;
                    pendingAction = null;
                    new Handler(Looper.getMainLooper()).post(next);
                }
            }
        });
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        this.progressBar.setProgress((int) (1000 * interpolatedTime));
        this.progress = interpolatedTime;
        if (this.topView != null) {
            int topColor = ColorUtils.blendARGB(this.topStartColor, this.endColor, interpolatedTime);
            this.topView.setBackgroundColor(topColor);
        }

        if (this.bottomView != null) {
            int bottomColor = ColorUtils.blendARGB(this.bottomStartColor, this.endColor, interpolatedTime);
            this.bottomView.setBackgroundColor(bottomColor);
        }
        // Price and size colors pair start color A or B with end color A or B; for example
        // priceBColor goes from colorStartB to colorEndA.
        int priceAColor = ColorUtils.blendARGB(this.colorStartA, this.colorEndA, interpolatedTime);
        int priceBColor = ColorUtils.blendARGB(this.colorStartB, this.colorEndA, interpolatedTime);
        int sizeAColor = ColorUtils.blendARGB(this.colorStartA, this.colorEndB, interpolatedTime);
        int sizeBColor = ColorUtils.blendARGB(this.colorStartB, this.colorEndB, interpolatedTime);

        // Text views whose ids were not found are null and are skipped in setTextColors.
        setTextColors(priceAColor, this.bidText, this.askText, this.lastText, this.changeText);
        setTextColors(sizeAColor, this.sizeText);
        setTextColors(priceBColor, this.bidSizeText, this.askSizeText, this.volumeText, this.statusText);
        setTextColors(sizeBColor, this.noteText);
    }

    public void finish() {
        progressBar.setProgress(1000);
        // The transformation argument is not read, so null is passed just to apply the final
        // colors.
        applyTransformation(1f, null);
    }

    public boolean isRunning() {
        return running;
    }

    public void startWithDelay(long sinceLastData, Runnable toRun) {
        pendingAction = toRun;
        long onScreenPast = Control.getInstance().getPingIntervalMs();
        // Data older than a full interval gets no delay and a fresh full run; otherwise the
        // elapsed time is skipped.
        long delay = sinceLastData > onScreenPast ? 0 : sinceLastData;
        if (running) {
            // A running animation is left alone if its position is within one second of the data
            // age; e.g. progress 0.5 of 5000 ms is 2500 ms, so an age of 3000 ms differs by 500 ms
            // and causes no restart.
            long diff = Math.abs(sinceLastData - (long) (this.progress * getDuration()));
            if (diff < 1000) {
                return;
            }
            progress = 0;
            // The pending action is cleared before cancel so the end callback cancel fires does
            // not post the old action; the new one is set afterwards.
            pendingAction = null;
            progressBar.clearAnimation();
            cancel();
            pendingAction = toRun;
        }

        // With a 5000 ms interval and 3000 ms of data age the start offset is -3000, so the bar
        // starts 60% full; if less than 500 ms would remain nothing is started.
        if ((onScreenPast - delay) >= 500) {
            setStartOffset(-delay);
            running = true;
            progressBar.startAnimation(this);
        }
    }

    public final void setTextColors(int color, TextView... textViews) {
        for (TextView tv : textViews) {
            if (tv != null) {
                tv.setTextColor(color);
            }
        }
    }

    public boolean startForRecord(Record record, Runnable runnable) {
        // Returns true for a stale record, which gets the final state at once and whose runnable
        // is not started here.
        boolean racedOut = OrderSubscriptionLogic.isRecordStale(record);
        long sinceLast = record.elapsedSinceSnapshot();
        if (!racedOut) {
            startWithDelay(sinceLast, runnable);
        } else {
            finish();
        }
        return racedOut;
    }
}
