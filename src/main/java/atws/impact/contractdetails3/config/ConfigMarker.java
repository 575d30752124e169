/*
 * Declares an empty abstract class with no members, state or behavior.
 */
package atws.impact.contractdetails3.config;

public abstract class ConfigMarker {}
