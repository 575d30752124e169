/*
 * Supplies the heartbeat and connection layer with app-specific behavior. Stored settings, the
 * last login host, login and ping times, and credentials are read from and written to
 * ConfigStorage and AppFacade, while socket creation and host pings are done directly here. start
 * builds one instance from the secure-login setting and installs it as the BaseConnectLogic
 * singleton, so the BaseConnectLogic.getInstance calls elsewhere in these files depend on it
 * having run. createSocket2 and getSocketFactory are static and are also used by
 * SocketConnectionWrapper, so pings and real connections get plain or TLS sockets through the same
 * path. parseParams and trimQuotes turn a comma-separated key=value string into a map.
 */
package atws.shared.app;

import app.heartbeat.HeartbeatBase;
import app.logging.PingTarget;
import app.nav.AppFacade;

import atws.shared.persistent.ConfigStorage;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionInfo;

import control.AllowedFeatures;
import control.Control;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import utils.CommonUtils2;
import utils.ConfigHolder;

public class ConnectionLogic extends HeartbeatBase {

    /**
     * Passes the secure flag and the network-coverage flag from ConfigHolder to HeartbeatBase; the
     * coverage value passed is the one at construction time.
     */
    public ConnectionLogic(boolean secure) {
        super(secure, ConfigHolder.getInstance().hasNetworkCoverage());
    }

    /**
     * Reads the secure-login setting once; when it is on, the hotBackup feature is enabled in the
     * auth store before the new instance replaces the BaseConnectLogic singleton.
     */
    public static void start() {
        boolean secure = ConfigStorage.instance.isSecureLoginEnabled();
        if (secure) {
            Control.getInstance().getAuthStore().setFeature(AllowedFeatures.hotBackup);
        }
        BaseConnectLogic.setInstance(new ConnectionLogic(secure));
    }

    @Override
    public String getStoredValue(String parameter) {
        return ConfigStorage.instance.getParameter(parameter);
    }

    @Override
    public void setUserName(String userName) {
        AppFacade.getInstance().setUserName(userName);
    }

    @Override
    public boolean isSecureConnectEnabled() {
        // Returns false whenever the inherited isSecureConnectDisabled check is true, whatever is
        // stored; otherwise the stored isUseNsSecureConnect setting decides.
        return isSecureConnectDisabled()
                ? false
                : ConfigStorage.instance.isUseNsSecureConnect();
    }

    @Override
    public String getLastLoginHost() {
        return ConfigStorage.instance.getLastLoginHost();
    }

    @Override
    public boolean isHostValid(String host) {
        return ConfigStorage.instance.isHostValid(host);
    }

    @Override
    public void setLastLoginHost(String host) {
        ConfigStorage.instance.setLastLoginHost(host);
    }

    @Override
    public boolean hasCredential(String username) {
        return AppFacade.getInstance().hasCredential(username);
    }

    @Override
    public long getLastLoginTime() {
        return ConfigStorage.instance.getLastLoginTime();
    }

    @Override
    public boolean isReconnecting() {
        return AppFacade.getInstance().isReconnecting();
    }

    @Override
    public long getLastPingTime() {
        return ConfigStorage.instance.getLastPingTime();
    }

    @Override
    public void saveCredentials(String firstField, String secondField, long endTime) {
        AppFacade.getInstance().saveCredentials(firstField, secondField, endTime);
    }

    // parses "key=value" pairs separated by commas; a part without '=' is joined to the previous one
    public static Map parseParams(String params) {
        Map result = new HashMap();
        // The limit -1 keeps empty trailing parts. After joining, every part must contain '=',
        // otherwise substring(0, -1) throws; this includes empty input. Example: a=1,b="x,y" gives
        // a to 1 and b to x,y, and the joined comma is kept.
        String[] ss = params.split(",", -1);
        for (int i = 0; i < ss.length; i++) {
            String expr = ss[i];
            // Only the one following part is appended per key, and only by looking ahead, so
            // a=1,x,y joins x into a's value but then reaches y alone, which has no '=' and
            // throws.
            if (i < ss.length - 1 && (ss[i + 1].indexOf("=") < 0)) {
                expr += "," + ss[++i];
            }
            int p = expr.indexOf("=");
            String key = expr.substring(0, p);
            String val = expr.substring(p + 1);
            // Keys and values both go through trimQuotes; a repeated key keeps the last value
            // because put overwrites.
            result.put(trimQuotes(key), trimQuotes(val));
        }
        return result;
    }

    @Override
    public boolean pingHost(PingTarget ph) {
        // Builds a ConnectionInfo for the target's host and port; createSocket2 then decides from
        // its isSsl flag whether the socket is plain or TLS.
        ConnectionInfo ci = new ConnectionInfo(
                "PingParams",
                ph.getHost(),
                ph.getPort(),
                Control.getInstance().isCommissionEnabled(),
                false);
        Socket s = null;
        try {
            s = createSocket2(ci);
            int timeout = 5000;
            // The result reflects only whether a TCP connect completes within 5000 ms; no
            // handshake is started and nothing is sent. Any IOException, including one from socket
            // creation, yields false, and the socket is closed on every path.
            s.connect(new InetSocketAddress(ci.getHost(), ci.getPort()), timeout);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e1) {
                    // ignored
                }
            }
        }
    }

    @Override
    public void updateLastPingTime() {
        ConfigStorage.instance.setLastPingTime(System.currentTimeMillis());
    }

    /**
     * Returns an unconnected socket that callers must connect themselves. Non-SSL info gives a
     * plain Socket, logged when logging is on; SSL info gives a socket from the per-host factory
     * of getSocketFactory.
     */
    public static Socket createSocket2(ConnectionInfo connectionInfo) throws IOException {
        if (!connectionInfo.isSsl()) {
            if (CommonUtils2.isLogEnabled()) CommonUtils2.logWithFlag("using plain socket", true);
            return new Socket();
        }
        return getSocketFactory(connectionInfo.getHost()).createSocket();
    }

    /**
     * Prefers the host-bound factory from HostnameVerifier.createSocketFactory; if that throws
     * IOException, the failure is logged and the platform default SSLSocketFactory is returned
     * instead, so a socket can still be produced.
     */
    public static SocketFactory getSocketFactory(String host) {
        try {
            return HostnameVerifier.createSocketFactory(host);
        } catch (IOException ex) {
            CommonUtils2.logErrorWithCause("unable to create custom sslSocketFactory (will use default SSLSocketFactory): " + ex, ex);
            return SSLSocketFactory.getDefault();
        }
    }

    /**
     * Every double quote, inner ones included, becomes a space before trimming, so "x,y" with
     * surrounding quotes becomes x,y while a"b becomes a b.
     */
    public static String trimQuotes(String string) {
        string = string.replace('"', ' ');
        return string.trim();
    }
}
