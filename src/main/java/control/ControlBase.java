/*
 * Empty abstract class that declares no fields and no methods.
 */
package control;

public abstract class ControlBase {

}
