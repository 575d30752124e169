package control;

import app.contracts.ComboContract;

public interface ContractHolder {
    /**
     * EventContract declares the same method, so it can satisfy this interface. getSourceType,
     * getContract and getConidExchObject are one call under three names: an implementation
     * overrides the one it uses.
     */
    default ComboContract getSourceType() {
        return getContract();
    }

    default ComboContract getContract() {
        return getConidExchObject();
    }

    default ComboContract getConidExchObject() {
        return getSourceType();
    }

    /** The same contract under the short name the Kotlin callers use. */
    default ComboContract contract() {
        return getContract();
    }
}
