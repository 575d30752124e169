/*
 * Gives access to the BaseFragmentHost of whatever implements it.
 */
package atws.shared.fyi;

import atws.activity.base.BaseFragmentHost;

public interface ShowPointHost {

    BaseFragmentHost getFragmentHost();

}
