/*
 * Turns an NFC scanning situation into an Android resource ID, or 0 when no resource fits. Both
 * public entry points read a ChipLocation from the MRZ and an antenna Location from the context
 * through the util classes. They then dispatch on document type, and for stages also on a_2, to
 * one helper per type and stage. Passport helpers choose on chip side and antenna location
 * together, while ID and EU_DL helpers choose on location alone. Prompt IDs come from ResourceIds
 * and stage IDs from NfcStatusStrings, and nothing is kept between calls.
 */
package app.renbedex

import android.content.Context
import app.capture.renbedex.NfcStatusStrings
import app.capture.renbedex.ResourceIds
import com.lanlazo.renbedex.core.RenbeDexSettings
import com.lanlazo.renbedex.core.Mrz
import com.lanlazo.renbedex.nfc.util.NfcDeviceAntennaUtil
import com.lanlazo.renbedex.nfc.util.NfcDeviceAntennaUtil.Location
import com.lanlazo.renbedex.nfc.util.NfcDocumentUtil
import com.lanlazo.renbedex.nfc.util.NfcDocumentUtil.ChipLocation
import com.lanlazo.renbedex.workflow.fragment.NfcReaderFragment

/**
 * Stateless helper for resolving resource IDs related to NFC state.
 */
object NfcResourceMapper {

    /**
     * Gets the prompt resource ID for NFC scanning on the given [RenbeDexSettings.Nfc.Advanced.DocType].
     */
    @JvmStatic
    fun getNfcPromptRes(context: Context, docType: RenbeDexSettings.Nfc.Advanced.DocType, mrz: Mrz): Int {
        // Both lookups run on every call regardless of document type; only the passport helpers
        // receive the chip side, so for ID and EU_DL the MRZ has no effect on the result.
        val side = NfcDocumentUtil.getNfcDocumentChipLocation(context, mrz)
        val location = NfcDeviceAntennaUtil.getNfcAntennaLocation(context)
        // This when has no else, so DocType has exactly these three values; adding one stops
        // compilation here and in getNfcStageRes until it gets a branch.
        return when (docType) {
            // Passport is the only type whose prompt also depends on which side holds the chip.
            RenbeDexSettings.Nfc.Advanced.DocType.PASSPORT ->
                getPassportPromptRes(side, location)
            RenbeDexSettings.Nfc.Advanced.DocType.ID ->
                getIdPromptRes(location)
            RenbeDexSettings.Nfc.Advanced.DocType.EU_DL ->
                getEuDlPromptRes(location)
        }
    }

    /**
     * Gets the stage resource ID for NFC scanning on the given [RenbeDexSettings.Nfc.Advanced.DocType].
     */
    @JvmStatic
    fun getNfcStageRes(
        context: Context,
        docType: RenbeDexSettings.Nfc.Advanced.DocType,
        mrz: Mrz,
        stage: NfcReaderFragment.a_2,
    ): Int {
        val side = NfcDocumentUtil.getNfcDocumentChipLocation(context, mrz)
        val location = NfcDeviceAntennaUtil.getNfcAntennaLocation(context)
        // Stage is matched first and document type second. Any a_2 value other than SEARCHING,
        // READING and SUCCESS reaches else and yields the idle resource, so an unmatched stage
        // compiles and shows idle text. For example, a passport with a FRONT chip and a TOP
        // antenna in such a stage returns passportIdleFrontTop.
        return when (stage) {
            // Each inner when repeats the prompt dispatch: passport helpers take side and
            // location, ID and EU_DL helpers take location only, and a 0 from a helper is passed
            // through unchanged.
            NfcReaderFragment.a_2.SEARCHING -> when (docType) {
                RenbeDexSettings.Nfc.Advanced.DocType.PASSPORT ->
                    getPassportSearchingRes(side, location)
                RenbeDexSettings.Nfc.Advanced.DocType.ID ->
                    getIdSearchingRes(location)
                RenbeDexSettings.Nfc.Advanced.DocType.EU_DL ->
                    getEuDlSearchingRes(location)
            }
            NfcReaderFragment.a_2.READING -> when (docType) {
                RenbeDexSettings.Nfc.Advanced.DocType.PASSPORT ->
                    getPassportReadingRes(side, location)
                RenbeDexSettings.Nfc.Advanced.DocType.ID ->
                    getIdReadingRes(location)
                RenbeDexSettings.Nfc.Advanced.DocType.EU_DL ->
                    getEuDlReadingRes(location)
            }
            NfcReaderFragment.a_2.SUCCESS -> when (docType) {
                RenbeDexSettings.Nfc.Advanced.DocType.PASSPORT ->
                    getPassportSuccessRes(side, location)
                RenbeDexSettings.Nfc.Advanced.DocType.ID ->
                    getIdSuccessRes(location)
                RenbeDexSettings.Nfc.Advanced.DocType.EU_DL ->
                    getEuDlSuccessRes(location)
            }
            else -> when (docType) {
                RenbeDexSettings.Nfc.Advanced.DocType.PASSPORT ->
                    getPassportIdleRes(side, location)
                RenbeDexSettings.Nfc.Advanced.DocType.ID ->
                    getIdIdleRes(location)
                RenbeDexSettings.Nfc.Advanced.DocType.EU_DL ->
                    getEuDlIdleRes(location)
            }
        }
    }

    /**
     * Branches are tried top to bottom. The eight FRONT and BACK pairs cover the TOP, MIDDLE,
     * BOTTOM and UNKNOWN antenna positions. Location.UNAVAILABLE with a FRONT or BACK chip, or any
     * other ChipLocation value, falls to else and returns 0. Example: BACK with UNAVAILABLE gives
     * 0, while UNKNOWN with UNAVAILABLE gives passportIdleChipUnknown.
     */
    fun getPassportIdleRes(side: ChipLocation, location: Location): Int {
        return when {
            side == ChipLocation.FRONT && location == Location.TOP ->
                NfcStatusStrings.passportIdleFrontTop
            side == ChipLocation.FRONT && location == Location.MIDDLE ->
                NfcStatusStrings.passportIdleFrontMiddle
            side == ChipLocation.FRONT && location == Location.BOTTOM ->
                NfcStatusStrings.passportIdleFrontBottom
            side == ChipLocation.FRONT && location == Location.UNKNOWN ->
                NfcStatusStrings.passportIdleFrontUnknown
            side == ChipLocation.BACK && location == Location.TOP ->
                NfcStatusStrings.passportIdleBackTop
            side == ChipLocation.BACK && location == Location.MIDDLE ->
                NfcStatusStrings.passportIdleBackMiddle
            side == ChipLocation.BACK && location == Location.BOTTOM ->
                NfcStatusStrings.passportIdleBackBottom
            side == ChipLocation.BACK && location == Location.UNKNOWN ->
                NfcStatusStrings.passportIdleBackUnknown
            // This check ignores location, so an unknown chip side wins over every antenna
            // position, UNAVAILABLE included. No earlier pair can match an UNKNOWN side, so its
            // position in the list does not change results.
            side == ChipLocation.UNKNOWN ->
                NfcStatusStrings.passportIdleChipUnknown
            else -> 0
        }
    }

    /**
     * Same order and fallbacks as getPassportIdleRes, picking searching resources; e.g. FRONT with
     * MIDDLE gives passportSearchingFrontMiddle and FRONT with UNAVAILABLE gives 0.
     */
    fun getPassportSearchingRes(side: ChipLocation, location: Location): Int {
        return when {
            side == ChipLocation.FRONT && location == Location.TOP ->
                NfcStatusStrings.passportSearchingFrontTop
            side == ChipLocation.FRONT && location == Location.MIDDLE ->
                NfcStatusStrings.passportSearchingFrontMiddle
            side == ChipLocation.FRONT && location == Location.BOTTOM ->
                NfcStatusStrings.passportSearchingFrontBottom
            side == ChipLocation.FRONT && location == Location.UNKNOWN ->
                NfcStatusStrings.passportSearchingFrontUnknown
            side == ChipLocation.BACK && location == Location.TOP ->
                NfcStatusStrings.passportSearchingBackTop
            side == ChipLocation.BACK && location == Location.MIDDLE ->
                NfcStatusStrings.passportSearchingBackMiddle
            side == ChipLocation.BACK && location == Location.BOTTOM ->
                NfcStatusStrings.passportSearchingBackBottom
            side == ChipLocation.BACK && location == Location.UNKNOWN ->
                NfcStatusStrings.passportSearchingBackUnknown
            side == ChipLocation.UNKNOWN ->
                NfcStatusStrings.passportSearchingChipUnknown
            else -> 0
        }
    }

    /**
     * Reading counterpart of getPassportIdleRes with identical matching rules. Only the
     * NfcStatusStrings fields differ, so the nine cases and the 0 fallback must stay in step
     * across the four stage helpers.
     */
    fun getPassportReadingRes(side: ChipLocation, location: Location): Int {
        return when {
            side == ChipLocation.FRONT && location == Location.TOP ->
                NfcStatusStrings.passportReadingFrontTop
            side == ChipLocation.FRONT && location == Location.MIDDLE ->
                NfcStatusStrings.passportReadingFrontMiddle
            side == ChipLocation.FRONT && location == Location.BOTTOM ->
                NfcStatusStrings.passportReadingFrontBottom
            side == ChipLocation.FRONT && location == Location.UNKNOWN ->
                NfcStatusStrings.passportReadingFrontUnknown
            side == ChipLocation.BACK && location == Location.TOP ->
                NfcStatusStrings.passportReadingBackTop
            side == ChipLocation.BACK && location == Location.MIDDLE ->
                NfcStatusStrings.passportReadingBackMiddle
            side == ChipLocation.BACK && location == Location.BOTTOM ->
                NfcStatusStrings.passportReadingBackBottom
            side == ChipLocation.BACK && location == Location.UNKNOWN ->
                NfcStatusStrings.passportReadingBackUnknown
            side == ChipLocation.UNKNOWN ->
                NfcStatusStrings.passportReadingChipUnknown
            else -> 0
        }
    }

    /**
     * Success counterpart with the same rules; an UNKNOWN side returns passportSuccessChipUnknown
     * whatever the location.
     */
    fun getPassportSuccessRes(side: ChipLocation, location: Location): Int {
        return when {
            side == ChipLocation.FRONT && location == Location.TOP ->
                NfcStatusStrings.passportSuccessFrontTop
            side == ChipLocation.FRONT && location == Location.MIDDLE ->
                NfcStatusStrings.passportSuccessFrontMiddle
            side == ChipLocation.FRONT && location == Location.BOTTOM ->
                NfcStatusStrings.passportSuccessFrontBottom
            side == ChipLocation.FRONT && location == Location.UNKNOWN ->
                NfcStatusStrings.passportSuccessFrontUnknown
            side == ChipLocation.BACK && location == Location.TOP ->
                NfcStatusStrings.passportSuccessBackTop
            side == ChipLocation.BACK && location == Location.MIDDLE ->
                NfcStatusStrings.passportSuccessBackMiddle
            side == ChipLocation.BACK && location == Location.BOTTOM ->
                NfcStatusStrings.passportSuccessBackBottom
            side == ChipLocation.BACK && location == Location.UNKNOWN ->
                NfcStatusStrings.passportSuccessBackUnknown
            side == ChipLocation.UNKNOWN ->
                NfcStatusStrings.passportSuccessChipUnknown
            else -> 0
        }
    }

    /**
     * Prompt counterpart used by getNfcPromptRes. It matches the same way as the stage helpers but
     * reads from ResourceIds, so an UNKNOWN chip side yields passportPromptChipUnknown and an
     * unavailable antenna with a known side yields 0.
     */
    fun getPassportPromptRes(side: ChipLocation, location: Location): Int {
        return when {
            side == ChipLocation.FRONT && location == Location.TOP ->
                ResourceIds.passportPromptFrontTop
            side == ChipLocation.FRONT && location == Location.MIDDLE ->
                ResourceIds.passportPromptFrontMiddle
            side == ChipLocation.FRONT && location == Location.BOTTOM ->
                ResourceIds.passportPromptFrontBottom
            side == ChipLocation.FRONT && location == Location.UNKNOWN ->
                ResourceIds.passportPromptFrontUnknown
            side == ChipLocation.BACK && location == Location.TOP ->
                ResourceIds.passportPromptBackTop
            side == ChipLocation.BACK && location == Location.MIDDLE ->
                ResourceIds.passportPromptBackMiddle
            side == ChipLocation.BACK && location == Location.BOTTOM ->
                ResourceIds.passportPromptBackBottom
            side == ChipLocation.BACK && location == Location.UNKNOWN ->
                ResourceIds.passportPromptBackUnknown
            side == ChipLocation.UNKNOWN ->
                ResourceIds.passportPromptChipUnknown
            else -> 0
        }
    }

    /**
     * The when names all five Location values without else, so it is exhaustive. UNAVAILABLE maps
     * to 0 explicitly, and a new Location value would stop compilation here instead of returning
     * 0.
     */
    fun getIdIdleRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.idIdleTop
            Location.MIDDLE -> NfcStatusStrings.idIdleMiddle
            Location.BOTTOM -> NfcStatusStrings.idIdleBottom
            Location.UNKNOWN -> NfcStatusStrings.idIdleUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Same exhaustive mapping as getIdIdleRes for the searching stage; the result depends only on
     * antenna location, e.g. BOTTOM gives idSearchingBottom.
     */
    fun getIdSearchingRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.idSearchingTop
            Location.MIDDLE -> NfcStatusStrings.idSearchingMiddle
            Location.BOTTOM -> NfcStatusStrings.idSearchingBottom
            Location.UNKNOWN -> NfcStatusStrings.idSearchingUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Reading stage for ID documents, exhaustive over Location like the other ID stage helpers;
     * UNAVAILABLE gives 0.
     */
    fun getIdReadingRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.idReadingTop
            Location.MIDDLE -> NfcStatusStrings.idReadingMiddle
            Location.BOTTOM -> NfcStatusStrings.idReadingBottom
            Location.UNKNOWN -> NfcStatusStrings.idReadingUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Success stage for ID documents; UNKNOWN location still has its own resource,
     * idSuccessUnknown, and only UNAVAILABLE gives 0.
     */
    fun getIdSuccessRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.idSuccessTop
            Location.MIDDLE -> NfcStatusStrings.idSuccessMiddle
            Location.BOTTOM -> NfcStatusStrings.idSuccessBottom
            Location.UNKNOWN -> NfcStatusStrings.idSuccessUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Unlike the ID stage helpers this uses else, so UNAVAILABLE returns 0 through the fallback,
     * and a new Location value would compile here and also return 0.
     */
    fun getIdPromptRes(location: Location): Int {
        return when (location) {
            Location.TOP -> ResourceIds.idPromptTop
            Location.MIDDLE -> ResourceIds.idPromptMiddle
            Location.BOTTOM -> ResourceIds.idPromptBottom
            Location.UNKNOWN -> ResourceIds.idPromptUnknown
            else -> 0
        }
    }

    /**
     * EU_DL helpers mirror the ID ones: location alone selects the resource, each is exhaustive
     * over Location, and UNAVAILABLE gives 0.
     */
    fun getEuDlIdleRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.euDlIdleTop
            Location.MIDDLE -> NfcStatusStrings.euDlIdleMiddle
            Location.BOTTOM -> NfcStatusStrings.euDlIdleBottom
            Location.UNKNOWN -> NfcStatusStrings.euDlIdleUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Searching stage for EU_DL; e.g. TOP gives euDlSearchingTop.
     */
    fun getEuDlSearchingRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.euDlSearchingTop
            Location.MIDDLE -> NfcStatusStrings.euDlSearchingMiddle
            Location.BOTTOM -> NfcStatusStrings.euDlSearchingBottom
            Location.UNKNOWN -> NfcStatusStrings.euDlSearchingUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Reading stage for EU_DL, with the same location-only rules.
     */
    fun getEuDlReadingRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.euDlReadingTop
            Location.MIDDLE -> NfcStatusStrings.euDlReadingMiddle
            Location.BOTTOM -> NfcStatusStrings.euDlReadingBottom
            Location.UNKNOWN -> NfcStatusStrings.euDlReadingUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Success stage for EU_DL; only UNAVAILABLE gives 0.
     */
    fun getEuDlSuccessRes(location: Location): Int {
        return when (location) {
            Location.TOP -> NfcStatusStrings.euDlSuccessTop
            Location.MIDDLE -> NfcStatusStrings.euDlSuccessMiddle
            Location.BOTTOM -> NfcStatusStrings.euDlSuccessBottom
            Location.UNKNOWN -> NfcStatusStrings.euDlSuccessUnknown
            Location.UNAVAILABLE -> 0
        }
    }

    /**
     * Prompt for EU_DL, reached from getNfcPromptRes; like getIdPromptRes it relies on else, so
     * UNAVAILABLE and any unlisted Location return 0.
     */
    fun getEuDlPromptRes(location: Location): Int {
        return when (location) {
            Location.TOP -> ResourceIds.euDlPromptTop
            Location.MIDDLE -> ResourceIds.euDlPromptMiddle
            Location.BOTTOM -> ResourceIds.euDlPromptBottom
            Location.UNKNOWN -> ResourceIds.euDlPromptUnknown
            else -> 0
        }
    }
}
