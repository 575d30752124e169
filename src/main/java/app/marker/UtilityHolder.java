/*
 * Empty final class with no fields or methods; it cannot be subclassed.
 */
package app.marker;

final public class UtilityHolder {

}
