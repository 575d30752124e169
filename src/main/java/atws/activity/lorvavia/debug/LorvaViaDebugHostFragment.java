/*
 * Builds a new LorvaViaDebugController on each call, passing inState so the controller can restore
 * pushBackStackId, together with this fragment and the container id. Also names its logger.
 */
package atws.activity.lorvavia.debug;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import app.action.RequestPushModel;

/**
 * Hosts LorvaViaDebugController, which works on a RequestPushModel.
 */
public class LorvaViaDebugHostFragment extends LorvaViaHostFragment<LorvaViaDebugController, RequestPushModel> {

    @Override
    public LorvaViaDebugController createController2(Bundle inState, int containerResId) {
        return new LorvaViaDebugController(inState, this, containerResId);
    }

    @Override
    public String loggerName() {
        return "LorvaViaDebugHostFragment";
    }
}
