/*
 * Serializable key for an order value entry. equals and hashCode use only label, detail and
 * amount, so two keys that differ only in enabled are equal and share a hash.
 */
package atws.shared.activity.orders

import java.io.Serializable
import java.util.Objects

class OrderValueKey(
    val label: String?,
    val detail: String? = null,
    val amount: Double? = null,
    val enabled: Boolean = false
) : Serializable {

    /**
     * Shorthand for a key with only a label and an enabled flag; detail and amount stay null.
     */
    constructor(label: String?, enabled: Boolean) : this(label, null, null, enabled)

    override fun equals(other: Any?): Boolean {
        if (other is OrderValueKey) {
            if (Objects.equals(label, other.label) && Objects.equals(detail, other.detail) && Objects.equals(
                    amount,
                    other.amount
                )
            ) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return Objects.hash(label, detail, amount)
    }
}
