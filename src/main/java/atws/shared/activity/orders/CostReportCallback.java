/*
 * Handles the result of a cost report request made from the order preview. A failure marks the
 * entry view's status flags as failed and shows a long toast. A received report has the
 * URL-encoded order request appended as the q parameter, and is then passed with its data to the
 * wrapper's download mediator. Both paths post their UI work to the root view.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import android.widget.Toast;

import order.state.OrderStatusFlags;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Loads and shows the cost report
 */
public class CostReportCallback implements ICostReportCallback {
    public final OrderPreviewWrapper wrapper;

    public CostReportCallback(OrderPreviewWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void onFailure(final String message) {
        OrderStatusFlags config = OrderPreviewWrapper.getRootView(wrapper).getConfig();
        // With no config there is nothing to flag, but the toast is still shown.
        if (config != null) {
            config.markViewFailed();
        }
        OrderPreviewWrapper.getHost(wrapper).post(() -> {
            showToast(message);
        });
    }

    @Override
    public void onReportReceived(JSONObject data, String orderRequestString, String originalUrl) {
        StringBuilder msg = new StringBuilder(originalUrl);

        try {
            String encodedString = URLEncoder.encode(orderRequestString, StandardCharsets.UTF_8.name());
            utils.UrlBuilder.appendParam(msg, "q", encodedString);
        } catch (Exception e) {
            OrderPreviewWrapper.getLog(wrapper).logException(e);
        }
        OrderPreviewWrapper.getHost(wrapper).post(() -> {
            sendRequest(msg, data);
        });
    }

    public final void showToast(String message) {
        Toast.makeText(OrderPreviewWrapper.getHost(wrapper).getContext(), message, Toast.LENGTH_LONG).show();
    }

    public final void sendRequest(StringBuilder url, JSONObject data) {
        wrapper.downloadMediator.downloadWithOriginalData(url.toString(), OrderUtils.obfuscateJsonForLog(StringUtils.toJsonString(data)));
    }
}
