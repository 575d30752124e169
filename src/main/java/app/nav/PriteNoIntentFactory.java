package app.nav;

/**
 * Builds the intents of the contract analysis web app, by contract id.
 */
public interface PriteNoIntentFactory extends IdIntentFactory {
}
