package screenerhome

/**
 * The screener home tab to switch to, by position.
 */
class SelectedTabIndex(private val index: Int) {
    fun position(): Int = index
}
