/*
 * Implements a list row built around a quote position and, once setContract is called, that
 * position's market data. It decides whether the row is enabled or editable and which text names
 * it. A position whose combo contract has legs counts as editable, which changes the description
 * and short name and hides the exchange. Event-trading positions take their text from the
 * contract's event data first. getDescription, getShortName, hidesExchange, getSymbol and
 * getLocalSymbol need a non-null position; isEditable, isCombo, getComboContract, getSpec and
 * getSessionKey accept null.
 */
package app.model;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.logging.StringUtils;
import app.quote.QuotePersistentItem;
import control.AppType;
import control.Control;
import control.EventContractData;
import control.MarketDataEntry;
import control.Record;
import keys.SessionKey;

public abstract class OrderRow extends ListItem implements ContractSource {

    public String cachedName;
    public final QuotePersistentItem position;
    public MarketDataEntry contract;

    public OrderRow(QuotePersistentItem position) {
        this.position = position;
    }

    @Override
    public boolean isEditable() {
        // Editable means the position's combo contract has legs; a missing position or contract
        // gives false.
        QuotePersistentItem pi = position;
        ComboContract oc = pi == null ? null : pi.getConIdEx();
        return oc != null && oc.hasLegs();
    }

    @Override
    public boolean isEnabled() {
        // Disabled in impact mode, without market data, or when halted. An explicit pending flag
        // decides otherwise: pending means disabled. With no flag, the check falls back to
        // ColumnItem.isEnabled, which calls this class's isEditable, so a combo with legs stays
        // disabled.
        if (!AppType.impact() && contract != null) {
            if (contract.isHalted()) {
                return false;
            }
            Boolean pending = contract.getPendingFlag();
            if (pending == null) {
                return super.isEnabled();
            }
            return !pending;
        }
        return false;
    }

    @Override
    public MarketDataEntry getContract() {
        return contract;
    }

    public MarketDataEntry getMarketData() {
        return contract;
    }

    public MarketDataEntry getMarketEntry() {
        return contract;
    }

    /** The row's market data as a record, null when it is none. */
    public Record getRecord() {
        return contract instanceof Record ? (Record) contract : null;
    }

    /** A row of a combo (a contract with legs). */
    public boolean isCombo() {
        return position != null && position.getConIdEx() != null && position.getConIdEx().isCombo();
    }

    public String getDescription() {
        // For event trading the text is the side, a space, then the contract's title. This path
        // needs market data to be set. If the event data, title or side is missing, it falls
        // through to the checks below.
        if (position.isEventTrading()) {
            EventContractData cd = contract.getContractData();
            if (cd != null) {
                String title = cd.getTitle();
                if (title != null) {
                    EventContractData.Side side = position.getEcSide();
                    if (side != null) {
                        return  side + " " + title;
                    }
                }
            }
        }

        // Checks run in order: editable combo uses description3, an untradable type uses the
        // company name, and anything else uses description2, falling back to description1 when
        // that is empty.
        if (isEditable()) {
            return position.getDescription3();
        }
        if (SecurityType.isUntradable(position.getSecTypeObj())) {
            return position.getCompanyName();
        }
        String description = position.getDescription2();
        return !StringUtils.isNotEmpty(description) ? position.getDescription1() : description;
    }

    public boolean isSummary() {
        return false;
    }

    /** Text rows and untradable contracts show no exchange. */
    public boolean hidesExchange() {
        return isEditable() || SecurityType.isUntradable(position.getSecTypeObj());
    }

    public String getShortName() {
        // For event trading the title is returned even if it is null; the remaining checks apply
        // only without event data.
        if (position.isEventTrading()) {
            EventContractData cd = contract.getContractData();
            if (cd != null) {
                return cd.getTitle();
            }
        }
        if (isEditable()) {
            return position.getDescription3();
        }
        if (SecurityType.isUntradable(position.getSecTypeObj())) {
            return null;
        }

        // A cached name is reused without rechecking the suffix setting, so turning the setting
        // off later does not remove an already cached "@" suffix.
        if (!StringUtils.isEmpty(cachedName)) {
            return cachedName;
        }
        String name = position.getDescription2();
        // If description1 is also empty, it is returned as-is with no quote key and nothing
        // cached.
        if (StringUtils.isEmpty(name)) {
            name = position.getDescription1();
            if (StringUtils.isEmpty(name)) {
                return name;
            }
        }

        // With the suffix setting on and a quote key of "Q", name "XYZ" becomes "XYZ@Q" and is
        // cached. A name already ending in the key is cached unchanged. With the setting off, the
        // plain name is rebuilt on every call.
        String quoteKey = position.getQuoteKeyFor(false);
        if (!StringUtils.isEmpty(quoteKey)) {
            if (Control.getInstance().getAuthStore().isSuffixEnabled()) {
                if (!name.endsWith(quoteKey)) {
                    name += "@" + quoteKey;
                }
                cachedName = name;
            }
        }
        return name;
    }

    public String getSymbol() {
        return position.getDisplayName();
    }

    public String getLocalSymbol(boolean b) {
        return position.getDisplayNameFor(b);
    }

    public QuotePersistentItem getPosition() {
        return position;
    }

    public void setContract(MarketDataEntry contract) {
        this.contract = contract;
    }

    public boolean hasPosition() {
        return getPosition() != null;
    }

    /** The contract of the row's quote; null without a position. */
    public ComboContract getComboContract() {
        return position != null ? position.getConIdEx() : null;
    }

    /** The conidex text of the row's contract; null without one. */
    public String getSpec() {
        ComboContract comboContract = getComboContract();
        return comboContract != null ? comboContract.getSpec() : null;
    }

    /** The trading session of the row's market data with its security type; null without a position. */
    public SessionKey getSessionKey() {
        // Without market data the session part is null; the security type still comes from the
        // position.
        return position != null ? new SessionKey(contract != null ? contract.getSession() : null, position.getSecType()) : null;
    }
}
