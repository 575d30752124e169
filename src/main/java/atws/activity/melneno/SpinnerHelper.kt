/*
 * Builds a currency keyboard inside the converter_keyboard container on demand and shows a wheel
 * of options, parsed from JSON, next to it. updateFromJson is the entry point: it creates or
 * removes the keyboard, shows or hides the container, replaces the options when the JSON has any,
 * and shows the wheel group only when options exist. A key press clears the wheel selection and
 * forwards the key to the subscription. A tapped option is selected in OptionAdapter, which calls
 * back onItemSelected so that the option's key is sent to the subscription.
 */
package atws.activity.melneno

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription
import atws.app.R
import atws.shared.activity.orders.oe2.Oe2KeyboardView
import org.json.JSONArray
import org.json.JSONObject
import utils.inflateView

class SpinnerHelper(rootView: View, private val subscription: RestWebAppSubscription) {
    /**
     * When this is null, updateKeyboard adds and removes nothing.
     */
    private val container = rootView.findViewById<ViewGroup>(R.id.converter_keyboard)
    private var keyboard: Oe2KeyboardView? = null
    private var wheelGroup: Group? = null
    /**
     * Options from the last non-empty JSON; onItemSelected indexes into this list, so it must stay
     * in step with the adapter's own copy, which setItems refreshes.
     */
    private val items = ArrayList<Option>()
    private val adapter = OptionAdapter(this)

    class OptionAdapter(private val m_keyboardLogic: SpinnerHelper) : RecyclerView.Adapter<OptionAdapter.OptionViewHolder>() {
        private val items = ArrayList<Option>()
        // -1 equals RecyclerView.NO_POSITION and means no row is selected.
        private var selectedIndex = -1

        class OptionViewHolder(parent: ViewGroup, private val m_adapter: OptionAdapter) : RecyclerView.ViewHolder(parent.inflateView(R.layout.order_entry_spinner_item_new)) {
            private val textView = itemView.findViewById<TextView>(R.id.text1)
            private val selectedBackground = AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)

            init {
                textView.setOnClickListener {
                    // The position is NO_POSITION while the holder is pending removal or
                    // rebinding, so such taps are ignored.
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        m_adapter.selectPosition(pos)
                    }
                }
            }

            fun bind(amount: String, selected: Boolean) {
                textView.background = if (selected) selectedBackground else null
                textView.text = amount
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent, this)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.bind(items[position].m_text, position == selectedIndex)
        }

        override fun getItemCount(): Int = items.size

        fun setItems(value: List<Option>) {
            items.clear()
            items.addAll(value)
            // A new option list always starts with no selection.
            selectedIndex = RecyclerView.NO_POSITION
            notifyDataSetChanged()
        }

        fun clearSelection() {
            val t = selectedIndex
            if (t != RecyclerView.NO_POSITION) {
                selectedIndex = RecyclerView.NO_POSITION
                notifyItemChanged(t)
            }
        }

        private fun selectPosition(position: Int) {
            val previous = selectedIndex
            selectedIndex = position
            // The old and new rows are both redrawn so that only one shows the selected
            // background; then the helper sends the tapped option's key.
            notifyItemChanged(previous)
            notifyItemChanged(position)
            m_keyboardLogic.onItemSelected(position)
        }
    }

    fun updateKeyboard(show: Boolean, color: String?) {
        val host = container
        // The keyboard is inflated only into an empty container, so repeated show calls keep the
        // existing view and its theme; after a hide removes all views, the next show inflates it
        // again and picks the theme afresh.
        if (show && host != null && host.childCount == 0) {
            // For the colour "positive" the context is wrapped in the Carbon theme overlay; any
            // other value, or null, uses the container's own context.
            val view = LayoutInflater.from(if (color == "positive") ContextThemeWrapper(host.context, R.style.ThemeOverlay_Impact_Carbon) else host.context)
                .inflate(R.layout.impact_currency_keyboard, host, false)
            view.layoutParams.height = MATCH_PARENT
            val keyboardView = view.findViewById<Oe2KeyboardView>(R.id.keyboard)
            keyboardView.m_onCharacterClickedListener = object : Oe2KeyboardView.CharacterListener {
                override fun onCharacterClicked(clickedCharacter: Oe2KeyboardView.TextTransform) {
                    // Typing on the keyboard drops any wheel selection before the key reaches the
                    // subscription.
                    adapter.clearSelection()
                    subscription.onKeyboardInput(clickedCharacter)
                }
            }
            keyboard = keyboardView

            val group = view.findViewById<Group>(R.id.keyboard_wheel_group)
            // The wheel starts hidden; updateFromJson shows the group once options exist.
            group.visibility = GONE
            wheelGroup = group

            val wheelHolder = view.findViewById<RecyclerView>(R.id.layout_wheel_holder)
            wheelHolder.visibility = GONE
            wheelHolder.adapter = adapter
            (wheelHolder.layoutManager as LinearLayoutManager).reverseLayout = false
            host.addView(view)
        } else if (!show && host != null) {
            host.removeAllViews()
        }
    }

    fun onItemSelected(i: Int) {
        val option = items[i]
        subscription.sendWheelOption(option.m_key)
    }

    fun updateFromJson(show: Boolean, color: String?, json: JSONArray?) {
        updateKeyboard(show, color)
        container?.isVisible = show
        // Null or empty JSON keeps the previous options, so the wheel keeps showing them.
        if (json != null && json.length() != 0) {
            items.clear()
            for (i in 0 until json.length()) {
                val o = json.getJSONObject(i)
                items.add(Option.parse(o))
            }
            adapter.setItems(items)
        }
        // Visibility follows the helper's list, not the JSON, so it is hidden only when no options
        // have ever been loaded.
        wheelGroup?.isVisible = items.isNotEmpty()
    }

    class Option(val m_text: String, val m_key: String) {
        companion object {
            fun parse(unparsedOption: JSONObject): Option {
                // optString gives an empty string when a field is missing, so parsing never fails
                // on absent text or key.
                val labelString = unparsedOption.optString("text")
                val key = unparsedOption.optString("key")
                return Option(labelString, key)
            }
        }
    }
}
