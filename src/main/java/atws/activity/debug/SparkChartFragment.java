/*
 * Drives two independent sparkline tests over the chart service obtained from ServiceFactory. The
 * top SparklineChartView follows one stock id at a time. Each subscribe button cancels the
 * previous stream, clears the chart and subscribes a fixed id, recording it in currentConid so
 * cancelSubscription can undo it. The list below is backed by SparkSubscription's contract list.
 * Binding a row that has no data subscribes its contract once, each incoming sparkline is stored
 * on that contract, and the adapter is then refreshed through postToUi.
 * SparkSubscription.onUnsubscribe ends the row streams. The top stream is cancelled by the
 * unsubscribe button, by a new subscribe or by a finishing activity.
 */
package atws.activity.debug;

import app.contracts.SecurityType;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.chart.sparkline.SparklineChartData;
import atws.shared.chart.sparkline.SparklineChartView;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;

import utils.CommonUtils2;

import ws.WebSocketConnection;
import ws.services.BaseWebSocketService;
import ws.services.ServiceFactory;
import ws.services.SparkChartService;

public class SparkChartFragment extends BaseFragment<SparkChartFragment.SparkSubscription> {

    /**
     * Id of the open top-chart stream, or 0 when none is open. cancelSubscription treats 0 as
     * nothing to cancel.
     */
    public int currentConid;

    public SparklineChartView sparkChart;
    public RecyclerView rowsView;


    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.spark_chart_test, container, false);
        return root;
    }

    @Override
    public void onReleaseResources() {
        super.onReleaseResources();

        Activity activity = getActivity();
        // The top-chart stream is cancelled only when the activity is finishing. On other releases
        // it stays open.
        if (activity != null && activity.isFinishing()) {
            cancelSubscription();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Request focus to hidden view.
        findViewById(R.id.hiddenFocusRequester).requestFocus();
    }

    @Override
    public void onViewReady(View rootView, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(rootView, savedInstanceState);

        // request1 and request2 subscribe the top chart to fixed ids, and request3 cancels it. The
        // explicit Consumer casts give each lambda its target type.
        BaseUIUtil.findViewAndAccept(rootView, R.id.request1, (Consumer<View>) v -> bindSubscribeClick1(v));
        BaseUIUtil.findViewAndAccept(rootView, R.id.request2, (Consumer<View>) v -> bindSubscribeClick2(v));
        BaseUIUtil.findViewAndAccept(rootView, R.id.request3, (Consumer<View>) v -> bindUnsubscribeClick(v));

        sparkChart = rootView.findViewById(R.id.spark1);
        // requireViewById throws if the list view is missing, where findViewById would return
        // null.
        rowsView = rootView.requireViewById(R.id.rows);

        // The adapter receives the subscription's own list object, so sparklines stored on the
        // contracts appear when rows are rebound.
        List contracts = getOrCreateSubscription().getContracts();
        SparkRowAdapter adapter = new SparkRowAdapter(contracts);
        rowsView.setAdapter(adapter);
    }

    private void onUnsubscribeClick(View view) {
        unsubscribeSparkChart();
    }

    private void bindUnsubscribeClick(View view) {
        view.setOnClickListener((v) -> onUnsubscribeClick(v));
    }

    private void onSubscribeClick1(View view) {
        // A fixed id. The stream always uses the SMART exchange and the STOCK type chosen in
        // subscribeSparkChart.
        subscribeSparkChart(265598);
    }

    private void bindSubscribeClick1(View view) {
        view.setOnClickListener((v) -> onSubscribeClick1(v));
    }

    private void onSubscribeClick2(View view) {
        subscribeSparkChart(76792991);
    }

    private void bindSubscribeClick2(View view) {
        view.setOnClickListener((v) -> onSubscribeClick2(v));
    }

    @Override
    public SparkSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... optionalData) {
        return new SparkSubscription(key);
    }

    /**
     * Holds the row contracts and their stream state. The contract list is built once in the
     * constructor and shared with the row adapter.
     */
    public static class SparkSubscription extends StateBoundSubscription {

        public final List contracts;

        /**
         * An inner class rather than a static one, so subscribe can pass the enclosing
         * SparkSubscription to subscribeEntry.
         */
        public class SparkContract {
            public final String symbol;
            public final int conid;
            public final String exchange;
            public final SecurityType quoteType;
            /**
             * Last sparkline received for this contract, null until the first one arrives. While
             * it is null, bindRow asks for a subscription instead of drawing.
             */
            public SparklineChartData sparkline;
            /**
             * Prevents a second subscription when the same row is bound again before data arrives.
             * onUnsubscribe clears it.
             */
            public boolean subscribed;

            public SparkContract(String symbol, int conid, String exchange, SecurityType quoteType) {
                this.symbol = symbol;
                this.quoteType = quoteType;
                this.conid = conid;
                this.exchange = exchange;
            }

            public void subscribe() {
                if (!subscribed) {
                    // The flag is set before the request is sent, so any later bind of the row
                    // returns at once.
                    subscribed = true;
                    subscribeEntry(SparkSubscription.this, this);
                }
            }
        }

        public SparkSubscription(BaseSubscription.SubscriptionKey key) {
            super(key);
            contracts = createContracts();
        }

        @Override
        public void onSubscribe() {
            CommonUtils2.logInfo("onSubscribe");
        }

        /**
         * Builds thirteen fixed contracts in an anonymous ArrayList subclass with an initializer
         * block. The first eight are STOCK, and the last five are one each of INDEX, CRYPTO,
         * FOREX, FUTURE and COMMODITY. Row order on screen follows this insertion order.
         */
        public final List createContracts() {
            return new ArrayList<SparkContract>() {
                {
                    SecurityType type = SecurityType.STOCK;
                    add(new SparkContract("BMW", 14094, "SMART", type));
                    add(new SparkContract("AMZN", 3691937, "SMART", type));
                    add(new SparkContract("SOFI", 494162724, "SMART", type));
                    add(new SparkContract("LSE", 39234929, "SMART", type));
                    add(new SparkContract("F", 9599491, "SMART", type));
                    add(new SparkContract("GOOG", 208813720, "SMART", type));
                    add(new SparkContract("IBKR", 43645865, "SMART", type));
                    add(new SparkContract("IBKR@MEXI", 385588577, "MEXI", type));

                    add(new SparkContract("NDX index", 416843, "NASDAQ", SecurityType.INDEX));
                    add(new SparkContract("BTC@PAXOS", 479624278, "PAXOS", SecurityType.CRYPTO));
                    add(new SparkContract("EUR.USD", 12087792, "IDEALPRO", SecurityType.FOREX));
                    add(new SparkContract("VIX fut", 744598200, "CFE", SecurityType.FUTURE));
                    add(new SparkContract("XAUUSD cmdty", 69067924, "SMART", SecurityType.COMMODITY));
                }
            };
        }

        /**
         * Ends every row stream still flagged as subscribed and clears the flag. The stored
         * sparkline stays on each contract, so bindRow keeps drawing it, and only rows that never
         * received data subscribe again on their next bind.
         */
        @Override
        public void onUnsubscribe() {
            CommonUtils2.logInfo("onUnsubscribe");
            SparkChartService service = (SparkChartService) ServiceFactory.getService("hmds");
            for (SparkContract contract : (List<SparkContract>) getContracts()) {
                if (contract.subscribed) {
                    contract.subscribed = false;
                    service.unsubscribe(contract.conid, contract.exchange, contract.quoteType);
                }
            }
        }

        @Override
        public String getLogName() {
            return "SparkChartFragmentSubscription";
        }

        public List getContracts() {
            return contracts;
        }

        /**
         * Opens a stream for one row contract. The id, exchange and type are held in final locals
         * that the listener uses for logging, and the listener writes each update back onto the
         * contract.
         */
        public final void subscribeContract(SparkContract contract) {
            final int conid = contract.conid;
            final String exchange = contract.exchange;
            final SecurityType secType = contract.quoteType;
            CommonUtils2.logInfo(" subscribeFor conid=" + conid + "; exchange=" + exchange);

            SparkChartService service = (SparkChartService) ServiceFactory.getService("hmds");

            service.subscribe(conid,
                    exchange,
                    secType,
                    0l,
                    new SparkChartService.SparkChartListener() {
                        @Override
                        public void onError(String requestId, String errorMessage) {
                            CommonUtils2.logError("onError: conid=" + conid + "; exchange=" + exchange + "; requestId="
                                    + requestId + "; errorMessage="
                                    + errorMessage);
                        }

                        @Override
                        public void onStateChanged(BaseWebSocketService service, BaseWebSocketService.State state, WebSocketConnection.ErrorType errorType) {
                            CommonUtils2.logInfo("onServiceStatusChanged: service=" + service + "; state=" + state);
                        }

                        @Override
                        public void onSparkline(String requestId, SparklineChartData data) {
                            CommonUtils2.logInfo("onSparkline: conid=" + conid + "; exchange=" + exchange + ";  data="
                                    + data);

                            // The data is stored before the refresh, so a fragment that is not
                            // bound now still draws it the next time the row is bound.
                            contract.sparkline = data;
                            // getSavedState gives the bound fragment or null. With null, only the
                            // stored sparkline is updated.
                            SparkChartFragment fragment = (SparkChartFragment) getSavedState();
                            if (fragment != null) {
                                refreshRows(fragment);
                            }
                        }
                    });
        }

        /**
         * Static bridge that SparkContract.subscribe uses to reach subscribeContract.
         */
        public static void subscribeEntry(SparkSubscription sparkSubscription, SparkContract sparkContract) {
            sparkSubscription.subscribeContract(sparkContract);
        }
    }

    /**
     * Switches the top chart to a new id. The old stream is cancelled and the chart cleared before
     * subscribing, so the chart starts empty for the new id. currentConid is assigned after the
     * call, so cancelSubscription here still sees the previous id.
     */
    public final void subscribeSparkChart(final int conid) {
        CommonUtils2.logInfo("subscribeSparkChart conid=" + conid);

        cancelSubscription();
        sparkChart.resetData();

        SparkChartService service = (SparkChartService) ServiceFactory.getService("hmds");
        SecurityType type = SecurityType.STOCK;
        service.subscribe(conid,
                "SMART",
                type,
                0l,
                new SparkChartService.SparkChartListener() {
                    @Override
                    public void onError(String requestId, String errorMessage) {
                        CommonUtils2.logError("onError: requestId=" + requestId + "; errorMessage=" + errorMessage);
                    }

                    @Override
                    public void onStateChanged(BaseWebSocketService service, BaseWebSocketService.State state, WebSocketConnection.ErrorType errorType) {
                        CommonUtils2.logInfo("onServiceStatusChanged: service=" + service +
                                "; state=" + state);
                    }

                    @Override
                    public void onSparkline(String requestId, SparklineChartData data) {
                        CommonUtils2.logInfo("onSparkline data=" + data);
                        // The update is applied through postToUi rather than directly inside the
                        // listener.
                        postToUi(() -> {
                            applyData(data);
                        });
                    }

                    public final void applyData(SparklineChartData data) {
                        // Reads the fragment's sparkChart field through the static getSparkChart
                        // accessor.
                        getSparkChart(SparkChartFragment.this).setChartData(data);
                    }
                });
        currentConid = conid;
    }

    public static SparklineChartView getSparkChart(SparkChartFragment f) {
        return f.sparkChart;
    }

    public static void refreshRows(SparkChartFragment fragment) {
        fragment.scheduleRowsRefresh();
    }

    /**
     * Posts the adapter refresh through postToUi. The row listeners reach it via refreshRows.
     */
    public final void scheduleRowsRefresh() {
        postToUi(() -> {
            notifyRowsChanged();
        });
    }

    public final void notifyRowsChanged() {
        // Rebinds every row. This redraws stored sparklines and subscribes any rows that still
        // lack data.
        rowsView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Unsubscribes with the same SMART exchange and STOCK type that subscribeSparkChart always
     * uses, then resets the marker, so a second call does nothing.
     */
    public final void cancelSubscription() {
        if (currentConid != 0) {
            SparkChartService service = (SparkChartService) ServiceFactory.getService("hmds");
            int conid = currentConid;
            service.unsubscribe(conid, "SMART", SecurityType.STOCK);
            currentConid = 0;
        }
    }

    /**
     * Clears the chart after cancelling, so the closed stream's last points are not left on
     * screen.
     */
    public final void unsubscribeSparkChart() {
        CommonUtils2.logInfo("unsubscribeSparkChart coni=" + currentConid);
        cancelSubscription();
        sparkChart.resetData();
    }

    @Override
    public String toString() {
        return "SparkChart";
    }

    @Override
    public String getSubscriptionName() {
        return "SparkChartFragment";
    }

    /**
     * Shows one row per contract. items is the subscription's list, so changes to contract fields
     * appear after notifyDataSetChanged.
     */
    public static class SparkRowAdapter extends RecyclerView.Adapter<SparkRowHolder> {
        public final List items;

        public SparkRowAdapter(List items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SparkRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.spark_chart_test_row, parent, false);
            return new SparkRowHolder(view);
        }

        @Override
        public void onBindViewHolder(SparkRowHolder row, int position) {
            bindRow(row, position);
        }

        /**
         * Holders are recycled, so the spark view is reset before anything is drawn. For example,
         * a row bound before any data arrives subscribes its contract. When onSparkline stores
         * data and the rows refresh, the same position is bound again and now draws the chart
         * without subscribing.
         */
        public void bindRow(SparkRowHolder row, int position) {
            final SparkSubscription.SparkContract contract = (SparkSubscription.SparkContract) items.get(position);
            SparkRowHolder.getNameView(row).setText(contract.symbol);

            SparkRowHolder.getSparkView(row).resetData();
            SparklineChartData sparklineChartData = contract.sparkline;
            if (sparklineChartData != null) {
                SparkRowHolder.getSparkView(row).setChartData(sparklineChartData);
            } else {
                contract.subscribe();
            }
        }
    }

    /**
     * Caches a row layout's name view and spark view, looked up once per holder.
     */
    public static class SparkRowHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final SparklineChartView sparkView;

        public SparkRowHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.itemName);
            sparkView = itemView.findViewById(R.id.spark1);
        }

        public static TextView getNameView(SparkRowHolder row) {
            return row.nameView;
        }

        public static SparklineChartView getSparkView(SparkRowHolder row) {
            return row.sparkView;
        }
    }
}
