/*
 * Abstract base type with no members, so subclasses inherit nothing.
 */
package app.mellevo;

public abstract class MelleVoBase {}
