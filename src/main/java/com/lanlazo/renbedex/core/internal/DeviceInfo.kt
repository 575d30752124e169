package com.lanlazo.renbedex.core.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Information about the device.
 *
 * @property id               Identifier reported with this device information.
 * @property timestamp        Timestamp of this device information.
 * @property android          Android-specific device information signals.
 */
@Serializable
@SerialName("com.lanlazo.renbedex.core.internal.DeviceInfoProvider.DeviceInfo")
internal data class DeviceInfo(
        val id: String,
        val timestamp: Long,
        val android: Signals) {

    /**
     * Device information signals.
     *
     * @property osVersion    The OS version.
     * @property sdkLevel     The SDK level.
     * @property timeZone     The time zone.
     * @property device       Device description.
     * @property manufacturer The manufacturer of the product/hardware.
     * @property model        The model name.
     */
    @Serializable
    @SerialName("com.lanlazo.renbedex.core.internal.DeviceInfoProvider.DeviceInfo.Signals")
    internal data class Signals(
            val osVersion: String,
            val sdkLevel: Int,
            val timeZone: String,
            val device: String,
            val manufacturer: String,
            val model: String)

    /** Serializes this object to a JSON string. */
    override fun toString(): String {
        /**
         * A new Json instance is built on every call; encodeDefaults makes any property with a
         * default value still appear in the output.
         */
        val json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
        }
        /**
         * The generated serializer writes the nested Signals as a JSON object under the key
         * "android".
         */
        return json.encodeToString(serializer(), this)
    }

}
