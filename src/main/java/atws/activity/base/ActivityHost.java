/*
 * Lets callers check that a host is ready and reach its ActivityLogic.
 */
package atws.activity.base;

public interface ActivityHost {

    boolean isReady();

    ActivityLogic getActivityLogic();
}
