/*
 * Holds the latest yes/no quote of an event contract as strings and merges incoming FIX messages
 * into it. update reads each field from the message, reports its old and new value to the change
 * set under its field id and market data tag, then stores the new value. When the simulation
 * feature is on, fixed values are first written into the message itself, so they take the same
 * read, report and store path as live data. Fields absent from a message keep their previous
 * value, so update never clears a field back to null.
 */
package control

import app.xml.tags.AlertFieldIds
import app.fix.FixMessage
import app.impact.icons.MarketDataField

/**
 * Every field starts null and stays null until a message carries it; flagged is the only field
 * that is not a string.
 */
class ContractQuote {
    var yesBid: String? = null
    var yesBidSize: String? = null
    var yesAsk: String? = null
    var yesAskSize: String? = null
    var noBid: String? = null
    var noBidSize: String? = null
    var noAsk: String? = null
    var noAskSize: String? = null
    var yesProbability: String? = null
    var noProbability: String? = null
    var yesDelta: String? = null
    var noDelta: String? = null
    var flagged: Boolean? = null

    /**
     * The message passed in may be modified in place when simulation is on, and the change set
     * collects one entry for each tag the message carries.
     */
    fun update(data: FixMessage, changedDataSet: FixTagChangesSet) {
        // Overwrites the ten price, size and probability fields with fixed values; yesDelta,
        // noDelta and flagged are not simulated, so they still come only from the message.
        if (AllowedFeatures.simulateEventMarketData.isEnabled(true))
        {
            data.replaceField(AlertFieldIds.yesBidField.toField("0.19"))
            data.replaceField(AlertFieldIds.yesBidSizeField.toField("10"))
            data.replaceField(AlertFieldIds.yesAskField.toField("0.21"))
            data.replaceField(AlertFieldIds.yesAskSizeField.toField("12"))
            data.replaceField(AlertFieldIds.noBidField.toField("0.79"))
            data.replaceField(AlertFieldIds.noBidSizeField.toField("14"))
            data.replaceField(AlertFieldIds.noAskField.toField("0.81"))
            data.replaceField(AlertFieldIds.noAskSizeField.toField("16"))
            data.replaceField(AlertFieldIds.yesProbabilityField.toField("14%"))
            data.replaceField(AlertFieldIds.noProbabilityField.toField("84%"))
        }

        // Each line follows one pattern: a null read means the tag is absent and the field is left
        // as is; otherwise addChange receives the old value before the assignment replaces it, so
        // swapping the two steps would report the new value as the old one.
        AlertFieldIds.yesBidField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesBidField.id(), MarketDataField.tag662, yesBid, newValue) ; yesBid = newValue }
        AlertFieldIds.yesBidSizeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesBidSizeField.id(), MarketDataField.tag663, yesBidSize, newValue) ; yesBidSize = newValue }
        AlertFieldIds.yesAskField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesAskField.id(), MarketDataField.tag664, yesAsk, newValue) ; yesAsk = newValue }
        AlertFieldIds.yesAskSizeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesAskSizeField.id(), MarketDataField.tag665, yesAskSize, newValue) ; yesAskSize = newValue }
        AlertFieldIds.noBidField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noBidField.id(), MarketDataField.tag666, noBid, newValue) ; noBid = newValue }
        AlertFieldIds.noBidSizeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noBidSizeField.id(), MarketDataField.tag667, noBidSize, newValue) ; noBidSize = newValue }
        AlertFieldIds.noAskField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noAskField.id(), MarketDataField.tag668, noAsk, newValue) ; noAsk = newValue }
        AlertFieldIds.noAskSizeField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noAskSizeField.id(), MarketDataField.tag669, noAskSize, newValue) ; noAskSize = newValue }
        AlertFieldIds.yesProbabilityField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesProbabilityField.id(), MarketDataField.tag675, yesProbability, newValue) ; yesProbability = newValue }
        AlertFieldIds.noProbabilityField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noProbabilityField.id(), MarketDataField.tag676, noProbability, newValue) ; noProbability = newValue }
        AlertFieldIds.yesDeltaField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.yesDeltaField.id(), MarketDataField.tag682, yesDelta, newValue) ; yesDelta = newValue }
        AlertFieldIds.noDeltaField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.noDeltaField.id(), MarketDataField.tag683, noDelta, newValue) ; noDelta = newValue }
        AlertFieldIds.flaggedField.read(data)?.let { newValue -> changedDataSet.addChange(AlertFieldIds.flaggedField.id(), MarketDataField.tag684, flagged, newValue) ; flagged = newValue }
    }
}
