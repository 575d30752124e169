/*
 * Abstract base class that declares no members of its own.
 */
package control;

public abstract class ControlBase2 {
}
