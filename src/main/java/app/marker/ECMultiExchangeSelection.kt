/*
 * Records a choice between the best exchange and one specific record, and whether the choice came
 * from preview.
 */
package app.marker

import control.Record

data class ECMultiExchangeSelection(
        val isBest: Boolean,
        val specificExchangeRecord: Record?,
        val isFromPreview: Boolean
) {
    /**
     * The two-argument form sets isFromPreview to false.
     */
    constructor(isBest: Boolean, specificExchangeRecord: Record?) : this(isBest, specificExchangeRecord, false)
}
