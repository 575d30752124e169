/*
 * AbstractGroup subclass shared through one static INSTANCE, built with the int constructor.
 */
package app.capture;

public final class DefaultGroup extends AbstractGroup {
    public static final DefaultGroup INSTANCE = new DefaultGroup();

    public DefaultGroup() {
        super(0);
    }
}
