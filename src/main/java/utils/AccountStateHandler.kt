/*
 * Routes one state query to one of four abstract callbacks: onDisconnected when the client is not
 * reconnecting; otherwise onTertiaryState if the observer registry is inactive; otherwise primary
 * or secondary, chosen by the auth store.
 */
package utils

import atws.shared.app.BaseClient
import control.Control

abstract class AccountStateHandler {

    fun dispatchState() {
        if (BaseClient.getInstance().isReconnecting) {
            val ctrl = Control.instance()
            if (ctrl.observerRegistry.isActive()) {
                if (ctrl.authStore.isPrimary()) {
                    onPrimaryState()
                } else {
                    onSecondaryState()
                }
            } else {
                onTertiaryState()
            }
        } else {
            onDisconnected()
        }
    }

    abstract fun onPrimaryState()

    abstract fun onSecondaryState()

    abstract fun onTertiaryState()

    abstract fun onDisconnected()
}
