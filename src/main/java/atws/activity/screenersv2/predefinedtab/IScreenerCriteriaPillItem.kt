/*
 * Pills of the criteria row; CriteriaPillItem reports CRITERIA, and ADD_CRITERIA is the other
 * type.
 */
package atws.activity.screenersv2.predefinedtab

interface IScreenerCriteriaPillItem {

    enum class ItemType(val id: Int) {
        ADD_CRITERIA(0),
        CRITERIA(1);
    }

    val itemType: ItemType

    val id: String
}
