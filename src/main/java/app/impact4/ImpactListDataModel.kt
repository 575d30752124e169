/*
 * Plain data for one impact list as parsed by ImpactListSubscription, with instruments in response
 * order.
 */
package app.impact4

data class ImpactListDataModel(
    val id: String,
    val name: String,
    val description: String,
    val source: String,
    val image: String,
    val instruments: List<ImpactInstrument>
) {
    class ImpactInstrument(val conid: Int, val companyName: String, val symbol: String)
}
