/*
 * Describes an event contract, with its title, description, side, yes and no instruments and
 * resolution details, and fills it from FIX messages. update follows the read, report, store
 * pattern for each tag, with simulated values written into the message first when that feature is
 * on. Two process-wide debug switches mask the instrument getters without touching the stored
 * values, so turning a switch off again exposes the last received instrument.
 */
package control

import app.contracts.ComboContract
import app.xml.tags.AlertFieldIds
import app.fix.FixMessage
import app.impact.icons.MarketDataField

class EventContractData {
    companion object {
        var testMode: Boolean = false

        /** Debug switch: the contract's instruments read as missing (no conidex). */
        @JvmField
        val missingConidex = Toggle()
    }

    /** An on/off switch of the debug menu. */
    class Toggle {
        /**
         * Volatile so a change made from the debug menu on one thread is seen by other threads
         * that read the getters.
         */
        @Volatile
        var isOn: Boolean = false
    }

    var title: String? = null
    var description: String? = null
    var side: Side? = null
    /**
     * The backing fields hold the last received instruments; only update writes them, and the
     * public getters apply the debug masks on top.
     */
    private var _yesInstrument: ComboContract? = null
    private var _noInstrument: ComboContract? = null
    val yesInstrument: ComboContract? get() = if (missingConidex.isOn) null else _yesInstrument
    // In test mode the "no" instrument is hidden
    val noInstrument: ComboContract? get() = if (testMode) null else _noInstrument
    var resolved: Boolean? = null
    var resolutionSource: String? = null
    var closeTime: String? = null

    /**
     * codeName is the exact, case-sensitive text that side(String) matches against.
     */
    enum class Side(val codeName: String) {
        YES("Yes") {
            override fun inverse(): Side = NO
        },
        NO("No") {
            override fun inverse(): Side = YES
        };

        abstract fun inverse(): Side

        companion object {
            @JvmStatic
            fun side(side: Boolean?): Side? = when (side) {
                true -> YES
                false -> NO
                null -> null
            }

            @JvmStatic
            fun side(side: String?): Side? = entries.find { it.codeName == side }
        }
    }

    /**
     * The old values passed for the two instruments come from the masking getters, so while a
     * switch is on the reported old value is null even when an instrument is stored.
     */
    fun update(data: FixMessage, changedDataSet: FixTagChangesSet) {
        if (AllowedFeatures.simulateEventMarketData.isEnabled(true)) {
            data.replaceField(AlertFieldIds.titleField.toField("Mar. 2025 Above 2.4% US Consumer Price Index Yearly"))
            data.replaceField(AlertFieldIds.descriptionField.toField("Will the year-over-year change in the US Consumer Price Index exceed 2.4% in March 2025?"))
            data.replaceField(AlertFieldIds.sideField.toField(true))
            data.replaceField(AlertFieldIds.yesInstrumentField.toField("123@FORECASTX"))
            data.replaceField(AlertFieldIds.noInstrumentField.toField("124@FORECASTX"))
        }

        AlertFieldIds.titleField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.titleField.id(), MarketDataField.tag660, title, newValue) ; title = newValue }
        AlertFieldIds.descriptionField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.descriptionField.id(), MarketDataField.tag661, description, newValue) ; description = newValue }
        // The received value is converted through Side.side before it is stored, so the field
        // holds a Side rather than the raw value.
        AlertFieldIds.sideField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.sideField.id(), MarketDataField.tag670, side, newValue) ; side = Side.side(newValue) }
        // A new ComboContract is built from the received value each time the tag is present,
        // replacing the previous object.
        AlertFieldIds.yesInstrumentField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesInstrumentField.id(), MarketDataField.tag671, yesInstrument, newValue) ; _yesInstrument = ComboContract(newValue) }
        AlertFieldIds.noInstrumentField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noInstrumentField.id(), MarketDataField.tag672, noInstrument, newValue) ; _noInstrument = ComboContract(newValue) }
        AlertFieldIds.resolvedField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.resolvedField.id(), MarketDataField.tag677, resolved, newValue) ; resolved = newValue }
        AlertFieldIds.resolutionSourceField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.resolutionSourceField.id(), MarketDataField.tag673, resolutionSource, newValue) ; resolutionSource = newValue }
        AlertFieldIds.closeTimeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.closeTimeField.id(), MarketDataField.tag674, closeTime, newValue) ; closeTime = newValue }
    }
}
