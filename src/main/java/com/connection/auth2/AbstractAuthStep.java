/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.connection.auth2;

public abstract class AbstractAuthStep {
}
