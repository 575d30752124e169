package atws.activity.trades.symbolsearch

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * The symbols of the trades list, to pick which ones the list shows. The symbols on offer and the
 * ones picked come from the screen's arguments, comma separated; the pick survives re-creation in
 * the saved state.
 */
class SymbolSearchViewModel(private val state: SavedStateHandle) : ViewModel() {

    /**
     * One symbol row. Hidden rows don't match the search text but keep their selection.
     */
    class SymbolItem(val symbol: String, var isSelected: Boolean, var isHidden: Boolean = false)

    val symbols: List<SymbolItem>
    private val symbolsData = MutableLiveData<List<SymbolItem>>()
    val symbolsLiveData: LiveData<List<SymbolItem>> get() = symbolsData
    private var query: String = ""

    init {
        val selected = split(state.get<String>(KEY_SELECTED) ?: state.get<String>(SELECTED_FILTERS)).toSet()
        symbols = split(state.get<String>(FILTERS)).distinct().map { SymbolItem(it, it in selected) }
        search(state.get<String>(KEY_QUERY) ?: "")
    }

    /**
     * Shows only the symbols that contain the text, whatever its case; an empty text shows all.
     */
    fun search(text: String) {
        query = text.trim()
        state[KEY_QUERY] = query
        symbols.forEach { it.isHidden = query.isNotEmpty() && !it.symbol.contains(query, ignoreCase = true) }
        symbolsData.value = symbols.toList()
    }

    fun isAllSelected(): Boolean = symbols.isNotEmpty() && symbols.all { it.isSelected }

    fun deselectSymbol(symbol: String) {
        symbols.filter { it.symbol == symbol }.forEach { it.isSelected = false }
        refreshState()
    }

    fun clearSymbols() {
        symbols.forEach { it.isSelected = false }
        refreshState()
    }

    /**
     * Keeps the current pick in the saved state.
     */
    fun refreshState() {
        state[KEY_SELECTED] = getResultFilters()
    }

    /**
     * The picked symbols, comma separated, for example "AAPL,IBM"; empty when none is picked.
     */
    fun getResultFilters(): String = symbols.filter { it.isSelected }.joinToString(",") { it.symbol }

    companion object {
        const val FILTERS = "UNLIMITED_TRADES_FILTERS"
        const val SELECTED_FILTERS = "UNLIMITED_TRADES_SELECTED_FILTERS"
        private const val KEY_SELECTED = "symbol_search_selected"
        private const val KEY_QUERY = "symbol_search_query"

        fun split(value: String?): List<String> = value.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
