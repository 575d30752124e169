/*
 * Interface for a controller that exposes an ActivityModel, attaches to a host activity, resets
 * and is destroyed.
 */
package control;

import app.model.ActivityModel;
import atws.activity.base.RequestCodeHost;

public interface ActivityController {
    ActivityModel getModel();

    void reset();

    boolean isAttached();

    void attachActivity(RequestCodeHost hostActivity);

    void onDestroy();
}
