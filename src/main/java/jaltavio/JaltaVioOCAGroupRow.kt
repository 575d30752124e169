/*
 * Models an OCA group as a live-order row: the group id is both its symbol and group key, and it
 * is always selectable and expandable, with the leg symbols as its children.
 */
package jaltavio

data class JaltaVioOCAGroupRow(
    val ocaGroupId: String,
    val ocaLegSymbolList: List<String>) : LiveOrderRow(null, null) {

    override fun getSymbol(): String {
        return ocaGroupId
    }

    override fun isSelectable(): Boolean {
        return true
    }

    override fun getGroupKey(): String? {
        return ocaGroupId
    }

    override fun isExpandable(): Boolean {
        return true
    }

    override fun getChildRows(): List<String> {
        return ocaLegSymbolList
    }
}
