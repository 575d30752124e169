/*
 * Holds the defaults for an order ticket read from an order-presets JSON object: prices,
 * increments, unit, order type and optional attached profit-taker and stop-loss presets. The
 * constructor reads each field through readDouble or readString. readDouble turns the "empty" and
 * "invalid" markers into PriceRule.maxValue, and both methods record a rule id in ruleIds for
 * "invalid", picking the id by the preset's attachedType through PresetKey.idFor. Attached presets
 * are built by parseAttached, and the setters merge their ids into the parent, so a top-level
 * preset's ruleIds collect the ids of its legs too. fromResponse builds a preset without JSON from
 * an OrderRulesResponse.
 */
package orders;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import control.FractionalPrice;
import control.PriceRule;
import app.logging.StringUtils;
import utils.CommonUtils2;

public class OrderPreset {

    /**
     * JSON keys of the preset fields. The second argument is the field's own rule id; the optional
     * third and fourth are the ids idFor gives for a profit-taker and a stop-loss preset. Keys
     * built with two arguments give null for either attached type, and so does STOP_PRICE for a
     * profit taker.
     */
    public static final PresetKey LIMIT_PRICE = new PresetKey("LP", 1, 9, 12);
    public static final PresetKey PRICE_CAP = new PresetKey("PC", 19);
    public static final PresetKey STOP_PRICE = new PresetKey("SP", 5, null, 10);
    public static final PresetKey SIZE_INCREMENT = new PresetKey("TA", 4);
    public static final PresetKey UNIT = new PresetKey("TU", 17);
    public static final PresetKey PRICE_INCREMENT = new PresetKey("ROA", 6);
    public static final PresetKey ROUNDING_UNIT = new PresetKey("TT", 18);
    /**
     * Field views of the same keys that carry only the key's own id.
     */
    public static final PresetField LIMIT_PRICE_FIELD = new PresetField(LIMIT_PRICE.getKey(), LIMIT_PRICE.getValue());
    public static final PresetField STOP_PRICE_FIELD = new PresetField(STOP_PRICE.getKey(), STOP_PRICE.getValue());
    public static final PresetField PRICE_INCREMENT_FIELD = new PresetField(PRICE_INCREMENT.getKey(), PRICE_INCREMENT.getValue());
    public static final PresetField SIZE_INCREMENT_FIELD = new PresetField(SIZE_INCREMENT.getKey(), SIZE_INCREMENT.getValue());
    public static final PresetField UNIT_FIELD = new PresetField(UNIT.getKey(), UNIT.getValue());
    public static final PresetField ROUNDING_UNIT_FIELD = new PresetField(ROUNDING_UNIT.getKey(), ROUNDING_UNIT.getValue());

    /**
     * Rule ids recorded for fields marked "invalid", in insertion order without duplicates. It can
     * hold null when idFor has no id for the attached type, and a parent adds its children's ids
     * through mergeIds.
     */
    public Set ruleIds = new LinkedHashSet();

    public Double limitPrice;
    public OrderTypeToken orderType;
    public boolean orth;
    public Double priceCap;
    /**
     * Set only on a top-level preset (attachedType null), because attached presets never parse
     * further attached presets.
     */
    public OrderPreset profitTakerPreset;
    public OrderPreset stopLossPreset;
    public Double stopPrice;
    public Double priceIncrement;
    public Double roundingUnit;
    public Double sizeIncrement;
    public String unit;

    /**
     * Null for a top-level preset; otherwise it names the leg this preset is, and so which id
     * addId records.
     */
    public AttachedType attachedType;
    public PriceRule rules;

    public OrderPreset() {
    }

    public OrderPreset(OrderTypeToken orderTypeToken,
                       JSONObject json,
                       AttachedType attachedType,
                       PriceRule rules) throws JSONException {
        // rules and attachedType are set before any field is read, because readDouble parses with
        // rules and addId picks the id from attachedType.
        this.rules = rules;
        orderType = orderTypeToken;
        this.attachedType = attachedType;
        orth = json.optBoolean("ORTH", false);

        limitPrice = readDouble(json, LIMIT_PRICE);
        priceCap = readDouble(json, PRICE_CAP);
        stopPrice = readDouble(json, STOP_PRICE);

        sizeIncrement = readDouble(json, SIZE_INCREMENT);
        unit = readString(json, UNIT);

        priceIncrement = readDouble(json, PRICE_INCREMENT);
        roundingUnit = readDouble(json, ROUNDING_UNIT);

        // Cleared after reading, so any "invalid" ids these two fields recorded stay in ruleIds
        // even though the values are dropped.
        if (orderTypeToken == OrderTypeToken.TRAILING_STOP_LIMIT) {
            limitPrice = null;
            priceIncrement = null;
        }

        if (attachedType == null) {
            JSONObject ptJson = json.optJSONObject("PTOD");
            if (ptJson != null) {
                // parseAttached records marker ids on this preset, and the setter then merges the
                // child's own ids into it as well.
                setProfitTakerPreset(parseAttached(ptJson, AttachedType.PROFIT_TAKER, this.rules));
            }

            JSONObject slJson = json.optJSONObject("SLOD");
            if (slJson != null) {
                setStopLossPreset(parseAttached(slJson, AttachedType.STOP_LOSS, this.rules));
            }
        }
    }

    /**
     * Builds a limit preset from the response alone. A missing limit price becomes 0, a missing
     * stop price becomes the next tick from the limit for the side, and the rounding unit is the
     * previous tick; with no limit and no stop, both ticks are taken from 0.
     */
    public static OrderPreset fromResponse(OrderRulesResponse value, char side) {
        OrderPreset preset = new OrderPreset();
        Double limitPrice = value.getLimitPrice();
        double limit = limitPrice != null ? limitPrice : 0;

        Double stopPrice = value.getStopPrice();

        preset.setLimitPrice(limit);
        preset.setPriceCap(PriceRule.maxValue);
        preset.setOrderType(OrderTypeToken.LIMIT);
        preset.setOrth(false);
        // 0.01 only when the response's allowed order types include RELATIVE, else 0. Calling
        // getRules(true) here also fills the response's order-type cache with the allowed-only
        // list.
        preset.setPriceIncrement(value.getRules(true).findByToken(OrderTypeToken.RELATIVE) != null ? 0.01 : 0);
        preset.setStopPrice(stopPrice == null ? FractionalPrice.nextTick(side, limit) : stopPrice);
        preset.setSizeIncrement(1d);
        preset.setUnit("amt");
        preset.setRoundingUnit(FractionalPrice.prevTick(side, limit));

        return preset;
    }

    /**
     * Entry point for a top-level preset: it passes a null attached type, so the constructor also
     * parses the attached legs.
     */
    public static OrderPreset create(OrderTypeToken orderTypeToken,
                                     JSONObject json,
                                     PriceRule rules) throws JSONException {
        return createAttached(orderTypeToken, json, null, rules);
    }

    /**
     * Returns null and logs an error instead of throwing when either the order type or the JSON is
     * missing; a JSONException from the constructor still propagates.
     */
    public static OrderPreset createAttached(OrderTypeToken orderTypeToken,
                                             JSONObject json,
                                             AttachedType attachedType,
                                             PriceRule rules) throws JSONException {
        OrderPreset result = null;
        if (orderTypeToken == null || json == null) {
            result = null;
            CommonUtils2.logError("Could not create OrderPreset. orderType or json are null.");
        } else {
            result = new OrderPreset(orderTypeToken, json, attachedType, rules);
        }
        return result;
    }

    /**
     * isEmpty and isInvalid compare a raw JSON string with the two marker words without regard to
     * case.
     */
    public static boolean isEmpty(String fromJson) {
        return CommonUtils2.equalsIgnoreCase("empty", fromJson);
    }

    public static boolean isInvalid(String fromJson) {
        return CommonUtils2.equalsIgnoreCase("invalid", fromJson);
    }

    public void setStopPrice(Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public Double getRoundingUnit() {
        return roundingUnit;
    }

    public void setRoundingUnit(Double roundingUnit) {
        this.roundingUnit = roundingUnit;
    }

    public Double getSizeIncrement() {
        return sizeIncrement;
    }

    public void setSizeIncrement(Double sizeIncrement) {
        this.sizeIncrement = sizeIncrement;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Copies the given preset's rule ids into this one and hands the preset back unchanged, so a
     * setter can store and merge in one step; null is passed through without merging.
     */
    public final OrderPreset mergeIds(OrderPreset value) {
        if (value != null) {
            ruleIds.addAll(value.getRuleIds());
        }
        return value;
    }

    /**
     * Reads an attached-preset object whose key names the order type and whose value holds the
     * fields. Only the first key is looked at: a known type is parsed with createAttached, an
     * unknown one gives an UNKNOWN-typed preset with no fields, and an empty object gives null.
     */
    public final OrderPreset parseAttached(JSONObject json, AttachedType type,
                                           PriceRule rules) throws JSONException {
        OrderPreset result = null;
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            OrderTypeToken t = OrderTypeToken.fromDisplayName(key);

            if (OrderTypeToken.UNKNOWN.equals(t)) {
                result = new OrderPreset();
                result.setOrderType(OrderTypeToken.UNKNOWN);
                // The ids for an "invalid" key go into this parent's ruleIds, not into the
                // returned preset; a stop-loss leg records 11 and any other leg Integer.MAX_VALUE.
                if (isInvalid(key)) {
                    if (StringUtils.areEqual(OrderPreset.AttachedType.STOP_LOSS, type)) {
                        ruleIds.add(11);
                    } else {
                        ruleIds.add(Integer.MAX_VALUE);
                    }
                }
                return result;
            } else {
                return createAttached(t, json.getJSONObject(key), type, rules);
            }
        }
        return null;
    }

    public Set getRuleIds() {
        return ruleIds;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    /**
     * Records the key's id for this preset's attachedType; readDouble and readString call it for a
     * field read as "invalid".
     */
    public final void addId(PresetKey key) {
        ruleIds.add(key.idFor(attachedType));
    }

    // "invalid" also records the key's rule id; both markers map to the maximum value
    public final Double readDouble(JSONObject json, PresetKey key) {
        Double result = null;
        String fromJson = json.optString(key.getKey());
        if (isInvalid(fromJson)) {
            addId(key);
            result = PriceRule.maxValue;
        } else if (isEmpty(fromJson)) {
            result = PriceRule.maxValue;
        } else {
            // With price rules, the text is parsed as a price and a null FractionalPrice gives
            // null. Without rules, a non-number makes parseDouble throw and the result is null as
            // well.
            try {
                if (rules != null) {
                    FractionalPrice price = rules.parse(fromJson);
                    result = price != null ? price.boxValue() : null;
                } else {
                    result = Double.parseDouble(fromJson);
                }
            } catch (NumberFormatException ex) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the raw text, marker words included, because only readDouble replaces markers.
     */
    public final String readString(JSONObject json, PresetKey key) {
        String fromJson = json.optString(key.getKey());
        if (isInvalid(fromJson)) {
            addId(key);
        }
        return fromJson;
    }

    public OrderTypeToken getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderTypeToken orderType) {
        this.orderType = orderType;
    }

    public void setOrth(boolean orth) {
        this.orth = orth;
    }

    public boolean isOrth() {
        return orth;
    }

    public Double getPriceCap() {
        return priceCap;
    }

    public void setPriceCap(Double priceCap) {
        this.priceCap = priceCap;
    }

    public OrderPreset getProfitTakerPreset() {
        return profitTakerPreset;
    }

    public void setProfitTakerPreset(OrderPreset profitTakerPreset) {
        this.profitTakerPreset = mergeIds(profitTakerPreset);
    }

    public Double getPriceIncrement() {
        return priceIncrement;
    }

    public void setPriceIncrement(Double priceIncrement) {
        this.priceIncrement = priceIncrement;
    }

    public OrderPreset getStopLossPreset() {
        return stopLossPreset;
    }

    public void setStopLossPreset(OrderPreset stopLossPreset) {
        this.stopLossPreset = mergeIds(stopLossPreset);
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public enum AttachedType {
        PROFIT_TAKER,
        STOP_LOSS
    }

    /**
     * Carries the JSON key and the rule ids of one preset field; the field's own id goes to the
     * LabeledInt base.
     */
    public static final class PresetKey extends LabeledInt {

        public final String key;
        public final Integer profitTakerId;
        public final Integer stopLossId;

        public PresetKey(String key, Integer id) {
            this(key, id, null, null);
        }

        public PresetKey(String key, Integer id, Integer profitTakerId, Integer stopLossId) {
            super(id, null);
            this.key = key;
            this.profitTakerId = profitTakerId;
            this.stopLossId = stopLossId;
        }

        /**
         * A null type gives the key's own id through getValue(). An attached type gives its own
         * id, which is null when the key was built without one.
         */
        public Integer idFor(AttachedType type) {
            if (type == null) {
                return getValue();
            }
            switch (type) {
                case PROFIT_TAKER:
                    return profitTakerId;
                case STOP_LOSS:
                    return stopLossId;
                default:
                    return getValue();
            }
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * A JSON key of the order presets with the rule ids that an "invalid" marker on it records;
     * the first id is the field's own.
     */
    public static final class PresetField {

        private final String key;
        private final int[] ids;

        public PresetField(String key, int... ids) {
            this.key = key;
            this.ids = ids;
        }

        public String getKey() {
            return key;
        }

        /**
         * Reads the first element, so a field built with no ids throws
         * ArrayIndexOutOfBoundsException here.
         */
        public Integer getId() {
            return ids[0];
        }
    }

}
