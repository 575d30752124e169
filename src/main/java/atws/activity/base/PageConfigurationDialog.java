/*
 * Builds a cancelable dialog that lists a page's configuration items and actions, with one row per
 * visible item. The list is sized to the narrowest of four fixed widths that fits the widest row.
 * The constructor computes those widths, inflates the layout and calls refreshItems, which takes
 * the menu's items, may append report-problem, debug hot-key and feedback entries, and passes them
 * to populateItems. Visibility choices arrive through setItems as title/Boolean pairs kept in
 * visibilityByKey. Both setItems and onConfigDone rebuild the rows, and cancelling the dialog
 * calls the menu's onMenuShown.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseAlertDialog;
import atws.shared.log.Uploader;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import app.configmenu.PageConfigItemHolder;
import resources.StringResources;
import text.TextUtil;

import control.AppType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;
import utils.ConfigHolder;

/**
 * PageConfigurationDialog displays configuration values of the page as well as the page actions.
 */
public abstract class PageConfigurationDialog extends BaseAlertDialog implements ConfigMenuCallback {
    public final Activity activity;
    public ViewGroup container;
    public final ConfigMenuSupport pageConfigMenu;
    /**
     * Candidate container widths: the minimum container width plus 0, 56, 112 and 168 dp, all in
     * pixels.
     */
    public final int[] widthSteps = new int[4];
    /**
     * Maps an item title to a Boolean visibility; titles absent from the map are shown.
     */
    public final Map visibilityByKey = new HashMap();

    public PageConfigurationDialog(Activity activity, ConfigMenuSupport pageConfigMenu, int theme) {
        super(activity, theme);
        this.activity = activity;
        // initViews runs before pageConfigMenu and container are assigned, so an override sees
        // both as null.
        initViews();

        final int minWidth = StringResources.getDimension(R.dimen.page_config_container_minimum_width);
        final int widthStep = BaseUIUtil.dpToPx(56);
        for (int i = 0; i < widthSteps.length; i++) {
            widthSteps[i] = minWidth + (widthStep * i);
        }
        this.pageConfigMenu = pageConfigMenu;

        // The container must exist before refreshItems, because populateItems looks up the items
        // container inside it.
        container = (ViewGroup) getLayoutInflater().inflate(getLayoutResId(), null);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pageConfigMenu.onMenuShown();
            }
        });

        refreshItems();
        setView(container);
    }

    /**
     * Returns layout resource id
     */
    public abstract int getLayoutResId();

    /**
     * Returns container resource id
     */
    public abstract int getContainerId();

    public abstract void initViews();

    /**
     * @param containerView - container view
     * @param personalizationUiContexts   - Context to populate
     */
    public final void populateItems(ViewGroup containerView, List personalizationUiContexts) {
        final ViewGroup itemsContainer = (ViewGroup) containerView.findViewById(getContainerId());
        // Existing rows are removed first, so each refresh rebuilds the list rather than appending
        // to it.
        itemsContainer.removeAllViews();

        // With no items the container stays empty and its width is left as it was.
        if (CommonUtils2.isCollectionEmpty(personalizationUiContexts)) {
            return;
        }

        int textWidth = 0;
        boolean needAccountForContentWidth = true;
        int maxContentWidth = 0;
        final LayoutInflater layoutInflater = getLayoutInflater();
        final int pageConfigItemMaxWidth = BaseUIUtil.dpToPx(280);

        final int padding = StringResources.getDimension(R.dimen.page_config_dialog_background_stroke_width);
        int maxWidth = 0;
        for (Object personalizationUiContext : personalizationUiContexts) {
            PageConfigContext context = (PageConfigContext) personalizationUiContext;
            boolean visibleElement;
            // Items without a title are always shown; titled items are hidden only when their
            // title maps to false.
            if (TextUtil.isNotEmpty(context.getTitle())) {
                visibleElement = null == visibilityByKey.get(context.getTitle()) || (Boolean) visibilityByKey.get(context.getTitle());
            } else {
                visibleElement = true;
            }

            if (!visibleElement) {
                continue;
            }
            PageConfigItemHolder holder = new PageConfigItemHolder(context, layoutInflater, itemsContainer, pageConfigMenu, activity);
            View itemView = holder.getView();

            final TextView nameTextView = (TextView) itemView.findViewById(R.id.item_title);
            if (nameTextView != null) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(pageConfigItemMaxWidth, View.MeasureSpec.AT_MOST);
                // The row is measured at most 280 dp wide; a height spec of 0 means UNSPECIFIED
                // with size 0.
                itemView.measure(widthSpec, 0);
                int nameWidth = (int) nameTextView.getPaint().measureText(context.getTitle());
                int contentWidth = itemView.getMeasuredWidth() - (itemView.getPaddingStart() + itemView.getPaddingEnd());
                maxContentWidth = Math.max(contentWidth, maxContentWidth);
                // textWidth holds the largest sum of a row's measured width and its title's text
                // width. needAccountForContentWidth follows the row that set that maximum and is
                // true only when that row had no width left after padding.
                if ((itemView.getMeasuredWidth() + nameWidth) > textWidth) {
                    needAccountForContentWidth = !(contentWidth > 0);
                    textWidth = itemView.getMeasuredWidth() + nameWidth;
                }
            }
            if (PageConfigContext.PageConfigType.SEPARATOR == context.getType()) {
                // Separators become 1 dp lines across the full width, inset on both sides by the
                // stroke width, with optional nav_s top and bottom margins.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.dpToPx(1));
                params.setMargins(
                        padding,
                        context.hasTopMargin() ? StringResources.getDimension(R.dimen.nav_s) : 0,
                        padding,
                        context.hasBottomMargin() ? StringResources.getDimension(R.dimen.nav_s) : 0);
                itemsContainer.addView(itemView, params);
            } else {
                itemsContainer.addView(itemView);
            }
        }
        final int preferredWidth = textWidth + (needAccountForContentWidth ? maxContentWidth : 0);
        // Picks the first step strictly wider than preferredWidth, or the last step if none is.
        // With steps 400, 456, 512 and 568 px, a preferred width of 470 gives 512 and 600 gives
        // 568.
        for (int i = 0; i < widthSteps.length; i++) {
            maxWidth = widthSteps[i];
            if (maxWidth > preferredWidth) {
                break;
            }
        }

        ViewGroup.LayoutParams params = itemsContainer.getLayoutParams();
        params.width = maxWidth;
        itemsContainer.setLayoutParams(params);
    }

    public final void refreshItems() {
        // The list returned by getMenuItems is the one the additions below are made to.
        List list = pageConfigMenu.getMenuItems();
        // report problem item
        if (ConfigStorage.chartPreferencesHolder.isSnapshot()) {
            addReportProblemItem(activity, list);
        }
        // The debug hot-key entry needs an impact app, a debug configuration and snapshot mode
        // together.
        if (AppType.impact() &&
                ConfigHolder.instance().isDebug() && ConfigStorage.chartPreferencesHolder.isSnapshot()) {
            Runnable registerAction = this::registerPrivateHotKeys;
            PageConfigContext contextHotKeyItem = new PageConfigContext(StringResources.getString(R.string.INVOKE_DEBUG_KEY),
                    PageConfigContext.PageConfigType.ACTION,
                    registerAction,
                    null, "InvokeDebugHotKey");

            list.add(contextHotKeyItem);
        }
        // Feedback is offered only outside impact apps, and only when the activity implements
        // RequestCodeHost and reports rsync on.
        if (!AppType.impact() && activity instanceof RequestCodeHost) {
            boolean rsyncOn = ((RequestCodeHost) activity).isRsyncOn();
            if (rsyncOn) {
                addFeedbackItem(list);
            }
        }

        populateItems(container, list);
    }

    public static void addFeedbackItem(List menuItems) {
        // At most one FEEDBACK item is added; an existing one stops the method.
        for (Object menuItem : menuItems) {
            PageConfigContext context = (PageConfigContext) menuItem;
            if (context.getType() == PageConfigContext.PageConfigType.FEEDBACK) {
                return;
            }
        }

        PageConfigContext tmp = new PageConfigContext(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null);
        menuItems.add(tmp);

    }

    public static void addReportProblemItem(final Activity activity, List menuItems) {
        for (Object menuItem : menuItems) {
            PageConfigContext context = (PageConfigContext) menuItem;
            if (CommonUtils2.equalsIgnoreCase(context.getTitle(), StringResources.getString(R.string.REPORT_PROBLEM))) {
                return;
            }
        }
        // Runs when the item is tapped and starts a user log report from the given activity.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Uploader.startReport(activity, true, Uploader.LogType.USER);
            }
        };

        PageConfigContext reportProblem = new PageConfigContext(StringResources.getString(R.string.REPORT_PROBLEM),
                PageConfigContext.PageConfigType.ACTION,
                runnable,
                null, "UploadDiagnostics");

        menuItems.add(reportProblem);
    }

    @Override
    public void onConfigDone() {
        refreshItems();
    }

    @Override
    public void setItems(List values) {
        Pair v;
        // Each value must be a Pair of a String title and a Boolean. Pairs with empty titles are
        // logged and ignored, a later pair for the same title overrides an earlier one, and the
        // rows are rebuilt once at the end.
        for (Object value : values) {
            v = (Pair) value;
            String key = (String) v.first;
            boolean visible = (Boolean) v.second;
            if (TextUtil.isNotEmpty(key)) {
                visibilityByKey.put(key, visible);
            } else {
                CommonUtils2.logError("PageConfigurationDialog: property 'title' is mandatory .");
            }
        }
        refreshItems();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Any exception from touch dispatch is logged with the showing state and the event,
            // and the event is reported as not consumed.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("error in PageConfigurationDialog.dispatchTouchEvent() Showing="
                    + isShowing() + e + "; ev=" + ev, e);
            return false;
        }
    }

    /**
     * Register hot keys in private profile
     */
    public final void registerPrivateHotKeys() {
        // The flag is static, so after one failure no dialog prompts again.
        if (!BaseUIUtil.privateHotKeysDisabled) {
            try {
                DebugMenuActions.promptDebugHotkey(activity);
            } catch (Exception e) {
                // Skip further attempts after an access failure
                BaseUIUtil.privateHotKeysDisabled = true;
                CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }
    }
}
