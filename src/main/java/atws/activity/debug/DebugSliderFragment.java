/*
 * Shows three sparkline charts filled with 32-point mock series, to exercise chart rendering. The
 * series are a rising series with extended expiry, a sine wave, and a falling series with halted
 * turned off. No live data is used, so the subscription is the empty one.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.chart.sparkline.SparklineChartData;
import atws.shared.chart.sparkline.SparklineChartView;

public class DebugSliderFragment extends BaseFragment<BaseSubscription>
{

    public DebugSliderFragment()
    {
        super();
    }

    /**
     * Fragment entry point.
     */
    @Override
    public void onCreateGuarded2( Bundle savedInstanceState )
    {

    }

    /**
     * Inflates fragment view and initializes its controls.
     */
    @Override
    public View createContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate(R.layout.slider_test, container, false);

        SparklineChartView sparkView1 = view.findViewById(R.id.spark1);
        SparklineChartData.Factory sparkDataFactory = SparklineChartData.FACTORY;

        // The rising mock series is passed through extendExpiry before being drawn.
        sparkView1.setChartData(sparkDataFactory.extendExpiry(sparkDataFactory.generateUpMock(32)));

        SparklineChartView sparkView2 = view.findViewById(R.id.spark2);
        sparkView2.setChartData(sparkDataFactory.generateSineMock(32));

        SparklineChartView sparkView3 = view.findViewById(R.id.spark3);
        sparkView3.setChartData(sparkDataFactory.generateDownMock(32));
        // Only the third chart sets the halted state, explicitly turning it off.
        sparkView3.setHalted(false);

        return view;
    }

    @Override
    public String toString()
    {
        return "Histograms Slider";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        // The charts draw fixed mock data, so no subscription is needed.
        return BaseSubscription.EMPTY;
    }

    @Override
    public String getSubscriptionName() {
        return "DebugSliderFragment";
    }
}
