/*
 * Listens for Android connectivity broadcasts, decides whether a usable network exists, and
 * reports that to the BaseConnectLogic singleton. When there is no usable network, it drops the
 * current connection on a worker task.
 */
package atws.shared.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.logging.StringUtils;
import app.strings.LocalizedStrings;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.Connection;

import control.Control;

import utils.CommonUtils2;
import utils.ConfigHolder;

public class NetworkStateReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other broadcast actions are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Coverage counts as present when ConfigHolder has no instance; only an explicit false
            // from hasNetworkCoverage turns it off.
            boolean hasCoverage = true;
            if (ConfigHolder.getInstance() != null
                    && !ConfigHolder.getInstance().hasNetworkCoverage()) {
                hasCoverage = false;
            }
            NetworkInfo netInfo = StringUtils.getActiveNetworkInfo(context);

            // Active network details are only logged; the decision below uses just the broadcast
            // extra and the coverage flag. Example: EXTRA_NO_CONNECTIVITY false with coverage
            // false still means no usable network.
            if (netInfo != null) {
                boolean isConnected = netInfo.isConnected();
                NetworkInfo.State networkState = netInfo.getState();
                CommonUtils2.logWithFlag("ConnectionStateChanged Network=" +
                        netInfo.getTypeName() + ":" + netInfo.getSubtypeName() + ";state=" + networkState + ";noConnectivity=" + noConnectivity + "; isConnected=" + isConnected + "; hasCoverage=" + hasCoverage, true);
            }

            boolean isConnectionNetwork = !noConnectivity && hasCoverage;
            BaseConnectLogic.getInstance().onNetworkStateChanged(context, isConnectionNetwork);

            if (!isConnectionNetwork) {
                // no network: drop the current connection
                final Connection connection = Control.getInstance().getConnection();
                if (connection != null) {
                    // The disconnect runs on the worker subsystem rather than in onReceive. It
                    // uses the connection captured now, even if Control later holds another.
                    WorkerSubsystem.postTask(
                            () -> reconnect(connection)
                    );
                }
            }
        }
    }

    public static void reconnect(Connection connection) {
        connection.disconnectWithMessage(LocalizedStrings.getString(LocalizedStrings.connectionLost));
    }
}
