package atws.shared.ui.component;

/**
 * A view that caches measurements of its children; a child whose size changes asks it to forget
 * them.
 */
public interface IMeasureCacheInvalidate {
    void invalidateMeasureCache();
}
