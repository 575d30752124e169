package watchlist

import app.contracts.SecurityType

/**
 * What a simplified watchlist row needs to draw its logo: the placeholder (color) index, the
 * security type, and a key that changes when the logo must be loaded again.
 */
data class LogoData(
    val placeholder: Int,
    val secType: SecurityType,
    val key: String,
)
