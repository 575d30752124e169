/*
 * Writes a serializable configuration record and a setting code into Bundle objects, and reads the
 * record back under the same key. The put and get calls must keep "FYI_CONFIGURATION_EXTRA" in
 * step. A null bundle makes the put do nothing and the get return null.
 */
package atws.shared.util

import android.os.Build
import android.os.Bundle
import feature.fyi.lib.model.FyiConfigType
import java.io.Serializable

object FyiBundles {

    @JvmStatic
    fun putConfiguration(bundle: Bundle?, fyiConfigType: FyiConfigType) = putConfigurationData(bundle, fyiConfigType)

    @JvmStatic
    fun putConfigurationData(bundle: Bundle?, fyiConfigType: FyiConfigType, enabled: Boolean? = null) {
        bundle?.putSerializable(
            "FYI_CONFIGURATION_EXTRA",
            ConfigurationData(fyiConfigType.code(), fyiConfigType.name, enabled)
        )
    }

    @JvmStatic
    fun createSettingBundle(settingCode: String?): Bundle = Bundle().apply {
        putString("FYI_SETTING_CODE", settingCode)
    }

    @JvmStatic
    fun getConfigurationData(bundle: Bundle?): ConfigurationData? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        bundle?.getSerializable("FYI_CONFIGURATION_EXTRA", ConfigurationData::class.java)
    } else {
        @Suppress("DEPRECATION")
        bundle?.getSerializable("FYI_CONFIGURATION_EXTRA") as? ConfigurationData
    }

    data class ConfigurationData(
        private val code: String,
        val name: String,
        val enabled: Boolean?,
    ) : Serializable
}
