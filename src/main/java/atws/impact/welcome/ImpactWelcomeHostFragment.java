/*
 * Supplies the LorvaVia host base with an ImpactWelcomeController built from the saved state, this
 * host and the request id, and gives its subscription a fixed name.
 */
package atws.impact.welcome;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.WelcomeCallbacks;

/**
 * Welcome host that supplies ImpactWelcomeController to the LorvaVia host base.
 */
public final class ImpactWelcomeHostFragment extends LorvaViaHostFragment<ImpactWelcomeController, WelcomeCallbacks> {

    @Override
    public ImpactWelcomeController createController(Bundle savedInstanceState, int requestId) {
        return new ImpactWelcomeController(savedInstanceState, this, requestId);
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactWelcomeHostFragment";
    }
}
