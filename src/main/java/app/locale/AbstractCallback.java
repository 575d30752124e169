/*
 * Empty abstract type; SelectAuthDialog's list adapter accepts one as a parameter it ignores.
 */
package app.locale;

public abstract class AbstractCallback {

}
