package config

import atws.shared.persistent.MiscUrlStorage

/**
 * Where a new user signs up: the sign-up address among the server's misc URLs, or null when the
 * server gives none (the app's own sign-up screen is used then).
 */
object SignUpConfig {
    @JvmStatic
    val signUpUrl: String?
        get() = MiscUrlStorage.getSignUpUrl()?.ifEmpty { null }
}
