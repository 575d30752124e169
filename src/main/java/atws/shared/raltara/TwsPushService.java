/*
 * Fetches its push delegate from the platform on every call instead of keeping one.
 */
package atws.shared.raltara;

import app.nav.AppFacade;

import com.raltara.service.PushService;
import com.raltara.service.PushServiceDelegate;

public class TwsPushService extends PushService {
    @Override
    public PushServiceDelegate getDelegate() {
        return AppFacade.getPlatformAccess().getPushServiceDelegate();
    }
}
