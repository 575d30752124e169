/*
 * Wires the add, action and arrow controls in a quote header view to a Listener and shows a filter
 * drop-down below the arrow. Clicking the arrow inflates a new PopupWindow each time one is not
 * already showing. Its filter buttons depend on the stored simple-mode setting. The highlighted
 * option marks the current mode and cannot be clicked, while the other option reports a change
 * through onFilterChanged. Each popup choice dismisses the window before it calls the listener, so
 * a later arrow click builds a fresh popup.
 */
package app.quotes2

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.BaseUIUtil
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.ViewIds

class QuotePopup(
    private val view: View,
    private val layoutInflater: LayoutInflater,
    private val listener: Listener,
) {

    private var popupWindow: PopupWindow? = null
    /**
     * requireViewById throws when the layout lacks the view, so a wrong layout fails at
     * construction.
     */
    private val addView: View = view.requireViewById(ViewIds.add_button)
    val arrowIcon: ImageView = view.requireViewById(ViewIds.arrow_icon)
    private val actionView: View = view.requireViewById(ViewIds.action_button)
    private val openedResource: Drawable? = AppCompatResources.getDrawable(view.context, ResourceIds.ic_arrow_opened)
    private val closedResource: Drawable? = AppCompatResources.getDrawable(view.context, ResourceIds.ic_arrow_closed)

    init {
        addView.setOnClickListener(::handleAddClick)
        arrowIcon.setOnClickListener(::handleArrowClick)
    }

    private fun handleAddClick(view: View) {
        listener.onAddClick()
    }

    private fun handleArrowClick(view: View) {
        showPopup()
    }

    private fun handleActionClick(view: View) {
        listener.onActionClick()
    }

    private fun handleFilterOn(view: View) {
        dismissPopup()
        listener.onFilterChanged(true)
    }

    private fun handleFilterOff(view: View) {
        dismissPopup()
        listener.onFilterChanged(false)
    }

    private fun handleResetClick(view: View) {
        dismissPopup()
        listener.onResetFilter()
    }

    /**
     * Set popup state.
     */
    fun setState(showAdd: Boolean, showAction: Boolean, isOpen: Boolean) {
        addView.visibility = if (showAdd) View.VISIBLE else View.GONE
        actionView.visibility = if (showAction) View.VISIBLE else View.GONE
        // The arrow only shows whether the popup counts as open; no popup is shown or hidden here.
        arrowIcon.setImageDrawable(if (isOpen) openedResource else closedResource)
        // The action listener is attached again on each call.
        actionView.setOnClickListener(::handleActionClick)
    }

    fun showPopup() {
        // Checks isShowing rather than null, so a popup closed without dismissPopup is replaced by
        // a new one.
        if (popupWindow?.isShowing == true) {
            // Already shown
            return
        }

        // If there is no UserPersistentStorage instance, no popup appears.
        UserPersistentStorage.instance()?.let { defaultPreferences ->
            val isSimpleMode = defaultPreferences.isSimpleMode()

            val view = layoutInflater.inflate(LayoutIds.quote_popup, null)
            // The style id is passed as the default style attribute of the window.
            val popUpWindow = PopupWindow(view.context, null, ColorIds.quote_popup_style).also {
                it.isFocusable = true
                it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                it.contentView = view
            }

            // Stored so the showing check and dismissPopup act on this window.
            popupWindow = popUpWindow

            BaseUIUtil.getThemeColorForView(view, ColorIds.popup_highlight_color).let { colorInt ->
                view.findViewById<View>(ViewIds.filter_on).apply {
                    // In simple mode "filter on" is highlighted and gets no click handler;
                    // otherwise it becomes the clickable option.
                    if (isSimpleMode) {
                        setBackgroundColor(colorInt)
                    } else {
                        setOnClickListener(::handleFilterOn)
                    }
                }
                view.requireViewById<View>(ViewIds.filter_off).apply {
                    // Mirror of the branch above: "filter off" is clickable only in simple mode.
                    if (isSimpleMode) {
                        setOnClickListener(::handleFilterOff)
                    } else {
                        setBackgroundColor(colorInt)
                    }
                }
            }
            // Reset is offered only in simple mode; otherwise its whole container is hidden.
            if (!isSimpleMode) {
                view.requireViewById<View>(ViewIds.reset_filter_container).visibility = View.GONE
            } else {
                view.requireViewById<View>(ViewIds.reset_filter).apply {
                    setOnClickListener(::handleResetClick)
                }
            }
            // Anchors the popup directly below the arrow icon.
            popUpWindow.showAsDropDown(arrowIcon)
        }
    }

    fun setVisible(visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun dismissPopup() {
        popupWindow?.apply {
            dismiss()
            // Cleared so the next showPopup inflates a new window.
            popupWindow = null
        }
    }

    interface Listener {
        fun onAddClick()

        fun onActionClick()

        fun onFilterChanged(on: Boolean)

        fun onResetFilter()
    }
}
