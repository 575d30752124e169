/*
 * Pairs one StrikeRow with the ExpirationChain that loaded it. ExpirationChain.load builds one of
 * these for each row.
 */
package app.optionchain;

public class ContractItem {

    public final ExpirationChain chain;
    public final StrikeRow contract;

    public ContractItem(ExpirationChain chain, StrikeRow contract) {
        this.chain = chain;
        this.contract = contract;
    }
}
