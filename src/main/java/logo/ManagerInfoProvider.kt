package logo

import ui.logo.IaPartitionData

/**
 * What the portfolio shows about the manager of a model portfolio, from the model descriptions
 * read so far.
 */
object ManagerInfoProvider {

    /**
     * The manager of the model with the given id; null while its description is not known.
     */
    @JvmStatic
    fun getManagerInfo(modelId: String): ManagerInfo? = IaPartitionData.Store.getById(modelId)?.let { ManagerInfo(it) }

    class ManagerInfo(private val data: IaPartitionData.PartitionData) {
        /** The logo of the model, as the partition logo loader fetches it. */
        fun logoUrl(): String? = data.logoConid

        fun positionCount(): String? = data.positionsCount
    }
}
