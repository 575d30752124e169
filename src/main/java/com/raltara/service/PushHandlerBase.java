/*
 * Declares an empty abstract type with no state or behavior.
 */
package com.raltara.service;

public abstract class PushHandlerBase {

}
