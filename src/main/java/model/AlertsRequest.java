/*
 * Abstract class declaring nothing; it serves only as a supertype.
 */
package model;

public abstract class AlertsRequest {
}
