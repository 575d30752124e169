/*
 * Turns a factor-scores snapshot into color data per contract: a color attribute and a 0..255
 * strength for the overall score and for each factor column. computeColorRanks maps the factors to
 * column ids through the screener metadata, finds the global and per-column extremes in one pass,
 * and builds each contract's row in a second. It then publishes the map in a single assignment, so
 * readers see either the old map or the whole new one; reset clears it.
 */
package atws.activity.screenersv2.list

import atws.app.R
import control.Record
import kotlin.math.max
import kotlin.math.min
import selvetro.SelvetroManager
import table.ColorRankData
import utils.PrefixedLogger2
import app.webdata.FactorScoresResponse

class ColorRankManager {

    private val logger = PrefixedLogger2("ColorRankDataManager")
    /**
     * Keyed by the contract id from conidExch(). Only computeColorRanks and reset write it, and
     * any early return in computeColorRanks leaves the previous map in place.
     */
    var rowDataByContractId: Map<String, ColorRankRowData> = mapOf()
        private set

    /**
     * Holds the color of the contract's overall score plus one entry per factor column. A column
     * where every contract has the same value gets no entry.
     */
    data class ColorRankRowData(
            val colorRankDataHolder: ColorRankData,
            val columnIdToColorRankCellDataMap: Map<String, ColorRankData>
    )

    // Alpha in 0..255: distance of the value from the average, relative to the distance of the maximum from the average
    fun scaleValue(avgValue: Double, value: Double, maxValue: Double): Int {
        /**
         * Example: min 0 and max 10 give avg 5. A value of 8 gives 255*3/5 = 153, and a value of
         * 10 or 0 gives 255. The caller skips the case avg == max, where the divisor would be
         * zero.
         */
        return (255 * Math.abs(avgValue - value) / Math.abs(avgValue - maxValue)).toInt()
    }

    fun selectColorAttr(avgValue: Double, value: Double): Int {
        // A value equal to the average counts as green.
        return if (value >= avgValue) R.attr.colorVizGreenContainer else R.attr.colorVizBrightPurpleContainer
    }

    fun reset() {
        rowDataByContractId = mapOf()
    }

    fun computeColorRanks(snapshot: FactorScoresResponse, factorsInOrder: List<FactorSnapshotRequest.Factor>) {
        val screerManager = SelvetroManager.getInstance()
        val facorMetadata = screerManager.getCustomMetaData(SelvetroManager.DEFAULT_REQUEST_OPTIONS_COPY)
        val columnIds = factorsInOrder.map {
            // The return inside run leaves computeColorRanks itself, so one factor without a
            // column discards the whole computation.
            val result = facorMetadata.findFilterByHistogram(it.id)?.hint?.firstOrNull()?.descriptor?.id()
            result ?: run {
                logger.warning("Could not process color rank information: factorId does not have corresponding columnId")
                return
            }
        }

        val colMinValueMap = mutableMapOf<String, Double>()
        val colMaxValueMap = mutableMapOf<String, Double>()
        var globalMinValue: Double? = null
        var globalMaxValue: Double? = null

        val instrumentsList = snapshot.scores

        // The i-th entry of valueThree belongs to the i-th factor in factorsInOrder. A null
        // valueTwo or valueThree throws from requireNotNull.
        instrumentsList.forEach { score ->
            val contractScore = requireNotNull(score.valueTwo)
            val scores = requireNotNull(score.valueThree)
            globalMaxValue = max(globalMaxValue ?: -Double.MAX_VALUE, contractScore)
            globalMinValue = min(globalMinValue ?: Double.MAX_VALUE, contractScore)
            columnIds.forEachIndexed { index, columnId ->
                colMaxValueMap[columnId] = max(colMaxValueMap[columnId] ?: -Double.MAX_VALUE, scores[index])
                colMinValueMap[columnId] = min(colMinValueMap[columnId] ?: Double.MAX_VALUE, scores[index])
            }
        }

        // Both stay null only when the snapshot has no scores.
        if (globalMaxValue == null || globalMinValue == null) {
            logger.warning("Could not process color rank information: No contract score found")
            return
        }

        // Equal extremes would make the average equal the maximum, and scaleValue would divide by
        // zero.
        if (globalMaxValue == globalMinValue) {
            logger.warning("Could not process color rank information: All contract scores are the same")
            return
        }

        val globalAvgValue = (globalMaxValue!! + globalMinValue!!) / 2.0

        val resultMap = mutableMapOf<String, ColorRankRowData>()

        instrumentsList.forEach { factorScore ->
            val contractId = requireNotNull(factorScore.valueOne).conidExch()
            val contractScore = requireNotNull(factorScore.valueTwo)
            val scores = requireNotNull(factorScore.valueThree)
            val columnIdCellAttrMap = mutableMapOf<String, ColorRankData>()

            columnIds.forEachIndexed { index: Int, columnId: String ->
                val maxValue = requireNotNull(colMaxValueMap[columnId])
                val minValue = requireNotNull(colMinValueMap[columnId])
                // Leaves the column out when all its values are equal, for the same reason as the
                // global check.
                if (minValue != maxValue) {
                    val avgValue = (maxValue + minValue) / 2.0
                    columnIdCellAttrMap[columnId] = ColorRankData(
                            selectColorAttr(avgValue, scores[index]),
                            scaleValue(avgValue, scores[index], maxValue)
                    )
                }
            }

            val rowData = ColorRankRowData(
                    ColorRankData(
                            selectColorAttr(globalAvgValue, contractScore),
                            scaleValue(globalAvgValue, contractScore, globalMaxValue!!)
                    ),
                    columnIdCellAttrMap
            )
            // A repeated contract id overwrites the earlier row.
            resultMap[contractId] = rowData
        }

        rowDataByContractId = resultMap
    }

    companion object
}
