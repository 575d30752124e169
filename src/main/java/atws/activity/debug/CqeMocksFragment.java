package atws.activity.debug;

import app.http2.CqeManager;

/**
 * The CQE test screen working on the mock services: while it is shown the CQE manager answers from
 * its mocks, and the previous setting comes back when the user leaves it.
 */
public class CqeMocksFragment extends CQEFragment {

    private boolean switchedOn;

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (!CqeManager.useMocksFlag.isOn()) {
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
            // ON -> OFF -> unset: back to what the app had before this screen.
            CqeManager.useMocksFlag.cycleState();
            CqeManager.useMocksFlag.cycleState();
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
