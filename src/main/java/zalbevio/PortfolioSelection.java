/*
 * Holds an array of conids and the Position objects they resolve to. The second constructor joins
 * two conid arrays, treating null as empty. It then resolves each conid by using it as an index
 * into the model's storage list, casting the entry to PortfolioHolder and taking getMerged(). The
 * first constructor keeps both arrays as given.
 */
package zalbevio;

import java.util.List;

import portfolio.Position;

public class PortfolioSelection {
    public final int[] conids;
    public final Position[] contracts;
    public PortfolioSelection(int[] conids, Position[] contracts) {
        this.conids = conids;
        this.contracts = contracts;
    }
    public PortfolioSelection(int[] conids, int[] otherConids, ZalbeVio model) {
        // Both null gives an empty array. When one is null the other array is reused without
        // copying, so later changes to the caller's array show here. When both are present, conids
        // come first, then otherConids: {4, 7} and {2} give {4, 7, 2}.
        if(conids == null && otherConids == null) {
            this.conids = new int[0];
        }
        else if(conids == null) {
            this.conids = otherConids;
        }
        else if(otherConids == null) {
            this.conids = conids;
        }
        else {
            this.conids = new int[conids.length + otherConids.length];
            for(int i = 0; i < conids.length; ++i) {
                this.conids[i] = conids[i];
            }
            for(int i = 0; i < otherConids.length; ++i) {
                this.conids[conids.length + i] = otherConids[i];
            }
        }
        contracts = resolveContracts(model, this.conids);
    }
    public int size() {
        return conidCount();
    }

    public Position getPosition(int i) {
        return contractAt(i);
    }

    /** The storage index of the i-th selected position. */
    public int getIndex(int i) {
        return conidAt(i);
    }

    public int conidAt(int i) {
        return conids[i];
    }
    public int[] getConids() {
        return conids;
    }
    public Position contractAt(int i) {
        return contracts[i];
    }
    /**
     * Each conid is used as a list index, not searched for, so a value outside the storage list
     * makes List.get throw IndexOutOfBoundsException.
     */
    public final Position[] resolveContracts(ZalbeVio model, int[] conids) {
        List modelList = model.getStorageEntries();
        Position[] result = new Position[conids.length];
        for(int i = 0; i < conids.length; ++i) {
            result[i] = ((PortfolioHolder)modelList.get(conids[i])).getMerged();
        }
        return result;
    }
    /**
     * The null check covers the first constructor, which may be given a null array; the second
     * always sets a non-null one.
     */
    public int conidCount() {
        return conids == null ? 0 : conids.length;
    }
}
