package impacthistory

/**
 * The local broadcast actions a screen listens to.
 */
object BroadcastFilters {
    @JvmStatic
    fun create(vararg actions: String): List<String> = actions.toList()
}
