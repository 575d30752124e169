package fragment.tabs

import android.os.Parcelable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import atws.activity.screenersv2.eldero.table.SavedScreenerTableSubscription
import atws.activity.screenersv2.home.ScreenerHomeSubscription
import kotlinx.parcelize.Parcelize

/**
 * Shared by the screener screen and the pages inside it (activity scope): a page asks here for a
 * saved screener's table, and the screen's container opens it. A request stays until the container
 * takes it, so it survives the container being re-created.
 */
class ContainerViewModel : ViewModel() {

    /**
     * What the screener screen opens with: a saved screener's table, or the home page with its
     * own options. Both null opens the home page as it comes.
     */
    @Parcelize
    data class ScreenerContainerParams(
        val screener: SavedScreenerTableSubscription.Params?,
        val homeParams: ScreenerHomeSubscription.Params?
    ) : Parcelable

    private val savedScreenerTableRequest = MutableLiveData<SavedScreenerTableSubscription.Params?>(null)

    /**
     * The saved screener table a page asked for and the container has not opened yet.
     */
    val openSavedScreenerTableEvent: LiveData<SavedScreenerTableSubscription.Params?>
        get() = savedScreenerTableRequest

    fun openSavedScreenerTable(params: SavedScreenerTableSubscription.Params) {
        savedScreenerTableRequest.value = params
    }

    /**
     * The container opened the requested table.
     */
    fun clearOpenSavedScreenerTableEvent() {
        savedScreenerTableRequest.value = null
    }

    companion object {
        const val PARAMS = "SCREENER_CONTAINER_FRAGMENT_PARAMS"
    }
}
