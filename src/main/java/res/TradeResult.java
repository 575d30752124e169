/*
 * Gathers the generated attribute arrays of the success view and the visualizer view, each with
 * the index of every attribute in it, so callers read them as fields of one class.
 */
package res;

import atws.app.R;

/**
 * Attribute sets of the capture success view and the capture visualizer, with their indexes.
 */
public final class TradeResult {
    public static final int[] successViewStyleable = R.styleable.SuccessView;
    /**
     * Each index is a position only in its own array: the next seven in successViewStyleable, the
     * last two in VisualizerViewStyleable.
     */
    public static final int animation = R.styleable.SuccessView_android_animation;
    public static final int drawable = R.styleable.SuccessView_android_drawable;
    public static final int text = R.styleable.SuccessView_android_text;
    public static final int textAppearance = R.styleable.SuccessView_android_textAppearance;
    public static final int drawablePadding = R.styleable.SuccessView_android_drawablePadding;
    public static final int vibrate = R.styleable.SuccessView_vibrate;
    public static final int soundUri = R.styleable.SuccessView_soundUri;

    public static final int[] VisualizerViewStyleable = R.styleable.VisualizerView;
    public static final int circleColor = R.styleable.VisualizerView_circleColor;
    public static final int forceVisualization = R.styleable.VisualizerView_forceVisualization;

    private TradeResult() {
    }
}
