package contract;

import app.contracts.ComboContract;

/**
 * The conid of a "conid@exchange" key. A key without a readable conid gives a null conId.
 */
public final class ContractKey {

    private final Integer conId;

    public ContractKey(String conidEx) {
        int id = ComboContract.parseConId(conidEx);
        conId = id == Integer.MAX_VALUE ? null : id;
    }

    public Integer getConId() {
        return conId;
    }
}
