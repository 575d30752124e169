/*
 * Holds companion helpers for saved screeners. One picks a name not yet used by a saved screener.
 * The other builds checkable location trees and marks the selected location codes.
 * buildLocationTrees first builds every tree with buildTree, which runs an optional callback on
 * each node, and only then runs markSelected on each tree. storageVersion exposes
 * WatchlistToCcpStorageMgr.maxNameSymbols.
 */
package selvetro

import atws.shared.ccpcloud.WatchlistToCcpStorageMgr
import selvetro.LocationKey.Location
import utils.TreeNode
import web.request.ScannerDescriptor

abstract class ScreenerHelper {
    companion object {
        val storageVersion: Int = WatchlistToCcpStorageMgr.maxNameSymbols

        /**
         * Adds a " (n)" suffix with the lowest free number (1..1000) to the name
         * if the exact name is already used by a saved screener.
         */
        @JvmStatic
        fun uniqueName(userSelectedName: String, savedScreenerList: List<ScannerDescriptor>): String {
            val numberSetSingle = LinkedHashMap<Int, Boolean>()

            var anyFavorite = false

            savedScreenerList.forEach {
                val nextName = it.name.trim()

                // Only an exact match against the trimmed saved name counts. userSelectedName
                // itself is not trimmed.
                if (!anyFavorite && (nextName == userSelectedName)) {
                    anyFavorite = true
                }

                if (nextName.startsWith(userSelectedName + " (") && nextName.endsWith(")")) {
                    // For "Tech" and the saved name "Tech (3)", substring(6, 7) gives "3". Entries
                    // like "Tech (a)" parse to null and are skipped.
                    val number = nextName.substring(userSelectedName.length + 2, nextName.length - 1).toIntOrNull()

                    if (number != null) {
                        numberSetSingle[number] = true
                    }
                }
            }

            if (anyFavorite) {
                // With "Tech", "Tech (1)" and "Tech (3)" saved, the result is "Tech (2)". If 1 to
                // 1000 are all taken, the plain name is returned.
                for (i in 1..1000) {
                    if (!numberSetSingle.containsKey(i)) {
                        return "$userSelectedName ($i)"
                    }
                }
            }

            return userSelectedName
        }

        private fun markSelected(map: Map<String, Boolean>, node: TreeNode<Location>) {
            // A node whose id is selected is toggled and its subtree is not visited, so its
            // descendants keep their built state. Otherwise the search descends into the children.
            if (map.containsKey(node.value.locationId)) {
                node.toggleChecked()
            } else {
                node.children.forEach { markSelected(map, it) }
            }
        }

        private fun buildTree(function: ((TreeNode<Location>) -> Unit)?, parent: TreeNode<Location>?, location: Location): TreeNode<Location> {
            var result = TreeNode(location, false)
            // The callback sees each node before it is attached to its parent and before its
            // children are built.
            function?.invoke(result)

            parent?.addChild(result)

            location.children.forEach { buildTree(function, result, it) }

            return result
        }

        fun buildLocationTrees(
            locationStructure: List<Location>,
            selectedLocationCodes: List<String>,
            function: ((TreeNode<Location>) -> Unit)?
        ): List<TreeNode<Location>> {
            val trees: MutableList<TreeNode<Location>> = arrayListOf()
            locationStructure.forEach {
                trees.add(buildTree(function, null, it))
            }

            // Used as a set of selected codes, so duplicate codes collapse into one entry.
            val map = LinkedHashMap<String, Boolean>()
            selectedLocationCodes.forEach { map[it] = true }

            trees.forEach { markSelected(map, it) }
            return trees
        }
    }
}
