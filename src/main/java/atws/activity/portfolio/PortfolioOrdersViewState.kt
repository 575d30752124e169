package atws.activity.portfolio

// Event fields are reset to null once they have been handled.
data class PortfolioOrdersViewState(
    val localSearchMode: Boolean,
    val ordersReceived: Boolean,
    var localSearchModeSetEvent: PortfolioUtilities?,
    var extraListenerEmitEvent: PortfolioStatics?,
    var filterTextChangedEvent: PortfolioDefaults?,
    var updateSortEvent: PortfolioConstants?,
)
