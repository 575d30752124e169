/*
 * Turns a tree node holding a location into a flat row value; the node's checked flag becomes
 * isSelected and its depth is used unchanged as indentAmount.
 */
package atws.activity.screenersv2.location

import selvetro.LocationKey
import utils.TreeNode

data class ScreenerLocationItem(val code: String, val displayName: String, val isSelected: Boolean, val indentAmount: Int) {

    override fun toString(): String =
        "UIScreenerLocationItem(code=$code, displayName=$displayName, isSelected=$isSelected, indentAmount=$indentAmount)"

    companion object {
        /**
         * Casts without a check, so one bad node stops the whole conversion.
         */
        fun fromNode(node: TreeNode<*>): ScreenerLocationItem {
            // Throws ClassCastException if the node holds anything other than a Location.
            val locationNode = node.value as LocationKey.Location
            return ScreenerLocationItem(locationNode.code(), locationNode.name(), node.isChecked, node.getDepth())
        }
    }
}
