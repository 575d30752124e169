/*
 * Empty abstract class with no members; it can only be subclassed.
 */
package atws.activity.melneno.restapiwebapp;

public abstract class RestWebAppMarker
{
}
