/*
 * Defines a sealed, serializable set of session results, one subclass per capture kind, so callers
 * can cover every case with an exhaustive when. Each subclass carries its own payload, a
 * RenbeDexMibiData value and a licenseExpired flag.
 */
package com.lanlazo.renbedex.workflow

import com.lanlazo.renbedex.core.Barcode
import com.lanlazo.renbedex.core.DocumentClassification
import com.lanlazo.renbedex.core.DocumentExtraction
import com.lanlazo.renbedex.core.RenbeDexMibiData
import com.lanlazo.renbedex.core.UserAction
import com.lanlazo.renbedex.nfc.RenbeDexNfcReader
import kotlinx.serialization.Serializable

/**
 * Final result of a session; all subclasses are serializable.
 */
@Serializable
sealed class RenbeDexFinalResult {
    /**
     * This is a plain class rather than a data class, so equality is by reference. Video, barcode
     * and rts default to null.
     */
    @Serializable
    class BarcodeSession(
        val jpegImage: ByteArray,
        val video: ByteArray? = null,
        val barcode: Barcode? = null,
        val warnings: List<UserAction>,
        val renbedexMibiData: RenbeDexMibiData,
        val licenseExpired: Boolean,
        val rts: String? = null,
    ) : RenbeDexFinalResult()

    /**
     * Unlike BarcodeSession, extraction, classification and barcode have no defaults, so callers
     * must pass them, even as null.
     */
    @Serializable
    class DocumentSession(
        val jpegImage: ByteArray,
        val video: ByteArray? = null,
        val extraction: DocumentExtraction?,
        val classification: DocumentClassification?,
        val barcode: Barcode?,
        val warnings: List<UserAction>,
        val renbedexMibiData: RenbeDexMibiData,
        val licenseExpired: Boolean,
        val rts: String? = null,
    ) : RenbeDexFinalResult()

    /**
     * Holds chip data only, with no image, warnings or rts.
     */
    @Serializable
    class NfcSession(
        val nfcData: RenbeDexNfcReader.ChipData,
        val renbedexMibiData: RenbeDexMibiData,
        val licenseExpired: Boolean,
    ) : RenbeDexFinalResult()

    @Serializable
    class FaceSession(
        val jpegImage: ByteArray,
        val video: ByteArray? = null,
        val warnings: List<UserAction>,
        val renbedexMibiData: RenbeDexMibiData,
        val licenseExpired: Boolean,
        val rts: String? = null,
        val aIBasedRts: ByteArray? = null,
    ) : RenbeDexFinalResult()

    /**
     * The class does not require the three lists to have matching lengths, and rts defaults to
     * empty.
     */
    @Serializable
    class VoiceSession(
        val voiceSamples: List<ByteArray>,
        val phrase: String,
        val renbedexMibiData: List<RenbeDexMibiData>,
        val licenseExpired: Boolean,
        val rts: List<String?> = listOf(),
    ) : RenbeDexFinalResult()
}
