/*
 * Draws a donut chart for a PieRow: each position becomes a ring segment, and the centre shows the
 * row's selected id with a caption below it. onMeasure derives the outer square and the inner hole
 * from the view size, and onDraw relies on both. Each RowData's count is used as the slice colour,
 * its price as the start angle and its weight as the end angle. Text sizes are refitted to the
 * hole on every draw, changing the single shared Paint.
 */
package atws.shared.activity.partitions;

import localization.ResourceStrings;

import app.resources.StringIds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.chart.ChartTextStyle;

import java.util.ArrayList;
import java.util.List;

import app.partition.portfolio.PieRow;
import app.partition.portfolio.RowData;

public class PieView extends View {

    public Paint paint;
    public PieRow pieRow;

    public RectF outerRect = new RectF();
    public RectF innerRect = new RectF();

    public int heightPx;
    public int widthPx;
    public float ringWidth; // width of the "Donut"
    /**
     * Caption drawn under the centre value, loaded from a string resource in init.
     */
    public String emptyText;

    public Rect textBounds = new Rect();

    public Path path = new Path();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        drawSlices(canvas);
        drawLabels(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setWidth(width);
        setHeight(height);

        if (heightPx < widthPx) {
            outerRect.set(10, 10, heightPx * .9f, heightPx * .9f);
        } else {
            outerRect.set(10, 10, widthPx * .9f, widthPx * .9f);
        }
        ringWidth = outerRect.width() * 0.166f;
        innerRect.set(outerRect);
        innerRect.inset(ringWidth, ringWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each slice is a closed band: the outer arc runs forward from the start angle to the end
     * angle and the inner arc runs back, in degrees clockwise from three o'clock as Path.arcTo
     * uses them. Example: price 0 and weight 90 fill the first quarter.
     */
    public void drawSlices(Canvas canvas) {

        for (RowData slice : (List<RowData>) pieRow.getPositions()) {
            paint.setColor(slice.getCount());
            float weight = slice.getPrice();
            float nw = slice.getWeight();
            float ww = nw - weight;

            path.reset();
            path.arcTo(outerRect, weight, ww, false);
            path.arcTo(innerRect, weight + ww, -ww, false);
            path.close();

            canvas.drawPath(path, paint);
        }
    }

    /**
     * The id may grow to 1.4 times the hole's radius and the caption to 1.2 times. A caption that
     * doesn't fit even at size 8, which leaves 7.9, has its second half replaced by an ellipsis
     * and is fitted again. The caption sits below centre by 1.4 times the id's height, measured at
     * the caption's size.
     */
    public void drawLabels(Canvas canvas) {

        paint.setColor(pieRow.getChartData().getBorderColor());
        fitTextSize(((outerRect.width() / 2) - ringWidth) * 1.4f, pieRow.getSelectedId());

        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(pieRow.getSelectedId(), outerRect.centerX(), outerRect.centerY(), paint);

        float maxWidth = ((outerRect.width() / 2) - ringWidth) * 1.2f;
        String caption = emptyText;
        fitTextSize(maxWidth, caption);
        if (paint.getTextSize() < 8.0f) {
            caption = caption.replace(caption.substring((caption.length() / 2)), "...");
            fitTextSize(maxWidth, caption);
        }
        int emptyTextHeight = measureTextHeight(pieRow.getSelectedId());

        paint.setColor(pieRow.getChartData().getHighlightColor());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(caption, outerRect.centerX(), outerRect.centerY() + (emptyTextHeight * 1.4f), paint);

    }

    /**
     * Uses the paint's current text size, so the result depends on the last fitTextSize call.
     */
    public final int measureTextHeight(String text) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        return textBounds.height();
    }

    /**
     * Only in the layout editor preview, sample slices with colours but no angles and a sample
     * centre value are filled in; at runtime pieRow stays unset until setPieRow is called.
     */
    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            List<RowData> positions = new ArrayList<RowData>();
            RowData slice = new RowData();
            slice.setDescription("My Investments");
            slice.setExchange("33%");
            slice.setCount(Color.BLUE);
            positions.add(slice);
            slice = new RowData();
            slice.setDescription("The Motley Fool");
            slice.setExchange("33%");
            slice.setCount(Color.MAGENTA);
            positions.add(slice);
            slice = new RowData();
            slice.setDescription("Greenwich Capital");
            slice.setExchange("34%");
            slice.setCount(Color.YELLOW);
            positions.add(slice);

            pieRow = new PieRow("1", null);

            pieRow.setPositions(positions);
            pieRow.setSelectedId("$896K");
            pieRow.setChartData(ChartTextStyle.lightStyle);
            setPieRow(pieRow);
        }
        init();
    }

    /**
     * setWillNotDraw(false) ensures onDraw is called for this view.
     */
    public final void init() {

        paint = new Paint();

        this.setWillNotDraw(false);
        emptyText = ResourceStrings.getString(StringIds.pieCenterLabel);
    }

    public void setPieRow(PieRow pieRow) {
        this.pieRow = pieRow;
    }

    // Picks the largest text size, starting from 8, at which the text still fits into maxWidth.
    public final void fitTextSize(float maxWidth, String text) {
        float size = 8.0f;
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float newSize = size;
        while (textBounds.width() <= maxWidth) {
            newSize += 0.1f;
            paint.setTextSize(newSize);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        }
        paint.setTextSize(newSize - 0.1f);
    }

    public void setHeight(int heightPx) {
        this.heightPx = heightPx;
    }

    public void setWidth(int widthPx) {
        this.widthPx = widthPx;
    }
}
