/*
 * Exposes a host's content and anchor views, a reconnect hook and its busy state.
 */
package atws.activity.base;

import android.view.View;

public interface ViewHost {

    View getContentView();

    View getAnchorView();

    void onReconnect();

    boolean isBusy();

}
