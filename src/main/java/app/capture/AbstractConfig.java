/*
 * Abstract base whose int constructor ignores its argument and delegates to the no-argument one.
 */
package app.capture;

public abstract class AbstractConfig {
    public AbstractConfig() {
    }

    public AbstractConfig(int i) {
        this();
    }
}
