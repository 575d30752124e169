package account;

import app.logging.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import utils.CommonUtils2;

/**
 * A compliance annotation of an account value, sent as JSON: {"id": annotation id, "level": 0 none,
 * 1 notice, 2 warning, "count": annotations, "accounts": accounts it covers, "subtitle": the text shown
 * under the annotated value (optional)}.
 */
public class AccountAnnotateData {

    private static volatile AccountAnnotateData current;

    private final String annotationId;
    private final int annotationLevel;
    private final int annotationCount;
    private final int accountCount;
    private final String accountId;
    private String subtitle;

    public AccountAnnotateData(String annotationId, int annotationLevel, int annotationCount, int accountCount, String accountId) {
        this.annotationId = annotationId;
        this.annotationLevel = annotationLevel;
        this.annotationCount = annotationCount;
        this.accountCount = accountCount;
        this.accountId = accountId;
    }

    /**
     * The annotation of the JSON text, or null for an empty or unreadable text. The last one read
     * becomes {@link #current()}.
     */
    public static AccountAnnotateData parse(String json, String accountId) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            String id = o.optString("id", null);
            AccountAnnotateData data = new AccountAnnotateData(StringUtils.isNotEmpty(id) ? id : null, o.optInt("level"),
                    o.optInt("count", StringUtils.isNotEmpty(id) ? 1 : 0), o.optInt("accounts", 1), accountId);
            data.subtitle = o.optString("subtitle", null);
            current = data;
            return data;
        } catch (JSONException e) {
            CommonUtils2.logError("AccountAnnotateData: can't read " + json);
            return null;
        }
    }

    /** The annotation read last, or null. */
    public static AccountAnnotateData current() {
        return current;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public int getAnnotationLevel() {
        return annotationLevel;
    }

    public int annotationCount() {
        return annotationCount;
    }

    public int getAccountCount() {
        return accountCount;
    }

    /** The text shown under the annotated value, or null. */
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String toString() {
        return "AccountAnnotateData[" + accountId + ": " + annotationId + ", level=" + annotationLevel + "]";
    }
}
