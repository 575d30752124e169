/*
 * Drives a manual test screen for the aggregated trade data service. Buttons request trades for
 * today, the last 7 days or the last 30 days, and request details for the first trade of the
 * latest snapshot. Other buttons drop the web socket connection, force an invalid token on the
 * next connection, and clear or copy the log. Each trades request attaches a blue logger to the
 * service log and a red logger to the web socket manager's log. onReleaseResources detaches both
 * loggers and removes every request ID kept in requestKeys. saveState and onViewReady carry the
 * log text and request keys across recreation.
 */
package atws.activity.debug;

import app.logging.Logger;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Control;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ws.WebSocketConnection;
import ws.services.AggTradeDataService;
import ws.services.ServiceFactory;

/**
 * Independent fragment operates with web socket service.
 *
 */
public class WebSocketFragment extends BaseFragment<BaseSubscription> implements DebugLogSink {
    /**
     * Attached on every requestTrades call and removed in onReleaseResources.
     */
    public final Logger redLogger = new ColoredLogger(this, Color.RED);
    public final Logger blueLogger = new ColoredLogger(this, Color.BLUE);
    /**
     * Null until onViewReady assigns it; log writes made before then are dropped.
     */
    public TextView logView;

    /**
     * Cleared at the start of every trades request and set from the next snapshot; while it is
     * null, the details button does nothing.
     */
    public AggTradeDataService.AggTrade selectedTrade = null;

    /**
     * The snapshot callback only logs its error message. The details callback logs the whole list
     * and keeps its first element for the details button.
     */
    public final AggTradeDataService.TradesListener tradesListener = new AggTradeDataService.TradesListener() {
        @Override
        public void onTradesSnapshot(String aRequestKey, Date aFromDate, Date aToDate, String errorMessage, boolean hasMoreDetails, String warningMessage) {
            getLog().log(".requestTrades.onError message=" + errorMessage);
        }

        @Override
        public void onTradesSnapshotDetails(String aRequestKey, Date aFromDate, Date aToDate, List listOfTrades, boolean hasMoreDetails, boolean requireFlex, boolean hasMoreStatements, String pnlBaseCurrency, Map codeDescriptionsMap, String warningMessage) {
            getLog().log(".requestTrades.onTrades listOfTrades(size=" + listOfTrades.size() + ")=" + listOfTrades + "; hasMore=" + hasMoreDetails + "; pnlBaseCurrency" + pnlBaseCurrency + "; codeDescriptionsMap" + codeDescriptionsMap);
            // An empty list leaves no selection. The first element is cast to AggTrade because the
            // list arrives as a raw List.
            selectedTrade = listOfTrades.isEmpty() ? null : (AggTradeDataService.AggTrade) listOfTrades.get(0);
        }
    };

    /**
     * Nothing is set up at creation; all view wiring happens in onViewReady.
     */
    @Override
    public void onCreateGuarded2(Bundle aSavedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup aContainer, Bundle inState) {
        return inflater.inflate(R.layout.websocket_test, aContainer, false);
    }

    /**
     * Removes every recorded request from the service, then detaches both loggers, before the base
     * class releases its own resources.
     */
    @Override
    public void onReleaseResources() {
        // The service is looked up by the same "agg-trade-data" name here, in requestTrades and in
        // requestTradeDetails.
        AggTradeDataService aggTradeService = (AggTradeDataService) ServiceFactory.getService("agg-trade-data");
        requestKeys.forEach(aggTradeService::removeCommand);

        aggTradeService.getLog().removeListener(blueLogger);
        Control.getInstance().getWebSocketManager().getLogger().removeListener(redLogger);
        super.onReleaseResources();
    }

    public final void onTodayTradesClicked(Date today, View ignored) {
        requestTrades(today, today);
    }

    /**
     * The dates are captured when the button is bound, so every click reuses them rather than
     * reading the clock again.
     */
    public final void bindTodayTradesButton(Date today, View button) {
        button.setOnClickListener((v) -> onTodayTradesClicked(today, v));
    }

    public final void onWeekTradesClicked(Date aWeekAgo, Date aToday, View ignored) {
        requestTrades(aWeekAgo, aToday);
    }

    public final void bindWeekTradesButton(Date aWeekAgo, Date aToday, View button) {
        button.setOnClickListener((v) -> onWeekTradesClicked(aWeekAgo, aToday, v));
    }

    public final void onMonthTradesClicked(Date aMonthAgo, Date aToday, View ignored) {
        requestTrades(aMonthAgo, aToday);
    }

    public final void bindMonthTradesButton(Date aMonthAgo, Date aToday, View button) {
        button.setOnClickListener((v) -> onMonthTradesClicked(aMonthAgo, aToday, v));
    }

    /**
     * Holds the distinct request IDs from trades and details requests, plus any restored from
     * saved state, so onReleaseResources can remove each one.
     */
    public final ArrayList<String> requestKeys = new ArrayList<>();

    /**
     * Clears selectedTrade before sending the request, so a details click made while the snapshot
     * is pending does nothing. Every field is requested. A null request ID is not recorded, and a
     * repeated ID is recorded only once.
     */
    public final void requestTrades(Date aFrom, Date aTo) {
        final AggTradeDataService aggTradeService = (AggTradeDataService) ServiceFactory.getService("agg-trade-data");
        aggTradeService.getLog().addListener(blueLogger);

        Control.getInstance().getWebSocketManager().getLogger().addListener(redLogger);

        List<AggTradeDataService.AggTradeDataFields> fields = AggTradeDataService.AggTradeDataFields.allFields();
        selectedTrade = null;
        String requestID = aggTradeService.requestTrades(aFrom, aTo, fields, tradesListener);
        if (requestID != null) {
            if (!requestKeys.contains(requestID))
                requestKeys.add(requestID);
        }
    }

    private void onClearClicked(View ignored) {
        clearLog();
    }

    private void bindClearButton(View btn) {
        btn.setOnClickListener(this::onClearClicked);
    }

    /**
     * Runs only when a trade is selected and its ID is non-null; the ID is assigned inside the
     * condition. Each request gets its own TradeDetailsListener that writes into this fragment's
     * log.
     */
    private void requestTradeDetails(View ignored) {
        final String selectedTradeId;

        if (selectedTrade != null && (selectedTradeId = selectedTrade.getTradeId()) != null) {
            getLog().log("requestTradeDetails for tradeId=" + selectedTradeId + "...");
            AggTradeDataService aggTradeService = (AggTradeDataService) ServiceFactory.getService("agg-trade-data");
            String requestID = aggTradeService.requestTradeDetails(selectedTradeId, AggTradeDataService.AggTradeDetailsFields.allFields(), new TradeDetailsListener(this));
            if (requestID != null) {
                if (!requestKeys.contains(requestID)) {
                    requestKeys.add(requestID);
                }
            }
        }
    }

    private void bindTradeDetailsButton(View aButton) {
        aButton.setOnClickListener(this::requestTradeDetails);
    }

    /**
     * Copies the whole log text under the label "Log" and confirms with a short toast. It is
     * static, so it takes the TextView explicitly.
     */
    public static void copyLogToClipboard(TextView logText, View ignored) {
        BaseUIUtil.copyToClipboard(logText.getContext(), logText.getText().toString(), "Log");
        Toast.makeText(logText.getContext(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    public static void bindCopyButton(TextView logText, View button) {
        button.setOnClickListener((v) -> copyLogToClipboard(logText, v));
    }

    private void onDropConnection(View ignored) {
        // The note is written before the drop is requested.
        appendLog("Dropping connection");
        Control.getInstance().getWebSocketManager().dropConnection();
    }

    private void bindDropButton(View btn) {
        btn.setOnClickListener(this::onDropConnection);
    }

    private void onBreakSso(View ignored) {
        // The flag is static on WebSocketConnection, so it is not tied to this fragment, and
        // nothing here resets it.
        WebSocketConnection.debugInvalidToken = true;
        appendLog("SSO will be broken on a next connection.");
    }

    private void bindBreakSsoButton(View btn) {
        btn.setOnClickListener(this::onBreakSso);
    }

    /**
     * Uses black and passes true as the third argument, while logConnected output passes false.
     */
    public void appendLog(String aMsg) {
        if (logView != null) {
            DebugLogSink.appendLineOnUi(logView, aMsg, true, Color.BLACK);
        }
    }

    public void clearLog() {
        if (logView != null) {
            logView.setText("");
        }
    }

    /**
     * Both keys must match the ones onViewReady reads back. The log text is taken from the view
     * found by ID, not from logView.
     */
    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putString("Bundle.Key.Log", ((TextView) requireViewById(R.id.log)).getText().toString());
        outState.putStringArrayList("Requests.Keys", requestKeys);
    }

    @Override
    public void onViewReady(View aContentView, Bundle aSavedInstanceState) throws JSONException {
        super.onViewReady(aContentView, aSavedInstanceState);
        TextView localLogView = aContentView.requireViewById(R.id.log);
        logView = localLogView;
        // The saved keys are added to requestKeys, so requests made before recreation are still
        // removed on release.
        if (aSavedInstanceState != null) {
            localLogView.setText(aSavedInstanceState.getString("Bundle.Key.Log"));
            ArrayList<String> saved = aSavedInstanceState.getStringArrayList("Requests.Keys");
            if (saved != null)
                requestKeys.addAll(saved);
        }

        BaseUIUtil.findViewAndAccept(aContentView, R.id.clearLog, this::bindClearButton);
        BaseUIUtil.findViewAndAccept(aContentView, R.id.copyLog, aView -> bindCopyButton(localLogView, aView));
        BaseUIUtil.findViewAndAccept(aContentView, R.id.dropConnection, this::bindDropButton);
        BaseUIUtil.findViewAndAccept(aContentView, R.id.brokeSSO, this::bindBreakSsoButton);

        // today is the current time. Subtracting 7 days gives weekAgo. Resetting to today before
        // subtracting 30 makes monthAgo 30 days back, not 37. The today button passes the same
        // instant as both from and to.
        Calendar cal = Calendar.getInstance();
        final Date today = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, -7);
        final Date weekAgo = cal.getTime();
        cal.setTime(today);
        cal.add(Calendar.DAY_OF_YEAR, -30);
        final Date monthAgo = cal.getTime();
        BaseUIUtil.findViewAndAccept(aContentView, R.id.requestTodayTrades, aView -> bindTodayTradesButton(today, aView));
        BaseUIUtil.findViewAndAccept(aContentView, R.id.requestWeekTrades, aView -> bindWeekTradesButton(weekAgo, today, aView));
        BaseUIUtil.findViewAndAccept(aContentView, R.id.requestMonthTrades, aView -> bindMonthTradesButton(monthAgo, today, aView));
        BaseUIUtil.findViewAndAccept(aContentView, R.id.requestTradeDetails, this::bindTradeDetailsButton);
    }

    @Override
    public void logColored(final String aStr, final int color) {
        if (logView != null) {
            DebugLogSink.appendLineOnUi(logView, aStr, false, color);
        }
    }

    @Override
    public String toString() {
        return "Web Socket";
    }

    /**
     * The fragment keeps no subscription state of its own, so it returns the shared empty
     * subscription.
     */
    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey aSubKey, Object... aExtraData) {
        return BaseSubscription.EMPTY;
    }

    @Override
    public String getName() {
        return "WebSocketFragment";
    }

}
