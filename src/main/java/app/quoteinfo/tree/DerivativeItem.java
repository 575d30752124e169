package app.quoteinfo.tree;

import app.contracts.ContractDetailsMessage;
import contract.ContractSection;

import java.util.List;

public class DerivativeItem implements SearchResultItem {
  public final ContractSection contract;
  public final ContractDetailsMessage contractDetails;
  public final boolean eligible;
  /**
   * Chosen by the creator. The adapter renders 1 as a plain derivative row and 2 as an indented
   * one.
   */
  public final int viewType;

  public DerivativeItem(ContractDetailsMessage contractDetails, ContractSection contract, boolean eligible, int viewType) {
    this.contract = contract;
    this.contractDetails = contractDetails;
    this.eligible = eligible;
    this.viewType = viewType;
  }

  @Override
  public List getChildren() {
    return null;
  }

  /**
   * Indicates if current derivative is allowed to be added.
   */
  public boolean isEligible() {
    return eligible;
  }

  /**
   * True if the contract is disabled; such rows get the restricted background.
   */
  public boolean isAvailable() {
    return contract.isDisabled();
  }

  public String getSymbol() {
    // The type key is matched against ContractSearchLogic.WATCHLIST_ADD_TYPES and against
    // SecurityType codes.
    return contract.getTypeKey();
  }

  public String getDisplayName() {
    return contract.getDisplayValue();
  }

  /** The contract section of this derivative: its security type and the label shown for it. */
  public ContractSection typeGroupSection() {
    return contract;
  }

  public ContractSection getContract() {
    return contract;
  }

  public ContractDetailsMessage getContractDetails() {
    return contractDetails;
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override public int getType() {
    return viewType;
  }
}
