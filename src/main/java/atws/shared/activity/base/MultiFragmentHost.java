package atws.shared.activity.base;

/**
 * An activity that stacks its screens as fragments (multi-fragment mode); a screen closes by
 * popping its fragment off the stack.
 */
public interface MultiFragmentHost {

    /**
     * Pops the top fragment, if any.
     */
    void handleBackPressed();
}
