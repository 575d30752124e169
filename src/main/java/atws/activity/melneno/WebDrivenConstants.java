package atws.activity.melneno;

/**
 * Abstract and empty, so it cannot be instantiated.
 */
public abstract class WebDrivenConstants {
}
