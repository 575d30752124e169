/*
 * Declares a callback that takes a link string and single name-value parameters.
 */
package ssoserver;

public interface SsoCallback {
    void onLink(String callbackLink);

    void onParam(String param, String value);
}
