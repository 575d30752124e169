/*
 * A generic tree node with a checked flag. Each parent counts its checked direct children, and
 * setCheckedCount marks a node checked when that count equals its number of children. Toggling
 * pushes the new state to every descendant. Each flag change walks upward through
 * updateParentCount and setCheckedCount. Traversals are recursive and pre-order.
 */
package utils

class TreeNode<T>(val value: T, private var checked: Boolean) {

    val children = mutableListOf<TreeNode<T>>()
    /**
     * This counts checked direct children. addChild counts a checked child but does not recompute
     * this node's own flag.
     */
    private var checkedChildCount = 0
    var parent: TreeNode<T>? = null

    fun addChild(child: TreeNode<T>) {
        child.parent = this
        children.add(child)
        if (child.checked) {
            checkedChildCount += 1
        }
    }

    fun <R> mapTree(mappingFunction: (node: TreeNode<T>) -> R): List<R> = mapAll(mappingFunction, this)

    fun forEachNode(whatIf: ((TreeNode<T>) -> Boolean)?, action: (TreeNode<T>) -> Unit) {
        forNodes(action, whatIf, this)
    }

    /**
     * Counts the steps up to the root, so a root returns 0.
     */
    fun getDepth(): Int = parent?.run { 1 + getDepth() } ?: 0
    val isChecked: Boolean
        get() = checked

    fun toggleChecked() {
        // With two unchecked children, the node is set checked first. The first child then brings
        // the count to 1 of 2, which briefly unchecks the node. The second child brings the count
        // to 2 of 2 and checks it again.
        propagateChecked(this, this, !checked)
    }

    /**
     * Only an actual flag change is passed up to the parent. A childless node given a count of 0
     * becomes checked.
     */
    fun setCheckedCount(count: Int) {
        val prevChecked = checked
        checkedChildCount = count
        checked = count == children.size
        if (checked != prevChecked) {
            updateParentCount(this, checked)
        }
    }

    private fun updateParentCount(child: TreeNode<T>, isChecked: Boolean) {
        child.parent?.apply {
            var newCount = checkedChildCount
            newCount += if (isChecked) 1 else -1
            setCheckedCount(newCount)
        }
    }

    companion object {

        /**
         * Collects results in pre-order: the node first, then each subtree in child order.
         */
        private fun <T, R> mapAll(function: (node: TreeNode<T>) -> R, node: TreeNode<T>): List<R>  {
            val result = mutableListOf<R>()
            result.add(function(node))
            node.children.forEach {
                result.addAll(mapAll(function, it))
            }
            return result
        }

        // Visits the node, then its children unless whatIf stops the descent at this node
        private fun <T> forNodes(function: (TreeNode<T>) -> Unit, whatIf: ((TreeNode<T>) -> Boolean)?, node: TreeNode<T>) {
            function(node)
            if (whatIf != null && whatIf(node)) {
                return
            }
            node.children.forEach {
                forNodes(function, whatIf, it)
            }
        }

        /**
         * The root is only the receiver for updateParentCount. The update goes to the child's
         * parent.
         */
        private fun <T> propagateChecked(root: TreeNode<T>, child: TreeNode<T>, checked: Boolean) {
            if (checked != child.checked) {
                child.checked = checked
                root.updateParentCount(child, checked)
            }
            child.children.forEach {
                propagateChecked(root, it, checked)
            }
        }
    }
}
