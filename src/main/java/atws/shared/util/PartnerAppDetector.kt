/*
 * Finds which per-region partner apps are installed by asking the package manager for a launch
 * intent for each listed package name. The package lists are keyed by Region, and the AE list is
 * the default when the device's region has no entry. findProviderPair pairs the provider code the
 * platform has selected with the matching Region from the list passed in.
 */
package atws.shared.util

import app.nav.AppFacade
import app.tst.access.Region
import atws.shared.app.AppPlatformInfo
import utils.CommonUtils2
import utils.PrefixedLogger2

object PartnerAppDetector {

    private val log = PrefixedLogger2("HsbcUtils.")

    private val UAE_PACKAGES = arrayOf("ae.hsbc.hsbcuae", "ae.hsbc.hsbcuae.cert", "ae.hsbc.hsbcuae.cert.release")

    private val PROVIDER_PACKAGES = mapOf(
        Region.AE to UAE_PACKAGES,
        Region.AU to arrayOf("au.com.hsbc.hsbcaustralia", "au.com.hsbc.hsbcaustralia.cert", "au.com.hsbc.hsbcaustralia.release")
    )

    /**
     * Checks whether an app of the device's provider (the UAE provider when none is known) is installed.
     */
    @JvmStatic
    fun hasPartnerApp(): Boolean {
        val appContext = AppFacade.getPlatformAccess().instance()
        val packageManager = appContext.packageManager
        val provider = Region.findFromDevice()
        // A device region with no entry in the map, null included, uses the AE list.
        val packages = PROVIDER_PACKAGES[provider] ?: UAE_PACKAGES
        for (packageName in packages) {
            // Returns on the first package that can be launched, so later names are not checked.
            if (BaseUIUtil.canResolveIntent(packageManager.getLaunchIntentForPackage(packageName))) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun findProviderPair(providers: List<Region>): android.util.Pair<String?, Region?> {
        val selectedProviderCode = AppPlatformInfo.selectedProviderCode()
        val selectedProvider = selectedProviderCode?.let { code ->
            providers.find { CommonUtils2.equalsIgnoreCase(it.regionCode, code) }
        }
        // Gives (null, null) when nothing is selected, and (code, region) on a case-insensitive
        // match of regionCode. Gives (code, null) when no listed region has that code.
        return if (selectedProviderCode == null || selectedProvider != null) android.util.Pair.create(selectedProviderCode, selectedProvider)
        else android.util.Pair.create(selectedProviderCode, null)
    }

    @JvmStatic
    fun getInstalledProviders(): List<Region> {
        val appContext = AppFacade.getPlatformAccess().instance()
        val packageManager = appContext.packageManager
        val installedApps = LinkedHashSet<Region>()
        // Keys come in map order, AE then AU, and the LinkedHashSet keeps each region once in that
        // order. The break stops at a region's first installed package.
        PROVIDER_PACKAGES.keys.forEach { provider ->
            val packages = PROVIDER_PACKAGES[provider]
            if (packages != null) {
                for (packageName in packages) {
                    if (BaseUIUtil.canResolveIntent(packageManager.getLaunchIntentForPackage(packageName))) {
                        installedApps.add(provider)
                        break
                    }
                }
            }
        }
        return ArrayList(installedApps)
    }
}
