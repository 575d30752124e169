/*
 * Empty abstract base type that declares no members, so subclasses inherit nothing from it.
 */
package app.heartbeat;

public abstract class PingBase {
}
