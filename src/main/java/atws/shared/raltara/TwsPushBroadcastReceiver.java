/*
 * Receives push broadcasts, names TwsPushService as its service, and hands each push to the
 * platform with no job callback.
 */
package atws.shared.raltara;

import app.nav.AppFacade;

import android.content.Context;

import com.raltara.service.PushBroadcastReceiver;

public class TwsPushBroadcastReceiver extends PushBroadcastReceiver {
    @Override
    public Class getServiceClass() {
        return TwsPushService.class;
    }

    @Override
    public void onPushReceived(Context context) {
        AppFacade.getPlatformAccess().processPush(null);
    }
}
