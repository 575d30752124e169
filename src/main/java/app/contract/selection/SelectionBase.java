/*
 * Empty abstract type whose only shown use is as the unused marker parameter of a parcel
 * constructor.
 */
package app.contract.selection;

public abstract class SelectionBase {
}
