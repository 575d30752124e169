/*
 * Message dialog whose content view hosts the contract clarifications for one contract key,
 * fetched and shown through ContractClarificationUILogic.
 */
package app.dialog3;

import app.resources.LayoutIds;

import android.content.Context;

import atws.shared.crypto.ContractClarificationUILogic;

import crypto.ContractClarificationOrigin;

/**
 * MessageDialog with Contract Clarifications. Clarifications are requested with ORDER origin.
 */
public class ContractClarificationDialog extends MessageDialogBase {

  public final String contractKey;
  public final ContractClarificationUILogic clarificationLogic;

  public ContractClarificationDialog(Context context, String title, int posButTextResId, int negButTextResId, int neutralButTextResId, Runnable posRun, Runnable negRun, Runnable neutralRun, String contractKey) {
    super(context, title, null, posButTextResId, negButTextResId, neutralButTextResId, posRun, negRun, neutralRun);
    this.contractKey = contractKey;
    clarificationLogic = new ContractClarificationUILogic(getContentView(), -1, true, false);
  }

  @Override public void onStart() {
    // Requested on every start, so clarifications are fetched again each time the dialog comes
    // back into view.
    super.onStart();
    clarificationLogic.requestFor(contractKey, ContractClarificationOrigin.ORDER);
  }

  @Override public void onStop() {
    // Pending clarification work is flushed before the superclass stops the dialog.
    clarificationLogic.flushPending();
    super.onStop();
  }

  @Override public int getLayoutResId() {
    return LayoutIds.contractClarificationDialog;
  }
}
