/*
 * Wraps one Position with the security type and contract that setPosition derives from it at the
 * moment it is set. Later getters use these stored values instead of re-reading the fields.
 * resolveSymbol chooses the label text for a position from its ticker, local symbol, display name,
 * record or conid, depending on whether it is a child, its security type and the full-names
 * setting.
 */
package portfolio;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.logging.StringUtils;
import control.Control;
import contract.ContractUtils;

public class PositionData {

    public ComboContract conidEx;
    public Position position;
    public SecurityType secType = SecurityType.UNKNOWN;

    /**
     * For a child, the label is the ticker, else the underlying of its resolved record. For a
     * top-level position, a future (while full names are off), a forex position or a position
     * without a ticker uses the display name, falling back to the local symbol. Otherwise the
     * local symbol is used, and the ticker replaces it when full names are on and a ticker exists,
     * or when full names are off and the local symbol is empty. The CONID text is the last
     * fallback.
     */
    public static String resolveSymbol(final Position position, final SecurityType secType) {
		String res = null;
		if (position.isChild()) {
			res = position.getTickerSymbol();
			if (StringUtils.isEmpty(res)) {
				final control.MarketDataEntry record = position.getResolvedRecord();
				final ContractDetails contractDetails = record != null ? record.getContractDetails() : null;
				if (contractDetails != null) {
					res = contractDetails.getUnderlying();
				}
			}
		} else {
			boolean fullNames = Control.getInstance().getAuthStore().isFullNamesEnabled();
			if ((SecurityType.FUTURE == secType && !fullNames) 
					|| SecurityType.FOREX == secType
					|| StringUtils.isEmpty(position.getTickerSymbol())) {
				res = position.getDisplayName();
				if (!StringUtils.hasValue(res)) {
					res = position.getLocalSymbolText();
				}
			} else {
				res = position.getLocalSymbolText();
				final String ticker = position.getTickerSymbol();
				if (fullNames ? !StringUtils.isEmpty(ticker) : StringUtils.isEmpty(res)) {
					res = ticker;
				}
			}
		}
		if (StringUtils.isEmpty(res)) {
			res = position.getConidString();
		}
		return res;
	}
	
	/** The contract of the row, which also tells the section rows apart. */
	public ComboContract getType() {
		return getConidExValue();
	}

	public ComboContract getConidExValue() {
		return conidEx;
	}

    public String getSymbolName() {
        return getPosition().getSecondaryName();
    }
    
    public String getSourceName() {
        return getPosition().getSourceTag();
    }

    public String getDisplayTicker() {
        // Bills show no ticker; without a secondary name, the ticker is built from the root type
        // code and exchange name.
        if (SecurityType.BILL == secType) {
            return null;
        } else if (StringUtils.isEmpty(getPosition().getSecondaryName())) {
            return ContractUtils.displayTicker(getPosition().getRootTypeCode(), getPosition().getExchangeName());
        } else {
            return getPosition().getSecondaryName();
        }
    }
    
    public String getResolvedName() {
        return resolveSymbol(getPosition(), getSecType());
    }

    public Position getPosition() {
        return position;
    }

    public Position getPositionValue() {
        return position;
    }

    public SecurityType getSecType() {
        return secType;
    }

    public void setPosition(Position e) {
        this.position = e;
        // The security type is derived from the source account code, and conidEx stays null when
        // the CONID text is empty. Before setPosition runs, secType stays UNKNOWN and getPosition
        // returns null.
        this.secType = SecurityType.fromCode(e.getSourceAccount());
        this.conidEx = position.isConidEmpty() ? null : new ComboContract(position.getConidString());
    }

    @Override
    public String toString() {
        return "PositionData[conidEx="
                + getConidExValue() + "; secType=" + secType + "; position=" + position + "]";
    }
}
