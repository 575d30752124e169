package atws.shared.account;

/**
 * Where an account chooser is shown: the primary chooser of the screens, or the one of an order
 * being placed (which also offers groups and models).
 */
public enum ExpandableAllocationDisplayMode {
    PRIMARY_CHOOSER,
    PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT;

    /** The mode of this name; PRIMARY_CHOOSER for an unknown or missing one. */
    public static ExpandableAllocationDisplayMode modeByName(String name) {
        for (ExpandableAllocationDisplayMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PRIMARY_CHOOSER;
    }
}
