package atws.shared.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;

import java.util.Optional;

import atws.activity.main.HeaderNotificationMgr;
import atws.app.R;
import atws.shared.fyi.TwsNotificationButton;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.BaseUIUtil;

import control.AppType;

/**
 * The screen's title bar: navigation icon, title (or a custom header view), tool items added by the
 * screens, and the search, privacy mode, notification, feedback and options menu buttons. Hosts show
 * or hide those buttons; the toolbar only owns their views.
 * <p>
 * It is an androidx Toolbar: the navigation icon is the Toolbar's navigation button (so the Toolbar
 * calls on the icon act on it), and everything else sits in one row laid out as the Toolbar's
 * custom view after it.
 * <p>
 * Layout XML may give a search mode with the plain attribute {@code searchDefault="MINI"}.
 */
public class TwsToolbar extends Toolbar {

    /**
     * Icon of the navigation button.
     */
    public enum NavDefaultDrawable {
        NONE, HAMBURGER, HAMBURGER_ACC, ACCOUNT, BACK, CLOSE
    }

    /**
     * How the toolbar offers search: NONE only through the search button, MINI also through a
     * click on the title while the search button shows.
     */
    public enum SearchDefault {
        NONE, MINI
    }

    /**
     * Hears which navigation icon the toolbar shows.
     */
    public interface NavDrawableListener {
        void onNavDrawableSelected(NavDefaultDrawable drawable);
    }

    private static final int ITEM_SIZE_DP = 48;
    private static final int ITEM_PADDING_DP = 12;

    private final ImageButton m_navigationView;
    private final LinearLayout m_row;
    private final NavIconDrawable m_navIcon;
    private final LinearLayout m_startItems;
    private final FrameLayout m_titleContainer;
    private final LinearLayout m_endItems;
    private final ImageView m_searchView;
    private final CheckableImageView m_privacyModeToggleView;
    private final TwsNotificationButton m_notificationView;
    private final ImageView m_feedbackView;
    private final ImageView m_optionsMenuView;
    private final int m_defaultTitleColor;
    private final int m_defaultIconColor;
    private final SearchDefault m_searchDefault;

    private View m_titleView;
    private NavDefaultDrawable m_navType;
    private NavDefaultDrawable m_navTypeBeforeSelection;
    private NavDrawableListener m_navDrawableListener;
    private boolean m_accountSelector;
    private int m_toolbarHeight;

    public TwsToolbar(Context context) {
        this(context, null);
    }

    public TwsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentInsetsAbsolute(0, 0);
        setContentInsetStartWithNavigation(0);

        String searchDefault = attrs != null ? attrs.getAttributeValue(null, "searchDefault") : null;
        m_searchDefault = "MINI".equalsIgnoreCase(searchDefault) ? SearchDefault.MINI : SearchDefault.NONE;

        m_defaultTitleColor = themeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
        m_defaultIconColor = themeColor(context, android.R.attr.textColorSecondary, Color.DKGRAY);
        m_toolbarHeight = themeDimension(context, android.R.attr.actionBarSize, dp(56));

        int itemSize = getItemSize();
        m_navIcon = new NavIconDrawable(dp(24), dp(2));
        m_navIcon.setColor(m_defaultIconColor);
        setNavigationIcon(m_navIcon);
        m_navigationView = findNavigationButton();
        // the navigation button, which the code screen (AuthLogic) looks up by this id
        m_navigationView.setId(R.id.navigationIcon);
        setMinimumHeight(m_toolbarHeight);

        m_row = new LinearLayout(context);
        m_row.setOrientation(LinearLayout.HORIZONTAL);
        m_row.setGravity(Gravity.CENTER_VERTICAL);
        addView(m_row, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));

        m_startItems = new LinearLayout(context);
        m_startItems.setGravity(Gravity.CENTER_VERTICAL);
        m_row.addView(m_startItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        m_titleContainer = new FrameLayout(context);
        m_row.addView(m_titleContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // the title fits its room, shrunk where the tools leave it less (FragmentHostActivity.applyToolbarStyle sets its largest size)
        TextView title = new AdjustableTextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(m_defaultTitleColor);
        title.setSingleLine(true);
        title.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        title.setId(R.id.title);
        setTitleView(title);

        m_endItems = new LinearLayout(context);
        m_endItems.setGravity(Gravity.CENTER_VERTICAL);
        m_row.addView(m_endItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        m_searchView = createButton(context, itemSize);
        m_searchView.setImageResource(R.drawable.ic_impact_search);
        m_row.addView(m_searchView);

        m_privacyModeToggleView = new CheckableImageView(context, null);
        m_privacyModeToggleView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        m_privacyModeToggleView.setImageResource(R.drawable.design_password_eye);
        m_privacyModeToggleView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        m_privacyModeToggleView.setVisibility(GONE);
        m_row.addView(m_privacyModeToggleView);

        m_notificationView = new TwsNotificationButton(context);
        m_notificationView.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
        m_row.addView(m_notificationView);

        m_feedbackView = createButton(context, itemSize);
        m_feedbackView.setImageResource(R.drawable.ic_feedback);
        m_row.addView(m_feedbackView);

        m_optionsMenuView = createButton(context, itemSize);
        m_optionsMenuView.setImageResource(R.drawable.ic_settings);
        // The options menu is the toolbar's vertical ellipsis, which screens look up by this id.
        m_optionsMenuView.setId(R.id.vertical_ellipsis_icon_id);
        m_optionsMenuView.setOnClickListener(v -> HeaderNotificationMgr.handleClick(BaseUIUtil.findActivity(context), HeaderNotificationMgr.ClickSource.PageMenu));
        m_row.addView(m_optionsMenuView);

        setIconTintColors(m_defaultIconColor);
        setNavigationType(defaultNavDrawable());
    }

    /**
     * The navigation icon of a root screen: the account icon in the Impact app, the menu otherwise.
     */
    public static NavDefaultDrawable defaultNavDrawable() {
        return AppType.impact() ? NavDefaultDrawable.ACCOUNT : NavDefaultDrawable.HAMBURGER;
    }

    private ImageView createButton(Context context, int size) {
        ImageView button = new ImageView(context);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = getItemPadding();
        button.setPadding(padding, padding, padding, padding);
        button.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return button;
    }

    /**
     * The button the Toolbar made for the navigation icon set in the constructor.
     */
    private ImageButton findNavigationButton() {
        ImageButton any = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ImageButton) {
                if (((ImageButton) child).getDrawable() == m_navIcon) {
                    return (ImageButton) child;
                }
                any = any == null ? (ImageButton) child : any;
            }
        }
        if (any == null) {
            throw new IllegalStateException("Toolbar made no navigation button");
        }
        return any;
    }

    /**
     * The views that a header layout puts in the toolbar go to the tool items beside the title, at
     * their layout_gravity (the start when they name none, as the Toolbar itself places them).
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = indexOfChild(m_row) + 1; i < getChildCount(); ) {
            View child = getChildAt(i);
            Toolbar.LayoutParams inflated = (Toolbar.LayoutParams) child.getLayoutParams();
            int gravity = inflated.gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(inflated);
            params.gravity = Gravity.CENTER_VERTICAL;
            removeViewAt(i);
            itemsFor(gravity == 0 ? Gravity.START : gravity).addView(child, params);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    private static int themeDimension(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getDimensionPixelSize(0, fallback);
        } finally {
            a.recycle();
        }
    }

    // ---- navigation

    public View getNavigationView() {
        return m_navigationView;
    }

    public Optional<View> getNavigationViewOptional() {
        return m_navigationView.getVisibility() == VISIBLE ? Optional.of(m_navigationView) : Optional.empty();
    }

    public void setNavigationType(NavDefaultDrawable type) {
        m_navType = type;
        m_navIcon.setType(type);
        m_navigationView.setVisibility(type == NavDefaultDrawable.NONE ? GONE : VISIBLE);
        if (m_navDrawableListener != null) {
            m_navDrawableListener.onNavDrawableSelected(type);
        }
    }

    public NavDefaultDrawable getNavigationType() {
        return m_navType;
    }

    /**
     * The icon this toolbar shows at a root screen: the menu with the account badge when there
     * are several accounts to choose from.
     */
    public NavDefaultDrawable getNavDrawableDefault() {
        return m_accountSelector && !AppType.impact() ? NavDefaultDrawable.HAMBURGER_ACC : defaultNavDrawable();
    }

    public void setNavDrawableListener(NavDrawableListener listener) {
        m_navDrawableListener = listener;
    }

    public void setNavigationVisible(boolean visible) {
        m_navigationView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Switches the menu icon to its account form when there are several accounts, and back.
     */
    public void showAccountSelector(boolean show) {
        boolean wasDefault = m_navType == getNavDrawableDefault();
        m_accountSelector = show;
        if (wasDefault) {
            setNavigationType(getNavDrawableDefault());
        }
    }

    /**
     * In selection mode the navigation button closes the selection; leaving it restores the icon.
     */
    public void setSelectionMode(boolean selected) {
        if (selected) {
            if (m_navTypeBeforeSelection == null) {
                m_navTypeBeforeSelection = m_navType;
                setNavigationType(NavDefaultDrawable.CLOSE);
            }
        } else if (m_navTypeBeforeSelection != null) {
            NavDefaultDrawable restore = m_navTypeBeforeSelection;
            m_navTypeBeforeSelection = null;
            setNavigationType(restore);
        }
    }

    /**
     * Draws attention to the navigation button with a highlight circle behind it.
     */
    public void applyHighlightStyle() {
        m_navigationView.setBackgroundResource(R.drawable.highlight_circle);
    }

    // ---- title

    private void setTitleView(View view) {
        m_titleContainer.removeAllViews();
        m_titleView = view;
        m_titleContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
    }

    public View getTitleView() {
        return m_titleView;
    }

    public Optional<View> getTitleViewOptional() {
        return Optional.ofNullable(m_titleView);
    }

    /**
     * Replaces the title by the given header view; a TextView header takes the title text. A
     * header that is itself a toolbar (the window_title layouts) leaves this toolbar its own title.
     */
    public void setHeaderView(View headerView) {
        if (!(headerView instanceof TwsToolbar)) {
            setTitleView(headerView);
        }
    }

    public void setCustomTitleView(View titleView) {
        setTitleView(titleView);
    }

    public void setTitleText(String title) {
        if (m_titleView instanceof TextView) {
            ((TextView) m_titleView).setText(title);
        }
    }

    public String getTitleText() {
        return m_titleView instanceof TextView ? String.valueOf(((TextView) m_titleView).getText()) : null;
    }

    public void setTitleColor(int color) {
        if (m_titleView instanceof TextView) {
            ((TextView) m_titleView).setTextColor(color);
        }
    }

    // ---- buttons

    public View getSearchView() {
        return m_searchView;
    }

    public SearchDefault getSearchDefault() {
        return m_searchDefault;
    }

    public CheckableImageView getPrivacyModeToggleView() {
        return m_privacyModeToggleView;
    }

    public View getNotificationView() {
        return m_notificationView;
    }

    public View getFeedbackView() {
        return m_feedbackView;
    }

    public View getOptionsMenuView() {
        return m_optionsMenuView;
    }

    /**
     * Redraws the navigation icon and the notification button from their current state.
     */
    public void updateIcons() {
        m_navIcon.invalidateSelf();
        m_notificationView.refreshDrawable();
    }

    public void setIconTintColors(int color) {
        setNavigationTintColor(color);
        setNotificationTintColor(color);
        setFeedbackTintColor(color);
        setOptionMenuTintColor(color);
        tint(m_searchView, color);
        tint(m_privacyModeToggleView, color);
    }

    public void setNavigationTintColor(int color) {
        m_navIcon.setColor(color);
    }

    public void setNotificationTintColor(int color) {
        m_notificationView.setTint(color);
    }

    public void setFeedbackTintColor(int color) {
        tint(m_feedbackView, color);
    }

    public void setOptionMenuTintColor(int color) {
        tint(m_optionsMenuView, color);
    }

    private static void tint(ImageView view, int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }

    /**
     * Inverted: white title and icons, for a toolbar drawn on a strong background color.
     */
    public void setInverted(boolean inverted) {
        setTitleColor(inverted ? Color.WHITE : m_defaultTitleColor);
        setIconTintColors(inverted ? Color.WHITE : m_defaultIconColor);
    }

    // ---- size

    public int getToolbarHeight() {
        return m_toolbarHeight;
    }

    public void setToolbarHeight(int height) {
        m_toolbarHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }
        setMinimumHeight(height);
    }

    public int getItemSize() {
        return dp(ITEM_SIZE_DP);
    }

    public int getItemPadding() {
        return dp(ITEM_PADDING_DP);
    }

    // ---- tool items

    /**
     * Adds a tool item of the given size at the start (Gravity.START) or the end of the toolbar.
     */
    public void addToolbarItem(View item, int width, int height, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_VERTICAL;
        itemsFor(gravity).addView(item, params);
    }

    public void addItem(View item, int width, int height, int marginLeft, int marginTop, int marginRight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, marginTop, marginRight, 0);
        m_endItems.addView(item, params);
    }

    public void removeToolbarItem(View item) {
        m_startItems.removeView(item);
        m_endItems.removeView(item);
    }

    public void clearItems() {
        m_startItems.removeAllViews();
        m_endItems.removeAllViews();
    }

    /**
     * Reloads a tool item: an item with the same tag is replaced by the new one.
     */
    public void loadItem(View item, int visibleResourceId, int goneResourceId, int invisibleResourceId, int placeToPut, int imageResourceIdentifier) {
        Object tag = item.getTag();
        if (tag != null) {
            removeItemsWithTag(m_startItems, tag);
            removeItemsWithTag(m_endItems, tag);
        }
        createItem(item, visibleResourceId, goneResourceId, invisibleResourceId, placeToPut, imageResourceIdentifier);
    }

    /**
     * Adds a tool item: its children with the given ids are shown, removed or hidden, the image is
     * set on the item (or its first image child) and the item goes to the start or the end.
     */
    public void createItem(View item, int visibleResourceId, int goneResourceId, int invisibleResourceId, int placeToPut, int imageResourceIdentifier) {
        setChildVisibility(item, visibleResourceId, VISIBLE);
        setChildVisibility(item, goneResourceId, GONE);
        setChildVisibility(item, invisibleResourceId, INVISIBLE);
        if (imageResourceIdentifier != 0) {
            ImageView image = findImage(item);
            if (image != null) {
                image.setImageResource(imageResourceIdentifier);
            }
        }
        ViewGroup.LayoutParams itemParams = item.getLayoutParams();
        LinearLayout.LayoutParams params = itemParams != null ? new LinearLayout.LayoutParams(itemParams) : new LinearLayout.LayoutParams(getItemSize(), getItemSize());
        params.gravity = Gravity.CENTER_VERTICAL;
        itemsFor(placeToPut).addView(item, params);
    }

    private LinearLayout itemsFor(int gravity) {
        return (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START || gravity == Gravity.LEFT ? m_startItems : m_endItems;
    }

    private static void setChildVisibility(View item, int id, int visibility) {
        if (id != 0) {
            View child = item.findViewById(id);
            if (child != null) {
                child.setVisibility(visibility);
            }
        }
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView image = findImage(group.getChildAt(i));
                if (image != null) {
                    return image;
                }
            }
        }
        return null;
    }

    private static void removeItemsWithTag(ViewGroup items, Object tag) {
        for (int i = items.getChildCount() - 1; i >= 0; i--) {
            if (tag.equals(items.getChildAt(i).getTag())) {
                items.removeViewAt(i);
            }
        }
    }

    /**
     * The navigation icons, drawn as strokes: three bars (with a round account badge for
     * HAMBURGER_ACC), a person, a back arrow (mirrored right to left) and a cross.
     */
    private static final class NavIconDrawable extends BaseDrawable {
        private final int m_size;
        private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path m_path = new Path();
        private NavDefaultDrawable m_type = NavDefaultDrawable.NONE;

        NavIconDrawable(int size, int strokeWidth) {
            m_size = size;
            m_paint.setStrokeWidth(strokeWidth);
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            setAutoMirrored(true);
        }

        void setType(NavDefaultDrawable type) {
            m_type = type;
            invalidateSelf();
        }

        void setColor(int color) {
            m_paint.setColor(color);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return m_size;
        }

        @Override
        public int getIntrinsicHeight() {
            return m_size;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();
            float l = b.left + w * 0.15f;
            float r = b.right - w * 0.15f;
            float t = b.top + h * 0.2f;
            float btm = b.bottom - h * 0.2f;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            boolean mirror = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if (mirror) {
                canvas.save();
                canvas.scale(-1, 1, cx, cy);
            }
            m_paint.setStyle(Paint.Style.STROKE);
            switch (m_type) {
                case HAMBURGER:
                case HAMBURGER_ACC:
                    canvas.drawLine(l, t, r, t, m_paint);
                    canvas.drawLine(l, cy, r, cy, m_paint);
                    canvas.drawLine(l, btm, r, btm, m_paint);
                    if (m_type == NavDefaultDrawable.HAMBURGER_ACC) {
                        m_paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(r, t, w * 0.12f, m_paint);
                    }
                    break;
                case ACCOUNT:
                    canvas.drawCircle(cx, b.top + h * 0.35f, h * 0.17f, m_paint);
                    m_path.reset();
                    m_path.moveTo(l, btm);
                    m_path.quadTo(cx, b.top + h * 0.45f, r, btm);
                    canvas.drawPath(m_path, m_paint);
                    break;
                case BACK:
                    canvas.drawLine(l, cy, r, cy, m_paint);
                    canvas.drawLine(l, cy, cx, t, m_paint);
                    canvas.drawLine(l, cy, cx, btm, m_paint);
                    break;
                case CLOSE:
                    canvas.drawLine(l, t, r, btm, m_paint);
                    canvas.drawLine(r, t, l, btm, m_paint);
                    break;
                case NONE:
                default:
                    break;
            }
            if (mirror) {
                canvas.restore();
            }
        }
    }
}
