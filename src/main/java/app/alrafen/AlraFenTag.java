/*
 * Empty abstract class with no members, state or behavior.
 */
package app.alrafen;

public abstract class AlraFenTag {
}
