package app.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contract.selection.ContractSelectedParcelable;

import atws.activity.orders.ExitStrategyActivity;
import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.orders.ExitOrderWrapper;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartView;
import atws.shared.ui.AbstractTextWatcher;

import control.Record;

import utils.CommonUtils2;

/**
 * The views of the exit strategy screen: the contract's record that the strategy works on and the
 * chart that shows the exit prices. The chart is built once the screen's subscription is there,
 * since it draws what the subscription brings. The prices of the profit taker and the stop loss
 * show what the subscription put and take what the user types; the submit button sends the exit
 * orders.
 */
public class ExitStrategyPanel {
    private ExitStrategyActivity activity;
    private ViewGroup chartContainer;
    private long orderId;
    private String partitionId;
    private Record model;
    private ChartPanel chartPanel;
    private Bundle pendingChartState;
    private boolean started;
    private TextView profitTakerPrice;
    private TextView stopLossPrice;

    /**
     * Reads the contract from the screen's intent. The record stays null when the intent carries no
     * contract; the strategy can't work then, which is logged.
     */
    public void init(ExitStrategyActivity activity, View rootView, long orderId, String partitionId) {
        this.activity = activity;
        this.orderId = orderId;
        this.partitionId = partitionId;
        this.chartContainer = rootView != null ? rootView.findViewById(R.id.full_screen_chart_container) : null;
        if (rootView != null) {
            profitTakerPrice = rootView.findViewById(R.id.profit_value);
            stopLossPrice = rootView.findViewById(R.id.stop_loss_value);
            rootView.findViewById(R.id.submit_button).setOnClickListener(v -> activity.resetStrategy());
        }
        this.model = resolveRecord(activity.getIntent());
        if (model == null) {
            CommonUtils2.logError("ExitStrategyPanel: no contract for order " + orderId);
        }
    }

    private static Record resolveRecord(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        ContractSelectedParcelable contract = ContractSelectedParcelable.fromIntent(intent);
        return contract != null ? contract.toRecord() : null;
    }

    public Record getModel() {
        return model;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Builds the chart on first start, when the screen's subscription draws charts.
     */
    public void start() {
        started = true;
        if (chartPanel == null && chartContainer != null && activity != null) {
            Object subscription = activity.getSubscriptions();
            if (subscription instanceof ChartSubscription) {
                chartPanel = new ChartPanel(activity, chartContainer, true, (ChartSubscription) subscription, ChartView.Mode.exitStrategy, model);
                chartContainer.addView(chartPanel.getChartLayout());
                chartContainer.addOnLayoutChangeListener(sizeListener);
                if (pendingChartState != null) {
                    chartPanel.restoreState(pendingChartState);
                    pendingChartState = null;
                }
            }
        }
        ExitStrategyController controller = activity != null ? activity.getSubscriptions() : null;
        if (controller != null) {
            follow(profitTakerPrice, controller.profitTaker);
            follow(stopLossPrice, controller.stopLoss);
            // the exit prices follow the record's price
            controller.startListening();
        }
        refresh();
    }

    /** The typed price goes to the exit order's editor. */
    private static void follow(TextView view, ExitOrderWrapper wrapper) {
        if (view != null && view.getTag() == null) {
            view.setTag(wrapper);
            view.addTextChangedListener(new AbstractTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    wrapper.priceEditor().setText(s.toString());
                }
            });
        }
    }

    /** Shows the exit order's price when the view doesn't hold it already. */
    private static void show(TextView view, ExitOrderWrapper wrapper) {
        String text = wrapper.priceEditor().text();
        if (view != null && text != null && !text.contentEquals(view.getText())) {
            view.setText(text);
        }
    }

    public void stop() {
        started = false;
    }

    public void resume() {
        if (!started) {
            start();
        } else {
            refresh();
        }
    }

    /**
     * Draws the record's current state again.
     */
    public void refresh() {
        ExitStrategyController controller = activity != null ? activity.strategyState : null;
        if (controller != null) {
            show(profitTakerPrice, controller.profitTaker);
            show(stopLossPrice, controller.stopLoss);
        }
        if (chartPanel != null && model != null) {
            chartPanel.onRecordUpdated(model);
        }
    }

    /**
     * A change of the contract's record: the chart shows it and the strategy re-reads its prices.
     */
    public void updateRecord(Record record) {
        if (record == null || (model != null && record != model)) {
            return;
        }
        model = record;
        if (chartPanel != null) {
            chartPanel.onRecordChanged(record);
        }
        ExitStrategyController controller = activity != null ? activity.getSubscriptions() : null;
        if (controller != null) {
            controller.onRecordChanged();
        }
    }

    public ChartTraderListener getChartDelegate() {
        return chartPanel;
    }

    public void saveState(Bundle bundle) {
        if (chartPanel != null) {
            chartPanel.saveState(bundle);
        }
    }

    /**
     * The chart may not be built yet; its state is then kept until it is.
     */
    public void restoreState(Bundle bundle) {
        if (chartPanel != null) {
            chartPanel.restoreState(bundle);
        } else {
            pendingChartState = bundle;
        }
    }

    public void destroy() {
        started = false;
        if (chartContainer != null) {
            chartContainer.removeOnLayoutChangeListener(sizeListener);
        }
        if (chartPanel != null) {
            chartPanel.destroy();
            chartPanel = null;
        }
        activity = null;
    }

    private final View.OnLayoutChangeListener sizeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;
            if (chartPanel != null && width > 0 && height > 0 && (width != oldRight - oldLeft || height != oldBottom - oldTop)) {
                chartPanel.setSize(width, height);
            }
        }
    };
}
