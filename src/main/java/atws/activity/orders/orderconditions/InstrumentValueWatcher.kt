/*
 * Forwards every edit of an instrument-traded row's exchange input to the adapter's listener,
 * keyed by that row's condition id; only the after-change callback does anything.
 */
package atws.activity.orders.orderconditions

import android.text.Editable
import android.text.TextWatcher

class InstrumentValueWatcher(private val adapter: OrderConditionsAdapter, private val item: ConditionCellItem,private val holder: OrderConditionsAdapter.InstrumentTradedViewHolder) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Reads the holder's input text instead of s, so the value sent is the field's whole
        // current content.
        adapter.getListener().onCellValueChangedForId(item.conditionItemRefId, holder.exchangeInput.text.toString())
    }
}
