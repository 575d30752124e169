/*
 * Shows an editable list of rows in a RecyclerView and reads every item and every decision from a
 * Listener that owns the data. Each item's type id is also the RecyclerView view type.
 * onCreateViewHolder picks a holder from a factory map by that id, and onBindViewHolder dispatches
 * through a second map keyed by the same type, which casts the item and the holder to their
 * concrete classes. All holders share a base that connects drag handles to a
 * RecyclerItemTouchHelper and remove icons to the listener. Every click handler set up here first
 * runs the optional adapter-level onClick, then its own action.
 */
package atws.shared.ui.defaulteditorscreen

import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import atws.shared.logos.CompanyLogoRequester
import atws.shared.logos.LogoPlaceholder
import atws.shared.util.BaseUIUtil
import app.decor.AdapterHolder
import app.decor.DividerDecoration
import app.resources.LayoutIds
import app.resources.ViewIds
import utils.RecyclerItemTouchHelper
import utils.SwipeActionCallback
import utils.inflateView
import quotes.shouldShowExchange

/**
 * The adapter configures the given RecyclerView itself: layout manager, item animator, drag helper
 * and divider decoration. The caller supplies the list contents and all actions through listener,
 * and may pass onClick as an extra hook that runs on any click inside a row.
 */
class DefaultEditorAdapter(
    private val recyclerView: RecyclerView,
    private val listener: Listener,
    private val onClick: (() -> Unit)?
) : RecyclerView.Adapter<DefaultEditorAdapter.EditorViewHolder>() {

    /**
     * Holders start drags on this helper from their handle's touch listener, so it must exist
     * before any holder is created.
     */
    private val dragHelper: RecyclerItemTouchHelper

    init {
        // The same action is passed for both swipe slots and null for the third, so the two swipe
        // directions share one alternative action.
        val noAction = SwipeActionCallback.SwipeAction.createAltAction(recyclerView.context)
        dragHelper = RecyclerItemTouchHelper.create(
            recyclerView,
            SwipeActionCallback(listener, SwipeActionCallback.SwipeActions(noAction, noAction, null))
        )

        // Turning off change animations makes a notifyItemChanged rebind the row in place instead
        // of cross-fading two holders. The cast assumes the item animator is a SimpleItemAnimator,
        // which the default DefaultItemAnimator is.
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The decoration asks the provider below for each row by index, so dividers follow
        // whatever the listener's list currently holds.
        recyclerView.addItemDecoration(
            DividerDecoration(
                object : DividerDecoration.DividerProvider {

                    // A divider is drawn only when the item type wants one and the listener has
                    // not hidden it for this index. Either one can suppress it.
                    override fun hasDividerAt(index: Int): Boolean =
                        !listener.isDividerHidden(index) && (listener.currentList[index] as IDefaultEditorItem)
                            .itemType.needsDivider()

                    // Both insets depend only on the item type, so all rows of one type line up
                    // their dividers the same way.
                    override fun getStartInset(index: Int): Int =
                        (listener.currentList[index] as IDefaultEditorItem).itemType.dividerStartMargin()

                    override fun getEndInset(index: Int): Int =
                        (listener.currentList[index] as IDefaultEditorItem).itemType.dividerEndMargin()
                },
                recyclerView.context,
                AdapterHolder(this, recyclerView)
            )
        )
    }

    /**
     * Keyed by the string handed to loadDrawable, so each key is resolved once and the same
     * Drawable instance is reused for every row with that key.
     */
    private val drawableCache = mutableMapOf<String, Drawable>()

    /**
     * The adapter keeps no copy of the data. After the listener changes currentList, the matching
     * notify call is what keeps the count and the positions in step.
     */
    override fun getItemCount(): Int = listener.currentList.size

    /**
     * The type's id becomes the view type. onCreateViewHolder maps it back by comparing ids, so
     * each ItemType needs a distinct id.
     */
    override fun getItemViewType(position: Int): Int = (listener.currentList[position] as IDefaultEditorItem).itemType.id

    override fun onBindViewHolder(holder: EditorViewHolder, position: Int) {
        holder.bindView(position)
    }

    /**
     * Binding is chosen by the item's type at the given position. Each lambda casts both the item
     * and the holder, which holds because the holder was created for the view type taken from that
     * same item type. HIDDEN_EDITOR_ITEM has no entry, so rows of that type are never bound.
     */
    private val bindingCallbacks: Map<IDefaultEditorItem.ItemType, (EditorViewHolder, Int) -> Unit> = mapOf(
        IDefaultEditorItem.ItemType.DEFAULT_EDITOR_SCREEN_ITEM to { holder, position ->
            val item = listener.currentList[position] as DefaultEditorItem
            (holder as DefaultItemViewHolder).bind(item)
        },
        IDefaultEditorItem.ItemType.GROUP_HEADER_ITEM to { holder, position ->
            val item = listener.currentList[position] as GroupHeaderItem
            (holder as GroupHeaderViewHolder).bind(item, position)
        },
        IDefaultEditorItem.ItemType.DUAL_GROUP_EDITOR_ITEM to { holder, position ->
            val item = listener.currentList[position] as DualGroupEditorItem
            (holder as DualGroupViewHolder).bind(item)
        },

        IDefaultEditorItem.ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO to { holder, position ->
            val item = listener.currentList[position] as SelectableContractEditorItemWithLogo
            (holder as SelectableContractViewHolder).bind(item)
        }

    )

    /**
     * One factory per supported type; HIDDEN_EDITOR_ITEM gets a holder that only inflates its
     * layout.
     */
    private val viewHolderFactories: Map<IDefaultEditorItem.ItemType, (ViewGroup) -> EditorViewHolder> = mapOf(
        IDefaultEditorItem.ItemType.DEFAULT_EDITOR_SCREEN_ITEM to { parent -> DefaultItemViewHolder(parent) },
        IDefaultEditorItem.ItemType.GROUP_HEADER_ITEM to { parent -> GroupHeaderViewHolder(parent) },
        IDefaultEditorItem.ItemType.DUAL_GROUP_EDITOR_ITEM to { parent -> DualGroupViewHolder(parent) },
        IDefaultEditorItem.ItemType.HIDDEN_EDITOR_ITEM to { parent -> HiddenItemViewHolder(parent) },
        IDefaultEditorItem.ItemType.SELECTABLE_EDITOR_ITEM_WITH_LOGO to { parent -> SelectableContractViewHolder(parent) }
    )


    /**
     * A type with no binding callback is skipped silently rather than failing.
     */
    private fun IDefaultEditorItem.ItemType.bindViewHolder(holder: EditorViewHolder, position: Int) {
        bindingCallbacks[this]?.invoke(holder, position)
    }

    /**
     * getOrPut calls the listener and inflates the resource only on the first request for a key.
     * requireNotNull throws IllegalArgumentException if the resource cannot be loaded, and then
     * nothing is cached for that key.
     */
    private fun loadDrawable(key: String): Drawable = drawableCache.getOrPut(key) {
        requireNotNull(AppCompatResources.getDrawable(recyclerView.context, listener.getDrawableResId(key)))
    }


    /**
     * Reads the item again from the live list at bind time, so the binding always matches the
     * current contents at that position.
     */
    private fun EditorViewHolder.bindView(position: Int) {
        (listener.currentList[position] as IDefaultEditorItem).itemType.bindViewHolder(
            this,
            position
        )
    }

    /**
     * Searches the factory map for the type whose id equals viewType, taking the first match. An
     * id with no factory falls back to a default-item holder rather than failing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditorViewHolder {
        return viewHolderFactories.entries.firstOrNull { it.key.id == viewType }?.value?.invoke(parent)
            ?: DefaultItemViewHolder(parent)
    }

    /**
     * Callback that provides the adapter's items and handles user actions on them.
     */
    interface Listener : SwipeActionCallback.SwipeListener {
        /**
         * Gets the current list of items.
         */
        val currentList: List<Any?>

        /**
         * Gets the logo requester
         */
        val logoRequester: CompanyLogoRequester

        /**
         * Checks if the item at the specified position is removable (determines if the remove icon should be visible).
         *
         * @param index The index of the item to check.
         * @return True if the item can be removed, false otherwise.
         */
        fun isRemovable(index: Int): Boolean


        /**
         * Called when an item needs to be removed from the list.
         *
         * @param index The index of the item to remove.
         */
        fun removeItem(index: Int)

        /**
         * Called when the logo is clicked.
         *
         * @param index The index of the item with the clicked logo.
         */
        fun onLogoClicked(index: Int)

        /**
         * Called when a row is clicked.
         *
         * @param index The index of the item with the clicked row.
         */
        fun onRowClicked(index: Int)

        /**
         * Returns whether the group at the specified position is expanded.
         *
         * @param position The position of the group.
         * @return True if the group is expanded, false otherwise.
         */
        fun isGroupExpanded(position: Int): Boolean

        /**
         * Toggles the expansion state of the group at the specified position.
         *
         * @param position The position of the group.
         */
        fun toggleGroup(position: Int)

        /**
         * Returns whether the divider of the item at the specified position should be hidden.
         *
         * @param index The position of the item.
         * @return True if the divider should be hidden, false otherwise.
         */
        fun isDividerHidden(index: Int): Boolean

        /**
         * Returns the resource ID for the drawable associated with the given key.
         *
         * @param item The key for which the drawable resource ID is needed.
         * @return The drawable resource ID.
         */
        fun getDrawableResId(item: String): Int

        /**
         *  Called when a selectable item is clicked.
         *
         * @param index The index of the clicked item.
         */
        fun onItemClicked(index: Int)
    }

    // ViewHolder for default items
    private inner class DefaultItemViewHolder(parent: ViewGroup) : EditorViewHolder(parent, LayoutIds.defaultEditorItem) {
        private val labelView: TextView = itemView.requireViewById(ViewIds.label)
        private val removeView: ImageView = itemView.requireViewById(ViewIds.removeIcon)
        private val dragView: View = itemView.requireViewById(ViewIds.dragIconContainer)

        init {
            setupRemove(removeView)
            setupDrag(dragView)
        }

        /**
         * Icon visibility is set on every bind because recycled holders keep the visibility from
         * their previous row.
         */
        fun bind(item: DefaultEditorItem) {
            bindRemoveIcon(removeView)
            bindDragIcon(dragView)
            labelView.text = item.label
        }
    }

    // ViewHolder for group headers
    private inner class GroupHeaderViewHolder(parent: ViewGroup) : EditorViewHolder(parent, LayoutIds.groupHeaderItem) {
        private val labelView: TextView = itemView.requireViewById(ViewIds.label)
        private val arrowView: ImageView = itemView.requireViewById(ViewIds.expandIcon)
        /**
         * The animator is kept so a later non-animated bind can cancel a rotation still in
         * progress.
         */
        private val arrowViewAnimator = arrowView.animate()

        init {
            arrowView.bindClickListener {
                // The arrow is animated to the state the group will have after toggling: an
                // expanded group turns back to 0 degrees and a collapsed one to -180, and only
                // then is the listener asked to toggle. The position is read at click time and
                // ignored if the row is no longer in the adapter.
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                    animateRotation(if (listener.isGroupExpanded(position)) .0f else -180.0f, true)
                    listener.toggleGroup(position)
                }
            }
        }

        /**
         * Snaps the arrow to the group's current state without animation, so rebinding or
         * recycling never replays a rotation.
         */
        fun bind(item: GroupHeaderItem, position: Int) {
            labelView.text = item.label
            animateRotation(if (listener.isGroupExpanded(position)) -180.0f else .0f, false)
        }

        /**
         * animated=true rotates smoothly from wherever the arrow is now. animated=false cancels
         * any pending rotation first, otherwise it would run on and override the value set
         * directly.
         */
        private fun animateRotation(rotation: Float, animated: Boolean) {
            if (animated) {
                arrowViewAnimator.rotation(rotation)
            } else {
                arrowViewAnimator.cancel()
                arrowView.rotation = rotation
            }
        }
    }

    // ViewHolder for DualGroupEditorItem
    @Suppress("MemberVisibilityCanBePrivate")
    private inner class DualGroupViewHolder(parent: ViewGroup) : EditorViewHolder(parent, LayoutIds.dualGroupEditorItem) {
        private val logoView: ImageView = itemView.requireViewById(ViewIds.groupLogo)
        private val titleView: TextView = itemView.requireViewById(ViewIds.title)
        private val subtitleView: TextView = itemView.requireViewById(ViewIds.subtitle)
        private val removeView: ImageView = itemView.requireViewById(ViewIds.removeIcon)
        private val dragView: View = itemView.requireViewById(ViewIds.dragIconContainer)

        init {
            setupRemove(removeView)
            setupDrag(dragView)

            logoView.bindClickListener {
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                    listener.onLogoClicked(position)
                }
            }

            // The whole row reports clicks to onRowClicked, separately from logo clicks. bind
            // decides whether the row is clickable at all.
            itemView.bindClickListener {
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                    listener.onRowClicked(position)
                }
            }
        }

        /**
         * Rows without a secondary label hide that line completely. Rows with a disabled move icon
         * dim the logo to half opacity and ignore clicks on it.
         */
        fun bind(item: DualGroupEditorItem) {
            bindRemoveIcon(removeView)
            bindDragIcon(dragView)

            // Enable/disable row click based on the item's clickable state
            itemView.isClickable = item.isClickable

            // Set title and subtitle
            titleView.text = item.label
            subtitleView.apply {
                text = item.secondaryLabel
                visibility = if (item.secondaryLabel != null) View.VISIBLE else View.GONE
            }

            // Set logo and handle its clickable/disabled state
            logoView.apply {
                // The group id is the key into the drawable cache, so all rows of the same group
                // show the same cached logo drawable.
                setImageDrawable(loadDrawable(item.groupId))
                // Setting clickable and enabled together keeps the disabled logo from taking
                // clicks, and its listener from firing, while still showing it dimmed.
                isClickable = !item.isMoveIconDisabled
                isEnabled = !item.isMoveIconDisabled
                alpha = if (item.isMoveIconDisabled) 0.5f else 1.0f
            }
        }
    }

    private inner class SelectableContractViewHolder(parent: ViewGroup) :
        EditorViewHolder(parent, LayoutIds.selectableEditorItemWithLogo) {

        private val checkBox: CheckBox = itemView.requireViewById(ViewIds.checkBox)
        private val logoView: ImageView = itemView.requireViewById(ViewIds.contractLogo)
        private val nameView: TextView = itemView.requireViewById(ViewIds.name)
        private val secondaryView: TextView = itemView.requireViewById(ViewIds.secondaryInfo)
        private val tagView: TextView = itemView.requireViewById(ViewIds.tag)
        private val tertiaryView: TextView = itemView.requireViewById(ViewIds.tertiaryInfo)
        private val statusView: TextView = itemView.requireViewById(ViewIds.status)
        private val removeView: ImageView = itemView.requireViewById(ViewIds.removeIcon)
        private val dragView: View = itemView.requireViewById(ViewIds.dragIconContainer)

        /**
         * Each holder has its own placeholder provider, which is reused every time this holder is
         * bound to another row.
         */
        private val logoProvider = LogoPlaceholder(logoView.context, false)

        init {
            setupRemove(removeView)
            setupDrag(dragView)

            // The checkbox and the row report the same action, so tapping either selects through
            // the listener. The checked state shown is reset from the item on the next bind.
            checkBox.bindClickListener {
                onItemClick()
            }

            itemView.bindClickListener {
                onItemClick()
            }
        }

        /**
         * All text fields are reassigned on every bind, since a recycled holder would otherwise
         * keep the previous contract's values.
         */
        fun bind(item: SelectableContractEditorItemWithLogo) {
            bindRemoveIcon(removeView)
            bindDragIcon(dragView)

            nameView.text = item.instrumentDescription.symbol
            statusView.text = item.instrumentDescription.companyName
            // The exchange line is shown only when shouldShowExchange accepts the description, and
            // its label is built only then.
            val hasSecondaryInfo = shouldShowExchange(item.instrumentDescription)
            secondaryView.visibility = if (hasSecondaryInfo) View.VISIBLE else View.GONE

            if (hasSecondaryInfo) {
                secondaryView.text = BaseUIUtil.buildLabel(
                    secondaryView.context,
                    item.instrumentDescription.secType,
                    item.instrumentDescription.exchange,
                    item.instrumentDescription.primaryExchange,
                    item.instrumentDescription.directedExchange
                )
            }
            BaseUIUtil.setTextOrHide(tagView, item.instrumentDescription.extPosHolder)
            // The tertiary line is made visible only when a position value exists.
            BaseUIUtil.setTextAndVisibility(
                tertiaryView,
                item.instrumentDescription.position != null,
                item.instrumentDescription.position,
                true
            )

            // This overrides any toggle the checkbox made on its own when tapped, so its display
            // always follows isSelected from the list.
            checkBox.isChecked = item.isSelected

            // The placeholder is loaded first with a key taken from this logo view's hash code.
            // That key stays the same across rebinds of this holder.
            logoProvider.loadInto(logoView, item.conIdForLogo, null, logoView.hashCode().toString())
            // The request passes the row id, the contract id for the logo and the provider's
            // logoId, which the requester uses to find the placeholder just loaded.
            listener.logoRequester.requestLogo(
                item.id,
                item.conIdForLogo,
                null,
                logoProvider.logoId
            )
        }

        /**
         * A row that has already left the adapter reports NO_POSITION, and its click is dropped.
         */
        private fun onItemClick() {
            bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                listener.onItemClicked(position)
            }
        }
    }

    // Hidden ViewHolder
    @Suppress("LocalVariableName")
    private inner class HiddenItemViewHolder(parent: ViewGroup) : EditorViewHolder(parent, LayoutIds.hiddenEditorItem)

    // BaseViewHolder that encapsulates common functionality for all ViewHolders
    abstract inner class EditorViewHolder(parent: ViewGroup, layoutResId: Int) :
        RecyclerView.ViewHolder(parent.inflateView(layoutResId, false)) {

        /**
         * The empty click listener means a tap on the handle only runs the adapter-level onClick
         * hook.
         */
        protected fun setupDrag(dragIconContainer: View) {
            dragIconContainer.bindClickListener {}
            // performClick runs once per gesture, when the handle is released, and each call also
            // fires the adapter-level onClick.
            dragIconContainer.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) v.performClick()
                // A drag starts on the first touch of the handle, with no long press needed, and
                // the helper moves this holder.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    dragHelper.startDrag(this@EditorViewHolder)
                }
                // Returning true consumes every touch event on the handle, so the row underneath
                // never sees presses on it.
                true
            }
        }

        /**
         * The position is read when the icon is clicked, not captured at bind time, so removal
         * targets the row's current index even after earlier rows were moved or removed.
         */
        protected fun setupRemove(ivRemove: ImageView) {
            ivRemove.bindClickListener {
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { position ->
                    listener.removeItem(position)
                }
            }
        }

        /**
         * The drag handle is shown only while the holder has a valid adapter position and the
         * listener reports that position as draggable. Otherwise it is GONE and takes no space.
         */
        protected fun bindDragIcon(dragIconContainer: View) {
            dragIconContainer.visibility = if (bindingAdapterPosition != RecyclerView.NO_POSITION && listener.isDraggable(bindingAdapterPosition)) View.VISIBLE else View.GONE
        }

        /**
         * The remove icon is shown only when the holder has a valid position and the listener
         * reports that index as removable. Otherwise it is GONE.
         */
        protected fun bindRemoveIcon(ivRemove: ImageView) {
            ivRemove.visibility = if (bindingAdapterPosition != RecyclerView.NO_POSITION && listener.isRemovable(bindingAdapterPosition)) View.VISIBLE else View.GONE
        }
    }

    /**
     * Every click handler in this adapter is registered here, which is what makes the
     * adapter-level hook run for all of them.
     */
    private fun View.bindClickListener(onClick: () -> Unit) {
        setOnClickListener {
            // The qualified name picks the constructor's onClick, because the parameter of this
            // method has the same name. The hook always runs before the row's own action.
            this@DefaultEditorAdapter.onClick?.invoke()
            onClick()
        }
    }
}
