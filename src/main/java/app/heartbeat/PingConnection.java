/*
 * Connection handler that ignores notifications and forwards incoming server text, together with
 * its marker, to Control.onServerMessage.
 */
package app.heartbeat;

import app.logging.LogBridge;
import app.logging.StringUtils;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionHandler;
import com.connection.connect.ConnectionMessage;
import control.Control;
import utils.CommonUtils;

public class PingConnection extends ConnectionHandler {
    public PingConnection(String host, Connection conn) {
        super(host, conn, LogBridge.getInstance());
    }
    @Override
    public void onNotification(String ts) {
    }

    @Override
    public void onMessage(ConnectionMessage conMes) {
        long marker = conMes.getMarker();
        final String mes = conMes.getText();
        // Text is forwarded only when it is non-empty, isZeroOrMaxLong returns false for the
        // marker, and the marker is not -1. Any other message is dropped without logging.
        if (StringUtils.isNotEmpty(mes) && !CommonUtils.isZeroOrMaxLong(marker) && marker !=-1) {
            Control.getInstance().onServerMessage(mes, marker);
        }
    }
}
