package subscription;

import app.http3.HttpRequestTask;
import app.http3.HttpRequester;
import app.logging.StringUtils;

import atws.shared.persistent.MiscUrlStorage;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.StringCallback;

/**
 * The server's maintenance notices that the login screen shows: read from the maintenance URL of
 * the settings (MiscUrlStorage.getMaintenanceUrl) the first time they are asked for, and kept. The
 * reply is a JSON array of notices ({"message": html text, ...}), or an object holding that array
 * under "messages"; until it has arrived there are none.
 */
public class AccountMenuSubscription {

    private static final AccountMenuSubscription INSTANCE = new AccountMenuSubscription();

    private final AtomicBoolean m_requested = new AtomicBoolean();
    private volatile JSONArray m_maintenanceMessages;

    public static AccountMenuSubscription instance() {
        INSTANCE.requestIfNeeded();
        return INSTANCE;
    }

    /**
     * The notices read so far; null before the reply has arrived or when it failed.
     */
    public JSONArray maintenanceMessages() {
        return m_maintenanceMessages;
    }

    private void requestIfNeeded() {
        if (!m_requested.compareAndSet(false, true)) {
            return;
        }
        HttpRequester requester = HttpRequester.getInstance();
        requester.enqueue(new HttpRequestTask(requester, MiscUrlStorage.getMaintenanceUrl(), null, null, null), new StringCallback() {
            @Override
            public void onResult(Object data) {
                m_maintenanceMessages = parse(data instanceof byte[] ? new String((byte[]) data, StandardCharsets.UTF_8) : String.valueOf(data));
            }

            @Override
            public void onError2(String error) {
                CommonUtils2.logError("AccountMenuSubscription: maintenance notices failed: " + error);
                // a later request may succeed
                m_requested.set(false);
            }
        });
    }

    static JSONArray parse(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            String trimmed = text.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            return new JSONObject(trimmed).optJSONArray("messages");
        } catch (JSONException e) {
            CommonUtils2.logError("AccountMenuSubscription: bad maintenance notices " + e.getMessage());
            return null;
        }
    }
}
