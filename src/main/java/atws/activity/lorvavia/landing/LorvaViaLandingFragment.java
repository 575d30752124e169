/*
 * Builds the landing screen with read-only, two-factor and migrate panels and forwards panel
 * clicks to a listener. The layout, and where panel text comes from, depend on AppType.impact().
 * The migrate panel shows only when AllowedFeatures.isAlwaysAllowed() is true, and the read-only
 * panel only when the READ_ONLY_KEY argument is true. Clicks pass through private handlers to the
 * listener set by setController, and do nothing while it is null.
 */
package atws.activity.lorvavia.landing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.NotificationIconIds;
import atws.shared.util.ThemeUtils;

import control.AllowedFeatures;
import control.AppType;

import resources.StringResources;

public class LorvaViaLandingFragment extends LorvaViaBaseFragment {
    /**
     * Written by createArguments and read in createContentView. Missing arguments or a missing key
     * read as false and hide the read-only panel.
     */
    private static final String READ_ONLY_KEY = "bypass2FactorUseRo";
    public LorvaViaLandingListener controller;

    public static Bundle createArguments(boolean isAbleToBypassTwoClick) {
        Bundle b = new Bundle();
        b.putBoolean(READ_ONLY_KEY, isAbleToBypassTwoClick);
        return b;
    }

    public interface LorvaViaLandingListener {
        void onReadOnly();
        void onTwoFactor();
        void onMigrate();
    }


    private void onReadOnlyClicked(View v) {
        // Reading the field once means the null check and the call use the same reference.
        LorvaViaLandingListener controller = this.controller;
        if (controller != null) {
            controller.onReadOnly();
        }
    }

    private void onTwoFactorClicked(View v) {
        LorvaViaLandingListener controller = this.controller;
        if (controller != null) {
            controller.onTwoFactor();
        }
    }

    private void onMigrateClicked(View v) {
        LorvaViaLandingListener controller = this.controller;
        if (controller != null) {
            controller.onMigrate();
        }
    }

    /**
     * Resolves the caption and details string resources, then delegates to bindPanel.
     */
    public static View bindPanelResources(View root, int panelResId, int iconResId, ColorStateList iconTint, int captionResId, int detailsResId) {
        return bindPanel(root, panelResId, iconResId, iconTint,
                StringResources.getString(captionResId),
                StringResources.getString(detailsResId));
    }

    /**
     * The panel must contain views with ids iconImageView, captionTextView and detailsTextView;
     * otherwise a lookup returns null and the next call on it throws. A null tint, as the
     * two-factor and migrate panels pass, applies no tint.
     */
    public static View bindPanel(View root, int panelResId, int iconResId, ColorStateList iconTint, CharSequence captionText, CharSequence detailsText) {
        View panel = root.findViewById(panelResId);
        ImageView icon = (ImageView) panel.findViewById(R.id.iconImageView);
        icon.setImageResource(iconResId);
        icon.setImageTintList(iconTint);
        ((TextView) panel.findViewById(R.id.captionTextView)).setText(captionText);
        ((TextView) panel.findViewById(R.id.detailsTextView)).setText(detailsText);
        return panel;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        View readOnlyPanel, twoFactorPanel, migratePanel;

        // The impact layout gets all panel icons and texts bound here. The other layout only has
        // its description and migrate texts filled, and its panels keep their inflated content.
        if ( AppType.impact() ) {
            v = inflater.inflate(R.layout.impact_lorvavia_landing_fragment, container, false);

            ((TextView) v.findViewById(R.id.titleTextView)).setText(StringResources.getStringWithPlaceholder(R.string.IMPACT_LORVAVIA_LANDING_TITLE, "${keyApp}"));
            ((TextView) v.findViewById(R.id.descriptionTextViews)).setText(StringResources.getStringWithPlaceholder(R.string.IMPACT_LORVAVIA_LANDING_DESCRIPTION, "${keyApp}"));


            // The accent color is resolved from the inflated view's theme and tints only the
            // read-only icon.
            int accentColor = BaseUIUtil.getThemeColorForView(v, R.attr.colorAccent);
            readOnlyPanel = bindPanelResources(v, R.id.readOnlyPanel, R.drawable.ic_lorvavia_read_only, ColorStateList.valueOf(accentColor), R.string.ENTER_READ_ONLY_,
                    R.string.IMPACT_LORVAVIA_LANDING_READ_ONLY_DESCRIPTION);
            twoFactorPanel = bindPanelResources(v, R.id.twoFactorPanel, NotificationIconIds.getAppIconId(), null, R.string.LORVAVIA_LANDING_TWO_FACTOR_TITLE,
                    R.string.IMPACT_LORVAVIA_LANDING_TWO_FACTOR_DESCRIPTION);

            if (!AllowedFeatures.isAlwaysAllowed()) {
                // The panel is still looked up when hidden, so the visibility check below can read
                // it.
                migratePanel = v.findViewById(R.id.migratePanel);
                migratePanel.setVisibility(View.GONE);
            } else {
                migratePanel = bindPanel(v, R.id.migratePanel, R.drawable.ic_lorvavia_migrate, null,
                        StringResources.getStringWithPlaceholder(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"),
                        StringResources.getString(R.string.IMPACT_LORVAVIA_LANDING_MIGRATE_DESCRIPTION));
            }

        } else {
            v = inflater.inflate(R.layout.lorvavia_landing_fragment, container, false);
            ((TextView)v.findViewById(R.id.descriptionTextViews)).setText(StringResources.getStringWithPlaceholder(R.string.LORVAVIA_LANDING_DESCRIPTION, "${keyApp}"));

            readOnlyPanel = v.findViewById(R.id.readOnlyPanel);
            twoFactorPanel = v.findViewById(R.id.twoFactorPanel);
            migratePanel = v.findViewById(R.id.migratePanel);

            if (!AllowedFeatures.isAlwaysAllowed()) {
                migratePanel.setVisibility(View.GONE);
            } else {
                ((TextView) migratePanel.findViewById(R.id.migrateTitleTextView)).setText(StringResources.getStringWithPlaceholder(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"));
                ((TextView) migratePanel.findViewById(R.id.migrateDescriptionTextView)).setText(StringResources.getStringWithPlaceholder(R.string.LORVAVIA_LANDING_MIGRATE_DESCRIPTION, "${keyApp}"));
            }
        }

        // getArguments is null when no arguments were set, for example when the fragment was made
        // without createArguments; that also hides read-only.
        if (getArguments() != null && getArguments().getBoolean(READ_ONLY_KEY)) {
            readOnlyPanel.setOnClickListener(this::onReadOnlyClicked);
        } else {
            readOnlyPanel.setVisibility(View.GONE);
        }

        // Two-factor is clickable whatever the flags.
        twoFactorPanel.setOnClickListener(this::onTwoFactorClicked);
        // Only a visible migrate panel gets a listener. Its visibility comes from the branches
        // above or from the layout's default.
        if (migratePanel.getVisibility() == View.VISIBLE) {
            migratePanel.setOnClickListener(this::onMigrateClicked);
        }

        return v;
    }


    public void setController(LorvaViaLandingListener controller) {
        this.controller = controller;
    }

    @Override
    public String loggerName() {
        return "LorvaViaLandingFragment";
    }

    @Override
    public int getThemeOverlay(Context context) {
        // The overlay is chosen by the context's dark-theme state.
        return ThemeUtils.isDarkTheme(context) ? R.style.ThemeOverlay_TWS_LorvaVia_Dark_Landing : R.style.ThemeOverlay_TWS_LorvaVia_Light_Landing;
    }
}
