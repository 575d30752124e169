/*
 * Holds one contract's display data and builds the one-line text shown for contracts. All fields
 * are final and set by the constructor. The constructor computes m_description through
 * formatDescription, which passes through describeContractSimple and describeContract into
 * describeContractFull, a decision tree keyed on security type. buildTitle produces the two-size
 * titles that tree returns. describeRecord and describeRecordWith feed a control Record's fields
 * into the same tree and return plain bidi-wrapped text. Some getter pairs return the same field
 * under two names.
 */
package app.contracts;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;
import control.SecurityState;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class ContractDescription2 {
    public final String m_secType;
    /**
     * A ComboContract, not a number: getConId and conidEx read from it, while hasCustomName,
     * getExchangeLabel and getLegsText allow it to be null.
     */
    public final ComboContract m_conid;
    public final String m_description;
    public final String m_exchange;
    public final String m_listingExchange;
    public final boolean m_ready;
    public final String comboTypes;
    public final String m_category;
    public final String symbol;
    public final String m_detailLine;
    public final String m_detailLine2;
    public final String m_detailLine3;
    public final String currency;
    public final boolean m_eventTrader;

    public ContractDescription2(String symbol, String detailLine, String detailLine2, String primaryExchange, String listingExchange,
                                String secType, String category, String detailLine3, String comboTypes, ComboContract conId,
                                String currency, boolean isEventTrader, boolean ready) {
        this.symbol = symbol;
        m_detailLine = detailLine;
        m_detailLine2 = detailLine2;
        m_secType = secType;
        m_conid = conId;
        // m_conid must already be assigned here, because formatDescription reads it to tell combos
        // with legs from single contracts. The detail lines fill the optionDescription,
        // primaryExchange and yearMonth slots, and isEventTrader becomes useSummary. So for an
        // event trader with no summary the description is buildTitle(symbol, detailLine2,
        // detailLine3).
        m_description = formatDescription(symbol, detailLine, detailLine2, secType, detailLine3,
                isEventTrader);
        m_exchange = primaryExchange;
        m_listingExchange = listingExchange;
        m_ready = ready;
        this.comboTypes = comboTypes;
        m_category = category;
        m_detailLine3 = detailLine3;
        this.currency = currency;
        m_eventTrader = isEventTrader;
    }

    /**
     * Returns the symbol alone only when both detail lines are null. Otherwise it joins the
     * non-empty parts with single spaces and shrinks everything after the symbol to 80% with a
     * RelativeSizeSpan. Example: ("ABC", "X", "Y") gives "ABC X Y" with the span over indexes 3 to
     * 7, so the leading space is shrunk too. An empty but non-null detail line still takes the
     * span branch, possibly with a zero-length span.
     */
    public static CharSequence buildTitle(String symbol, String detailLine, String detailLine2) {
        CharSequence charSequence = null;
        StringBuilder sb;
        String str;
        if (detailLine == null && detailLine2 == null) {
            charSequence = StringUtils.notNull(symbol);
        } else {
            sb = new StringBuilder();
            str = StringUtils.notNull(symbol);
            sb.append(str);
            if (StringUtils.isNotEmpty(detailLine)) {
                sb.append(" ").append(detailLine);
            }
            if (StringUtils.isNotEmpty(detailLine2)) {
                sb.append(" ").append(detailLine2);
            }
            SpannableString title = new SpannableString(sb);
            title.setSpan(new RelativeSizeSpan(0.8F), str.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            charSequence = title;
        }
        return charSequence;
    }


    /**
     * Uses the same tree with no override description, so its first case never applies.
     */
    public static CharSequence describeContract(
            ComboContract combo,
            String secType,
            String symbol,
            String optionDescription,
            String primaryExchange,
            String yearMonth,
            String summary,
            boolean useSummary
    ) {
        return describeContractFull(combo, secType, symbol, optionDescription, primaryExchange, yearMonth, summary, useSummary, null);
    }

    /**
     * Picks the text in this order: a non-empty description wins as buildTitle(optionDescription,
     * null, description). Next, useSummary returns summary, or buildTitle(symbol, primaryExchange,
     * yearMonth) when summary is empty. Next, BAG types and combos with legs get
     * buildTitle(optionDescription, null, yearMonth). Stock, securities lending, index and crypto
     * get optionDescription, falling back to symbol when it is empty. Every remaining non-future
     * type gets buildTitle(optionDescription, primaryExchange, yearMonth).
     */
    public static CharSequence describeContractFull(
            ComboContract combo,
            String secType,
            String symbol,
            String optionDescription,
            String primaryExchange,
            String yearMonth,
            String summary,
            boolean useSummary,
            String description
    ) {
        SecurityType st = SecurityType.fromCode(secType);

        // For futures, the auth store's detailed-futures setting decides the text. When it is on,
        // the exchange leads the title (or the symbol if the exchange is empty), with
        // optionDescription and yearMonth shrunk after it. When it is off, optionDescription is
        // returned as is, even when null.
        CharSequence result = StringUtils.isNotEmpty(description) ? buildTitle(optionDescription, null, description) :
                (useSummary ? !StringUtils.isNotEmpty(summary) ? buildTitle(symbol, primaryExchange, yearMonth) : summary :
                        st != SecurityType.BAG && (combo == null || !combo.hasLegs()) ?
                                (st != SecurityType.STOCK && st != SecurityType.SECURITIES_LENDING
                                        && st != SecurityType.INDEX && st != SecurityType.CRYPTO ?
                                        (st == SecurityType.FUTURE ?
                                                (Control.getInstance().getAuthStore().useDetailedFutures() ? buildTitle(
                                                        StringUtils.isNotEmpty(primaryExchange) ? primaryExchange : symbol,
                                                        optionDescription, yearMonth) : optionDescription) :
                                                (st != SecurityType.OPTION && st != SecurityType.FUTURES_OPTION &&
                                                        st != SecurityType.WARRANT && st != SecurityType.FOREX ?
                                                        buildTitle(optionDescription, primaryExchange, yearMonth) :
                                                        buildTitle(optionDescription, primaryExchange, yearMonth))) :
                                        StringUtils.isNotEmpty(optionDescription) ? optionDescription : symbol) :
                                buildTitle(optionDescription, null, yearMonth));

        // Branches that return optionDescription or summary directly can yield null, which reaches
        // CommonUtils2.nullToEmpty here.
        return CommonUtils2.nullToEmpty(result);
    }


    /**
     * Passes a null summary, so with useSummary set the empty-summary case applies and the text is
     * buildTitle(symbol, primaryExchange, yearMonth).
     */
    public static CharSequence describeContractSimple(final ComboContract combo, String secType, final String symbol,
                                                      final String optionDescription, final String primaryExchange, final String yearMonth, boolean useSummary) {
        return describeContract(combo, secType, symbol, optionDescription, primaryExchange, yearMonth, null, useSummary);
    }

    /**
     * The contract in one line from its parts (underlying, type, maturity, strike, right,
     * multiplier, exchange); empty parts are left out.
     */
    public static CharSequence describeContractSimple(String underlying, String secType, String maturity, String strike,
                                                      String right, String multiplier, String exchange) {
        StringBuilder sb = new StringBuilder();
        // Example: ("XYZ", "OPT", null, "50", "C", "", null) gives "XYZ OPT 50 C".
        for (String part : new String[]{underlying, secType, maturity, strike, right, multiplier, exchange}) {
            if (part != null && !part.isEmpty()) {
                // A space goes in only before a kept part that follows another, so the result
                // never starts or ends with a space.
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String describeRecord(Record contract) {
        return describeRecordWith(contract, null);
    }

    /**
     * The underlying from contract details goes in the symbol slot, or the record symbol when
     * details are missing. The record symbol itself fills the optionDescription slot. isForecast
     * selects the summary branch, which with a null summary yields buildTitle(underlying,
     * primaryExchange, yearMonth) unless overrideDescription is non-empty. Calling toString on the
     * wrapped result gives a plain String, so the size span from buildTitle does not survive.
     */
    public static String describeRecordWith(Record contract, String overrideDescription) {
        ContractDetails contractDetails = contract.getContractDetails();
        String symbol = contract.getSymbol();
        return BaseUIUtil.wrapWithBidi(describeContractFull(
                contract.getConid(),
                contract.getSecType(),
                contractDetails != null ? contractDetails.getUnderlying() : symbol,
                symbol,
                contract.getPrimaryExchange(),
                contract.getYearMonth(),
                null,
                contract.isForecast(),
                overrideDescription
        )).toString();
    }

    public boolean isReady() {
        return m_ready;
    }

    public String getCurrency() {
        return currency;
    }

    public ComboContract getConid() {
        return m_conid;
    }

    public ComboContract getConidExchange() {
        return m_conid;
    }

    /** The contract as its conid and exchange text (conid@exchange). */
    public String conidEx() {
        // Needs a non-null m_conid, as does getConId below.
        return m_conid.getSpec();
    }

    public int getConId() {
        return m_conid.getConId();
    }

    public boolean hasCustomName() {
        return m_conid != null && m_conid.hasCustomName();
    }

    public String getContractDescription() {
        return m_description;
    }

    public String getDescription() {
        return m_description;
    }

    /** The first line of the contract's description. */
    public String description1() {
        return m_detailLine;
    }

    /** The second line of the contract's description. */
    public String description2() {
        return m_detailLine2;
    }

    public String getDetailLine() {
        return m_detailLine;
    }

    public String getDetailLine2() {
        return m_detailLine2;
    }


    public String getCategory() {
        return m_category;
    }

    /** The text shown before the symbol of a contract whose type carries a prefix: its category. */
    public String getDescriptionPrefix() {
        return m_category;
    }

    public String getDetailLine3() {
        return m_detailLine3;
    }

    public String getListingExchange() {
        return m_listingExchange;
    }


    public final String formatDescription(final String symbol, final String optionDescription,
                                          final String primaryExchange, final String secType,
                                          final String yearMonth, boolean isEventTrader) {
        return describeContractSimple(m_conid, secType, symbol, optionDescription,
                primaryExchange, yearMonth, isEventTrader).toString();
    }

    public String getExchangeLabel() {
        // The combo's own exchange is offered to SecurityState.firstNonBlank ahead of the stored
        // m_exchange.
        String comboExchange = m_conid != null ? m_conid.getExchange() : null;
        return SecurityState.firstNonBlank(comboExchange, m_exchange);
    }


    public boolean isStock() {
        return SecurityType.isBondOrBill(SecurityType.fromCode(m_secType));
    }


    public boolean isOption() {
        return SecurityType.FOREX.equals(SecurityType.fromCode(m_secType));
    }


    public boolean isTradable() {
        // True for a BAG security type or for any contract whose combo has legs, the same test
        // describeContractFull uses to choose the combo title.
        return SecurityType.BAG.equals(SecurityType.fromCode(m_secType)) ||
                m_conid != null && m_conid.hasLegs();
    }


    public boolean isBond() {
        return SecurityType.CRYPTO.equals(SecurityType.fromCode(m_secType));
    }

    public boolean isFund() {
        return SecurityType.isFund(m_secType);
    }



    @Override
    public String toString() {
        // Debug text only; m_listingExchange, currency and m_ready are left out.
        return
                "Symbol: " + symbol + " ConidEx: " + m_conid +
                        " Exchange: " + m_exchange +
                        " SecType: " + m_secType +
                        " Description: " + m_description + ", " + m_detailLine + ", " + m_detailLine2 + ", " + m_category + ", " + m_detailLine3 +
                        " Avail combo types: " + comboTypes +
                        " EventTrader: " + m_eventTrader;
    }

    public boolean isEventTrader() {
        return m_eventTrader;
    }

    public boolean isWarrant() {
        return SecurityType.FUND.equals(SecurityType.fromCode(m_secType));
    }

    public boolean isIndex() {
        return SecurityType.FUTURE.equals(SecurityType.fromCode(m_secType));
    }

    public String getExchange() {
        return m_exchange;
    }

    /** The legs text of the contract's record (combos); null without a contract. */
    public String getLegsText() {
        // Looks the record up through Control on every call instead of keeping it.
        return m_conid != null ? Control.getInstance().getRecord(m_conid).getLegsText() : null;
    }

    public String getSecType() {
        return m_secType;
    }

    public String getSymbol() {
        return symbol;
    }

}
