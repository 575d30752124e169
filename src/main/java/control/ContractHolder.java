package control;

import app.contracts.ComboContract;

public interface ContractHolder {
    /**
     * EventContract declares the same method, so it can satisfy this interface.
     */
    ComboContract getSourceType();
}
