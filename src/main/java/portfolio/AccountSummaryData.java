package portfolio;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import account.AccountAnnotateData;
import app.logging.StringUtils;
import utils.CommonUtils2;

/**
 * The summary values of a partition or of a position held through an allocation, as formatted by
 * the server. They come as a JSON object keyed by field code (the codes of {@link PartitionFlags}):
 * id, name, title, ftitle (title when there is none), desc, acct (account label), type, ccy, sym,
 * summary, detail, value, sv and fv (short and full display value), color, pos (position), pv
 * (position value), avg (average cost), cb (cost basis), mv (market value), bmv (bond market
 * value), tv (total value), upl, rpl and dpl (unrealized, realized and daily P&L), dplp (daily P&L in
 * percent), acctid (account id), model (the model of the account), w (weight), hidden,
 * delayed, closable, price and aprice (the price of the values and its alternative), ia, fcode, inv and aexp (the
 * Interactive Advisors values); and "annotate", which maps field codes to their compliance annotations.
 */
public class AccountSummaryData implements AccountRelatedDataCallbackWrapper {
    private final Map<String, String> values;
    private final Map<String, AccountAnnotateData> annotations;

    protected AccountSummaryData(AccountSummaryData data) {
        this.values = data.values;
        this.annotations = data.annotations;
    }

    public AccountSummaryData(Map<String, String> values, Map<String, AccountAnnotateData> annotations) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.annotations = Collections.unmodifiableMap(new HashMap<>(annotations));
    }

    /** The values of the JSON text; none for an empty or unreadable text. */
    public static AccountSummaryData parse(String json) {
        Map<String, String> values = new HashMap<>();
        Map<String, AccountAnnotateData> annotations = new HashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject o = new JSONObject(json);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if ("annotate".equals(key)) {
                        JSONObject a = o.getJSONObject(key);
                        for (Iterator<String> ai = a.keys(); ai.hasNext(); ) {
                            String code = ai.next();
                            AccountAnnotateData data = AccountAnnotateData.parse(a.getJSONObject(code).toString(), code);
                            if (data != null) {
                                annotations.put(code, data);
                            }
                        }
                    } else {
                        values.put(key, o.optString(key));
                    }
                }
            } catch (JSONException e) {
                CommonUtils2.logError("AccountSummaryData: can't read " + json);
            }
        }
        return new AccountSummaryData(values, annotations);
    }

    public String get(String code) {
        return values.get(code);
    }

    private boolean flag(String code) {
        String v = values.get(code);
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /** A copy with the values of the other data added over these. */
    public AccountSummaryData merge(AccountSummaryData other) {
        Map<String, String> v = new HashMap<>(values);
        v.putAll(other.values);
        Map<String, AccountAnnotateData> a = new HashMap<>(annotations);
        a.putAll(other.annotations);
        return new AccountSummaryData(v, a);
    }

    /** The compliance annotations by field code. */
    public Map<String, AccountAnnotateData> getFieldMap() {
        return annotations;
    }

    public Map<String, AccountAnnotateData> annotateData() {
        return annotations;
    }

    public Map<String, AccountAnnotateData> getAccountAnnotateDataMap() {
        return annotations;
    }

    /** The annotations of the fields, as the account menu shows them. */
    public Map<String, AccountAnnotateData> attributes() {
        return annotations;
    }

    public String accountId() {
        return get("acctid");
    }

    /** The partition id, as the position rows key their views. */
    public String id() {
        return getPartitionId();
    }

    public String currency() {
        return getCurrencyCode();
    }

    /** The title, else the name. */
    public String displayName() {
        String title = getTitle();
        return StringUtils.isNotEmpty(title) ? title : getName();
    }

    public String accountType() {
        return getTypeName();
    }

    public String model() {
        return get("model");
    }

    public String getDailyPnlPerc() {
        return get("dplp");
    }

    public String getPartitionId() {
        return get("id");
    }

    public String getName() {
        return get("name");
    }

    public String getTitle() {
        return get("title");
    }

    public String getFallbackTitle() {
        return get("ftitle");
    }

    public String getDescription() {
        return get("desc");
    }

    public String getLabel() {
        return getAccountLabel();
    }

    public String getAccountLabel() {
        return get("acct");
    }

    public String getTypeName() {
        return get("type");
    }

    public String getCurrencyCode() {
        return get("ccy");
    }

    public String getSymbolValue() {
        return get("sym");
    }

    public String getSummary() {
        return get("summary");
    }

    public String getDetailText() {
        return get("detail");
    }

    public String getValueText() {
        return get("value");
    }

    public String getShortValue() {
        return get("sv");
    }

    public String getFullValue() {
        return get("fv");
    }

    /** The colour of the row's marker; the default colour when none is sent. */
    public int getColor() {
        String color = get("color");
        return StringUtils.isEmpty(color) ? ui.color.Color2.DEFAULT : ui.color.Color2.parse(color);
    }

    public String getPosition() {
        return get("pos");
    }

    /** The exit strategy message of the position ("exitStrategy", a key chosen here). */
    public String getExitStrategy() {
        return get("exitStrategy");
    }

    public String getPositionSize() {
        return get("pos");
    }

    public String getPositionValue() {
        return get("pv");
    }

    public String getAverageCost() {
        return get("avg");
    }

    public String getCostBasis() {
        return get("cb");
    }

    public String getMarketValue() {
        return get("mv");
    }

    public String getBondMarketValue() {
        return get("bmv");
    }

    public String getTotalValue() {
        return get("tv");
    }

    public String getUnrealizedPnl() {
        return get("upl");
    }

    public String getRealizedPnl() {
        return get("rpl");
    }

    public String getDailyPnl() {
        return get("dpl");
    }

    @Override
    public String getPriceText() {
        return get("price");
    }

    @Override
    public String getAltPriceText() {
        return get("aprice");
    }

    public String getWeight() {
        return get("w");
    }

    /** The P&L shown is not negative. */
    public boolean isPositive() {
        String pnl = getDailyPnl() != null ? getDailyPnl() : getUnrealizedPnl();
        return pnl == null || !pnl.trim().startsWith("-");
    }

    public boolean isHidden() {
        return flag("hidden");
    }

    public boolean isDelayed() {
        return flag("delayed");
    }

    public boolean isClosable() {
        return flag("closable");
    }

    // The Interactive Advisors values of a partition (sent when the filter asks for "ia"); the
    // codes ia, fcode, inv and aexp were chosen here.

    /** The partition holds an Interactive Advisors portfolio. */
    public boolean isIaPartition() {
        return flag("ia");
    }

    /** The full code of the advisor portfolio, as "ACCOUNT.Model". */
    public String fullCode() {
        return get("fcode");
    }

    /** The amount invested in the advisor portfolio, as formatted by the server. */
    public String investedAmount() {
        return get("inv");
    }

    /** The partition is always shown open. */
    public boolean isAlwaysExpanded() {
        return flag("aexp");
    }

    @Override
    public String toString() {
        return "AccountSummaryData" + values;
    }
}
