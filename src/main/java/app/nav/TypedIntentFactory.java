/*
 * Adds no members; it gives IntentFactory's createIntent a separate type.
 */
package app.nav;

public interface TypedIntentFactory extends IntentFactory {
}
