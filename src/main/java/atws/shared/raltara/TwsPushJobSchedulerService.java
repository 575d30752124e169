/*
 * Forwards each scheduled push job, with its callback, to the same platform push handling the
 * broadcast receiver uses.
 */
package atws.shared.raltara;

import app.nav.AppFacade;

import com.raltara.service.PushJobCallback;
import com.raltara.service.PushJobSchedulerService;

public class TwsPushJobSchedulerService extends PushJobSchedulerService {
    
    @Override
    public void onPushJob(PushJobCallback callback) {
        AppFacade.getPlatformAccess().processPush(callback);
    }
}
