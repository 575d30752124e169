package atws.activity.screenersv2.predefinedtab

/**
 * A pill for one chosen criterion; tapping it edits the criterion, its close icon removes it.
 */
class CriteriaPillItem(id: String, val name: String) : IScreenerCriteriaPillItem {
    private val pillId: String = id

    override val id: String
        get() = pillId

    override val itemType: IScreenerCriteriaPillItem.ItemType
        get() = IScreenerCriteriaPillItem.ItemType.CRITERIA

    val title: String
        get() = name

    override fun equals(other: Any?): Boolean =
        other is CriteriaPillItem && other.pillId == pillId && other.name == name

    override fun hashCode(): Int = 31 * pillId.hashCode() + name.hashCode()
}
