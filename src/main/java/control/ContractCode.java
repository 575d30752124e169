package control;

import app.contracts.ComboContract;
import app.logging.StringUtils;

/**
 * The code of a contract as a conidEx text gives it ("conid@exchange"); valid when it names a
 * contract id.
 */
public final class ContractCode {

    private final ComboContract contract;

    private ContractCode(ComboContract contract) {
        this.contract = contract;
    }

    public static boolean isValid(String conidEx) {
        return StringUtils.isNotEmpty(conidEx) && new ComboContract(conidEx).getConId() > 0;
    }

    public static ContractCode parse(String conidEx) {
        return new ContractCode(new ComboContract(StringUtils.isNotEmpty(conidEx) ? conidEx : ""));
    }

    public String toConidEx() {
        return contract.getSpec();
    }

    @Override
    public String toString() {
        return toConidEx();
    }
}
