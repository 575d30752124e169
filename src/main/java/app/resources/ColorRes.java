/*
 * Gathers resource ids under one class name. By extending R.integer it exposes every integer
 * resource id as a static field of ColorRes, and because only R.integer fields are inherited, any
 * id of another resource type has to be copied in by hand as one of the constants below. Each
 * constant holds only an id, and the value itself is read from the resources where it is used.
 */
package app.resources;

import atws.app.R;

/**
 * Column widths, weights and limits are integer resources (ColorRes.greekWidth is
 * R.integer.greekWidth); the column colours, view tag keys, widths in dp and the row highlight
 * attribute below point at their own resource types.
 */
public class ColorRes extends R.integer {
    /**
     * These are colour resource ids. Each constant keeps the name of its R.color entry, so
     * ColorRes.data_green and R.color.data_green are the same id.
     */
    public static final int chartAlpha = R.color.chartAlpha;
    public static final int data_green = R.color.data_green;
    public static final int data_red = R.color.data_red;
    public static final int default_column = R.color.default_column;
    public static final int default_summary_column = R.color.default_summary_column;
    public static final int fill_qty_column = R.color.fill_qty_column;
    public static final int market_value_column = R.color.market_value_column;
    public static final int market_value_summary_column = R.color.market_value_summary_column;
    public static final int position_column = R.color.position_column;
    public static final int position_summary_column = R.color.position_summary_column;
    public static final int realized_pnl_column = R.color.realized_pnl_column;
    public static final int realized_pnl_summary_column = R.color.realized_pnl_summary_column;
    public static final int time_value_pct = R.color.time_value_pct;
    public static final int time_value_percent_column = R.color.time_value_percent_column;
    public static final int unrealized_pnl_percent_column = R.color.unrealized_pnl_percent_column;
    public static final int unrealized_pnl_percent_summary_column = R.color.unrealized_pnl_percent_summary_column;
    public static final int volume_column = R.color.volume_column;
    public static final int volume_summary_column = R.color.volume_summary_column;

    public static final int footerViewTag = R.id.footerViewTag;
    public static final int shrinked_width_tag = R.id.shrinked_width_tag;
    public static final int telemetry_name = R.id.telemetry_name;

    /**
     * These are dimension ids. Reading one through Resources.getDimensionPixelSize gives pixels
     * scaled for the screen density.
     */
    public static final int last_column_width = R.dimen.last_column_width;
    public static final int position_last_column_width = R.dimen.position_last_column_width;

    /**
     * This is a theme attribute id, not a colour. It has to be resolved against the current theme
     * to get the colour.
     */
    public static final int rowHighlightColor = R.attr.rowHighlightColor;
}
