/*
 * Shows an option's performance details: probability of profit, max loss, break-even prices, max
 * return and a profit chart. The fragment gets a record and a size from saved state or from its
 * arguments. Its subscription is keyed by both, and on subscribe it sends two independent
 * requests, one for the basic figures and one for the chart, each reused for five minutes while
 * the size stays the same. Results are stored in subscription fields and re-applied to the
 * fragment on the UI thread through refreshFragment and applyToFragment, so a rebound fragment
 * shows them again. selectRecord and setIndex swap the record or size and resubscribe.
 */
package atws.impact.options.details;

import app.contracts.SecurityType;
import app.geometry.PathSplitter;
import localization.ResourceStrings;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.optionchain.ExchangesLoadCallback;
import app.optionchain.GardeNorData;
import app.optionchain.PerfRequest;
import app.optionchain.StrikeLoadCallback;
import app.xml.tags.AlertFieldIds;
import app.logging.StringUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.profit.PerformanceChartView;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;
import atws.shared.util.OrderDisplayUtil;

import control.Control;
import control.ContractProvider;
import control.Record;

import java.util.List;
import java.util.concurrent.TimeUnit;

import utils.CommonUtils2;

/**
 * IMPACT: Displays performance details for the option chain screen
 * (profit probability, max loss, break-even prices, max return, performance chart)
 */
public class ImpactOptPerfDetailFragment extends BaseFragment<ImpactOptPerfDetailFragment.PerfDetailSubscription> {
    public ImageView infoSign;
    public TextView profitProbDescription,
            maxLossValue,
            breakEvenValue,
            maxReturnValue,
            profitProbDescription2,
            profitProbDescription3,
            profitProbTitle;
    public PerformanceChartView performanceChart;
    /**
     * Kept in step with the subscription's copies by setRecordAndSize and setIndex; m_size is
     * boxed so that null means it has not yet been read from the arguments.
     */
    public Record m_record;
    public Integer m_size;

    /**
     * Holds the record listener, request bookkeeping and results across fragment rebinds, so a new
     * fragment instance can show stored data without a new request inside the five-minute window.
     */
    public static class PerfDetailSubscription extends StateBoundSubscription {
        public Record m_record;
        public int m_size;

        public GardeNorData m_details;
        public List m_chartList;
        public String m_chartLabel;
        public String m_statusText;

        /**
         * The id is kept so a newer request can cancel the pending one, and the request is kept so
         * its size can be compared; the time stays 0 until the first successful load.
         */
        public String m_basicRequestId;
        public PerfRequest m_basicRequest;
        public long m_basicDataTime;

        /**
         * Same bookkeeping for the chart request; m_chartTime stays 0 until a chart loads.
         */
        public String m_chartRequestId;
        public PerfRequest m_chartRequest;
        public long m_chartTime;

        public PerfDetailSubscription(BaseSubscription.SubscriptionKey subsKey, Record record, int size) {
            super(subsKey);
            m_record = record;
            m_size = size;
        }

        @Override
        public void onFragmentBind(BaseFragmentHost fragment) {
            super.onFragmentBind(fragment);
            bindFragment(fragment);
        }

        /**
         * Posts applyToFragment to the UI thread, so views are touched there whichever thread
         * calls refreshFragment.
         */
        public void bindFragment(BaseFragmentHost fragmentHost) {
            final ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment) fragmentHost;
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyToFragment(fragment);
                }
            });
        }

        @Override
        public void onSubscribe() {
            // Without a record nothing is subscribed or requested, and the views keep their empty
            // state.
            if (m_record == null) {
                CommonUtils2.logError("ImpactOptPerfDetailFragment: no record to subscribe");
                return;
            }

            // sendRecordsUpdate is called only when subscribe reports true.
            if (m_record.subscribe(recordListener, true)) {
                Control.getInstance().sendRecordsUpdate(m_record);
            }

            String conidExch = m_record.getCategory();
            long now = System.currentTimeMillis();
            // cached data is requested again after 5 minutes or when the size has changed
            if (now - m_basicDataTime > TimeUnit.MINUTES.toMillis(5) || !StringUtils.isSameValue(m_size, AlertFieldIds.SIZE.extract(m_basicRequest))) {
                // A still-pending earlier request is cancelled before its replacement is sent.
                if (StringUtils.isNotEmpty(m_basicRequestId)) {
                    Control.getInstance().cancelRequest(m_basicRequestId);
                }
                m_basicRequest = PerfRequest.createBasicDataRequest(conidExch, m_size);

                m_basicRequestId = Control.getInstance().requestGardeNor(m_basicRequest, new StrikeLoadCallback() {
                    @Override
                    public void onLoaded(final GardeNorData data) {
                        // The timestamp is set only on success, so after an error the next
                        // subscribe tries again while m_details keeps its previous value.
                        m_basicDataTime = System.currentTimeMillis();
                        m_details = data;
                        refreshFragment();
                    }

                    @Override
                    public void onError(final String errMsg) {
                        CommonUtils2.logError("Option chain performance details basic data request failed, reason=" + errMsg);
                    }
                });
            }

            if (now - m_chartTime > TimeUnit.MINUTES.toMillis(5) || !StringUtils.isSameValue(m_size, AlertFieldIds.SIZE.extract(m_chartRequest))) {
                if (StringUtils.isNotEmpty(m_chartRequestId)) {
                    Control.getInstance().cancelRequest(m_chartRequestId);
                }
                // Clearing the list and setting the loading text makes showPerformance show the
                // loading label until a callback arrives.
                m_chartList = null;
                m_statusText = ResourceStrings.getString(R.string.LOADING);
                PerfRequest perChartParam = PerfRequest.createChartRequest(conidExch, m_size);
                m_chartRequest = perChartParam;
                m_chartRequestId = Control.getInstance().requestPerfChart(perChartParam, new ExchangesLoadCallback() {
                    @Override
                    public void onError(final String errMsg) {
                        CommonUtils2.logError("performanceChartRequest error: " + errMsg);
                        // The error text becomes the status, which showPerformance shows as the
                        // chart label; m_chartTime is left unchanged, so the next subscribe
                        // retries.
                        m_statusText = errMsg;
                        refreshFragment();
                    }

                    @Override
                    public void onLoaded(List pathList, String label) {
                        m_chartTime = System.currentTimeMillis();
                        m_statusText = null;
                        m_chartList = pathList;
                        m_chartLabel = label;
                        refreshFragment();
                    }
                });
            }

            // Pushes the current state at once: the loading label, or stored results when both
            // requests were skipped.
            refreshFragment();
        }

        @Override
        public void onUnsubscribe() {
            if (m_record != null) {
                m_record.unsubscribe(recordListener, true);
            }
        }

        public final void refreshFragment() {
            BaseFragmentHost fragment = getFragment();
            if (fragment != null) {
                bindFragment(fragment);
            }
        }

        /**
         * On each record change it redraws only the detail figures from the last basic data, and
         * only when a fragment is bound and that data exists.
         */
        public final ContractProvider recordListener = new ContractProvider() {

            @Override
            public void onRecordChanged(Record rec) {
                BaseTwsPlatform.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImpactOptPerfDetailFragment fragment = (ImpactOptPerfDetailFragment) getFragment();
                        if (fragment != null) {
                            if (m_details != null) {
                                fragment.showDetails(m_details);
                            }
                        }
                    }
                });
            }

            @Override
            public FlagSet getContractInfo() {
                return new FlagSet(MarketDataField.tag162);
            }
        };

        /**
         * Chart state is always applied and details only once basic data has loaded; the status
         * text goes first and the chart label third, and showPerformance tests them in those
         * positions.
         */
        public final void applyToFragment(ImpactOptPerfDetailFragment fragment) {
            fragment.showPerformance(m_statusText, m_chartList, m_chartLabel);
            if (m_details != null) {
                fragment.showDetails(m_details);
            }
        }

        @Override
        public String loggerName() {
            return "IntSubscription";
        }
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // After recreation the record and size come from the keys written by saveState; otherwise
        // they come from the fragment arguments under the same keys.
        if (savedInstanceState != null) {
            String conidExchange = savedInstanceState.getString("atws.activity.conidExchange");
            m_record = Control.getInstance().getRecordByConid(conidExchange);
            m_size = savedInstanceState.getInt("impact.option.chain.perf.details.size");
        } else {
            getRecord();
            getSize();
        }

        // Must come after the record and size are set, since the subscription key and the new
        // subscription both read them.
        initSubscription();
    }

    private Record getRecord() {
        if (m_record == null) {
            String conidExch = requireArguments().getString("atws.activity.conidExchange");
            m_record = Control.getInstance().getRecordByConid(conidExch);
        }
        return m_record;
    }

    private int getSize() {
        // Arguments are read only while m_size is null; after that the cached value is returned,
        // and 0 is returned if it is still null.
        if (m_size == null) {
            m_size = requireArguments().getInt("impact.option.chain.perf.details.size");
        }
        return CommonUtils2.valueOrDefaultInt(m_size, 0);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_option_perf_details_fragment, parent, false);
    }

    @Override
    public String loggerName() {
        return "ImpactOptPerfDetailFragment";
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) {
        performanceChart = (PerformanceChartView) view.findViewById(R.id.performance_chart);
        profitProbDescription = (TextView) view.findViewById(R.id.profit_prob_description);
        profitProbDescription2 = (TextView) view.findViewById(R.id.profit_prob_description2);
        profitProbDescription3 = (TextView) view.findViewById(R.id.profit_prob_description3);
        profitProbTitle = (TextView) view.findViewById(R.id.profit_prob_title);
        infoSign = (ImageView) view.findViewById(R.id.performance_chart_info_sign);
        maxLossValue = (TextView) view.findViewById(R.id.max_loss_value);
        breakEvenValue = (TextView) view.findViewById(R.id.break_even_value);
        maxReturnValue = (TextView) view.findViewById(R.id.max_return_value);
        LinksUtils2.bindFaqClick(infoSign, "options_profit_probability");
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // The size is saved only together with a record, since restoring needs both.
        if (getRecord() != null) {
            outState.putString("atws.activity.conidExchange", getRecord().getCategory());
            outState.putInt("impact.option.chain.perf.details.size", m_size);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey getSubscriptionKey(String subscriptionTag, BaseSubscription.SubscriptionKey specificKey, int code) {
        Record record = getRecord();
        String category = record == null ? "" : record.getCategory();
        // The key joins tag, category and size, so each record and size pair gets its own
        // subscription; for example tag T, category C and size 3 give T_C_3, and a missing record
        // gives T__3.
        return super.getSubscriptionKey(subscriptionTag + "_" + category + "_" + getSize(), specificKey, code);
    }

    @Override
    public PerfDetailSubscription createSubscription(BaseSubscription.SubscriptionKey subsKey, Object... params) {
        return new PerfDetailSubscription(subsKey, getRecord(), getSize());
    }

    /**
     * Splits on comma plus space, formats each part as a price in the currency and rejoins them
     * with the same separator, so "10, 12.5" yields two formatted prices; empty input returns
     * null, which leaves the text view blank.
     */
    public final String formatDetailList(final String rawValue, String currency) {
        if (StringUtils.isEmpty(rawValue)) {
            return null;
        } else {
            String[] values = rawValue.split(", ");
            StringBuilder sb = new StringBuilder();
            for (String v : values) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(OrderDisplayUtil.formatPrice(v, currency));
            }
            return sb.toString();
        }
    }

    public void selectRecord(Record record, final int size) {
        PerfDetailSubscription subscription = getSubscription();
        if (subscription == null) {
            return;
        }
        // A different category swaps the record in both the subscription and the fragment, moves
        // the listener and resubscribes; the same category goes to setIndex, which acts only when
        // the size changes.
        if (!StringUtils.isEqual(subscription.m_record.getCategory(), record.getCategory())) {
            subscription.m_record.unsubscribe(subscription.recordListener, true);
            subscription.m_record = record;
            subscription.m_size = size;
            setRecordAndSize(record, size);
            subscription.resubscribe();
        } else {
            setIndex(size);
        }
    }

    public void setIndex(final int size) {
        PerfDetailSubscription subscription = getSubscription();
        // Resubscribing with a new size makes the size check in onSubscribe fail for both
        // requests, so both are sent again.
        if (subscription != null && subscription.m_size != size) {
            m_size = size;
            subscription.m_size = size;
            subscription.resubscribe();
        }
    }

    /**
     * Status text takes priority, so while loading or after an error only the label shows; with a
     * list, an empty one shows the no-data label and a non-empty one is drawn through
     * PathSplitter, with the description lines shown in both cases; a null list and no status
     * leave the chart unchanged.
     */
    public final void showPerformance(String info, List chartList, String statusText) {
        if (StringUtils.isNotEmpty(info)) {
            performanceChart.setLabel(info);
        } else if (chartList != null) {
            if (chartList.isEmpty()) {
                performanceChart.setLabel(ResourceStrings.getString(R.string.NO_DATA));
            } else {
                performanceChart.setChartData(new PathSplitter(chartList));
            }

            profitProbDescription2.setText(ResourceStrings.formatString(R.string.PROFIT_PROBABILITY_DESCRIPTION1, m_record.getSymbol()));
            profitProbDescription2.setVisibility(View.VISIBLE);

            // The third description line appears only for derivative records whose third argument
            // is non-empty.
            if (SecurityType.isDerivative(m_record.getSecType()) && StringUtils.isNotEmpty(statusText)) {
                profitProbDescription3.setText(ResourceStrings.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION2));
                profitProbDescription3.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setRecordAndSize(final Record record, final int size) {
        m_record = record;
        m_size = size;
    }

    /**
     * Each optional value toggles its views' visibility, so a missing value hides them instead of
     * leaving old text in view.
     */
    public final void showDetails(final GardeNorData details) {
        String probDesc = details.getProbabilityDescription();


        boolean hasProbDesc = StringUtils.isNotEmpty(probDesc);
        BaseUIUtil.setVisible(profitProbDescription, hasProbDesc);
        if (hasProbDesc) {
            profitProbDescription.setText(probDesc);
        }

        String probPer = details.getProfitProbability();
        boolean hasProbPer = StringUtils.isNotEmpty(probPer);
        BaseUIUtil.setAllVisible(hasProbPer, profitProbTitle, infoSign);
        if (hasProbPer) {
            profitProbTitle.setText(ResourceStrings.formatString(R.string.PROBABILITY_OF_PROFIT_WITH_VALUE, probPer));
        }

        String currency = getRecord().getCurrency();

        String maxLoss = details.getMaxLoss();
        if (StringUtils.isNotEmpty(maxLoss)) {
            // Parsing only tests the value: numeric strings get price formatting, and any other
            // text is shown as received.
            try {
                Double.parseDouble(maxLoss);
                maxLoss = OrderDisplayUtil.formatPrice(maxLoss, currency);
            } catch (NumberFormatException e) {
                // ignored
            }
        }
        maxLossValue.setText(maxLoss);
        breakEvenValue.setText(formatDetailList(details.getBreakEvens(), currency));

        String maxRet = details.getMaxReturn();
        if (StringUtils.isNotEmpty(maxRet)) {
            try {
                Double.parseDouble(maxRet);
                maxRet = OrderDisplayUtil.formatPrice(maxRet, currency);
            } catch (NumberFormatException e) {
                // ignored
            }
        }
        maxReturnValue.setText(maxRet);
    }
    /**
     * Static forwarders to the instance methods, passing their arguments in the same order.
     */
    public static void applyChart(ImpactOptPerfDetailFragment fragment, String chartLabel, List chartList, String statusText) {
        fragment.showPerformance(chartLabel, chartList, statusText);
    }
    /**
     * True only for the OPTION and BAG security types.
     */
    public static boolean isSpecialExchange(SecurityType secType) {
        return (secType == SecurityType.OPTION || secType == SecurityType.BAG);
    }

    public static void applyPerfData(ImpactOptPerfDetailFragment fragment, GardeNorData details) {
        fragment.showDetails(details);
    }
}
