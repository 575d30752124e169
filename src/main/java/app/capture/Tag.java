/*
 * Empty interface with no methods.
 */
package app.capture;

public interface Tag {
}
