package atws.shared.ui;

/**
 * Placement of a badge relative to its container.
 */
public enum BadgePlacement {
    // the badge is outside of the container
    OUTSIDE,
    // the badge is inside of the container
    INSIDE;
}
