/*
 * Requests a performance chart for an identifier typed into a text field and draws it in a
 * PerformanceChartView. Tapping the request button shows a loading label and passes the trimmed
 * text to PerfChartSubscription.requestData. That method sends a single-entry PerfRequest through
 * Control and keeps the returned label or data in the subscription's own fields. When the callback
 * arrives, or when a fragment binds to the subscription again, updateFragment pushes those fields
 * into applyChartData, where a non-empty label wins over data. onResumeGuarded creates the
 * subscription that requestChart later fetches with getSubscription.
 */
package atws.activity.debug;

import app.geometry.PathSplitter;
import app.logging.StringUtils;
import app.optionchain.ExchangesLoadCallback;
import app.optionchain.PerfRequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.chart.profit.PerformanceChartView;

import java.util.List;

import resources.StringResources;

import utils.CommonUtils2;

public class GardeNorChartTestFragment extends BaseFragment<GardeNorChartTestFragment.PerfChartSubscription> {

    /**
     * Set in createContentView and used by requestChart and applyChartData, so neither may run
     * before the view has been created.
     */
    public PerformanceChartView m_chartView;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.performance_details_chart_test, container, false);

        m_chartView = v.findViewById(R.id.performance_chart);

        v.findViewById(R.id.request_chart).setOnClickListener(view -> onRequestClick(view));

        return v;
    }

    private void onRequestClick(View view) {
        requestChart();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // The subscription is created here so that requestChart, which only calls getSubscription,
        // finds one when the button is tapped.
        getOrCreateSubscription();
    }

    @Override
    public PerfChartSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... optionalData) {
        return new PerfChartSubscription(key);
    }

    public final void requestChart() {
        View rootView = getRootView();
        // The text is trimmed, so input made only of spaces counts as empty and sends no request.
        String conidEx = ((EditText) rootView.findViewById(R.id.conidex)).getText().toString().trim();
        if (StringUtils.isNotEmpty(conidEx)) {
            m_chartView.setLabel(StringResources.getString(R.string.LOADING));
            getSubscription().requestData(conidEx);
        }
    }

    /**
     * Keeps the last label and data in its own fields, and onFragmentBind replays them, so a
     * fragment that binds later shows the state of the request that was started.
     */
    public static class PerfChartSubscription extends StateBoundSubscription {

        public List data;
        /**
         * A non-empty label takes priority over data in applyChartData. It holds the loading text
         * or an error message, and it is null once data has loaded.
         */
        public String label;

        public PerfChartSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
        }

        @Override
        public void onSubscribe() {
        }

        @Override
        public void onUnsubscribe() {
        }

        @Override
        public String getLogName() {
            return "IntSubscription";
        }

        public final void updateFragment(BaseFragmentHost host) {
            updateChart((GardeNorChartTestFragment) host, label, data);
        }

        @Override
        public void onFragmentBind(BaseFragmentHost host) {
            super.onFragmentBind(host);
            updateFragment(host);
        }

        public void requestData(String conid) {
            // Clears the previous result first, so a fragment that binds while the request is in
            // flight shows the loading label instead of the old chart.
            data = null;
            label = StringResources.getString(R.string.LOADING);

            // Exactly one pair is sent: the typed identifier with a count of 1.
            PerfRequest request = PerfRequest.forIdCounts(java.util.Collections.singletonList(new app.optionchain.IdCountPair(conid, 1)));
            control.Control.getInstance().requestPerfChart(request, new ExchangesLoadCallback() {

                @Override
                public void onError(String err) {
                    CommonUtils2.logError("performanceChartRequest error: " + err);
                    // The error text becomes the label, so applyChartData shows it and leaves the
                    // chart's current data alone.
                    label = err;
                    finishRequest();
                }

                @Override
                public void onLoaded(List arrivingOptions, String errorMessage) {
                    // Clearing the label makes applyChartData take the data branch.
                    label = null;
                    data = arrivingOptions;
                    finishRequest();
                }

                public final void finishRequest() {
                    // When getSavedState returns null, the result stays in the fields until
                    // onFragmentBind replays it.
                    BaseFragmentHost host = getSavedState();
                    if (host != null) {
                        updateFragment(host);
                    }
                }
            });
        }
    }

    public static void updateChart(GardeNorChartTestFragment f, String label, List data) {
        f.applyChartData(label, data);
    }

    /**
     * Shows the label when it is non-empty, and otherwise wraps non-null data in a PathSplitter
     * for the chart. With an empty label and null data, the view is left unchanged.
     */
    public final void applyChartData(String label, List data) {
        if (StringUtils.isNotEmpty(label)) {
            m_chartView.setLabel(label);
        } else if (data != null) {
            PathSplitter splitter = new PathSplitter(data);
            m_chartView.setChartData(splitter);

        }
    }

    @Override
    public String toString() {
        return "PDChart";
    }

    @Override
    public String getSubscriptionName() {
        return "GardeNorChartTestFragment";
    }
}
