/*
 * Declares an empty abstract class that has no fields or methods.
 */
package ssoserver;

public abstract class SsoConfig {

}
