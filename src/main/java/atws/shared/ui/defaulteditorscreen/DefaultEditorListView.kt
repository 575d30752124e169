/*
 * Binds a RecyclerView to a DefaultEditorPresenter. It creates the adapter, installs it, and
 * registers itself with the presenter. Each presenter callback then becomes an adapter change
 * notification or a scroll. Whatever the method names say, each body only forwards its arguments.
 * An optional undo config enables a timed snackbar whose action reloads the presenter's data.
 */
package atws.shared.ui.defaulteditorscreen

import resources.StringResources
import app.resources.StringIds
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import utils.postScrollIfNotVisible
import utils.scrollIfNotVisible

class DefaultEditorListView(
    private val defaultEditorScreenViewModelLogic: DefaultEditorPresenter,
    private val undoConfig: UndoSnackbarConfig?,
    private val recyclerView: RecyclerView,
    clickCallback: (() -> Unit)? = null
) :
    DefaultEditorView {

    private val adapter: DefaultEditorAdapter = DefaultEditorAdapter(
        recyclerView, defaultEditorScreenViewModelLogic, clickCallback
    )

    init {
        // The adapter is installed before attachView, so any notification sent from within
        // attachView reaches an adapter already bound.
        recyclerView.adapter = adapter
        defaultEditorScreenViewModelLogic.attachView(this)
    }

    override fun showTitle(index: Int) {
        adapter.notifyItemChanged(index)
    }

    override fun showDescription(
        index: Int
    ) {
        recyclerView.scrollIfNotVisible(index)
    }

    /**
     * The second argument is passed as the item count, e.g. (2, 3) marks rows 2 to 4 as inserted.
     */
    override fun showRange(index: Int, position: Int) {
        adapter.notifyItemRangeInserted(index, position)
    }

    override fun showQuantity(position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    override fun showPrice(index: Int) {
        adapter.notifyItemInserted(index)
    }

    override fun showError(position: Int) {
        recyclerView.postScrollIfNotVisible(position)
    }

    /**
     * Nothing is shown when undoConfig is null; otherwise the snackbar lasts 3000 ms and its undo
     * action calls loadData.
     */
    override fun showMessage(itemName: String) {
        if (undoConfig != null) {
            Snackbar.make(
                undoConfig.snackbarContextViewProvider(),
                undoConfig.undoDescriptionProvider(itemName),
                3000
            )
                .setAction(StringResources.getString(StringIds.undo)) { defaultEditorScreenViewModelLogic.loadData() }
                .show()
        }
    }

    override fun showProgress(index: Int, position: Int) {
        adapter.notifyItemRangeRemoved(index, position)
    }

    override fun showWarning(index: Int) {
        adapter.notifyItemRemoved(index)
    }

    override fun showHighlight(fromIndex: Int, toIndex: Int) {
        adapter.notifyItemMoved(fromIndex, toIndex)
    }

    fun undo() {
        defaultEditorScreenViewModelLogic.refresh()
    }

    override fun notifyDataSetChanged() {
        adapter.notifyDataSetChanged()
    }

    /**
     * The context view is fetched on each message; the default description formats
     * undo_description with the item name.
     */
    class UndoSnackbarConfig(
        val snackbarContextViewProvider: () -> View,
        val undoDescriptionProvider: (String) -> String = { StringResources.formatString(StringIds.undo_description, it) }
    )
}
