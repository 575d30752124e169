package atws.shared.chart;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Takes the place of the chart when there is nothing to draw: the chart title, the message
 * (progress or error) and, when the chart can be asked for other bar sizes, one button per bar
 * size so the user can try another.
 */
public class ChartFooterView extends LinearLayout {

    public final TextView titleView;
    public final TextView messageView;
    public final LinearLayout barSizeRow;
    public ChartTraderActions actions;
    public ChartLookAndFeel lookAndFeel = ChartLookAndFeel.DEFAULT;

    public ChartFooterView(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding, 0, padding);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        barSizeRow = new LinearLayout(activity);
        barSizeRow.setOrientation(HORIZONTAL);
        scroll.addView(barSizeRow);
        addView(scroll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        applyColors();
    }

    public void setActions(ChartTraderActions actions) {
        this.actions = actions;
    }

    public void setLookAndFeel(ChartLookAndFeel lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
        applyColors();
    }

    /**
     * Shows the message in the area the chart would take (width x height), under the title. The
     * values are the bar sizes the chart can be asked for; a tap asks for that size.
     */
    public void showError(String errorText, int width, int height, List values, String title) {
        titleView.setText(title);
        titleView.setVisibility(title != null && title.length() > 0 ? VISIBLE : GONE);
        messageView.setText(errorText);

        barSizeRow.removeAllViews();
        if (values != null) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            for (Object value : values) {
                final String barSize = String.valueOf(value);
                TextView button = new TextView(getContext());
                button.setText(ChartUtils.translateBarSize(barSize));
                button.setTextColor(lookAndFeel.foregroundColor());
                button.setPadding(padding, padding, padding, padding);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actions != null) {
                            actions.onBarSizeSelected(barSize);
                        }
                    }
                });
                barSizeRow.addView(button);
            }
        }
        barSizeRow.setVisibility(barSizeRow.getChildCount() > 0 ? VISIBLE : GONE);

        setMinimumWidth(width);
        setMinimumHeight(height);
        requestLayout();
    }

    private void applyColors() {
        setBackgroundColor(lookAndFeel.backgroundColor());
        titleView.setTextColor(lookAndFeel.foregroundColor());
        messageView.setTextColor(lookAndFeel.getAxisLabelColor());
    }
}
