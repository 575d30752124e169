/*
 * Each open configure-menu state knows how to ask the subscription to open or close its menu, and
 * the Boolean result tells ConfigureMenuController whether to store the new state. CLOSED keeps
 * the defaults, which return false, so it is never opened or closed through these calls.
 */
package atws.activity.melneno

enum class WebappConfigureMenuState {

    CLOSED,

    HOME_GENERAL {
        override fun tryOpen(subscription: WebDrivenSubscription) = subscription.sendWebAppAction("open_configure")

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            // Closing counts as done only when closeConfigureMenu returns a non-null value.
            return subscription.closeConfigureMenu() != null
        }
    },

    HOME_SHORTCUTS {
        override fun tryOpen(subscription: WebDrivenSubscription) = subscription.sendWebAppAction("toggle_shortcuts_config")

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            subscription.sendWebAppCommand("COD_CONFIG_CANCEL")
            // The cancel command is sent, but false leaves the controller's state unchanged until
            // the page reports CLOSED through update.
            return false
        }
    },

    MARKETS_GENERAL {
        override fun tryOpen(subscription: WebDrivenSubscription) = subscription.sendWebAppAction("open_configure")

        override fun tryClose(subscription: WebDrivenSubscription): Boolean {
            subscription.sendWebAppCommand("COD_CONFIG_CANCEL")
            return false
        }
    };

    /**
     * Default for CLOSED: opening is refused, so the controller's state stays as it was.
     */
    open fun tryOpen(subscription: WebDrivenSubscription) = false

    open fun tryClose(subscription: WebDrivenSubscription) = false
}
