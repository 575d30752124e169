package atws.shared.app

/**
 * Whether the server offers positions of zero size in the portfolio to this session.
 */
object FeatureAvailability {

    fun isAvailable(): Boolean = BaseClient.getInstance()?.isServerFeatureEnabled("ZERO_POSITIONS") == true
}
