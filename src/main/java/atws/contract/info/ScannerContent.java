/*
 * Describes one scanner content request: an optional name, the instrument, the scan type, a
 * comma-separated exchange string and a list of NamedValue filters. parseJSON builds it from a
 * header object keyed "S" (type), "I" (instrument), "L" (exchange array) and "F" (filter object).
 * encodeJSON writes the same keys back, joining the exchange array into one string on the way in
 * and splitting it again on the way out.
 */
package atws.contract.info;

import app.logging.StringUtils;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content base request.
 */
public class ScannerContent {
    public String name;
    public final String instrument;
    public String type;
    public String exchange;
    /**
     * Raw list whose elements encodeJSON casts to NamedValue, so it must hold only NamedValue
     * entries.
     */
    public List filters;

    /**
     * Constructor for getting Default content.
     *
     * @param instrument
     */
    public ScannerContent(String instrument) {
        // Default content has no name or type, the exchange "All" and an empty thread-safe filter
        // list that callers may add to.
        this(null, instrument, null, "All", new CopyOnWriteArrayList());
    }

    /**
     * Constructor
     *
     * @param name
     * @param instrument
     * @param type
     * @param exchange
     * @param filters
     */
    public ScannerContent(String name, String instrument, String type, String exchange, List filters) {
        this.name = name;
        this.instrument = instrument;
        this.type = type;
        this.exchange = exchange;
        this.filters = filters;
    }

    public static ScannerContent parseJSON(String name, JSONObject headerObj) {

        // A missing header object or an empty name yields null instead of a content, so callers
        // must check the result.
        if( headerObj == null || StringUtils.isEmpty( name ) )
            return null;

        String typeCode = headerObj.optString("S");
        String instrument = headerObj.optString("I");
        JSONArray exchangeArr = headerObj.optJSONArray("L");
        List filtersList = new ArrayList();
        JSONObject filtersObj = headerObj.optJSONObject("F");
        if( filtersObj != null) {
            Iterator<String> keysIterator = filtersObj.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                String value = filtersObj.optString(key);
                filtersList.add(new NamedValue(key, value));
            }
        }

        // Stays null when the header has no "L" array, while an empty array gives an empty string.
        String exchangeList = null;
        if (exchangeArr != null) {
            exchangeList = "";
            for (int exch = 0; exch < exchangeArr.length(); exch++) {
                // Concatenate exchanges with comma separated
                if (StringUtils.isNotEmpty(exchangeList)) {
                    exchangeList += ",";
                }
                // For ["A","B"] this yields "A,B". While the string is still empty no comma is
                // added, so an empty first element adds no leading separator.
                exchangeList += exchangeArr.optString(exch);
            }
        }
        return new ScannerContent(name, instrument, typeCode, exchangeList, filtersList );
    }

    public JSONObject encodeJSON() {

        JSONObject headerObj = new JSONObject();

        try {
            // putOpt skips null values, so an unset type or instrument leaves its key out of the
            // object.
            headerObj.putOpt("S", type);
            headerObj.putOpt("I", instrument);
            // An empty or null exchange is written as an empty array. Otherwise "A,B" is split
            // back into ["A","B"].
            JSONArray exchangeArr = StringUtils.isNotEmpty(exchange) ? new JSONArray(exchange.split(",")) : new JSONArray();
            headerObj.putOpt("L", exchangeArr);
            headerObj.putOpt("S", type);
            // Only filters with a non-empty value are written, and "F" is left out entirely when
            // none remain.
            if (!CommonUtils2.isCollectionEmpty( filters) ) {
                JSONObject filtersObj = new JSONObject();
                for (NamedValue filter : (List<NamedValue>) filters) {
                    String value = filter.getValue();
                    if (StringUtils.isNotEmpty(value)) {
                        filtersObj.putOpt(filter.getName(), value);
                    }
                }
                if (filtersObj.length() > 0) {
                    headerObj.putOpt("F", filtersObj);
                }
            }
        } catch (JSONException e) {
            CommonUtils2.logError("ScannerContent.encodeJSON encode error " + e.getMessage());
        }
        return headerObj;
    }

    public String getExchange() {
        return exchange;
    }

    public List getFilters() {
        return filters;
    }

    public String getInstrument() {
        return instrument;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + ":" +
                "Ins=" + instrument +
                ",Ex" + exchange +
                ",Type=" + type +
                ",Filter=" + filters;
    }
}
