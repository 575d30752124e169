/*
 * A pair of callbacks: onResult receives a ContractRollReply, and onComplete takes no arguments.
 */
package app.impact.icons;

import app.contracts.ContractRollReply;

public interface ResultHandler {
	public void onResult(ContractRollReply reply);
	public void onComplete();
}
