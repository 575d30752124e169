/*
 * Subscribes to sparkline charts per instrument on top of BaseWebSocketService. subscribe builds a
 * JSON body and sends it with a SparkChartSubscribeCommand, which turns each MESSAGE into
 * SparklineChartData for a listener. The request id is recorded in subscriptions under an
 * instrument key. unsubscribe looks up that id, removes the subscribe command and sends an
 * unsubscribe request under the same id with a listener that only logs. cleanup also empties
 * subscriptions.
 */
package ws.services;

import app.contracts.SecurityType;

import app.logging.Logger;

import atws.shared.chart.sparkline.SparklineChartData;

import control.Control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.StompRequest;
import ws.WebSocketConnection;

public class SparkChartService extends BaseWebSocketService {

    /**
     * Maps the key conid + exchange + secType, concatenated without separators, to the request id
     * of the active subscription.
     */
    public final Map subscriptions = new ConcurrentHashMap<>();

    public SparkChartService(String name) {
        super(name);
    }


    /**
     * Listeners also receive service state changes, since this interface extends StateListener.
     */
    public interface SparkChartListener extends BaseWebSocketService.StateListener {
        void onSparkline(String requestId, SparklineChartData chart);
        void onError(String requestId, String errorMessage);
    }

    public void subscribe(int conid, String exchange, SecurityType secType, long expires, SparkChartListener listener) {
        getLog().dispatchFlagged(".subscribeSparkChart: conid=" + conid + "; exchange=" + exchange + "; secType=" + secType, true);

        try {
            // create subscribe request.
            final JSONObject reqBody = new JSONObject();
            final String secTypeStr = secType.getCode();
            reqBody.put("conid", conid);
            reqBody.put("exchange", exchange);
            reqBody.put("sec_type", secTypeStr);
            // expires is sent only when it is positive.
            if (expires > 0) {
                reqBody.put("expires", expires);
            }
            final String body = reqBody.toString();
            if (Control.isDebugEnabled()) getLog().dispatchDebug(" content=" + body);

            final StompRequest.SendRequest request = SparkChartRequest.subscribeRequest(nextRequestId(), getServiceName(), body);
            // The command's label, such as 123@SMART/ followed by the security-type code, appears
            // only in that command's logs and toString.
            sendMessage(request, new SparkChartSubscribeCommand(getLog(), listener, conid + "@" + exchange + "/" + secTypeStr));
            final String requestId = request.getRequestId();
            final String sub = conid + exchange + secType;
            // A second subscribe for the same key overwrites the stored request id; the earlier
            // command is not removed here, and the overwrite is only logged.
            if (subscriptions.put(sub, requestId) != null) {
                getLog().dispatchSevere("subscription already exist for: conid=" + conid + "; exchange=" + exchange + "; secType=" + secType);
            }
        } catch (JSONException e) {
            // On a JSON failure nothing is sent and nothing is recorded.
            getLog().dispatchThrowable(".subscribeSparkChart request was not sent. JSON error: " + e.getMessage(), e);
        }
    }

    public void unsubscribe(int conid, String exchange, SecurityType secType) {
        getLog().dispatchFlagged(".unsubscribeSparkChart: conid=" + conid + "; exchange=" + exchange + "; secType=" + secType, true);
        final String sub = conid + exchange + secType;
        // The entry is removed first, so a repeated unsubscribe finds nothing and only logs an
        // alert.
        final String requestId = (String) subscriptions.remove(sub);
        if (requestId != null) {
            // Removing the subscribe command stops chart delivery to its listener and drops the
            // request from the queue if it was not yet sent.
            removeCommand(requestId);
            // The unsubscribe request reuses the subscription's id, and its command is registered
            // under that id, so replies carrying it reach the unsubscribe command.
            final StompRequest.SendRequest request = SparkChartRequest.unsubscribeRequest(requestId, getServiceName());
            sendMessage(request, new SparkChartUnsubscribeCommand(getLog(), new SparkChartListener() {
                @Override
                public void onSparkline(String requestId, SparklineChartData chart) {
                    getLog().dispatchFlagged(".unsubscribeSparkChart: onSparkline: requestId=" + requestId + " unsubscribed", true);
                }

                @Override
                public void onError(String requestId, String errorMessage) {
                    getLog().dispatchFlagged(".unsubscribeSparkChart: onError: requestId=" + requestId + "; errorMessage=" + errorMessage, true);
                }

                @Override
                public void onStateChanged(BaseWebSocketService service, State theState, WebSocketConnection.ErrorType type) {

                }
            }));
        } else {
            getLog().dispatchAlert(".unsubscribeSparkChart: no requestId registered for conid=" + conid + "; exchange=" + exchange + "; secType=" + secType);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        subscriptions.clear();
    }

    /**
     * Each request is a SendRequest aimed at either the subscribe or the unsubscribe destination.
     */
    public static class SparkChartRequest extends StompRequest.SendRequest {
        public SparkChartRequest(String requestId, String serviceName, String destination, String content) {
            super(requestId, serviceName, destination, null, content);
        }

        public static SparkChartRequest subscribeRequest(String requestId, String serviceName, String content) {
            return new SparkChartRequest(requestId, serviceName, "/chart/sparkline/subscribe", content);
        }

        public static SparkChartRequest unsubscribeRequest(String requestId, String serviceName) {
            return new SparkChartRequest(requestId, serviceName, "/chart/sparkline/unsubscribe", "");
        }
    }

    public static class SparkChartSubscribeCommand extends AbstractCommand {
        public final SparkChartListener listener;
        public final String chartKey;

        /**
         * The third parameter holds the conid@exchange/secType label and is stored as chartKey for
         * logs.
         */
        public SparkChartSubscribeCommand(Logger logger, SparkChartListener listener, String requestId) {
            super(logger, "SparkChartSubscribeCommand");
            this.listener = listener;
            this.chartKey = requestId;
        }

        /**
         * Returns false after delivering a chart, so the subscription stays registered for further
         * updates; it returns true after any error, so the command is removed.
         */
        public boolean processMessage(String requestId, String dump, String body, String contentLength) {
            getLog().dispatchFlagged(".processMessage: requestId=" + requestId, true);
            if (Control.isDebugEnabled()) getLog().dispatchDebug(".processMessage: messageBody=" + body);
            try {
                final JSONObject msg = new JSONObject(body);
                // An "error" field in the body is reported through processError and ends the
                // subscription.
                if (msg.has("error")) {
                    final String error = msg.getString("error");
                    getLog().dispatchAlert(".processMessage: service returned error: " + requestId + "; " + chartKey + ": " + error);
                    processError(requestId, dump, error);
                    return true;
                }

                final int expires = msg.getInt("expires");
                final int start = msg.getInt("chart_start");
                final int end = msg.getInt("chart_end");
                final int step = msg.getInt("chart_step");
                final String source = msg.getString("source");
                final double baseline;
                // The baseline comes from "baseline", then "previous_close", then "initial_open".
                // If none is present, getDouble throws and the catch below reports the error.
                if (msg.has("baseline")) {
                    baseline = msg.getDouble("baseline");
                } else if (msg.has("previous_close")) {
                    baseline = msg.getDouble("previous_close");
                } else {
                    baseline = msg.getDouble("initial_open");
                }
                final JSONArray time = msg.getJSONArray("time");
                final JSONArray all = msg.getJSONArray("avg");
                final String error = msg.optString("error", "");

                int numOfPoints = time.length();
                final List timePoints = new ArrayList<>(numOfPoints);
                for (int i = 0; i < numOfPoints; i++) {
                    // Times are converted from seconds to milliseconds, for example 60 becomes
                    // 60000L.
                    timePoints.add(i, time.getInt(i) * 1000L);
                }

                final int length = all.length();
                final List points = new ArrayList<>(length);
                // This loop runs to the number of time entries, so each point pairs with a time;
                // an "avg" array shorter than that makes getDouble throw into the catch.
                for (int i = 0; i < numOfPoints; i++) {
                    points.add(i, all.getDouble(i));
                }

                // step is multiplied in int arithmetic, while start and end are widened to long
                // before scaling, for example step 60 becomes 60000.
                final SparklineChartData chart = new SparklineChartData(step * 1000, start * 1000L, end * 1000L, expires, timePoints, points, source, baseline, error, true);
                listener.onSparkline(requestId, chart);
                return false;
            } catch (Exception e) {
                getLog().dispatchAlert(".processMessage error for message: " + body);
                getLog().dispatchThrowable(".processMessage error: " + requestId + "; " + chartKey + ": " + e, e);
                processError(requestId, dump, e.getMessage());
                return true;
            }
        }

        @Override
        public void processError(String requestId, String dump, String message) {
            getLog().dispatchSevere(".processError: requestId=" + requestId + "; errorMessage=" + message);
            listener.onError(requestId, message);
        }

        @Override
        public String toString() {
            return "SparkChartSubscribeCommand{" + chartKey + "}@" + hashCode();
        }
    }

    public static class SparkChartUnsubscribeCommand extends AbstractCommand {
        public final SparkChartListener listener;

        public SparkChartUnsubscribeCommand(Logger logger, SparkChartListener l) {
            super(logger, "SparkChartUnsubscribeCommand");
            listener = l;
        }

        /**
         * Any MESSAGE counts as confirmation: the listener gets a null chart, and returning true
         * removes the command after its first reply.
         */
        public boolean processMessage(String requestId, String dump, String body, String contentLength) {
            getLog().dispatchFlagged(".processMessage: requestId=" + requestId, true);
            listener.onSparkline(requestId, null);
            return true;
        }

        @Override
        public void processError(String requestId, String dump, String message) {
            getLog().dispatchSevere(".processError: requestId=" + requestId + "; errorMessage=" + message);
            listener.onError(requestId, message);
        }
    }
}
