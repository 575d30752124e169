/*
 * Row models for the account details list, each tagged with a Type whose int value tells the four
 * row kinds apart.
 */
package atws.impact.account.details

import account.AccountAnnotateData

internal abstract class AccountDetailsItem(val type: Type) {
    class HeaderItem : AccountDetailsItem(Type.HEADER)

    class SectionHeaderItem(val title: String) : AccountDetailsItem(Type.SECTION_HEADER)

    class DataRow(
        val name: String,
        val value: String,
        val styles: List<String>?,
        val baseCurrency: String?,
        val complianceAnnotate: AccountAnnotateData?,
        val last: Boolean
    ) : AccountDetailsItem(Type.DATA_ROW)

    /**
     * expanded starts false, and it is the only mutable field among these row models.
     */
    class ShowMoreItem(val sectionIndex: Int, var expanded: Boolean = false) : AccountDetailsItem(Type.SHOW_MORE)

    enum class Type(val value: Int) {
        HEADER(0),
        SECTION_HEADER(1),
        DATA_ROW(2),
        SHOW_MORE(3)
    }
}
