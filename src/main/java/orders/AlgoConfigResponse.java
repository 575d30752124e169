/*
 * Turns an algo configuration reply into lookup tables of algorithms and their parameters.
 * fromMessage reads the contract and the ALGO_CONFIG JSON text from the message. parseAlgosJson
 * then builds one Algo per entry of the "algos" array, with its parameters sorted by guiRank. The
 * result is held twice: keyed by id, and as a list in JSON order. A parameter may carry
 * enabledConditions, which are colon-separated texts parsed into AlgoCondition. Config parse
 * failures do not escape fromMessage: they are logged and give a response with no algos.
 */
package orders;

import common.BaseUtils;
import app.contracts.ComboContract;
import app.fix.AlertMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.KeyValuePair;

public class AlgoConfigResponse {
  /**
   * Shared comparator used by parseAlgosJson; it holds no state, so one instance serves every
   * sort.
   */
  public static final ParameterComparator parameterComparator = new ParameterComparator();

  public final ComboContract source;
  /**
   * When built by parseAlgosJson, an id that repeats in the JSON keeps only its last algo here.
   */
  public final Map algosById;
  /**
   * When built by parseAlgosJson, this holds every parsed algo in JSON order, repeated ids
   * included.
   */
  public final Collection algos;

  /**
   * Both containers are copied into new ones, so later changes to the caller's map or collection
   * don't reach this response; the Algo objects themselves are shared, not copied.
   */
  public AlgoConfigResponse(ComboContract param1Contract, Map param1Map, Collection param1Collection) {
    this.source = param1Contract;
    this.algosById = new HashMap(param1Map);
    this.algos = new ArrayList(param1Collection);
  }

  /**
   * One enabling condition of a parameter, parsed from text of exactly four colon-separated parts:
   * order type display name, key, operator and value.
   */
  public static class AlgoCondition {
    public final OrderTypeToken orderType;
    public final String key;
    public final Boolean isEquals;
    public final String conditionValue;
    public final String text;

    /**
     * Text that doesn't split into exactly four parts gives an UNKNOWN order type with null key,
     * operator and value; the raw text is kept either way for toString.
     */
    public AlgoCondition(String param1String) {
      this.text = param1String;
      List list = BaseUtils.split(param1String, ":", true);
      if (CommonUtils2.isCollectionEmpty(list) || list.size() != 4) {
        this.orderType = OrderTypeToken.UNKNOWN;
        this.key = null;
        this.isEquals = null;
        this.conditionValue = null;
        return;
      }
      param1String = (String)list.get(0);
      // An unrecognised type name is only logged; the remaining fields are still filled from the
      // other three parts.
      OrderTypeToken orderTypeToken = OrderTypeToken.fromDisplayName(param1String);
      this.orderType = orderTypeToken;
      if (BaseUtils.isSame(orderTypeToken, OrderTypeToken.UNKNOWN))
        CommonUtils2.logError("AlgoConfigResponse.AlgoConditions: failed to find Order Type " + param1String); 
      this.key = (String)list.get(1);
      // Only the operator "=", compared ignoring case, makes this true; any other operator text,
      // such as "!=", makes it false.
      this.isEquals = CommonUtils2.equalsIgnoreCase((String)list.get(2), "=");
      this.conditionValue = (String)list.get(3);
    }

    public OrderTypeToken getOrderType() {
      return this.orderType;
    }

    /**
     * Gives the value only for an equality condition: for type:key:=:X it returns X, while for
     * type:key:!=:X it returns null.
     */
    public String getValue() {
      return this.isEquals.booleanValue() ? this.conditionValue : null;
    }

    /**
     * True only for an equality condition whose value is "no" in any case, e.g. type:key:=:NO.
     */
    public boolean isNoCondition() {
      return this.isEquals && CommonUtils2.equalsIgnoreCase(this.conditionValue, "no");
    }

    @Override
    public String toString() {
      return this.text;
    }
  }

  /**
   * One configurable parameter of an algo, read from a JSON object; all fields are fixed at
   * construction except the contents of the two lists.
   */
  public static class AlgoParameter {
    public final List enabledConditions;
    public final List legalStrings;
    public final String id;
    public final String name;
    public final String description;
    public final boolean required;
    public final String valueClassName;
    public final double minValue;
    public final double maxValue;
    public final String defaultValue;
    public final int guiRank;
    public final boolean priceMarketRule;

    /**
     * Absent keys fall back to org.json defaults: empty strings, false and 0. minValue and
     * maxValue instead default to Double.MAX_VALUE, which toString treats as unset.
     */
    public AlgoParameter(JSONObject param1JSONObject) {
      this.legalStrings = new ArrayList();
      this.enabledConditions = new ArrayList();
      this.id = param1JSONObject.optString("id");
      this.name = param1JSONObject.optString("name");
      this.description = param1JSONObject.optString("description");
      this.required = param1JSONObject.optBoolean("required");
      this.valueClassName = param1JSONObject.optString("valueClassName");
      this.minValue = param1JSONObject.optDouble("minValue", Double.MAX_VALUE);
      this.maxValue = param1JSONObject.optDouble("maxValue", Double.MAX_VALUE);
      this.defaultValue = param1JSONObject.optString("defaultValue");
      this.guiRank = param1JSONObject.optInt("guiRank");
      this.priceMarketRule = param1JSONObject.optBoolean("priceMarketRule");
      // Each entry is read as a string and parsed into an AlgoCondition; malformed entries are
      // kept as UNKNOWN conditions rather than dropped.
      JSONArray jSONArray = param1JSONObject.optJSONArray("enabledConditions");
      int i;
      if (jSONArray != null) {
        for (i = 0; i < jSONArray.length(); i++)
          this.enabledConditions.add(new AlgoConfigResponse.AlgoCondition(jSONArray.optString(i))); 
      } 
      // A missing array leaves its list empty rather than null.
      jSONArray = param1JSONObject.optJSONArray("legalStrings");
      if (jSONArray != null)
        for (i = 0; i < jSONArray.length(); i++)
          this.legalStrings.add(jSONArray.optString(i));  
    }

    /**
     * Static accessor through which ParameterComparator reads the rank it sorts on.
     */
    public static int guiRankOf(AlgoParameter param1AlgoParameter) {
      return param1AlgoParameter.guiRank;
    }

    public String getDefaultValue() {
      return this.defaultValue;
    }

    public String getDescription() {
      return this.description;
    }

    public List getEnabledConditions() {
      return this.enabledConditions;
    }

    public String getId() {
      return this.id;
    }

    /**
     * Two parameters are equal when their ids match; name, ranges and conditions play no part.
     */
    @Override
    public boolean equals(Object param1Object) {
      if (this == param1Object)
        return true; 
      if ((param1Object == null || getClass() != param1Object.getClass()) ? false : true) {
        String str = this.id;
        boolean bool = true;
        if (!BaseUtils.areEqual(str, ((AlgoParameter)param1Object).id))
          bool = false; 
        return bool;
      } 
      return false;
    }

    public List getLegalStrings() {
      return this.legalStrings;
    }

    public double getMaxValue() {
      return this.maxValue;
    }

    public double getMinValue() {
      return this.minValue;
    }

    public String getName() {
      return this.name;
    }

    public boolean isRequired() {
      return this.required;
    }

    public String getValueClassName() {
      return this.valueClassName;
    }

    @Override
    public String toString() {
      // Always shows id and name. Other fields appear only when set, so empty strings, false, 0,
      // Double.MAX_VALUE bounds and empty lists are left out.
      StringBuilder stringBuilder = new StringBuilder("id:" + this.id);
      stringBuilder.append(", name:");
      stringBuilder.append(this.name);
      if (BaseUtils.isNotEmpty(this.description)) {
        stringBuilder.append(", desc:");
        stringBuilder.append(this.description);
      } 
      if (this.required)
        stringBuilder.append(", required"); 
      if (BaseUtils.isNotEmpty(this.valueClassName)) {
        stringBuilder.append(", className:");
        stringBuilder.append(this.valueClassName);
      } 
      if (!CommonUtils2.isZeroOrMaxValue(this.minValue)) {
        stringBuilder.append(", minV:");
        stringBuilder.append(this.minValue);
      } 
      if (!CommonUtils2.isZeroOrMaxValue(this.maxValue)) {
        stringBuilder.append(", maxnV:");
        stringBuilder.append(this.maxValue);
      } 
      if (!BaseUtils.isEmpty(this.defaultValue)) {
        stringBuilder.append(", defV:");
        stringBuilder.append(this.defaultValue);
      } 
      if (!BaseUtils.isZero(this.guiRank)) {
        stringBuilder.append(", guiRank:");
        stringBuilder.append(this.guiRank);
      } 
      if (!CommonUtils2.isCollectionEmpty(this.legalStrings)) {
        stringBuilder.append(", legalStr:");
        stringBuilder.append(this.legalStrings);
      } 
      if (!BaseUtils.isFalse(this.priceMarketRule)) {
        stringBuilder.append(", priceMktRules:");
        stringBuilder.append(this.priceMarketRule);
      } 
      if (CommonUtils2.isCollectionNotEmpty(this.enabledConditions)) {
        stringBuilder.append(", enabledConditions:");
        stringBuilder.append(this.enabledConditions);
      } 
      return stringBuilder.toString();
    }
  }

  /**
   * One algorithm with its parameter list; equality uses the id only.
   */
  public static class Algo {
    public final String id;
    public final String name;
    public final String description;
    public final List parameters;

    public Algo(String param1String1, String param1String2, String param1String3, List param1List) {
      this.id = param1String1;
      this.name = param1String2;
      this.description = param1String3;
      // The list is held as given, not copied, so replaceParameters also changes the list the
      // caller passed in.
      this.parameters = param1List;
    }

    public String getId() {
      return this.id;
    }

    public String getName() {
      return this.name;
    }

    public List getParameters() {
      return this.parameters;
    }

    /**
     * Clears first, then copies in, so passing this algo's own parameter list leaves it empty.
     */
    public void replaceParameters(List param1List) {
      this.parameters.clear();
      this.parameters.addAll(param1List);
    }

    @Override
    public boolean equals(Object param1Object) {
      if (this == param1Object)
        return true; 
      if ((param1Object == null || getClass() != param1Object.getClass()) ? false : true) {
        String str = this.id;
        boolean bool = true;
        if (!BaseUtils.areEqual(str, ((Algo)param1Object).id))
          bool = false; 
        return bool;
      } 
      return false;
    }

    @Override
    public String toString() {
      StringBuilder stringBuilder = new StringBuilder("id:" + this.id);
      stringBuilder.append(", name:");
      stringBuilder.append(this.name);
      if (BaseUtils.isNotEmpty(this.description)) {
        stringBuilder.append(", desc:");
        stringBuilder.append(this.description);
      } 
      if (!CommonUtils2.isCollectionEmpty(this.parameters)) {
        stringBuilder.append(", params:");
        stringBuilder.append(this.parameters);
      } 
      return stringBuilder.toString();
    }
  }

  /**
   * Orders parameters by ascending guiRank; a parameter without guiRank has rank 0, so it comes
   * before ranks 1 and up.
   */
  public static class ParameterComparator implements Comparator {
    public ParameterComparator() {}

    public int compareByRank(AlgoConfigResponse.AlgoParameter param1AlgoParameter1, AlgoConfigResponse.AlgoParameter param1AlgoParameter2) {
      return Integer.compare(AlgoConfigResponse.AlgoParameter.guiRankOf(param1AlgoParameter1), AlgoConfigResponse.AlgoParameter.guiRankOf(param1AlgoParameter2));
    }

    @Override
    public int compare(Object param1Object1, Object param1Object2) {
      return compareByRank((AlgoConfigResponse.AlgoParameter)param1Object1, (AlgoConfigResponse.AlgoParameter)param1Object2);
    }
  }

  /**
   * Returns a pair whose key maps id to Algo and whose value lists the Algos in JSON order. Text
   * that isn't a JSON object throws JSONException, as does an algos entry or parameter that isn't
   * an object. A missing algos array only logs and gives an empty map and list.
   */
  public static KeyValuePair parseAlgosJson(String paramString) throws JSONException {
    HashMap hashMap = new HashMap();
    ArrayList arrayList = new ArrayList();
    JSONObject root = new JSONObject(paramString);
    JSONArray algosJson = root.optJSONArray("algos");
    if (algosJson != null) {
      for (int i = 0; i < algosJson.length(); i++) {
        JSONObject jSONObject = algosJson.getJSONObject(i);
        String id = jSONObject.optString("id");
        String name = jSONObject.optString("name");
        String description = jSONObject.optString("description");
        ArrayList parameters = new ArrayList();
        JSONArray parametersJson = jSONObject.optJSONArray("parameters");
        if (parametersJson != null) {
          for (int b = 0; b < parametersJson.length(); b++)
            parameters.add(new AlgoParameter(parametersJson.getJSONObject(b))); 
        } 
        // Collections.sort is stable, so parameters of equal rank keep their JSON order: ranks 5,
        // 0, 5 become 0, 5, 5, with the two 5s in their original order.
        Collections.sort(parameters, parameterComparator);
        Algo algo = new Algo(id, name, description, parameters);
        // A repeated id replaces the earlier map entry, but both algos stay in the list.
        hashMap.put(id, algo);
        arrayList.add(algo);
      } 
    } else {
      CommonUtils2.logError("AlgoConfigResponse.parseAlgosJson:incorrect JSON " + paramString);
    } 
    return new KeyValuePair(hashMap, arrayList);
  }

  /**
   * The contract is read outside the try, so a failure there propagates. Any Throwable from
   * reading or parsing the config is logged and replaced by empty results, so a response is still
   * returned.
   */
  public static AlgoConfigResponse fromMessage(AlertMessage paramAlertMessage) {
    Message2 message2 = paramAlertMessage.getMessage();
    ComboContract comboContract = new ComboContract(AlertFieldIds.CONTRACT.read(message2));
    KeyValuePair keyValuePair;
    try {
      String str = AlertFieldIds.ALGO_CONFIG.read(message2);
      keyValuePair = parseAlgosJson(str);
    } catch (Throwable throwable) {
      CommonUtils2.logErrorWithCause("Failed to parse IBALGO config", throwable);
      keyValuePair = new KeyValuePair(Collections.EMPTY_MAP, Collections.emptyList());
    } 
    Map map = (Map)keyValuePair.getKey();
    return new AlgoConfigResponse(comboContract, map, (Collection)keyValuePair.getValue());
  }

  public Collection getAlgos() {
    return this.algos;
  }

  /**
   * Returns null for an id with no parsed algo.
   */
  public Algo getAlgo(String paramString) {
    return (Algo)this.algosById.get(paramString);
  }

  @Override
  public String toString() {
    // Prints the contract, then the algos from the map one per line, in HashMap order rather than
    // JSON order and with each repeated id shown once.
    return this.source + ":\n" + CommonUtils2.join(new ArrayList(this.algosById.values()), "\n");
  }
}
