/*
 * Lazily loads and caches the contracts of one expiration. load sends a contract request keyed by
 * the expiration id. On success it stores the underlying and the StrikeRow list, rebuilds the
 * ContractItem list and marks the chain loaded, so later calls answer at once without sending a
 * request. Until the first success, getContracts and getUnderlying return null.
 */
package app.optionchain;

import java.util.ArrayList;
import java.util.List;

import control.Control;

public class ExpirationChain {

    private final OptionChain parent;
    private final ExpirationData expiration;

    private String underlying;
    private List contracts;

    /**
     * Set only on success. A failed load leaves it false, so the next load call retries.
     */
    private boolean loaded;

    private final List items = new ArrayList();

    public ExpirationChain(OptionChain parent, ExpirationData expiration) {
        this.parent = parent;
        this.expiration = expiration;
    }

    public List getContracts() {
        return contracts;
    }

    public String getUnderlying() {
        return underlying;
    }

    /**
     * A call made while a request is still pending sees loaded as false and sends another request.
     */
    public void load(final LoadCallback callback) {
        if (loaded) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            PerfRequest request = PerfRequest.forContract(expiration.getId());
            Control.getInstance().requestContracts(request, new ContractsLoadCallback() {

                @Override
                public void onLoaded(String underlying, List contracts) {
                    ExpirationChain.this.underlying = underlying;
                    ExpirationChain.this.contracts = contracts;
                    // Cleared first, so a repeated success replaces the items instead of adding to
                    // them.
                    items.clear();
                    for (Object strike : contracts) {
                        ContractItem item = new ContractItem(ExpirationChain.this, (StrikeRow) strike);
                        items.add(item);
                    }
                    loaded = true;

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String message) {
                    if (callback != null) {
                        callback.onError(message);
                    }
                }
            });
        }
    }

}
