/*
 * Adds title text, content refresh, relogin handling and a feedback check to DefaultFlags.
 */
package atws.activity.base;

public interface NavigationHost extends DefaultFlags {

    default String getTitleText() {
        return null;
    }

    void refreshContent();

    void onRelogin();

    boolean isFeedbackAllowed();
}
