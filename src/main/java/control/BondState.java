/*
 * Holds the bond and listing attributes of one contract on top of the general security state, with
 * one shared instance per contract obtained through forContext. Updates arrive as FIX messages in
 * applyFields. It first lets the base class apply its fields. Then, for each bond field present in
 * the message, it records the old and new value in the given PortfolioSubscription before storing
 * the new value. A full reset clears most stored attributes, newFieldChanges reports and clears
 * four display fields, and the getters plus two JSON readers expose what was stored.
 */
package control;

import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import com.connection.fix.FixUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import utils.CommonUtils2;

public class BondState extends SecurityState  {

    /**
     * Keyed by ComboContract. Entries are added by forContext and never removed in this class.
     * Synchronized on itself, so the read outside the lock in forContext is safe beside a put.
     */
    public static final Map instances = Collections.synchronizedMap(new HashMap());
    /**
     * Global switch read by getProductJson: while true, every instance returns the fixed object
     * from sampleBondJson instead of its received product JSON.
     */
    public static boolean useSampleBondData = false;
    public String approxMultiplier;
    public String bondIssuer;
    public String economicRule;
    public String faceCurrency;
    /**
     * Parsed from the BOND_DATA field; getNestedJsonString reads from this object, not from
     * asxProductJson.
     */
    public JSONObject bondJson;
    public String bondType;
    public int minQuantity;
    public String rawProductCode;
    /**
     * Parsed from the ASX_PRODUCT field; getJsonString reaches it through getProductJson.
     */
    public JSONObject asxProductJson;
    public String settlementMethod;
    /**
     * Null until a SETTLEABLE field arrives; getSettleable treats null as true.
     */
    public Boolean settleable;
    public String[] alternateCodes;
    public Boolean callable;
    public String maturityDate;
    public Boolean perpetual;
    public Boolean convertible;
    public Boolean putable;
    public String tier;
    public String couponType;
    public String couponFrequency;
    public String board;
    public String ticker;
    public String ratingText;
    /**
     * Integer.MAX_VALUE means no precision received yet; applyFields uses the same value to tell
     * that a message carries none.
     */
    public int precision = Integer.MAX_VALUE;
    public String issuerName;
    public String[] tags;
    public String venue;
    public Boolean tradable;
    public String description;
    public Integer tickSize;
    public Boolean active;
    public String feed;
    public String ruleName;
    public String sourceId;
    public String marketSegment;
    public String productGroup;


    /**
     * Only instances made by forContext are registered in instances; a direct construction is not.
     */
    public BondState(ComboContract owner) {
        super(owner);
    }

    /**
     * Double-checked lookup: the first get avoids the lock on the common hit. The second get
     * inside the lock makes two threads racing on the same new contract end up with one instance,
     * because the later thread sees the earlier one's put.
     */
    public static BondState forContext(ComboContract owner) {
        BondState instance = (BondState)instances.get(owner);
        if (instance==null) {
            synchronized(instances) {
                instance = (BondState)instances.get(owner);
                if (instance==null) {
                    instance = new BondState(owner);
                    instances.put(owner, instance);
                }
            }
        }
        return instance;
    }

    /**
     * Parses a fixed three-key object on each call, so every caller gets a new object. Returns
     * null if parsing throws, since the catch swallows the exception.
     */
    public static JSONObject sampleBondJson() {
        JSONObject json = null;
        try {
            String bondJsonString = "{" +
                    "\"economic_value_rule_name\": \"aussie90DayBill\", " +
                    "\"approximation_multiplier\": \"2465\", " +
                    "\"settlement_method\": \"Cash\"" +
                    "}";
            json = new JSONObject(bondJsonString);
        }
        catch (JSONException e) {
        }
        return json;
    }

    public int getPrecision() {
        return precision;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * A non-empty maturity date wins as display name; otherwise the base rule applies, using the
     * contract exchange and then the listing exchange.
     */
    @Override
    public String resolveDisplayName() {
        return StringUtils.isNotEmpty(getMaturityDate())
                ? getMaturityDate()
                : super.resolveDisplayName();
    }

    public Boolean getActive() {
        return active;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public Boolean getPerpetual() {
        return perpetual;
    }

    public Boolean getConvertible() {
        return convertible;
    }

    public String[] getAlternateCodes() {
        return alternateCodes;
    }

    public Boolean getTradable() {
        return tradable;
    }


    /**
     * Order matters: the base fields, event-contract data and raw field snapshot are applied, with
     * their changes recorded, before any bond field. Each bond field then follows one pattern. A
     * null read means the message lacks the field and the stored value stays. Otherwise the change
     * is recorded with the old value first, and then the field is overwritten.
     */
    @Override
    public void applyFields(FixMessage message, PortfolioSubscription impact) {
        super.applyFields(message, impact);

        String newBondType = AlertFieldIds.BOND_TYPE.get(message);
        if (newBondType!=null) {
            impact.addChange(AlertFieldIds.BOND_TYPE.id(), MarketDataField.tag617, bondType, newBondType);
            bondType = newBondType;
        }

        // A bond data string that is not valid JSON is logged and dropped: no change is recorded
        // and the previous bondJson stays.
        String newBondJson = AlertFieldIds.BOND_DATA.get(message);
        if (newBondJson!=null) {
            try {
                JSONObject json = new JSONObject(newBondJson);
                impact.addChange(AlertFieldIds.BOND_DATA.id(), MarketDataField.tag171, bondJson, json);
                bondJson = json;
            }
            catch (JSONException e) {
                CommonUtils2.logError("Invalid Bond Data JSON: " + e.getMessage());
            }
        }

        String newFaceCurrency = AlertFieldIds.FACE_CURRENCY.get(message);
        if (newFaceCurrency!=null) {
            impact.addChange(AlertFieldIds.FACE_CURRENCY.id(), MarketDataField.tag167, faceCurrency, newFaceCurrency);
            faceCurrency = newFaceCurrency;
        }

        String newSettlementMethod = AlertFieldIds.SETTLEMENT_METHOD.get(message);
        if (newSettlementMethod!=null) {
            impact.addChange(AlertFieldIds.SETTLEMENT_METHOD.id(), MarketDataField.tag169, settlementMethod, newSettlementMethod);
            settlementMethod = newSettlementMethod;
        }

        String newEconomicRule = AlertFieldIds.ECONOMIC_RULE.get(message);
        if (newEconomicRule!=null) {
            impact.addChange(AlertFieldIds.ECONOMIC_RULE.id(), MarketDataField.tag166, economicRule, newEconomicRule);
            economicRule = newEconomicRule;
        }

        String newApproxMultiplier = AlertFieldIds.APPROX_MULTIPLIER.get(message);
        if (newApproxMultiplier!=null) {
            impact.addChange(AlertFieldIds.APPROX_MULTIPLIER.id(), MarketDataField.tag170, approxMultiplier, newApproxMultiplier);
            approxMultiplier = newApproxMultiplier;
        }

        String newRawProductCode = AlertFieldIds.RAW_PRODUCT_CODE.get(message);
        if (newRawProductCode!=null) {
            impact.addChange(AlertFieldIds.RAW_PRODUCT_CODE.id(), MarketDataField.tag165, rawProductCode, newRawProductCode);
            rawProductCode = newRawProductCode;
        }

        String newProductGroup = AlertFieldIds.PRODUCT_GROUP.get(message);
        if (newProductGroup!=null) {
            impact.addChange(AlertFieldIds.PRODUCT_GROUP.id(), MarketDataField.tag168, productGroup, newProductGroup);
            productGroup = newProductGroup;
        }

        String newBondIssuer = AlertFieldIds.BOND_ISSUER.get(message);
        if (newBondIssuer!=null) {
            impact.addChange(AlertFieldIds.BOND_ISSUER.id(), MarketDataField.tag60, bondIssuer, newBondIssuer);
            bondIssuer = newBondIssuer;
        }

        // getInt has no null result, so a return of Integer.MAX_VALUE counts as absent, matching
        // the initial value of precision.
        int newPrecision = AlertFieldIds.PRECISION.getInt(message);
        if (newPrecision!=Integer.MAX_VALUE) {
            impact.addChange(AlertFieldIds.PRECISION.id(), MarketDataField.tag46, precision, newPrecision);
            precision = newPrecision;
        }

        // minQuantity is a primitive, so the Integer read is unboxed on assignment; the recorded
        // old value is 0 until the first update.
        Integer newMinQty = AlertFieldIds.MIN_QUANTITY.get(message);
        if (newMinQty!=null) {
            impact.addChange(AlertFieldIds.MIN_QUANTITY.id(), MarketDataField.tag53, minQuantity, newMinQty);
            minQuantity = newMinQty;
        }

        Boolean newCallable = AlertFieldIds.CALLABLE.get(message);
        if (newCallable!=null) {
            impact.addChange(AlertFieldIds.CALLABLE.id(), MarketDataField.tag424, callable, newCallable);
            callable = newCallable;
        }

        Boolean newPutable = AlertFieldIds.PUTABLE.get(message);
        if (newPutable!=null) {
            impact.addChange(AlertFieldIds.PUTABLE.id(), MarketDataField.tag426, putable, newPutable);
            putable = newPutable;
        }

        Boolean newPerpetual = AlertFieldIds.PERPETUAL.get(message);
        if (newPerpetual!=null) {
            impact.addChange(AlertFieldIds.PERPETUAL.id(), MarketDataField.tag451, perpetual, newPerpetual);
            perpetual = newPerpetual;
        }

        Boolean newConvertible = AlertFieldIds.CONVERTIBLE.get(message);
        if (newConvertible!=null) {
            impact.addChange(AlertFieldIds.CONVERTIBLE.id(), MarketDataField.tag453, convertible, newConvertible);
            convertible = newConvertible;
        }

        String newCouponType = AlertFieldIds.COUPON_TYPE.get(message);
        if (newCouponType!=null) {
            impact.addChange(AlertFieldIds.COUPON_TYPE.id(), MarketDataField.tag448, couponType, newCouponType);
            couponType = newCouponType;
        }

        String newCouponFrequency = AlertFieldIds.COUPON_FREQUENCY.get(message);
        if (newCouponFrequency!=null) {
            impact.addChange(AlertFieldIds.COUPON_FREQUENCY.id(), MarketDataField.tag450, couponFrequency, newCouponFrequency);
            couponFrequency = newCouponFrequency;
        }

        String newIssuerName = AlertFieldIds.ISSUER_NAME.get(message);
        if (newIssuerName!=null) {
            impact.addChange(AlertFieldIds.ISSUER_NAME.id(), MarketDataField.tag470, issuerName, newIssuerName);
            issuerName = newIssuerName;
        }

        String newMaturityDate = AlertFieldIds.MATURITY_DATE.get(message);
        if (newMaturityDate!=null) {
            impact.addChange(AlertFieldIds.MATURITY_DATE.id(), MarketDataField.tag478, maturityDate, newMaturityDate);
            maturityDate = newMaturityDate;
        }

        Boolean newTradable = AlertFieldIds.TRADABLE.get(message);
        if (newTradable!=null) {
            impact.addChange(AlertFieldIds.TRADABLE.id(), MarketDataField.tag578, tradable, newTradable);
            tradable = newTradable;
        }

        String newRatingText = AlertFieldIds.RATING.get(message);
        if (newRatingText!=null) {
            impact.addChange(AlertFieldIds.RATING.id(), MarketDataField.tag471, ratingText, newRatingText);
            ratingText = newRatingText;
        }

        // Same handling as the bond data above, but the log line also carries the raw string that
        // failed to parse.
        String newJson = AlertFieldIds.ASX_PRODUCT.get(message);
        if (newJson!=null) {
            try {
                JSONObject json = new JSONObject(newJson);
                impact.addChange(AlertFieldIds.ASX_PRODUCT.id(), MarketDataField.tag477, asxProductJson, json);
                asxProductJson = json;
            }
            catch (JSONException e) {
                CommonUtils2.logError("Invalid ASX Product JSON: " + e.getMessage() + ": " + newJson);
            }
        }

        // Tags are split on semicolons, so "a;b" gives ["a", "b"]. Unlike the other string fields,
        // an empty string is skipped here rather than stored, so sending an empty value leaves the
        // old tags in place.
        String newTags = AlertFieldIds.TAGS.get(message);
        if (StringUtils.isNotEmpty(newTags)) {
            String[] tagArray = newTags.split(";");
            impact.addChange(AlertFieldIds.TAGS.id(), MarketDataField.tag472, tags, tagArray);
            tags = tagArray;
        }

        String newVenue = AlertFieldIds.VENUE.get(message);
        if (newVenue!=null) {
            impact.addChange(AlertFieldIds.VENUE.id(), MarketDataField.tag476, venue, newVenue);
            venue = newVenue;
        }

        String newBoard = AlertFieldIds.BOARD.get(message);
        if (newBoard!=null) {
            impact.addChange(AlertFieldIds.BOARD.id(), MarketDataField.tag474, board, newBoard);
            board = newBoard;
        }

        String newTier = AlertFieldIds.TIER.get(message);
        if (newTier!=null) {
            impact.addChange(AlertFieldIds.TIER.id(), MarketDataField.tag475, tier, newTier);
            tier = newTier;
        }

        String newTicker = AlertFieldIds.TICKER.get(message);
        if (newTicker!=null) {
            impact.addChange(AlertFieldIds.TICKER.id(), MarketDataField.tag479, ticker, newTicker);
            ticker = newTicker;
        }

        String newDescription = AlertFieldIds.DESCRIPTION.get(message);
        if (newDescription!=null) {
            impact.addChange(AlertFieldIds.DESCRIPTION.id(), MarketDataField.tag480, description, newDescription);
            description = newDescription;
        }

        Boolean newSettleable = AlertFieldIds.SETTLEABLE.get(message);
        if (newSettleable!=null) {
            impact.addChange(AlertFieldIds.SETTLEABLE.id(), MarketDataField.tag184, settleable, newSettleable);
            settleable = newSettleable;
        }

        Integer newTickSize = AlertFieldIds.TICK_SIZE.get(message);
        if (newTickSize!=null) {
            impact.addChange(AlertFieldIds.TICK_SIZE.id(), MarketDataField.tag469, tickSize, newTickSize);
            tickSize = newTickSize;
        }

        String newAlternateCodes = AlertFieldIds.ALTERNATE_CODES.get(message);
        if (newAlternateCodes!=null) {
            // An empty alternate-codes string is not skipped: splitting it yields a one-element
            // array holding the empty string.
            String[] altArray = newAlternateCodes.split(FixUtils.FIELD_DELIMITER);
            impact.addChange(AlertFieldIds.ALTERNATE_CODES.id(), MarketDataField.tag183, alternateCodes, altArray);
            alternateCodes = altArray;
        }

        String newRuleName = AlertFieldIds.RULE_NAME.get(message);
        if (newRuleName!=null) {
            impact.addChange(AlertFieldIds.RULE_NAME.id(), MarketDataField.tag466, ruleName, newRuleName);
            ruleName = newRuleName;
        }

        String newSourceId = AlertFieldIds.SOURCE_ID.get(message);
        if (newSourceId!=null) {
            impact.addChange(AlertFieldIds.SOURCE_ID.id(), MarketDataField.tag467, sourceId, newSourceId);
            sourceId = newSourceId;
        }

        String newMarketSegment = AlertFieldIds.MARKET_SEGMENT.get(message);
        if (newMarketSegment!=null) {
            impact.addChange(AlertFieldIds.MARKET_SEGMENT.id(), MarketDataField.tag468, marketSegment, newMarketSegment);
            marketSegment = newMarketSegment;
        }

        Boolean quoteActive = AlertFieldIds.ACTIVE.get(message);
        if (quoteActive!=null) {
            impact.addChange(AlertFieldIds.ACTIVE.id(), MarketDataField.tag590, active, quoteActive);
            active = quoteActive;
        }

        String quoteFeed = AlertFieldIds.FEED.get(message);
        if (quoteFeed!=null) {
            impact.addChange(AlertFieldIds.FEED.id(), MarketDataField.tag591, feed, quoteFeed);
            feed = quoteFeed;
        }
    }

    public String getTier() {
        return tier;
    }

    /**
     * Returns a freshly parsed sample while useSampleBondData is set; otherwise it returns the
     * last received ASX product JSON, which may be null.
     */
    public JSONObject getProductJson() {
        return useSampleBondData ? sampleBondJson() : asxProductJson;
    }

    public JSONObject getBondJson() {
        return bondJson;
    }

    public String getSettlementMethod() {
        return settlementMethod;
    }

    public String getBondIssuer() {
        return bondIssuer;
    }

    public Boolean getSettleable() {
        // A missing value counts as settleable, so this returns true unless the server sent false,
        // and never returns null.
        return settleable==null || settleable;
    }

    public String getRatingText() {
        return ratingText;
    }

    public String getEconomicRule() {
        return economicRule;
    }

    public String getMaturityDate() {
        return maturityDate;
    }

    public Boolean getPutable() {
        return putable;
    }

    public String getBoard() {
        return board;
    }

    public String getVenue() {
        return venue;
    }

    public String getBondType() {
        return bondType;
    }

    public Boolean getCallable() {
        return callable;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getTicker() {
        return ticker;
    }

    public String getDescription() {
        return description;
    }

    public String getFeed() {
        return feed;
    }

    public Integer getTickSize() {
        return tickSize;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getCouponFrequency() {
        return couponFrequency;
    }

    public String getApproxMultiplier() {
        return approxMultiplier;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getMarketSegment() {
        return marketSegment;
    }

    public String getRawProductCode() {
        return rawProductCode;
    }

    /**
     * Reads a top-level key from getProductJson, so from the sample when the switch is on. Returns
     * null when there is no JSON or when the lookup throws, for example for an absent key.
     */
    public String getJsonString(String key) {
        JSONObject json = getProductJson();
        if (json==null) {
            return null;
        }
        else {
            try {
                return json.getString(key);
            }
            catch (JSONException e) {
                return null;
            }
        }
    }

    // Walks the nested objects named by all but the last key, then reads the last key
    public String getNestedJsonString(String... key) {
        // Reads bondJson rather than getProductJson, so useSampleBondData has no effect here.
        JSONObject json = bondJson;
        if (json==null) {
            return null;
        }
        else {
            try {
                // At least one key is needed: with none, key.length-1 is -1 and the array access
                // throws outside the JSONException catch.
                String result = key[key.length-1];
                if (key.length>1) {
                    // Example: keys ("a", "b", "c") step into bondJson.a, then into .b, and return
                    // .c as a string. A missing level throws JSONException and the method returns
                    // null.
                    for (int i=0; i<key.length-1; i++) {
                        json = json.getJSONObject(key[i]);
                    }
                }
                return json.getString(result);
            }
            catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * A partial reset only passes through to the base class. A full reset clears the fields listed
     * below. Others, such as economicRule, settlementMethod, faceCurrency, precision, minQuantity
     * and the callable, putable, perpetual and convertible flags, keep their values.
     */
    @Override
    public void reset(boolean fullReset) {
        super.reset(fullReset);
        if (fullReset) {
            bondJson = null;
            approxMultiplier = null;
            productGroup = null;
            couponType = null;
            couponFrequency = null;
            issuerName = null;
            ratingText = null;
            asxProductJson = null;
            maturityDate = null;
            tradable = null;
            tags = null;
            venue = null;
            board = null;
            tier = null;
            ticker = null;
            description = null;
            settleable = null;
            tickSize = null;
            alternateCodes = null;
            active = null;
            feed = null;
            bondType = null;
        }
    }

    /**
     * Starts from the base's empty change set. For couponType, couponFrequency, description and
     * ticker, it records a change to null when the field holds a non-empty value. It then clears
     * the field either way, so an empty-string field is cleared with no recorded change. After
     * this call those four fields are null, and the next message carrying them reports them as
     * changed from null.
     */
    @Override
    public PortfolioSubscription newFieldChanges()
    {
        PortfolioSubscription impact = super.newFieldChanges();
        if (StringUtils.isNotEmpty(couponType)) {
            impact.addChange(AlertFieldIds.COUPON_TYPE.id(), MarketDataField.tag448, couponType, null);
        }
        couponType = null;
        if (StringUtils.isNotEmpty(couponFrequency)) {
            impact.addChange(AlertFieldIds.COUPON_FREQUENCY.id(), MarketDataField.tag450, couponFrequency, null);
        }
        couponFrequency = null;
        if (StringUtils.isNotEmpty(description)) {
            impact.addChange(AlertFieldIds.DESCRIPTION.id(), MarketDataField.tag480, description, null);
        }
        description = null;
        if (StringUtils.isNotEmpty(ticker)) {
            impact.addChange(AlertFieldIds.TICKER.id(), MarketDataField.tag479, ticker, null);
        }
        ticker = null;
        return impact;
    }

}
