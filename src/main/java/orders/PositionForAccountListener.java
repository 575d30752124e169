/*
 * Command handler that turns each response payload into a PositionDataHolder and passes it to a
 * PositionListener with the payload's request id. onSuccess passes its text to the listener's
 * onError and marks the handler done, while isDone also reports done at once when there is no
 * listener. onError does nothing.
 */
package orders;

import commands.BaseCommand;
import command.CommandHandler;
import app.commands.CommandListener;
import app.xml.tags.AlertFieldIds;
import app.fix.AlertMessage;

import atws.shared.control.AEventSide;

public class PositionForAccountListener extends BaseCommand implements CommandListener.Callback, CommandHandler {
    public final PositionListener m_listener;
    public boolean m_received = false;

    @Override
    public String getType() {
        return "POSITION_FOR_ACCOUNT";
    }

    @Override
    public void onError(String str) {
    }

    public PositionForAccountListener(PositionListener positionListener) {
        this.m_listener = positionListener;
    }

    @Override
    public void onSuccess(String str, AlertMessage alertMessage) {
        PositionListener positionListener = this.m_listener;
        if (positionListener != null) {
            // The success text goes to the listener's onError together with the request id.
            positionListener.onError(str, AlertFieldIds.REQUEST_ID.getString(alertMessage.getPayload()));
        }
        this.m_received = true;
    }

    @Override
    public void onResponse(AlertMessage alertMessage) {
        String position = AlertFieldIds.POSITION.getString(alertMessage.getPayload());
        String averagePrice = AlertFieldIds.AVERAGE_PRICE.getString(alertMessage.getPayload());
        String account = AlertFieldIds.ACCOUNT.getString(alertMessage.getPayload());
        String marketValue = AlertFieldIds.MARKET_VALUE.getString(alertMessage.getPayload());
        // The side text is mapped through AEventSide.findSide before being stored.
        AEventSide findSide = AEventSide.findSide(AlertFieldIds.SIDE.getString(alertMessage.getPayload()));
        PositionListener positionListener = this.m_listener;
        if (positionListener != null) {
            positionListener.onPosition(new PositionDataHolder(position, averagePrice, account, marketValue, findSide), AlertFieldIds.REQUEST_ID.getString(alertMessage.getPayload()));
        }
    }

    @Override
    public boolean isDone() {
        // With no listener there is nothing to deliver, so the handler counts as done from the
        // start.
        return this.m_received || this.m_listener == null;
    }
}
