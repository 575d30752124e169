package atws.shared.chart;

import android.view.MotionEvent;

import app.contracts.ComboContract;
import app.studies.ChartData;

public interface ChartTraderListener {

    ChartLookAndFeel getLookAndFeel();

    void onChartPainted(ChartData chartData, ChartPaintResult chartPaintResult);

    boolean isContractSupported(ComboContract comboContract);

    int getBottomInset();

    int getTopInset();

    void showMessage(String message, ChartData chartData);

    void onLineTouched(ChartTraderLine line, MotionEvent ev);
}
