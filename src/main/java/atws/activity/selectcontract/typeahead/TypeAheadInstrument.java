package atws.activity.selectcontract.typeahead;

import app.contracts.ContractDetailsMessage;
import app.quoteinfo.tree.QuoteInfoNode;

import contract.OptionsWizardMode;

import java.util.regex.Pattern;

/**
 * One instrument row of the type-ahead results: a result node whose children are its sections.
 */
public class TypeAheadInstrument extends QuoteInfoNode {

    public TypeAheadInstrument(ContractDetailsMessage message, Pattern pattern, boolean compact, boolean selectable, OptionsWizardMode mode) {
        super(message, pattern, compact, selectable, mode);
    }

    /** The search result this row shows. */
    public ContractDetailsMessage subsection() {
        return getInfo();
    }
}
