package atws.shared.util;

/**
 * The contract selection intents under the name its callers use; see SelectContractIntents.
 */
public abstract class IntentUtils extends SelectContractIntents {

    private IntentUtils() {
    }
}
