/*
 * Registers three deposit-related link keys and overrides isVisible so that a menu built as
 * restricted depends on the client's unrestricted status.
 */
package atws.activity.navmenu;

import app.attrs.Client;

/**
 * Indicates if specified id from menu is restricted.
 */
public final class RestrictedMenuIds extends LinksNavMenuLogic {
    public final boolean m_restricted;

    public RestrictedMenuIds(boolean restricted) {
        m_restricted = restricted;
        getLinkItems().add("DEPOSIT_CHECK");
        getLinkItems().add("DEPOSIT_HISTORY");
        getLinkItems().add("DIRECT_DEBITS");
    }

    @Override
    public boolean isVisible() {
        return !m_restricted || Client.getInstance2().isUnrestricted();
    }
}
