package login;

import account.AllocationDataHolder;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

/**
 * The login data the server sends once the session is authenticated (login message "A",
 * sub-type "F"): who logged in, the session settings (timeouts in seconds, intervals), the
 * server's names for the session and the account list.
 */
public class LoginResponse {

    public final AlertMessage message;
    public final Message2 fields;

    public LoginResponse(AlertMessage message) {
        this.message = message;
        this.fields = message.getFields();
    }

    public final String text(AlertFieldIds.AlertFieldType type) {
        return fields.getString(type.getTag());
    }

    public final int number(AlertFieldIds.AlertFieldType type) {
        return fields.getInt(type.getTag());
    }

    public final boolean flag(AlertFieldIds.AlertFieldType type) {
        return fields.getBool(type.getTag());
    }

    public String getUsername() {
        return text(AlertFieldIds.USERNAME_TAG);
    }

    public String getSecondaryLogin() {
        return text(AlertFieldIds.SECONDARY_LOGIN_TAG);
    }

    public String getAccountName() {
        return text(AlertFieldIds.ACCOUNT_NAME_TAG);
    }

    public String getAccountAlias() {
        return text(AlertFieldIds.ACCOUNT_ALIAS_TAG);
    }

    public String getAccountType() {
        return text(AlertFieldIds.ACCOUNT_TYPE_TAG);
    }

    /** True when the session is read-only. */
    public boolean getAuthTimeout() {
        return flag(AlertFieldIds.READ_ONLY_TAG);
    }

    public String getRegion() {
        return text(AlertFieldIds.REGION_TAG);
    }

    public String getServerVersion() {
        return text(AlertFieldIds.VERSION_TAG);
    }

    public String getUserRole() {
        return text(AlertFieldIds.USER_ROLE_TAG);
    }

    /** Session timeout in seconds. */
    public int getTimeout() {
        return number(AlertFieldIds.TIMEOUT_TAG);
    }

    /** Heartbeat interval in seconds. */
    public int getPingInterval() {
        return number(AlertFieldIds.PING_INTERVAL_TAG);
    }

    /** Reconnect delay in seconds; 0 keeps the current one. */
    public int getRetryDelay() {
        return number(AlertFieldIds.RETRY_DELAY_TAG);
    }

    public String getLoginKey() {
        return text(AlertFieldIds.LOGIN_KEY_TAG);
    }

    public String getSessionToken() {
        return text(AlertFieldIds.SESSION_TOKEN_TAG);
    }

    public String getServerAlias() {
        return text(AlertFieldIds.SERVER_TAG);
    }

    public String getDeviceId() {
        return text(AlertFieldIds.DEVICE_TAG);
    }

    /** Server time of the login in ms. */
    public long getLoginTime() {
        return fields.getLong(AlertFieldIds.TIMESTAMP_TAG.getTag());
    }

    public String getMarket() {
        return text(AlertFieldIds.MARKET_TAG);
    }

    /** The name to greet the user with (paper user name). */
    public String getAlias() {
        return text(AlertFieldIds.ALIAS_TAG);
    }

    public String getFyiName() {
        return text(AlertFieldIds.FYI_NAME_TAG);
    }

    public String getAuthToken() {
        return text(AlertFieldIds.AUTH_TOKEN_TAG);
    }

    public String getLastLogin() {
        return text(AlertFieldIds.LAST_LOGIN_TAG);
    }

    /** True while the account application is still pending. */
    public boolean getPending() {
        return flag(AlertFieldIds.PENDING_TAG);
    }

    public String getLogUploadKey() {
        return text(AlertFieldIds.LOG_UPLOAD_KEY_TAG);
    }

    /** The accounts of the login. */
    public AllocationDataHolder getAccountData() {
        return new AllocationDataHolder(message);
    }
}
