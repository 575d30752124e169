/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.connection.jauthentication.crypt;

public abstract class CipherBase {
}
