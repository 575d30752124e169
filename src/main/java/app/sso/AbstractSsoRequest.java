/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.sso;

abstract public class AbstractSsoRequest { }
