/*
 * Shows a list popup anchored to a view and refreshes it whenever the subscription logic calls
 * back. attach or init registers the controller as the callback, which also refreshes at once;
 * detach or destroy unregisters, and destroy dismisses an open popup first. While a popup is
 * showing, the touch interceptor takes the RecyclerView's touches so the rows underneath get none.
 * showPopup does nothing if a popup is already showing, and the popup reads its items from the
 * provider on each access, so a refresh shows the current list.
 */
package app.events2

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import utils.popup.IPopupListItem
import utils.popup.ListPopup
import utils.popup.PopupListAdapter

class LongPressPopupController(
  private val longPressPopupSubscriptionLogic: SubscriptionLogic
) : EventCallback {

  private var popup: ListPopup? = null

  override fun invoke() {
    popup?.refresh()
  }

  fun attach() {
    longPressPopupSubscriptionLogic.register(this)
  }

  fun detach() {
    longPressPopupSubscriptionLogic.unregister()
  }

  /** The list gets the touch interceptor that keeps it still while the popup shows. */
  fun attachTo(recyclerView: RecyclerView) {
    installTouchInterceptor(recyclerView)
  }

  /** Starts following the subscription (as attach). */
  fun init() {
    attach()
  }

  /** Stops following the subscription and closes an open popup. */
  fun destroy() {
    dismissPopup()
    detach()
  }

  fun dismissPopup() {
    popup?.dismiss()
  }

  fun installTouchInterceptor(recyclerView: RecyclerView) {
    recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
      override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Returning true claims the gesture; onTouchEvent below ignores it, so the touches are
        // dropped.
        return popup?.isShowing() == true
      }

      override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit

      override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
    })
  }

  fun showPopup(itemProvider: () -> List<*>, onPopupListItemClickedListener: (String) -> Unit, anchor: View) {
    // Only one popup at a time; a second request while one is showing is ignored.
    if (popup?.isShowing() == true) return
    val itemPopup = ItemProviderPopup(itemProvider)
    itemPopup.show(anchor, PopupItemClickListener(onPopupListItemClickedListener), 0x10)
    popup = itemPopup
  }

  private class ItemProviderPopup(private val itemProvider: () -> List<*>) : ListPopup() {
    /**
     * The provider is called on every read, and its result is cast to popup items.
     */
    override val items: List<IPopupListItem> get() = itemProvider() as List<IPopupListItem>
  }

  private class PopupItemClickListener(
    private val listener: (String) -> Unit,
  ) : PopupListAdapter.ItemSelectionListener {
    override fun onItemSelected(id: String) {
      listener(id)
    }
  }
}
