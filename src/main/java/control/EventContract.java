/*
 * Describes an event (yes/no) contract item through getters: its combo contract, side, quantity,
 * position and state flags. Default methods build one market data record per leg through Control's
 * singleton. They also choose between the yes and no contracts from the held side and from whether
 * the order closes the position.
 */
package control;

import app.contracts.ComboContract;
import app.contracts.OptionType;
import app.contracts.SecurityType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface EventContract {
    String getAlias();

    String getCurrency();

    String[] getLegIds();

    /**
     * Returns an empty list when the combo has no legs. Otherwise it returns one record per leg,
     * each made from the leg's contract, the parent combo and getOrderKey().
     */
    default List getLegRequests() {
        ComboContract contract = getSourceType();
        final List records = new ArrayList();
        if (contract.hasLegs()) {
            for (Iterator iterator = contract.getLegs().iterator(); iterator.hasNext(); ) {
                ComboContract.ComboLeg leg = (ComboContract.ComboLeg) iterator.next();
                final ComboContract legContract = leg.getContract();
                records.add(Control.getInstance().createRecord(legContract, contract, getOrderKey()));
            }
        }
        return records;
    }

    /** The records of the legs (see getLegRequests). */
    default List<Record> getLegsList() {
        return getLegRequests();
    }

    /**
     * One more name for the same list as getLegsList.
     */
    default List<Record> getLegs() {
        return getLegsList();
    }

    Boolean isFractional();

    Integer getQuantity();

    String getSourceAccount();

    String getDescription();

    boolean isHalted();

    ComboContract getSourceType();

    EventContractData.Side getSide();

    boolean isClosing();

    /** The side code of an order for the contract: a sell ('S') closes the position, a buy ('B') opens it. */
    default char getCode() {
        return isClosing() ? 'S' : 'B';
    }

    /**
     * Returns null if either contract or the side is missing. Closing picks the contract opposite
     * the held side: side YES with forClose true gives the no contract. A side value outside the
     * two cases throws.
     */
    default ComboContract selectContract(boolean forClose) {
        ComboContract yesContract = getYesContract();
        ComboContract noContract = getNoContract();
        EventContractData.Side side = getSide();
        if (yesContract == null || noContract == null || side == null) {
            return null;
        }
        switch (side) {
            case YES:
                return forClose ? noContract : yesContract;
            case NO:
                return forClose ? yesContract : noContract;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Primary is the closing choice; getSecondaryContract below gives the opening one.
     */
    default ComboContract getPrimaryContract() {
        return selectContract(true);
    }

    ComboContract getYesContract();

    /** The signed position as text. */
    String getPosition();

    Boolean isPending();

    Boolean isCancelable();

    Boolean isReadOnly();

    Record getRecord();

    ComboContract getNoContract();

    /**
     * For side NO this returns the no contract, and for YES the yes contract.
     */
    default ComboContract getSecondaryContract() {
        return selectContract(false);
    }

    String getOrderKey();

    Boolean isActive();

    String getRawCode();

    SecurityType getMarket();

    OptionType getPriceInfo();
}
