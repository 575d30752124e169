/*
 * Describes one row of a configuration menu: its type, title, action, optional checked state,
 * icon, colours and layout flags. PageConfigType picks the layout to inflate and answers the
 * behaviour questions: whether a row is an action, check box or switch, whether it shows a new
 * badge and whether tapping it closes the menu. Every constructor except the CUSTOM one funnels
 * into the ten-argument constructor with defaults filled in. The CUSTOM constructor sets fields
 * directly and carries a layout and a ButtonsBinder. Setters change state, icon, colours, gravity,
 * info text, progress and separator flags after construction. hasTopMargin and hasBottomMargin
 * derive spacing from those separator flags.
 */
package atws.shared.activity.configmenu;

import android.view.Gravity;
import android.view.View;

import atws.app.R;

import resources.StringResources;

/**
 * One row of a screen's configuration menu: an action, a check box or switch bound to a state, a
 * separator, the feedback row, or a custom layout bound by a ButtonsBinder.
 */
public class PageConfigContext {

    /**
     * The six interactive types share page_config_item and differ only in what the predicates
     * below report; separator, feedback and custom rows get layouts of their own.
     */
    public enum PageConfigType {
        ACTION(R.layout.page_config_item),
        ACTION_NEW_BADGE(R.layout.page_config_item),
        CHECK_BOX(R.layout.page_config_item),
        CHECK_BOX_DISMISS(R.layout.page_config_item),
        SWITCH(R.layout.page_config_item),
        SWITCH_DISMISS(R.layout.page_config_item),
        SEPARATOR(R.layout.page_config_separator),
        FEEDBACK(R.layout.page_config_feedback),
        CUSTOM(R.layout.page_config_custom);

        private final int m_layoutResId;

        PageConfigType(int layoutResId) {
            m_layoutResId = layoutResId;
        }

        public int layoutResId() {
            return m_layoutResId;
        }

        /**
         * Bottom sheets show the same rows as the popup menu.
         */
        public int bottomSheetLayoutResId() {
            // This returns the same resource as layoutResId, so a row looks alike in both
            // containers.
            return m_layoutResId;
        }

        /**
         * Each predicate accepts a base type together with its variant, so callers need not list
         * both.
         */
        public boolean isAction() {
            return this == ACTION || this == ACTION_NEW_BADGE;
        }

        public boolean isCheckbox() {
            return this == CHECK_BOX || this == CHECK_BOX_DISMISS;
        }

        public boolean isSwitch() {
            return this == SWITCH || this == SWITCH_DISMISS;
        }

        public boolean showNewBadge() {
            return this == ACTION_NEW_BADGE;
        }

        /**
         * Actions always close the menu; check boxes and switches only in their DISMISS variants.
         */
        public boolean shouldDismiss() {
            // Example: CHECK_BOX gives false, CHECK_BOX_DISMISS gives true, ACTION_NEW_BADGE gives
            // true through isAction, and SEPARATOR gives false.
            return isAction() || this == CHECK_BOX_DISMISS || this == SWITCH_DISMISS;
        }
    }

    /**
     * Binds the views of a CUSTOM row once its layout is inflated.
     */
    public interface ButtonsBinder {
        /**
         * The binder receives the inflated container and the menu's ConfigMenuSupport, so it can
         * wire its buttons to the screen.
         */
        void bindButtons(View container, ConfigMenuSupport configurable);
    }

    private final String m_title;
    private final PageConfigType m_type;
    private final Runnable m_action;
    /**
     * The state stays null when no state was passed, as for rows built from the type alone;
     * setState can change it later.
     */
    private Boolean m_state;
    private final boolean m_enabled;
    private final String m_automationId;
    /**
     * The icon is null when none was given; setIconRes can replace it but cannot set it back to
     * null.
     */
    private Integer m_iconResId;
    private final Runnable m_infoAction;
    private final boolean m_accentTitle;
    private final boolean m_iconAccentTinted;
    /**
     * This is zero for every row except those built with the CUSTOM constructor.
     */
    private final int m_customLayoutResId;
    private final ButtonsBinder m_customViewBinder;
    /**
     * Both colour attributes stay null until a setter runs; a null tint attribute makes
     * isIconTintedAsText true.
     */
    private Integer m_titleColorAttr;
    private Integer m_iconTintAttr;
    /**
     * By default the row content is aligned to the start edge and centred vertically.
     */
    private int m_gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private String m_infoField;
    private boolean m_progress;
    private boolean m_selectable = true;
    private boolean m_separatorLine;
    private boolean m_fullWidth;
    private boolean m_bold;
    private boolean m_firstInGroup;

    /**
     * The full constructor: every non-custom constructor ends here, and it clears the custom
     * layout and binder so only CUSTOM rows carry them.
     */
    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Runnable infoAction, Integer iconResId, boolean accentTitle, boolean iconAccentTinted) {
        m_title = title;
        m_type = type;
        m_action = action;
        m_state = state;
        m_enabled = enabled;
        m_automationId = automationId;
        m_infoAction = infoAction;
        m_iconResId = iconResId;
        m_accentTitle = accentTitle;
        m_iconAccentTinted = iconAccentTinted;
        m_customLayoutResId = 0;
        m_customViewBinder = null;
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, String automationId) {
        // Defaults filled in here: enabled, no info action, no icon, no accent title and no
        // accent-tinted icon.
        this(title, type, action, state, true, automationId, null, null, false, false);
    }

    public PageConfigContext(int titleResId, PageConfigType type, Runnable action, Boolean state, String automationId) {
        // The title resource is resolved once here; later changes to the string resources do not
        // reach this row.
        this(StringResources.getString(titleResId), type, action, state, automationId);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, String automationId, Integer iconResId) {
        this(title, type, action, state, true, automationId, null, iconResId, false, false);
    }

    public PageConfigContext(int titleResId, PageConfigType type, Runnable action, Boolean state, String automationId, Integer iconResId) {
        this(StringResources.getString(titleResId), type, action, state, automationId, iconResId);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId) {
        this(title, type, action, state, enabled, automationId, null, null, false, false);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Integer iconResId) {
        this(title, type, action, state, enabled, automationId, null, iconResId, false, false);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Integer iconResId, boolean iconAccentTinted) {
        this(title, type, action, state, enabled, automationId, null, iconResId, false, iconAccentTinted);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, boolean enabled, String automationId,
                             Runnable infoAction, Integer iconResId) {
        this(title, type, action, state, enabled, automationId, infoAction, iconResId, false, false);
    }

    public PageConfigContext(String title, PageConfigType type, Runnable action, Boolean state, String automationId,
                             boolean accentTitle, boolean iconAccentTinted) {
        this(title, type, action, state, true, automationId, null, null, accentTitle, iconAccentTinted);
    }

    public PageConfigContext(PageConfigType type) {
        // For rows that need only a type, such as SEPARATOR or FEEDBACK: no title, action, state
        // or icon, and enabled.
        this(null, type, null, null, true, null, null, null, false, false);
    }

    /**
     * A CUSTOM row: the layout is inflated into the row and handed to the binder.
     */
    public PageConfigContext(int customLayoutResId, ButtonsBinder binder, String automationId) {
        // This constructor does not chain, so m_state and m_iconResId keep their null field
        // defaults.
        m_title = null;
        m_type = PageConfigType.CUSTOM;
        m_action = null;
        m_enabled = true;
        m_automationId = automationId;
        m_infoAction = null;
        m_accentTitle = false;
        m_iconAccentTinted = false;
        m_customLayoutResId = customLayoutResId;
        m_customViewBinder = binder;
    }

    public String getTitle() {
        return m_title;
    }

    public PageConfigType getType() {
        return m_type;
    }

    public Runnable getAction() {
        return m_action;
    }

    public Boolean getState() {
        return m_state;
    }

    public void setState(Boolean state) {
        m_state = state;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public String getAutomationId() {
        return m_automationId;
    }

    public Integer getIconResId() {
        return m_iconResId;
    }

    public void setIconRes(int iconResId) {
        m_iconResId = iconResId;
    }

    public boolean hasInfo() {
        return m_infoAction != null;
    }

    public Runnable getInfoAction() {
        return m_infoAction;
    }

    public int getCustomLayoutResId() {
        return m_customLayoutResId;
    }

    public ButtonsBinder getCustomViewBinder() {
        return m_customViewBinder;
    }

    public boolean isAccentTitle() {
        return m_accentTitle;
    }

    public boolean isIconAccentTinted() {
        return m_iconAccentTinted;
    }

    /**
     * An icon follows the title colour unless a tint attribute was given.
     */
    public boolean isIconTintedAsText() {
        // Example: after setColorAttr(a) this returns false; after setTextColorAttr(a) alone it
        // stays true.
        return m_iconTintAttr == null;
    }

    public Integer getIconTintAttr() {
        return m_iconTintAttr;
    }

    public void setIconColorAttr(int attr) {
        m_iconTintAttr = attr;
    }

    public Integer getTitleColorAttr() {
        return m_titleColorAttr;
    }

    public void setTextColorAttr(int attr) {
        m_titleColorAttr = attr;
    }

    /** The title and the icon take the colour of the theme attribute. */
    public void setColorAttr(int attr) {
        // Setting both attributes at once keeps the title and the icon in the same colour.
        setTextColorAttr(attr);
        setIconColorAttr(attr);
    }

    public int getGravity() {
        return m_gravity;
    }

    public void setGravity(int gravity) {
        m_gravity = gravity;
    }

    /**
     * The info text is shown as the row's subtitle.
     */
    public String getSubtitle() {
        // getSubtitle and getInfoField return the same field, so setInfoField changes both.
        return m_infoField;
    }

    public String getInfoField() {
        return m_infoField;
    }

    public void setInfoField(String infoField) {
        m_infoField = infoField;
    }

    /**
     * A row with work in progress (setProgress) is drawn activated.
     */
    public boolean isActivated() {
        // The activated look follows only the progress flag set through setProgress.
        return m_progress;
    }

    public void setProgress(boolean progress) {
        m_progress = progress;
    }

    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
    }

    public void setSeparatorLine(boolean separatorLine) {
        m_separatorLine = separatorLine;
    }

    public void setFullWidth(boolean fullWidth) {
        m_fullWidth = fullWidth;
    }

    public void setBold(boolean bold) {
        m_bold = bold;
    }

    public void setFirstInGroup(boolean firstInGroup) {
        m_firstInGroup = firstInGroup;
    }

    /**
     * Separators drawn as a visible or bold line keep a gap above; a full-width one that opens a
     * group sits flush with the row above.
     */
    public boolean hasTopMargin() {
        // Example: a full-width line that opens a group gets no top margin but does get a bottom
        // one; a bold separator gets both; a row marked only firstInGroup gets a bottom margin and
        // no top margin.
        return (m_separatorLine || m_bold) && !(m_fullWidth && m_firstInGroup);
    }

    public boolean hasBottomMargin() {
        // The bottom margin is given when any of the three flags is set, so opening a group adds
        // space below even without a line.
        return m_separatorLine || m_bold || m_firstInGroup;
    }

    @Override
    public String toString() {
        // The text shows the type, title, automation id and selectable flag, enough to tell rows
        // apart in logs.
        return "PageConfigContext[" + m_type + ", title=" + m_title + ", id=" + m_automationId + ", selectable=" + m_selectable + "]";
    }
}
