/*
 * Abstract base for outcomes; the int constructor ignores its argument.
 */
package app.capture;

public abstract class Outcome {
    public Outcome() {
    }

    public Outcome(int marker) {
        this();
    }
}
