/*
 * Adapts command callbacks to an OrderPreviewCallback view. Each preview alert becomes an
 * OrderPreviewState holding one ImpactPreviewResponse per leg. Timeouts become a localized failure
 * text. On submit, the view hears the result before it is shown the preview.
 */
package order.state;

import commands.BaseCommand;
import app.fix.AlertMessage;
import app.fix.AlertUtils;
import app.fix.Message2;
import app.logging.StringUtils;
import app.strings.LocalizedStrings;
import app.xml.tags.AlertFieldIds;

import java.util.Collections;
import java.util.List;

import orders.OrderFailResponse;

public class OrderPreviewPresenter extends BaseCommand {


    public final OrderPreviewCallback view;

    public OrderPreviewPresenter(OrderPreviewCallback view) {
        this.view = view;
    }

    /**
     * Only the leg type "M" counts as multi-leg; any other leg type is treated as a single leg.
     */
    public static boolean isMultiLeg(AlertMessage alertMessage) {
        Message2 message = alertMessage.getMessage();
        String legType = AlertFieldIds.LEG_TYPE.read(message);
        return StringUtils.isEqual(legType, "M");
    }

    @Override
    public void handleMessage(AlertMessage message) {
        // A multi-leg alert with more than one CONID sub-message skips the base handling and is
        // parsed at once. A multi-leg alert with a single contract still goes through super.
        if (isMultiLeg(message) && AlertUtils.findAll(AlertFieldIds.CONID.getTag(), message.getMessages()).size() > 1) {
            onMessage(message);
        } else {
            super.handleMessage(message);
        }
    }

    @Override
    public void onError(String resultText) {
        // The error text travels in the orderId argument of onSubmit, with a null fail response.
        view.onSubmit(resultText, null);
    }

    @Override
    public void onSubmit(String orderId, AlertMessage message) {
        view.onSubmit(orderId, new OrderFailResponse(message));
        // The view gets the submit result first, then the preview built from the same alert.
        onMessage(message);
    }

    @Override
    public void onTimeout() {
        view.onFailure(LocalizedStrings.getString(LocalizedStrings.failedByTimeout));
    }

    @Override
    public void onMessage(AlertMessage message) {

        List impactResponse = isMultiLeg(message)
            ?
            OrderPreviewSession.ImpactPreviewResponse.parseAll(message)
            :
            Collections.singletonList(new OrderPreviewSession.ImpactPreviewResponse(message, message.getMessage()));

        view.showPreview(new OrderPreviewState(impactResponse));
    }
}
