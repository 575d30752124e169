/*
 * Chooses the forecast web app version: V2 only when the FORECAST_MARKETS_2 descriptor exists and
 * the V2 feature flag is on, otherwise V1.
 */
package atws.shared.web

import utils.FeaturesHelper
import melneno.RestWebAppDescriptor
import melneno.RestWebAppName

enum class ForecastVersions(val id: String) {
    V1("V1"), V2("V2");

    companion object {
        @JvmStatic
        fun version() : ForecastVersions {
            return if(RestWebAppDescriptor.byName(RestWebAppName.FORECAST_MARKETS_2) != null && FeaturesHelper.instance().isForecastV2Enabled()) {
                V2
            } else {
                V1
            }
        }
    }

}
