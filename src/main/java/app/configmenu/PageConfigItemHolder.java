/*
 * Builds and wires the view for one entry of the page configuration menu from a PageConfigContext.
 * The constructor inflates a layout chosen by the entry type, regular or bottom-sheet. A CUSTOM
 * entry is handed to its own binder. Any other entry gets its standard child views looked up and
 * its title, subtitle, checkbox or switch, info button and icon configured. Click listeners go
 * through onCheckableClick, applyCheckedState and openFeedback, which store the new state in the
 * context, run its action and dismiss the menu via configMenu.onMenuShown(). syncCheckedState can
 * be called later to push the context's current state back into the widgets.
 */
package app.configmenu;

import app.logging.StringUtils;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.PageConfigContext.PageConfigType;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Item holder for Page Configuration Menu
 */
public class PageConfigItemHolder {
    /**
     * Root of the inflated item layout; every other view field is looked up inside it.
     */
    public final View rootView;
    /**
     * These child view fields stay null for CUSTOM entries, because the constructor returns before
     * looking them up.
     */
    public View itemContainer;
    public TextView titleView;
    public TextView subtitleView;
    public CheckBox checkBox;
    public SwitchCompat switchView;
    public View newBadge;
    public View infoView;
    public ImageView iconView;
    /**
     * Source of the item's title, state, actions and styling; applyCheckedState writes the new
     * checked state back into it.
     */
    public PageConfigContext pageConfigContext;
    /**
     * Menu controller; its onMenuShown() is what dismisses the popup after item actions.
     */
    public final ConfigMenuSupport configMenu;
    public TextView automationIdView;

    /**
     * Builds the regular, non bottom-sheet layout for the item.
     */
    public PageConfigItemHolder(final PageConfigContext pageConfigContext_, LayoutInflater inflater, ViewGroup parent, ConfigMenuSupport configMenu_, final Activity anActivity) {
        this(pageConfigContext_, inflater, parent, configMenu_, anActivity, false);
    }

    public PageConfigItemHolder(final PageConfigContext pageConfigContext_, LayoutInflater inflater, ViewGroup parent, ConfigMenuSupport configMenu_, final Activity anActivity, boolean isInBottomSheet) {
        pageConfigContext = pageConfigContext_;
        configMenu = configMenu_;
        boolean enabled = pageConfigContext.isEnabled();
        final PageConfigType type = pageConfigContext.getType();
        // The entry type supplies the layout resource, so each type needs both a regular and a
        // bottom-sheet layout.
        rootView = inflater.inflate(isInBottomSheet ? type.bottomSheetLayoutResId() : type.layoutResId(), parent, false);
        // Disabled items stay visible but are drawn at 40% opacity.
        rootView.setAlpha(enabled ? 1F : 0.4F);
        if (type == PageConfigType.CUSTOM) {
            ViewStub stub = rootView.findViewById(R.id.page_config_stub);
            int layoutRes = pageConfigContext.getCustomLayoutResId();

            /*
             * Inflate the custom layout into a dummy container first so that its
             * layout params can be copied to the ViewStub before inflating it.
             */
            ViewGroup dummyContainer = new FrameLayout(stub.getContext());
            inflater.inflate(layoutRes, dummyContainer);
            // Inflating into dummyContainer attaches the custom layout's root as its first child,
            // so getChildAt(0) yields that root and its params.
            stub.setLayoutParams(dummyContainer.getChildAt(0).getLayoutParams());
            stub.setLayoutResource(layoutRes);
            View view = stub.inflate();

            // Custom entries get their buttons wired by their own binder and skip all standard
            // setup below, including the automation id lookup.
            pageConfigContext.getCustomViewBinder().bindButtons(view, configMenu);
            return;
        }

        // Only sets activated when true; a freshly inflated view starts out not activated.
        if (pageConfigContext.isActivated()) {
            rootView.setActivated(true);
        }

        itemContainer = rootView.findViewById(R.id.item_container);
        titleView = rootView.findViewById(R.id.item_title);
        subtitleView = rootView.findViewById(R.id.item_subtitle);
        checkBox = rootView.findViewById(R.id.item_check_box);
        switchView = rootView.findViewById(R.id.item_switch);
        newBadge = rootView.findViewById(R.id.new_badge);
        infoView = rootView.findViewById(R.id.item_info);
        iconView = rootView.findViewById(R.id.item_icon);

        // Separator and feedback rows skip title, toggle, info and icon setup; feedback rows get
        // their own click handling further down.
        if (type != PageConfigType.SEPARATOR && type != PageConfigType.FEEDBACK) {
            BaseUIUtil.setVisibleOrGone(checkBox, type.isCheckbox());
            BaseUIUtil.setVisibleOrGone(switchView, type.isSwitch());
            BaseUIUtil.setVisibleOrGone(newBadge, type.showNewBadge());

            BaseUIUtil.setContentDescriptionByMode(titleView, pageConfigContext.getTitle(), pageConfigContext.getAutomationId());
            titleView.setText(pageConfigContext.getTitle());

            // An explicit title colour attribute wins; otherwise isAccentTitle chooses between the
            // accent colour and the primary text colour.
            Integer textColorId = pageConfigContext.getTitleColorAttr();

            if (textColorId != null) {
                titleView.setTextColor(BaseUIUtil.getThemeColorForView(titleView, textColorId));
            } else {
                titleView.setTextColor(BaseUIUtil.getThemeColorForView(titleView, pageConfigContext.isAccentTitle() ? R.attr.colorAccent : android.R.attr.textColorPrimary));
            }

            titleView.setGravity(pageConfigContext.getGravity());

            // The subtitle is hidden when empty, but its text and gravity are still applied.
            BaseUIUtil.setVisibleOrGone(subtitleView, !StringUtils.isEmpty(pageConfigContext.getSubtitle()));
            subtitleView.setText(pageConfigContext.getSubtitle());
            subtitleView.setGravity(pageConfigContext.getGravity());

            if (type.isAction()) {
                // Disabled action items get no click listener, so taps on them do nothing.
                if (enabled) {
                    itemContainer.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            pageConfigContext.getAction().run();
                            if (type.shouldDismiss()) {
                                configMenu.onMenuShown(); //Dismiss popup
                            }
                        }
                    });
                }
            } else if (type.isCheckbox() || type.isSwitch()) {
                // Initialises the toggles from the context before any click can change them.
                syncCheckedState();

                if (enabled) {
                    itemContainer.setOnClickListener(v -> onCheckableClick(type, v));
                }
            }

            // The info button is made visible only when the context has info; otherwise it keeps
            // its inflated visibility.
            if (pageConfigContext.hasInfo()) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        pageConfigContext.getInfoAction().run();
                    }
                });
            }

            // Every interactive view mirrors the enabled flag so its drawn state and click
            // handling match the alpha set earlier.
            rootView.setEnabled(enabled);
            itemContainer.setEnabled(enabled);
            titleView.setEnabled(enabled);
            checkBox.setEnabled(enabled);
            switchView.setEnabled(enabled);

            if (pageConfigContext.getIconResId() != null) {
                iconView.setVisibility(View.VISIBLE);
                // newDrawable().mutate() gives this item its own drawable copy, so tinting it does
                // not tint other users of the same resource.
                Drawable drawable = AppCompatResources.getDrawable(parent.getContext(), pageConfigContext.getIconResId()).getConstantState().newDrawable().mutate();
                // Tint priority is accent, then the title's current colour, then an explicit tint
                // attribute; with none of these the icon keeps its own colours.
                if (pageConfigContext.isIconAccentTinted()) {
                    DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColorForView(titleView, R.attr.colorAccent));
                } else if (pageConfigContext.isIconTintedAsText()) {
                    // Relies on the title colour resolved above, so this must run after
                    // setTextColor.
                    DrawableCompat.setTint(drawable, titleView.getCurrentTextColor());
                } else if (pageConfigContext.getIconTintAttr() != null) {
                    DrawableCompat.setTint(drawable, BaseUIUtil.getThemeColorForView(titleView, pageConfigContext.getIconTintAttr()));
                }
                iconView.setImageDrawable(drawable);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        if (type == PageConfigType.FEEDBACK) {
            LayoutTransition transition = new LayoutTransition();
            // Animates size changes inside the feedback row without animating its parent views;
            // the cast requires the feedback layout's root to be a LinearLayout.
            transition.setAnimateParentHierarchy(false);
            ((LinearLayout) rootView).setLayoutTransition(transition);

            rootView.setOnClickListener(view -> onFeedbackClick(anActivity, view));
        }

        // Non-custom items show their automation id when the layout has the automationId view; a
        // missing view only logs a warning.
        automationIdView = rootView.findViewById(R.id.automationId);
        if (automationIdView != null) {
            automationIdView.setText(pageConfigContext.getAutomationId());
        } else {
            CommonUtils2.logWarning("Trying to create PageConfigMenuDataHolder in " + pageConfigContext_.getTitle() + " with no id!");
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * Copies the context's state into both the checkbox and the switch, whichever is visible; it
     * returns early for non-toggle types, and a null state only logs an error and leaves the
     * widgets unchanged.
     */
    public final void syncCheckedState() {
        if (!pageConfigContext.getType().isCheckbox()
                && !pageConfigContext.getType().isSwitch()) return;

        if (pageConfigContext.getState() != null) {
            Boolean isChecked = pageConfigContext.getState();
            checkBox.setChecked(isChecked);
            switchView.setChecked(isChecked);

        } else {
            CommonUtils2.logError("Page config CheckBox failed to be initialized by initial state");
        }
    }

    /**
     * Inverts whichever widget matches the type, e.g. a checked switch leads to
     * applyCheckedState(false, false, shouldDismiss).
     */
    public final void onCheckableClick(PageConfigType type, View v) {
        boolean isCheckbox = type.isCheckbox();
        applyCheckedState(!(isCheckbox ? checkBox : switchView).isChecked(), isCheckbox, type.shouldDismiss());
    }

    /**
     * Click handler for feedback rows; delegates to openFeedback.
     */
    public final void onFeedbackClick(Activity activity, View view) {
        openFeedback(activity);
    }

    /**
     * The activity must be a BaseActivity, otherwise the cast throws ClassCastException; the menu
     * is dismissed before feedback opens.
     */
    public final void openFeedback(Activity activity) {
        BaseActivity baseActivity = (BaseActivity) activity;
        configMenu.onMenuShown(); //Dismiss popup
        baseActivity.getFeedbackController().openFeedback(baseActivity.getFeedbackContext());
    }

    /**
     * Updates the visible widget, then saves the state and runs the action only when the value
     * differs from the stored state or none is stored. For example, stored true and isChecked
     * false sets false and runs the action. Stored false and isChecked false changes nothing, so
     * the action does not fire twice. Dismissal happens either way when requested.
     */
    public final void applyCheckedState(Boolean isChecked, boolean isCheckbox, boolean dismissMenu) {
        if (isCheckbox) {
            checkBox.setChecked(isChecked);
        } else {
            switchView.setChecked(isChecked);
        }

        PageConfigContext pageConfigCtx = pageConfigContext;
        Boolean chk = pageConfigCtx.getState();
        if (chk == null
                || chk.booleanValue() != isChecked.booleanValue()) {
            pageConfigCtx.setState(isChecked);
            Runnable run = pageConfigCtx.getAction();
            if (run != null) {
                run.run();
            }
        }
        if (dismissMenu) {
            configMenu.onMenuShown(); //Dismiss popup
        }
    }

    /**
     * Debug label such as [SEPARATOR: title=Foo].
     */
    @Override public String toString() {
        return "[" + pageConfigContext.getType().name() + ": title=" + pageConfigContext.getTitle() + "]";
    }
}
