package webrules

/**
 * How a web app page is shown, as its params tell the page (the display rules list of
 * WebAppParams holds the keys).
 */
enum class DisplayRules(private val key: String) {
    /** The page's own layout, with nothing hidden or added. */
    DEFAULT("default");

    fun rule(): String = key
}
