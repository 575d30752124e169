/*
 * Maps each direct debit notice kind to the id stored in the bottom sheet's arguments and to the
 * three string resources the sheet shows: title, body and action button label.
 */
package atws.lorvavia

import app.resources.StringIds

enum class DirectDebitNotificationType(val id: String) {
    AUTHORIZE_DIRECT_DEBITS("auth_dd") {
        override fun label1Text() = StringIds.direct_debit_auth_title
        override fun label2Text() = StringIds.direct_debit_auth_body
        override fun actionButtonText() = StringIds.authorize_direct_debits_button
    },
    /**
     * Shares its title and body with AUTHORIZE_DIRECT_DEBITS; only the button label differs.
     */
    RECOVER_IB_KEY("recover_dd") {
        override fun label1Text() = StringIds.direct_debit_auth_title
        override fun label2Text() = StringIds.direct_debit_auth_body
        override fun actionButtonText() = StringIds.recover_ib_key_button
    },
    REVIEW_DIRECT_DEBITS("review_dd") {
        override fun label1Text() = StringIds.review_direct_debits_title
        override fun label2Text() = StringIds.review_direct_debits_body
        override fun actionButtonText() = StringIds.review_direct_debits_button
    };

    abstract fun label1Text(): Int
    abstract fun label2Text(): Int
    abstract fun actionButtonText(): Int

    companion object {
        @JvmStatic
        fun findById(id: String?) = values().find { it.id == id }
    }
}
