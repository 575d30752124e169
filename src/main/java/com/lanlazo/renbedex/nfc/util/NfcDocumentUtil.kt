package com.lanlazo.renbedex.nfc.util

import android.content.Context
import com.lanlazo.renbedex.core.Mrz

/**
 * Where the chip of a passport is, for telling the user which cover to hold to the device.
 */
object NfcDocumentUtil {

    /** Issuing states (ICAO codes) whose passports carry the chip in the back cover. */
    private val BACK_COVER_CHIP_STATES = setOf("USA")

    /**
     * [ChipLocation.BACK] for a passport of a state known to put the chip in the back cover;
     * [ChipLocation.UNKNOWN] for other passports and for zones that are not a passport's, where
     * the prompt asks the user to try either cover.
     */
    @JvmStatic
    fun getNfcDocumentChipLocation(context: Context, mrz: Mrz): ChipLocation = when {
        mrz.documentCode.startsWith("P") && mrz.type == PASSPORT_ZONE && mrz.issuingCountry in BACK_COVER_CHIP_STATES ->
            ChipLocation.BACK
        else -> ChipLocation.UNKNOWN
    }

    private const val PASSPORT_ZONE = "TD3"

    enum class ChipLocation {
        FRONT,
        BACK,
        UNKNOWN,
    }
}
