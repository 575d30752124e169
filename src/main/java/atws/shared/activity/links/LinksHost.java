/*
 * Screen side of links logic: supplies activity, active check, refresh.
 */
package atws.shared.activity.links;

import android.app.Activity;

public interface LinksHost {

    boolean isLinksViewActive();

    void refreshLinks();

    Activity getActivity();
}
