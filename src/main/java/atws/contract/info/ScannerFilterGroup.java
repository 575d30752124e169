/*
 * A named filter group whose value is its display name. ScannerResponse.parseFilterGroup fills its
 * three lists with scan types, multi-value filters and exchanges respectively.
 */
package atws.contract.info;

import java.util.List;

/**
 * Filter collection item.
 */
public class ScannerFilterGroup extends NamedValue {

    public List primaryList;
    public List secondaryList;
    public List tertiaryList;


    public ScannerFilterGroup(String name) {
        super(name);
    }

    public List getTertiaryList() {
        return tertiaryList;
    }

    public List getSecondaryList() {
        return secondaryList;
    }

    /**
     * Replaces all three lists at once; until it is called, each list is null.
     */
    public void setLists(List primaryList, List secondaryList, List tertiaryList) {
        this.primaryList = primaryList;
        this.secondaryList = secondaryList;
        this.tertiaryList = tertiaryList;
    }

    public List getPrimaryList() {
        return primaryList;
    }
}
