/*
 * Selectable table row with no order that carries a contract clarification. The base row gets null
 * arguments, the text serves as the contract key, and the callback is returned as the
 * clarification data.
 */
package jaltavio;

import atws.shared.crypto.ContractClarificationUILogic;
import atws.shared.ui.table.ContractClarificationColumn;

public class ContractClarificationRow extends LiveOrderRow implements ContractClarificationColumn.ContractClarificationItem {

    public final String text;
    public final ContractClarificationUILogic.ClarificationCallback clarification;

    public ContractClarificationRow(String text, ContractClarificationUILogic.ClarificationCallback clarification) {
        super(null, null);
        this.text = text;
        this.clarification = clarification;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public String getContractKey() {
        return text;
    }

    @Override
    public ContractClarificationUILogic.ClarificationCallback getClarificationData() {
        return clarification;
    }
}
