/*
 * Fixes the two-factor side menu entry's icon, title id, title text, action text, link and tint
 * once, in init, from the holder's primary and secondary actions. Each branch of the action check
 * sets all of them together, and unmatched combinations log an error and fall back to placeholder
 * text. getActivationLink is called from this base init, so subclasses must not rely on their own
 * constructor state there. The item has no children.
 */
package atws.activity.navmenu

import android.content.Context
import android.content.res.ColorStateList
import android.text.Html
import android.util.TypedValue
import resources.StringResources
import atws.activity.navmenu.MenuItemTwoFactorHolder.Action
import atws.activity.navmenu.NavMenuItem.Type
import atws.app.R
import control.Control
import utils.CommonUtils2

abstract class TwoFactorMenuItem(
    context: Context,
    val holder: MenuItemTwoFactorHolder,
    private val itemType: NavMenuItem.Type = Type.TWO_FACTOR_TWS
) : NavMenuItem {

    val icon: Int
    val iconTint: ColorStateList?
    val title: CharSequence?
    val linkText: String?
    val action: String
    val titleId: Int
    override fun getChildCount(): Int = 0
    override fun getChildren(): List<NavMenuItem>? = null
    /**
     * Defaults to TWO_FACTOR_TWS when a subclass passes no type.
     */
    override fun getType(): Type = itemType

    init {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.lorvaViaIcon, typedValue, true)
        // resourceId is 0 when the theme does not define lorvaViaIcon.
        val defaultIcon = typedValue.resourceId

        val primaryAction = holder.primaryAction
        val secondaryAction = holder.secondaryAction

        val content: CharSequence?
        val actionText: String
        val activationLink: String?
        val iconColor: ColorStateList?

        if (primaryAction == Action.GENERATE_CODE && secondaryAction == Action.ADD_USER) {
            // Only the GENERATE_CODE plus ADD_USER pair sets titleId to ADD_USER; iconTint is null
            // in every branch.
            iconColor = null
            icon = defaultIcon
            titleId = R.string.ADD_USER
            content = StringResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATED_CORE, "\${keyApp}")
            activationLink = null
            actionText = StringResources.getString(R.string.LORVAVIA_GENERATE_RESPONSE)
        } else if (secondaryAction == null) {
            // A null primary action matches none of these checks and ends in the last else below.
            if (primaryAction == Action.RECOVER_COMMON || primaryAction == Action.RECOVER_UUID) {
                iconColor = null
                icon = defaultIcon
                titleId = 0
                content = StringResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_CONTENT_RECOVERY_CODE, "\${keyApp}")
                activationLink = null
                actionText = StringResources.getWhiteLabeledString(R.string.IB_KEY_RECOVERY_TITLE, "\${keyApp}")
            } else if (primaryAction == Action.ACTIVATE_VIA_SID || primaryAction == Action.ADD_USER) {
                iconColor = null
                icon = defaultIcon
                titleId = 0
                content = buildContent(
                    R.string.NAVMENU_TWOFACTOR_CONTENT_ACTVATE_CORE,
                    R.string.NAVMENU_TWOFACTOR_CONTENT_ACTIVATE_LINK
                )
                // In paper mode getActivationLink is never called and the link stays null; the
                // action text is the same either way.
                if (!Control.isPaperMode()) {
                    activationLink = getActivationLink()
                    actionText = StringResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_ACTION_ACTIVATE, "\${keyApp}")
                } else {
                    activationLink = null
                    actionText = StringResources.getWhiteLabeledString(R.string.NAVMENU_TWOFACTOR_ACTION_ACTIVATE, "\${keyApp}")
                }
            } else {
                CommonUtils2.logError("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
                iconColor = null
                icon = defaultIcon
                titleId = 0
                // Ordinal 3 gives "3"; a null primary action gives the text "null".
                actionText = primaryAction?.ordinal.toString()
                content = null
                activationLink = null
            }
        } else {
            // Reached when a secondary action is set but the pair is not GENERATE_CODE with
            // ADD_USER.
            CommonUtils2.logError("Primary and secondary actions combination is unknown in SideNavMenu/TwoFactor-Auth item.")
            iconColor = null
            icon = defaultIcon
            // Unlike the other fallback, titleId is ACTION rather than 0.
            titleId = R.string.ACTION
            actionText = primaryAction?.ordinal.toString()
            content = null
            activationLink = null
        }

        // Every branch assigns each local, so these vals get exactly one value.
        this.action = actionText
        this.title = content
        this.linkText = activationLink
        this.iconTint = iconColor
    }

    /**
     * Only reached outside paper mode for ACTIVATE_VIA_SID or ADD_USER with no secondary action;
     * null leaves no link.
     */
    abstract fun getActivationLink(): String?

    fun buildContent(contentId: Int, linkId: Int): CharSequence {
        val text = StringResources.getWhiteLabeledString(contentId, "\${keyApp}")
        // Paper mode returns the plain text; otherwise a space and the link string are appended
        // and the whole is parsed as HTML, so their markup renders.
        return if (Control.isPaperMode()) {
            text
        } else {
            Html.fromHtml(text + " " + StringResources.getString(linkId))
        }
    }
}
