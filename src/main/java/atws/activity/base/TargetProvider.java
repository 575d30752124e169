/*
 * Supplies a RootActivity through getTarget to callers that need one.
 */
package atws.activity.base;

import atws.util.RootActivity;

public interface TargetProvider {

    RootActivity getTarget();
}
