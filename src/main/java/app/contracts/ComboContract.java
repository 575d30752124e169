/*
 * Holds a contract identified by conid and exchange, optionally a combo with symbol, currency and
 * weighted legs, and converts it to and from a text spec laid out as key;symbol;currency;legs. The
 * String constructor strips a SMART exchange, derives conid, exchange and custom name with the
 * static parse helpers, and builds a ComboLeg for each leg text; encode writes the same layout
 * back. The legs list is created lazily by getLegs, so code that adds legs must go through getLegs
 * rather than the field. Equality and hashing compare conid, exchange and spec without regard to
 * case.
 */
package app.contracts;

import app.logging.StringSplitter;
import app.logging.StringUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import utils.CommonUtils2;
import utils.ContractKeyUtils;

/**
 * Represents COMBO contract
 */
public class ComboContract {

    /**
     * Marks the absence of a contract: its conid is Integer.MAX_VALUE, the same value parseConId
     * returns on failure, so isValid is false for it.
     */
    public static final ComboContract NO_CONTRACT = new ComboContract(Integer.MAX_VALUE, null);

    public final int conId;
    public final String exchange;
    public final String spec;
    public final String symbol;
    public final String currency;
    public String customName;
    /**
     * Null until getLegs is first called; hasLegs reads the field directly, so it never creates
     * the list.
     */
    public List legs;

    public ComboContract(int conId, String exchange) {
        this.conId = conId;
        this.exchange = exchange;
        // Contracts built here have no symbol, currency or legs; the spec is only the
        // conid/exchange key.
        spec = ContractKeyUtils.formatWithSuffix(conId, exchange);
        symbol = null;
        currency = null;
        this.customName = null;
    }

    /** The contract of that conid on no particular exchange. */
    public ComboContract(int conId) {
        this(conId, null);
    }

    public ComboContract(String spec) {
        this(spec, true);
    }

    public ComboContract(String spec, boolean stripSmart) {
        // customName below is parsed from the original spec argument, while conid, exchange and
        // the tokens use the possibly stripped one.
        this.spec = stripSmart ? stripSmart(spec) : spec;
        conId = parseConId(this.spec);
        // Only the text before the first ';' is passed to parseExchange, so the exchange is never
        // read from the symbol, currency or leg parts: '8314@NYSE;IBM;USD;' gives 'NYSE'.
        final int keyEnd = this.spec.indexOf(';');
        exchange = parseExchange(keyEnd >= 0 ? this.spec.substring(0, keyEnd) : this.spec);
        customName = parseCustomName(spec);
        StringSplitter t = new StringSplitter(this.spec, ";", true);
        // Skips the key token; when nothing follows, this is a plain contract and symbol and
        // currency stay null.
        t.nextToken();
        if (t.hasMoreTokens()) {
            symbol = t.nextToken();
            currency = t.nextToken();
            String legsS = t.nextToken();
            // A missing legs token is turned into empty text before splitting.
            StringSplitter ls = new StringSplitter(StringUtils.nullToEmpty(legsS), ",");
            while (ls.hasMoreTokens()) {
                String leg = ls.nextToken();
                // Each leg text has the form legKey/ratio, as encode writes it; adding through
                // getLegs creates the list on the first leg.
                ComboLeg comboLeg = new ComboLeg(leg);
                ((List<ComboLeg>)getLegs()).add(comboLeg);
            }
        } else {
            symbol = null;
            currency = null;
        }
    }

    /**
     * Null symbol or currency is written as empty text, and legs are joined by ','. Each leg is
     * its contract's conid/exchange key, '/', and the ratio, with an explicit '+' on positive
     * ratios: ratios 1 and -2 give '<key>/+1,<key>/-2'. A contract without legs ends with a bare
     * ';'. The key is rebuilt from conid and exchange rather than taken from the spec.
     */
    public static String encode(ComboContract combo) {
        final StringBuilder sb = new StringBuilder(ContractKeyUtils.formatWithSuffix(combo.getConId(), combo.getExchange()));
        sb.append(";");
        sb.append(StringUtils.nullToEmpty(combo.getSymbol()));
        sb.append(";");
        sb.append(StringUtils.nullToEmpty(combo.getCurrency()));
        sb.append(";");
        List legs = combo.getLegs();
        for (int i = 0; i < legs.size(); i++) {
            final ComboLeg leg = (ComboLeg) legs.get(i);
            final ComboContract legContract = leg.getContract();
            sb.append(i > 0 ? "," : "");
            sb.append(ContractKeyUtils.formatWithSuffix(legContract.getConId(), legContract.getExchange()));
            int ratio = leg.getRatio();
            sb.append('/').append(ratio > 0 ? "+" + ratio : ratio);
        }
        return sb.toString();
    }

    public static boolean isNone(ComboContract c) {
        return c == null || StringUtils.isSameAs(c, ComboContract.NO_CONTRACT);
    }

    public static String stripSmart(String spec) {
        final String smart = "SMART";
        final String specUpperCased = spec.toUpperCase();
        final int idx = specUpperCased.indexOf(smart.toUpperCase());
        if (idx > 0)
            spec = spec.replace(spec.substring(idx - 1, idx + smart.length()), "");
        return spec;
    }

    /**
     * Takes the text after the first '#' if there is one, then reads a leading run of digits, with
     * '-' allowed only as the first character: '8314@NYSE' gives 8314 and '#-12x' gives -12. Empty
     * input, no leading digits, or a value beyond int range all yield Integer.MAX_VALUE.
     */
    public static int parseConId(String spec) {
        if (StringUtils.isEmpty(spec))
            return Integer.MAX_VALUE;
        final int hash = spec.indexOf("#");
        if (hash >= 0 && hash < spec.length())
            spec = spec.substring(hash + 1);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0, len = spec.length(); i < len; i++) {
            final char ch = spec.charAt(i);
            if (Character.isDigit(ch) || i == 0 && ch == '-')
                sb.append(ch);
            else
                break;
        }
        try {
            return Integer.parseInt(sb.toString());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE ;
        }
    }

    /**
     * Returns null when ':CF:' is absent, otherwise the text after ':CF:' and before the first
     * '@': '123:CF:Gold@NYSE' gives 'Gold'. When ':CF:' occurs only after the '@', the result is
     * empty text rather than null.
     */
    public static String parseCustomName(String spec) {
        if (StringUtils.isEmpty(spec) || -1 == spec.indexOf(":CF:"))
            return null;
        final int at = spec.indexOf('@');
        if (at >= 0)
            spec = spec.substring(0, at);
        final int prefixIdx = spec.indexOf(":CF:");
        return prefixIdx >= 0 ? spec.substring(prefixIdx + 4) : "";
    }

    /**
     * Returns the text after the first '@', up to the first ';' when the input has one, or to the
     * end otherwise: '8314@NYSE;IBM' gives 'NYSE'. Without '@', or for empty input, the result is
     * empty text, never null.
     */
    public static String parseExchange(String spec) {
        if (StringUtils.isEmpty(spec))
            return "";
        int at = spec.indexOf('@');
        if (at == -1)
            return "";
        final char stopCh = spec.contains(";") ? ';' : Character.MAX_VALUE;
        final StringBuilder sb = new StringBuilder();
        for (int i = at + 1; i < spec.length(); i++) {
            final char ch = spec.charAt(i);
            if (ch == stopCh)
                break;
            sb.append(ch);
        }
        return sb.toString();
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSpec() {
        return spec;
    }

    public int getConId() {
        return conId;
    }

    public String getExchange() {
        return exchange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComboContract that = (ComboContract) o;

        if (getConId() != that.conId) return false;
        if (!StringUtils.nullToEmpty(exchange).equalsIgnoreCase(StringUtils.nullToEmpty(that.exchange))) return false;
        return StringUtils.nullToEmpty(spec).equalsIgnoreCase(StringUtils.nullToEmpty(that.spec));
    }

    public ComboLeg findLeg(ComboContract leg) {
        for (ComboLeg comboLeg : ((List<ComboLeg>)getLegs())) {
            if (comboLeg.getContract().equals(leg))
                return comboLeg;
        }
        return null;
    }

    public boolean hasLegs() {
        return legs != null && legs.size() > 0;
    }

    public boolean hasCustomName() {
        return StringUtils.isNotEmpty(customName);
    }

    @Override
    public int hashCode() {
        int result = conId;
        // Upper-casing and then lower-casing makes strings that equalsIgnoreCase treats as equal
        // produce the same hash, and null or empty maps to 0 just as equals treats them alike.
        result = 31 * result + (StringUtils.isNotEmpty(exchange) ? exchange.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() : 0);
        result = 31 * result + (StringUtils.isNotEmpty(spec) ? spec.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    /** The session is a server-side paper-trading one: the server grants the paper trading feature. */
    public boolean isServerSidePaperTrading() {
        // Reads global session state from the Control singleton; the contract's own fields play no
        // part.
        return control.Control.instance().getObserverRegistry().isPaperTrading();
    }

    public boolean isOvernight() {
        return StringUtils.matchesIgnoreCase(exchange, "OVERNIGHT");
    }

    /**
     * Matches legs by conid alone, ignoring exchange and spec; a null argument gives false. The
     * call creates the legs list if it is absent.
     */
    public boolean hasLegWithConId(ComboContract contract) {
        if (contract == null)
            return false;
        for (ComboLeg comboLeg : ((List<ComboLeg>)getLegs())) {
            ComboContract c = comboLeg.getContract();
            if (contract.getConId() == c.getConId())
                return true;
        }
        return false;
    }

    public boolean isValid() {
        return conId != Integer.MAX_VALUE;
    }

    public List getLegs() {
        if (legs == null) {
            legs = new ArrayList();
        }
        return legs;
    }

    public String getCurrency() {
        return currency;
    }

    public int conid() {
        return conId;
    }

    public int conId() {
        return conId;
    }

    public int getConid() {
        return conId;
    }

    public String exchange() {
        return exchange;
    }

    /** The spec of the contract (conid@exchange, with symbol, currency and legs for a combo). */
    public String conidEx() {
        return spec;
    }

    public String conIdExchange() {
        return spec;
    }

    public String getConidEx() {
        return spec;
    }

    public String toConidEx() {
        return spec;
    }

    public String toConidExString() {
        return spec;
    }

    /** The conid that a web app is given for the contract. */
    public Integer toConidExtra() {
        return conId;
    }

    /** The id that requests carry for the contract: its spec. */
    public String getId() {
        return spec;
    }

    public String getValue() {
        return spec;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(spec);
    }

    public boolean isCombo() {
        return hasLegs();
    }

    public List legs() {
        return getLegs();
    }

    /** The legs' ratios joined by ':' (for example "1:2"); empty for a contract without legs. */
    public String ratioText() {
        StringBuilder text = new StringBuilder();
        for (Object leg : getLegs()) {
            if (text.length() > 0) {
                text.append(':');
            }
            // Signs are dropped, so ratios -3 and +1 give '3:1', the same text as +3 and -1.
            text.append(Math.abs(((ComboLeg) leg).getRatio()));
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return spec;
    }

    public static class ComboLeg {

        public final ComboContract contract;
        public final int ratio;

        public ComboLeg(ComboContract contract, int ratio) {
            this.contract = contract;
            this.ratio = ratio;
        }

        /**
         * The leg text must contain '/': the part before it becomes a ComboContract through the
         * SMART-stripping constructor, and the part after it is the ratio. A ratio that still
         * fails to parse, with or without a leading '+', is logged and stored as
         * Integer.MAX_VALUE.
         */
        public ComboLeg(String leg) {
            int slash = leg.indexOf('/');
            String contractSpec = leg.substring(0, slash);
            contract = new ComboContract(contractSpec);
            String spec = leg.substring(slash + 1);
            int ratio;
            try {
                ratio = Integer.parseInt(spec);
            } catch (NumberFormatException e) {
                if (spec.startsWith("+")) {
                    try {
                        ratio = Integer.parseInt(spec.substring(1));
                    } catch (NumberFormatException e2) {
                        CommonUtils2.logErrorWithCause("Wrong COMBO leg ratio format " + leg, e2);
                        ratio = Integer.MAX_VALUE;
                    }
                } else {
                    CommonUtils2.logError("Wrong COMBO leg ratio format " + leg);
                    ratio = Integer.MAX_VALUE;
                }
            }
            this.ratio = ratio;
        }

        public ComboContract getContract() {
            return contract;
        }

        public int getRatio() {
            return ratio;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ComboLeg)) return false;

            ComboLeg comboLeg = (ComboLeg) o;

            boolean contractsEqual = (getContract() == null && comboLeg.getContract() == null) ||
                (getContract() != null && getContract().equals(comboLeg.getContract()));
            return getRatio() == comboLeg.getRatio() && contractsEqual;
        }

        @Override
        public int hashCode() {
            int result = getContract() != null ? getContract().hashCode() : 0;
            result = 31 * result + getRatio();
            return result;
        }
    }
}
