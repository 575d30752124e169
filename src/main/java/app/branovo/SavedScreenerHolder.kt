/*
 * Wraps the Params of a newly saved screener as one state value.
 */
package app.branovo

import atws.activity.screenersv2.eldero.table.SavedScreenerTableSubscription

class SavedScreenerHolder(
    val params: SavedScreenerTableSubscription.Params
) {
}
