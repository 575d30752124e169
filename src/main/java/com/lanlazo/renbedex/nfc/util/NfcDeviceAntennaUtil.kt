package com.lanlazo.renbedex.nfc.util

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build

/**
 * Where the device's NFC antenna is, for telling the user where to hold the document.
 */
object NfcDeviceAntennaUtil {

    /**
     * The third of the device's back the antenna lies in; [Location.UNKNOWN] when the device does
     * not say (before Android 14, or without antenna data), [Location.UNAVAILABLE] without NFC.
     */
    @JvmStatic
    fun getNfcAntennaLocation(context: Context): Location {
        val adapter = NfcAdapter.getDefaultAdapter(context) ?: return Location.UNAVAILABLE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return Location.UNKNOWN
        }
        val info = adapter.nfcAntennaInfo ?: return Location.UNKNOWN
        val antenna = info.availableNfcAntennas.firstOrNull() ?: return Location.UNKNOWN
        if (info.deviceHeight <= 0) {
            return Location.UNKNOWN
        }
        // The antenna's position is measured from the bottom of the device held upright.
        val fromBottom = antenna.locationY.toFloat() / info.deviceHeight
        return when {
            fromBottom >= 2f / 3 -> Location.TOP
            fromBottom >= 1f / 3 -> Location.MIDDLE
            else -> Location.BOTTOM
        }
    }

    enum class Location {
        TOP,
        MIDDLE,
        BOTTOM,
        UNKNOWN,
        UNAVAILABLE,
    }
}
