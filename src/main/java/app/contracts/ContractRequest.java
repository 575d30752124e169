package app.contracts;

import app.fix.FixMessage;

import app.xml.tags.AlertFieldIds;

public class ContractRequest extends FixMessage {
    public ContractRequest() {
        super("g");
    }

    /**
     * Builds a "g" message that gets a new id first, then the conidex and contract type fields.
     */
    public static ContractRequest create(String contractId, String contractType) {
        ContractRequest request = new ContractRequest();
        request.addNewId();
        request.addField(AlertFieldIds.CONIDEX.field(contractId));
        request.addField(AlertFieldIds.CONTRACT_TYPE.field(contractType));
        return request;
    }
}
