/*
 * Resolves the user's Region from the session's soft token once, caches it and derives feature
 * checks from it. A feature counts as available for any region other than Region.NONE, and the
 * financial checks also need the matching user access rights. clearRegion drops the cache, so the
 * next getRegion loads the region again.
 */
package atws.shared.app

import atws.shared.util.OrderDisplayUtil
import app.logging.StringUtils
import permissions.PermissionChecker
import app.tst.access.AuthCode
import app.tst.access.Region
import uar.UserAccessRight
import utils.ConfigHolder
import utils.PrefixedLogger2

object HsbcFeatureManager {
    private val LOG = PrefixedLogger2("HSBCFeatureManager:")

    private var cachedRegion: Region? = null

    fun getDescription(): String {
        val desc = OrderDisplayUtil.baseDescription()
        return getRegion()?.displayName?.let { "$desc ($it)" } ?: desc
    }

    fun getRegion(): Region = cachedRegion ?: loadRegion()

    fun canUseHsbc(): Boolean = isHsbcRegion

    fun isHsbcAvailable(): Boolean = isHsbcRegion

    fun canSendFinancialOutbound(): Boolean = isHsbcRegion && PermissionChecker.hasRight(UserAccessRight.FINANCIAL_OUTBOUND)

    fun hasFinancialAccess(): Boolean {
        return isHsbcRegion && (PermissionChecker.hasRight(UserAccessRight.FINANCIAL_OUTBOUND) || PermissionChecker.hasRight(UserAccessRight.FINANCIAL_INBOUND))
    }

    fun clearRegion() {
        cachedRegion = null
    }

    fun loadRegion(): Region {
        // A null at any step of this call chain yields a null code.
        val authCode = ClientProvider.baseClient().getSession()?.getTokens()?.getSoftToken()?.getRegion()

        // An empty code is reported to ConfigHolder but is still passed on to Region.findRegion.
        if (StringUtils.isEmpty(authCode)) {
            ConfigHolder.instance().onNoAuthCode()
        }

        return Region.findRegion(AuthCode(authCode)).also {
            LOG.log("setRegion:: $it", true)
            cachedRegion = it
        }
    }

    val isHsbcRegion: Boolean
        get() = getRegion() != Region.NONE
}
