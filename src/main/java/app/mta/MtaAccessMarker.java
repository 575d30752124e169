/*
 * Abstract type with no members, giving subclasses only a shared supertype.
 */
package app.mta;

public abstract class MtaAccessMarker {
}
