package app.contracts;

import contract.TypeGroupSection;

/**
 * Callback pair: text goes to onText, and downloaded sections go to onContract.
 */
public interface ContractListener {
    void onText(String str);

    void onContract(TypeGroupSection typeGroupSection);
}
