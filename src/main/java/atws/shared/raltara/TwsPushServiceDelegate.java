package atws.shared.raltara;

import app.logging.StringUtils;

import atws.shared.app.BaseClient;
import atws.shared.persistent.ConfigStorage;

import com.connection.auth2.LoadedTokenData;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionInfo;
import com.raltara.service.ConnectParams;
import com.raltara.service.PushJobSchedulerService;
import com.raltara.service.PushServiceDelegate;

import control.Telemetry;

import model.TwsPushModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app side of the push service: the push farm ("host[:port]", TLS port by default), the
 * switch and whether to use TLS (the trading connection's setting) come from the configuration
 * storage, the logon is this device with the stored session
 * token of the user, the ids of the handled push requests are kept in the storage, and the push
 * messages are kept for the push list.
 */
public class TwsPushServiceDelegate implements PushServiceDelegate {

    @Override
    public ConnectionInfo getConnectionInfo() {
        ConfigStorage config = ConfigStorage.instance;
        String farm = config != null && config.isEnableRaltaRa() ? config.getRaltaRaServiceFarm() : null;
        if (StringUtils.isEmpty(farm)) {
            return null;
        }
        int colon = farm.lastIndexOf(':');
        String host = colon > 0 ? farm.substring(0, colon) : farm;
        int port = colon > 0 ? Integer.parseInt(farm.substring(colon + 1)) : BaseConnectLogic.TLS_PORT;
        return new ConnectionInfo("push", host, port, config.isUseSsl(), true);
    }

    @Override
    public ConnectParams getConnectParams() {
        BaseClient client = BaseClient.getInstance();
        LoadedTokenData token = client != null ? client.getSsoTokens().loadValidToken(false) : null;
        if (token == null) {
            return null;
        }
        ConfigStorage config = ConfigStorage.instance;
        // the logon's password is the token's label (its hash), which the push farm checks against the login
        return new ConnectParams().setDevice(Telemetry.getDeviceId()).setUsername(config.getUname())
                .setPassword(token.getLabel()).setAuthToken(token).setSuppressedUntil(config.getRaltaRaSuppressTime());
    }

    @Override
    public List getRequestIds() {
        String ids = ConfigStorage.instance.getRaltaRaMsgsIds();
        return StringUtils.isEmpty(ids) ? new ArrayList() : new ArrayList(Arrays.asList(ids.split(",")));
    }

    @Override
    public void saveRequestIds(List requestIds) {
        StringBuilder ids = new StringBuilder();
        for (Object id : requestIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(id);
        }
        ConfigStorage.instance.setRaltaRaMsgsIds(ids.toString());
    }

    @Override
    public void onPushData(String data) {
        PushJobSchedulerService.logMessage("push data: " + data, true, "TwsPushServiceDelegate.");
        TwsPushModel.keep(data);
    }
}
