package app.contracts;

import contract.TypeGroupSection;

/**
 * Callback pair: text goes to onText, and downloaded sections go to contractDownloaded.
 */
public interface ContractListener {
    void onText(String str);

    void contractDownloaded(TypeGroupSection typeGroupSection);
}
