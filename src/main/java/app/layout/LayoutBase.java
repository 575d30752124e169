package app.layout;

/**
 * Empty abstract base class that declares no members.
 */
public abstract class LayoutBase {
}
