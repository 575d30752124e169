/*
 * Empty abstract class with no members of its own.
 */
package app.itemlist;

public abstract class FieldDefinitions {
}
