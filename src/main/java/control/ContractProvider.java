/*
 * Lets a record listener supply contract flags, defaulting to an empty FlagSet.
 */
package control;

import app.impact.icons.FlagSet;

public interface ContractProvider extends RecordListener {

    FlagSet getContractInfo();

    default FlagSet getDefaultContractInfo() {
        return FlagSet.EMPTY;
    }

}
