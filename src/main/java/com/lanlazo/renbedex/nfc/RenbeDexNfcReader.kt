package com.lanlazo.renbedex.nfc

import android.nfc.tech.IsoDep
import kotlinx.serialization.Serializable
import java.io.IOException

/**
 * Talks to the chip of an electronic passport or identity document over NFC (ISO-DEP): it connects
 * and selects the chip's travel document application. Reading the data groups behind it needs the
 * access key made from the machine-readable zone and secure messaging, which this reader does not
 * do.
 */
class RenbeDexNfcReader(private val isoDep: IsoDep) {

    @Throws(IOException::class)
    fun read(): ChipData {
        isoDep.connect()
        try {
            val historical = isoDep.historicalBytes ?: isoDep.hiLayerResponse ?: ByteArray(0)
            val response = isoDep.transceive(SELECT_TRAVEL_DOCUMENT_APPLICATION)
            val selected = response.size >= 2 &&
                response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte()
            return ChipData(historical.joinToString("") { "%02X".format(it) }, selected)
        } finally {
            isoDep.close()
        }
    }

    /**
     * What the chip told: its historical bytes (hex) and whether it holds the travel document
     * application.
     */
    @Serializable
    class ChipData(val historicalBytes: String, val travelDocumentApplication: Boolean)

    private companion object {
        /** SELECT by name of the ICAO travel document application A0 00 00 02 47 10 01. */
        val SELECT_TRAVEL_DOCUMENT_APPLICATION = byteArrayOf(
            0x00, 0xA4.toByte(), 0x04, 0x0C, 0x07,
            0xA0.toByte(), 0x00, 0x00, 0x02, 0x47, 0x10, 0x01
        )
    }
}
