/*
 * An outgoing message of type "A" that sends a user token built from the user id, vendor code 17
 * and the push token, followed by the device id, the app version and mobile auth parameters. It is
 * flagged as sensitive and as a logon, never times out, and textFor returns its text unchanged.
 */
package fix.session;

import app.logging.StringUtils;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.OutgoingMessage;
import com.connection.fix.FixUtils;

public class PushRegistrationRequest extends FixUtils implements OutgoingMessage {

    /**
     * This fixed type is passed to buildMessage on each call to getMessage.
     */
    public final String type = "A";
    public final String pushToken;
    public final String userId;
    public final String deviceId;
    public final String appVersion;

    public PushRegistrationRequest(String token, String id, String deviceId, String version) {
        pushToken = token;
        userId = id;
        this.deviceId = deviceId;
        appVersion = version;
    }

    @Override
    public boolean isSensitive() {
        return true;
    }

    @Override
    public boolean isLogon() {
        return true;
    }

    @Override
    public String getMessage() {
        return buildMessage(type);
    }

    @Override
    public void appendBody(StringBuffer sb) {
        int vendor = 17;
        // An empty push token becomes "raltara". For example, user "u1" gives "u1/17/raltara", which
        // is 12 chars; a null userId appears as "null".
        String userToken = userId + "/" + vendor + "/" + (StringUtils.isEmpty(pushToken) ? "raltara" : pushToken);
        // Tag 95 carries the token length as a String char count and comes before tag 96, which
        // holds the token itself.
        appendTag(sb, 95, Integer.toString(userToken.length()));
        appendTag(sb, 96, userToken);
        appendTag(sb, 6035, deviceId);
        appendTag(sb, 7701, appVersion);
        // The auth parameters are rebuilt from the fixed arguments 0x23 and 0x26 on every call.
        appendTag(sb, 8285, MobileAuthParams.build(0x23,0x26));
    }

    @Override
    public void prepare() {

    }

    @Override
    public long getTimeout() {
        return Long.MAX_VALUE;
    }

    @Override
    public String textFor(String value) {
        return value;
    }

    @Override
    public String getRequestId() {
        return null;
    }

    @Override
    public boolean isChallenge() {
        return false;
    }

    @Override
    public void markSent(boolean v) {

    }

    @Override
    public boolean isNsMessage() {
        return false;
    }
}
