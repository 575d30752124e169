/*
 * Gathers the attribute sets of the custom views under one class name by extending R.styleable. A
 * view passes one of the int array sets to obtainStyledAttributes and then reads each value from
 * the returned TypedArray by an int index that belongs to that same set. The constants below are
 * extra names for such sets and indices.
 */
package app.resources;

import atws.app.R;

/**
 * Attribute sets of the app's custom views: StyleableAttrs.NewButton is R.styleable.NewButton and
 * StyleableAttrs.NewButton_fillColor its index. Entries whose names do not follow the
 * set_attribute form point at their R.styleable index below.
 */
public class StyleableAttrs extends R.styleable {
    /**
     * This is an int array of attribute ids. It is the same array object as
     * R.styleable.SolidAndDottedLine, so any change to it shows through both names.
     */
    public static final int[] SolidAndDottedLine_Attrs = R.styleable.SolidAndDottedLine;

    /**
     * This index and each one below is valid only in a TypedArray obtained with the set named in
     * its R.styleable prefix.
     */
    public static final int whiteLabeledLogoViewHideIcon = R.styleable.whiteLabeledLogoView_whiteLabeledLogoViewHideIcon;

    public static final int valueFormatType = R.styleable.valueFormatAttrs_valueFormatType;

    public static final int TEXT_APPEARANCE = R.styleable.ADJUSTABLE_TEXT_VIEW_android_textAppearance;
    public static final int MIN_TEXT_SIZE = R.styleable.ADJUSTABLE_TEXT_VIEW_MIN_TEXT_SIZE;
    public static final int USE_BACKGROUND = R.styleable.ADJUSTABLE_TEXT_VIEW_USE_BACKGROUND;
    public static final int ALL_CAPS = R.styleable.ADJUSTABLE_TEXT_VIEW_android_textAllCaps;
    /**
     * This index belongs to TEXT_APPEARANCE_ATTRS, not ADJUSTABLE_TEXT_VIEW. It has to be read
     * from a TypedArray obtained with that set, unlike ALL_CAPS above.
     */
    public static final int TEXT_APPEARANCE_ALL_CAPS = R.styleable.TEXT_APPEARANCE_ATTRS_android_textAllCaps;

    public static final int sparklineChartUpColor = R.styleable.sparklineChart_sparklineChartUpColor;
    public static final int sparklineChartDownColor = R.styleable.sparklineChart_sparklineChartDownColor;
    public static final int sparklineChartHaltedColor = R.styleable.sparklineChart_sparklineChartHaltedColor;
    public static final int sparklineChartGridColor = R.styleable.sparklineChart_sparklineChartGridColor;
    public static final int sparklineChartDarkGridColor = R.styleable.sparklineChart_sparklineChartDarkGridColor;
    public static final int sparklineChartStrokeWidth = R.styleable.sparklineChart_sparklineChartStrokeWidth;
    public static final int sparklineChartDotSize = R.styleable.sparklineChart_sparklineChartDotSize;

    /**
     * These are indices into the impactLegsView set.
     */
    public static final int drawConnector = R.styleable.impactLegsView_drawConnector;
    public static final int showSideLabels = R.styleable.impactLegsView_showSideLabels;
    public static final int showPrices = R.styleable.impactLegsView_showPrices;
    public static final int rowLayout = R.styleable.impactLegsView_rowLayout;
}
