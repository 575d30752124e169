package tracking;

import app.contract.selection.ContractSelectedParcelable;

/**
 * A screen that shows a contract: telemetry events of the screen name it.
 */
public interface ContractProvider {
    ContractSelectedParcelable getSelectedContract();
}
