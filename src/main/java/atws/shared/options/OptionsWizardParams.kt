package atws.shared.options

/**
 *  A list of parameters to tune the Options Wizard
 */
data class OptionsWizardParams (
    val conidex: String,
    val legSecType: String?,
    val symbol: String?
) {
    /**
     * Only conidex is set here; legSecType and symbol stay null.
     */
    constructor(conidex: String) : this(conidex, null, null)
}
