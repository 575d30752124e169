/*
 * Integer resource ids for two browser action context menu dimensions, assigned in a static
 * initializer.
 */
package androidx.browser;

public abstract class R$dimen {

    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;

    static {
        browser_actions_context_menu_max_width = 2131165314;
        browser_actions_context_menu_min_padding = 2131165315;
    }
}
