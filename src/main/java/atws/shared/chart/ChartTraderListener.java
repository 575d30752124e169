package atws.shared.chart;

import android.view.MotionEvent;

import app.contracts.ComboContract;
import app.studies.ChartData;

public interface ChartTraderListener {

    ChartLookAndFeel getLookAndFeel();

    void onBitmapReady2(ChartData chartData, ChartPaintResult chartPaintResult);

    boolean isDestroyed(ComboContract comboContract);

    int getPaintHeight();

    int getPaintWidth();

    void showProgress(String message, ChartData chartData);

    void onTraderLineTouch(ChartTraderLine line, MotionEvent ev);
}
