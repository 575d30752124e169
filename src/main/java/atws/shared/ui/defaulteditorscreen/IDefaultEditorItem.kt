/*
 * Common contract for editor list rows. Each row has an id, a group id and an ItemType whose
 * constants carry a numeric id, the row's editability and its divider layout.
 */
package atws.shared.ui.defaulteditorscreen

import resources.StringResources
import app.resources.DimenRes

interface IDefaultEditorItem {
    enum class ItemType(val id: Int) {
        DEFAULT_EDITOR_SCREEN_ITEM(0) {
            override fun needsDivider(): Boolean {
                return true
            }
        },

        GROUP_HEADER_ITEM(1) {
            override fun isEditable(): Boolean {
                return false
            }
        },

        DUAL_GROUP_EDITOR_ITEM(2) {
            override fun dividerStartMargin(): Int {
                return StringResources.dimen(DimenRes.divider_start_margin)
            }

            override fun needsDivider(): Boolean {
                return true
            }
        },

        SELECTABLE_EDITOR_ITEM_WITH_LOGO(3),

        HIDDEN_EDITOR_ITEM(4);

        /**
         * Defaults are editable, no divider and zero margins; only GROUP_HEADER_ITEM,
         * DEFAULT_EDITOR_SCREEN_ITEM and DUAL_GROUP_EDITOR_ITEM override any of them.
         */
        open fun isEditable(): Boolean {
            return true
        }

        open fun dividerStartMargin(): Int {
            return 0
        }

        open fun dividerEndMargin(): Int {
            return 0
        }

        open fun needsDivider(): Boolean {
            return false
        }
    }

    val id: String
    val groupId: String
    val itemType: ItemType
    /**
     * Null unless the row type supplies one.
     */
    val subtitle: String?
        get() = null
}
