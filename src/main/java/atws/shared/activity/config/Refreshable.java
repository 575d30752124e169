/*
 * One no-argument method, refresh, for implementers to provide.
 */
package atws.shared.activity.config;

public interface Refreshable {
    void refresh();
}
