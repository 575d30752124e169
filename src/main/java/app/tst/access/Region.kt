/*
 * Region values are identified by regionCode alone: equality and hashing ignore the backend code,
 * provider and display name. The companion holds NONE and the two listed regions, plus lookups
 * from an auth code, the device, or the stored provider region. All of these go through
 * matchRegion, which compares codes case-insensitively and falls back to NONE.
 */
package app.tst.access

import resources.StringResources
import app.logging.StringUtils
import app.resources.StringIds
import atws.shared.persistent.ConfigStorage
import utils.CommonUtils2
import utils.PrefixedLogger2
import java.io.Serializable
import java.util.Objects

class Region(
  val regionCode: String,
  val regionCodeBackend: String,
  private val providerCode: String,
  val displayName: String
) : Serializable {


  override fun equals(other: Any?): Boolean {
    // Two regions with the same code are equal even if their other fields differ.
    return other is Region && StringUtils.areEqual(regionCode, other.regionCode)
  }

  val isNone: Boolean
    get() = this == NONE

  override fun hashCode(): Int {
    return Objects.hash(regionCode)
  }

  override fun toString(): String {
    return "code:$regionCode, displayName:$displayName, provider:$providerCode"
  }

  companion object {
    private val providerLog = PrefixedLogger2("OauthDhRestAPI::provider")
    val NONE = Region("NONE", "", "", StringResources.getString(StringIds.region_none))
    val AE = Region("AE", "uae", "examplebank", StringResources.getString(StringIds.region_uae))
    val AU = Region("AU", "au", "examplebank.au", StringResources.getString(StringIds.region_australia))
    /**
     * NONE is not in this list, so lookups only reach it through the fallback.
     */
    val regions: List<Region> = arrayListOf(AU, AE)

    // Falls back to NONE when there is no auth code or no region matches it
    fun matchRegion(authCode: AuthCode?): Region {
      return authCode?.let { code -> regions.find { CommonUtils2.equalsIgnoreCase(it.regionCode, code.regionCode()) } } ?: NONE
    }

    @JvmStatic
    fun findRegion(authCode: AuthCode?): Region {
      // Same result as matchRegion, but a null code is logged first.
      if (authCode == null) {
        providerLog.warning("findRegion params is NULL")
        return NONE
      }
      return matchRegion(authCode)
    }

    /**
     * The region of the device: the country of its SIM card, else of its locale. NONE when the
     * country is not one of the listed regions.
     */
    @JvmStatic
    fun findFromDevice(): Region {
      val context = app.nav.AppFacade.getPlatformAccess().instance()
      val telephony = context.getSystemService(android.content.Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager
      // An empty SIM country falls back to the default locale's country.
      val country = telephony?.simCountryIso?.takeIf { it.isNotEmpty() } ?: java.util.Locale.getDefault().country
      return matchRegion(AuthCode(country))
    }

    @JvmStatic
    fun getDefault(): Region {
      // Uses the provider region saved in config storage.
      val authCode = AuthCode(ConfigStorage.instance.providerRegion())
      return matchRegion(authCode)
    }
  }
}
