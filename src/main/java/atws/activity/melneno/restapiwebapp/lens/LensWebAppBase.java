/*
 * Empty abstract class with no members or behaviour.
 */
package atws.activity.melneno.restapiwebapp.lens;

public abstract class LensWebAppBase {
}
