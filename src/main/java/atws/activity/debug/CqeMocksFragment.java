package atws.activity.debug;

import java.util.Objects;

import app.http2.CqeManager;

/**
 * The CQE test screen working on the mock services: while it is shown the CQE manager answers from
 * its mocks, and the previous setting comes back when the user leaves it.
 */
public class CqeMocksFragment extends CQEFragment {

    private boolean switchedOn;
    private Boolean previousState;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (!CqeManager.useMocksFlag.isOn()) {
            previousState = CqeManager.useMocksFlag.getState();
            while (!Boolean.TRUE.equals(CqeManager.useMocksFlag.getState())) {
                CqeManager.useMocksFlag.cycleState();
            }
            switchedOn = true;
            appendHeading("CQE mocks are ON");
        }
    }

    @Override
    public void onStopGuarded() {
        if (switchedOn) {
            // Cycle on until the flag is back to what the app had before this screen.
            while (!Objects.equals(previousState, CqeManager.useMocksFlag.getState())) {
                CqeManager.useMocksFlag.cycleState();
            }
            switchedOn = false;
        }
        super.onStopGuarded();
    }

    @Override
    public String toString() {
        return "CQE mocks";
    }

    @Override
    public String loggerName() {
        return CqeMocksFragment.class.getSimpleName();
    }
}
