/*
 * Builds and drives the notification settings screen: a global push switch with a title and status
 * line, then one row per FYI configuration, each with its own switch and range seek bars for its
 * properties. restore clears the container, rebuilds the rows from the configuration data and
 * restores the scroll position afterwards. applyRowData pushes section and property values into
 * the views, and save scrapes them back, so restore must run first. A seek bar move passes from
 * RangeSeekBarHolder through the row, which switches itself on, to the adapter, which marks the
 * data changed and labels the overlay.
 */
package atws.shared.fyi;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIPropertyBounds;
import app.fyi.config.FYIPropertyType;
import app.gcm.GcmRegistrationService;
import localization.Localizer;
import app.nav.AppFacade;
import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.sso.SsoAuthenticator;
import app.logging.StringUtils;

import control.AllowedFeatures;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import atws.shared.fyi.TradePushSettingsLogic.FyiConfigurationData;
import atws.shared.fyi.TradePushSettingsLogic.FyiPropertyData;
import atws.shared.fyi.TradePushSettingsLogic.FyiSectionData;
import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.RangeSeekBar;
import atws.shared.ui.component.RangeSeekBarFloat;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;
import atws.shared.util.ScrollPosition;

import feature.fyi.lib.model.FyiConfigType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ssoserver.SsoAction;

import utils.CommonUtils2;
import utils.NumberUtils;

//common part of Mobile FYI and Trade Notification UIs
public class FyiSettingsAdapter {

    /**
     * Used for view lookups, result launcher registration, the activity and scroll requests; rows
     * also receive it as their disclaimer listener.
     */
    public final FyiHost host;
    /**
     * Wraps the settings root so save and restore can store and reapply the scroll viewport
     * through a Bundle.
     */
    public final ScrollPosition stateHelper;
    public final TextView titleView;
    public final TextView statusView;
    public final SwitchCompat toggle;
    public final FyiSettingsOverlay overlay;
    /**
     * Type codes whose rows may be enabled only while the global push switch is enabled; checked
     * in BaseFyiSettingAdapter.applyDataToView.
     */
    public final List m_tpCodes = java.util.Arrays.asList(new String[] {"TP"});

    // extra settings view
    public final View settingsLink;
    /**
     * Its result callback calls refreshAvailability, so the switch and status follow whatever the
     * user changed in the system notification settings.
     */
    public final ActivityResultLauncher resultLauncher;

    /**
     * Filled in configuration-list order by restore and cleared at its start; applyRowData, save
     * and the code lookups walk it.
     */
    public final List<BaseFyiSettingAdapter> rows = new ArrayList<>();
    public final View container;
    /**
     * Last configuration handed to restore; null before that or when restore got null, so
     * saveToggleState checks it.
     */
    public FyiConfigurationData data;

    public interface SeekBarCallback {
        /**
         * value is the formatted number of the thumb being moved, or null when no thumb value is
         * available.
         */
        void onRangeChanged(RangeSeekBar seekBar, String value);
    }

    public FyiSettingsAdapter(FyiHost host, int barResId) {
        // A panel id of 0 skips the optional panel stub.
        this(host, barResId, 0);
    }

    /**
     * Class is used to share common part of Mobile FYI UI and Trade Notification UI.
     *
     * @param host         the host activity / fragment of this adapter.
     * @param barResId     the layout for the bar layout area.
     * @param panelResId   the layout for the panel behind bar layout area.
     */
    public FyiSettingsAdapter(FyiHost host, int barResId, int panelResId) {
        this.host = host;
        View rootView = host.requireViewById(ViewIds.settings_root);
        stateHelper = new ScrollPosition(rootView);

        // optional panelResId, that stays underneath of global bar area
        if (panelResId != 0) {
            // The stub is replaced by the inflated layout, so it can only be inflated once per
            // constructed view tree.
            ViewStub optionalBar = (ViewStub) host.requireViewById(ViewIds.optional_panel_stub);
            optionalBar.setLayoutResource(panelResId);
            optionalBar.inflate();
        }

        ViewStub commandLine = (ViewStub) host.requireViewById(ViewIds.bar_stub);
        commandLine.setLayoutResource(barResId);
        commandLine.inflate();

        container = host.requireViewById(ViewIds.notifications_row);
        // Android's View.requireViewById throws if the id is absent, so a layout without these ids
        // fails here rather than later.
        titleView = rootView.requireViewById(ViewIds.notifications_title);
        statusView = rootView.requireViewById(ViewIds.notifications_status);
        toggle = (SwitchCompat) host.requireViewById(ViewIds.notifications_toggle);
        overlay = (FyiSettingsOverlay) host.requireViewById(ViewIds.settings_overlay);
        // findViewById is used because the link is optional; bindSettingsLink does nothing when it
        // is null.
        settingsLink = host.findViewById(ViewIds.settings_link);
        resultLauncher = host.registerResultLauncher((ActivityResultCallback<ActivityResult>) this::onSettingsResult);
    }

    /**
     * Waits 500 ms before pulsing so the highlight is seen after the scroll has settled.
     */
    private void pulseViewLater(final View view) {
        view.postDelayed(
                () -> pulseView(view),
                500L
        );
    }

    private static void pulseView(View view) {
        // Pressing and releasing at once makes a pressed-state drawable flash without a real
        // click.
        view.setPressed(true);
        view.setPressed(false);
    }

    public final long m_durationMs = 500L;

    /**
     * Bind settings data to the view.
     *
     * @param fyiConfigurationData data to be shown.
     * @param state                position state to be restored. If null then default position
     */
    public void restore(FyiConfigurationData fyiConfigurationData, Bundle state) {
        CommonUtils2.logDebug("FyiSettingsAdapter.restore() data=" + fyiConfigurationData);
        data = fyiConfigurationData;
        // 1. prepare container for settings
        ViewGroup llFyi = (ViewGroup) host.requireViewById(ViewIds.fyi_container);
        // Views and row adapters are cleared together so a repeated restore does not leave rows
        // that point at removed views.
        llFyi.removeAllViews();
        rows.clear();

        bindSettingsLink();

        // Done before the rows are built so the global switch's enabled state is current when
        // applyRowData later reads it for trade notification rows.
        refreshAvailability();

        if (fyiConfigurationData != null) {
            // One callback shared by every row, bound to this data instance so any seek bar change
            // marks this configuration changed.
            SeekBarCallback seekBarCallback = (seek, value) -> onRangeChanged(fyiConfigurationData, seek, value);
            for (final FYIConfiguration fyiConfig : fyiConfigurationData.getList()) {
                CommonUtils2.logDebug(" next fyiConfig: " + describeConfig(fyiConfig));
                // Logging only; the loop does not change any state.
                for (Map.Entry<FYIPropertyType, FYIPropertyBounds> next : fyiConfig.getProperties().entrySet()) {
                    FYIPropertyType key = next.getKey();
                    FYIPropertyBounds value = next.getValue();
                    CommonUtils2.logDebug("  key: " + describePropertyType(key) + ";  value=" + describeBounds(value));
                }
                // Each row reads its title, on state, enabled flag and property ranges from this
                // section, looked up by the type code.
                FyiSectionData section = fyiConfigurationData.getSection(fyiConfig.getType().getCode());
                // CN builds skip sections that fail the title check
                if (!AllowedFeatures.isCnBuild() || StringUtils.isEmpty(section.getTitle())) {
                    rows.add(createRow(fyiConfig, fyiConfigurationData, section, llFyi, seekBarCallback, host));
                }
            }
        }

        // scroll to previous location if any
        llFyi.post(() -> restoreState(state));
    }

    public BaseFyiSettingAdapter createRow(FYIConfiguration fyiConfig, FyiConfigurationData fyiConfigurationData, FyiSectionData section, ViewGroup llFyi, SeekBarCallback seekBarCallback, FyiHost host) {
        // The row gets the adapter's own host field as its disclaimer listener, not the host
        // parameter.
        return new BaseFyiSettingAdapter(fyiConfig, fyiConfigurationData, section, llFyi, seekBarCallback, this.host);
    }

    /**
     * Applies the current data to all rows.
     */
    public void applyRowData() {
        for (BaseFyiSettingAdapter next : rows) {
            next.applyDataToView();
        }
    }

    /**
     * Save UI changes back to the data and remember current window scrolling position.
     *
     * @param state         the state Bundle to save intermediate data into.
     */
    public void save(Bundle state) {
        // Rows are scraped before the viewport is saved; the controller's dispose passes a null
        // state only to push the view values into the data.
        for (BaseFyiSettingAdapter next : rows) {
            next.scrapeDataFromView();
        }
        stateHelper.saveViewportToBundle(state);
    }

    private void restoreState(Bundle state) {
        stateHelper.restoreViewport(state);
    }

    /**
     * Scrolls to the row of the FYI type requested by the host and highlights it.
     */
    public void scrollToPendingRow() {
        // The host name doubles as the FYI type code of the row to reveal; null or empty means no
        // pending row.
        String fyiTypeCode = host.getHostName();
        if (StringUtils.isNotEmpty(fyiTypeCode)) {
            rows
                    .stream()
                    // filter that list by fyi-type-code
                    .filter(row -> rowHasCode(fyiTypeCode, row))
                    // take first one if any
                    .findFirst()
                    // if stream is empty - then nothing matches notification filter
                    .ifPresent(this::scrollToRow);
        }
    }

    private void scrollToRow(BaseFyiSettingAdapter row) {
        View requiredView = row.rootView;
        // Posted so the row's position is read after layout rather than from an unmeasured view.
        requiredView.post(() -> scrollToView(requiredView));
    }

    private void scrollToView(View view) {
        int[] xysL2 = new int[2];
        // Only the on-screen y coordinate is passed on; the host scrolls for it and then the row
        // is pulsed.
        view.getLocationOnScreen(xysL2);
        int height = xysL2[1];
        host.runForRequest(height, () -> pulseViewLater(view));
    }

    private void setRowChecked(boolean isChecked, BaseFyiSettingAdapter row) {
        row.setChecked2(isChecked);
    }

    /**
     * Only the first row with the code changes, and setChecked2 also marks the data changed; with
     * no match nothing happens.
     */
    public void setRowChecked(String fyiTypeCode, boolean isChecked) {
        rows
                .stream()
                // filter that list by fyi-type-code
                .filter(row -> rowMatchesCode(fyiTypeCode, row))
                // take first one if any
                .findFirst()
                // if stream is empty - then nothing matches notification filter
                .ifPresent(row -> setRowChecked(isChecked, row));
    }

    private static boolean rowMatchesCode(String fyiTypeCode, BaseFyiSettingAdapter row) {
        return StringUtils.areEqual(row.config.getType().getCode(), fyiTypeCode);
    }

    private static boolean rowHasCode(String fyiTypeCode, BaseFyiSettingAdapter row) {
        return StringUtils.areEqual(row.config.getType().getCode(), fyiTypeCode);
    }


    public final void bindSettingsLink() {
        if (settingsLink != null) {
            // Re-bound on every restore; the listener is stateless, so repeating it is harmless.
            settingsLink.setOnClickListener(FyiSettingsAdapter::openSettings);
        }
    }

    private static void openSettings(View view) {
        // Starts the alert settings activity class supplied by AppFacade, using the clicked view's
        // context.
        Context c = view.getContext();
        c.startActivity(
                new Intent(
                        c,
                        AppFacade
                                .getAlertIntents()
                                .getActivityClass()
                )
        );
    }

    public void refreshAvailability() {
        // Reads the current push availability from GcmRegistrationService and applies it.
        applyAvailability(GcmRegistrationService.getAvailability());
    }

    /**
     * Worked cases: service available with permission enables the switch, checked from the stored
     * push flag (unchecked when no settings exist) and hides title and status; available without
     * permission disables and unchecks it and shows "disabled in settings"; unavailable shows the
     * availability reason instead.
     */
    public void applyAvailability(GcmAvailability availability) {
        Activity activity = host.getActivity7();
        if (activity == null) {
            // Permission checks need an activity, so a host without one fails fast here.
            throw new IllegalStateException("Activity is required");
        }
        boolean notificationEnabled = availability.available() &&
                PermissionsManager.hasNotificationsPermission(activity);
        boolean isEnabled = notificationEnabled;

        if (isEnabled) {
            PersistentSettings pers = UserPersistentStorage.getSettings();
            toggle.setChecked(pers != null && pers.isPushEnabled());
        } else {
            toggle.setChecked(false);
        }

        toggle.setEnabled(isEnabled);
        // Listeners are reassigned on each call; assigning the same instances again changes
        // nothing.
        toggle.setOnClickListener(toggleClickListener);
        container.setOnClickListener(rowClickListener);
        BaseUIUtil.setVisibleOrGone(titleView, !isEnabled);
        BaseUIUtil.setVisibleOrGone(statusView, !notificationEnabled);

        statusView.setText(
                availability.available()
                        ? Localizer.getString(StringIds.notifications_disabled_in_settings)
                        : availability.reason()
        );
    }

    /**
     * Tapping the whole row flips an enabled switch and saves it; when disabled it only opens
     * system settings if the notification permission is missing, otherwise the tap does nothing.
     */
    public final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (toggle.isEnabled()) {
                toggle.setChecked(!toggle.isChecked());
                saveToggleState();
            } else {
                Context context = host.getActivity7();
                if (context == null) {
                    throw new IllegalStateException("Activity is required");
                }
                // without the permission open the system notification settings of the app
                if (!PermissionsManager.hasNotificationsPermission(context)) {
                    Intent intent = new Intent();
                    // Settings.ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE, opening
                    // this app's notification page; the result returns through resultLauncher.
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                    resultLauncher.launch(intent);
                }
            }
        }
    };

    /**
     * A click on the switch has already flipped its checked state, so only saving remains.
     */
    public final View.OnClickListener toggleClickListener = this::onToggleClicked;

    private void onToggleClicked(View v) {
        saveToggleState();
    }

    private void onSettingsResult(ActivityResult result) {
        refreshAvailability();
    }

    public final void saveToggleState() {
        // The stored flag is written only when user settings exist; the data is marked only after
        // restore supplied it.
        PersistentSettings pers = UserPersistentStorage.getSettings();
        if (pers != null) {
            pers.setPushEnabled(toggle.isChecked());
        }
        if (data != null) {
            data.markPushChanged();
        }
    }

    private void onRangeChanged(FyiConfigurationData fyiConfigurationData, RangeSeekBar seekBar, String value) {
        // Marks the whole configuration changed and shows the moved value on the overlay.
        fyiConfigurationData.markChanged();
        overlay.setLabel(seekBar, value);
    }

    /**
     * Inner class, because applyDataToView reads the adapter's global switch and m_tpCodes.
     */
    public class BaseFyiSettingAdapter {
        public final FyiDisclaimerFragment.DisclaimerListener host;
        public final SwitchCompat toggle;
        public final FYIConfiguration config;
        public final FyiSectionData section;
        public final FyiConfigurationData data;
        public final List<BaseFyiPropertyAdapter> propertyAdapters = new ArrayList<>();
        public final TextView summaryView;
        public final View rootView;

        public BaseFyiSettingAdapter(FYIConfiguration config,
                                     FyiConfigurationData data,
                                     FyiSectionData section,
                                     ViewGroup llFyi,
                                     SeekBarCallback seekBarCallback,
                                     FyiDisclaimerFragment.DisclaimerListener host) {
            this.config = config;
            this.section = section;
            this.data = data;
            this.host = host;
            Context context = llFyi.getContext();
            // Inflated without a parent, so the layout root's own layout params are ignored and
            // the container's defaults apply.
            View view = LayoutInflater.from(context).inflate(getLayoutRes(), null);
            llFyi.addView(view);

            rootView = view.requireViewById(ViewIds.row_root);
            // Rows whose section is not enabled get no root click handler at all.
            if (section.isEnabled()) {
                rootView.setOnClickListener(this::onRootClicked);
            }
            toggle = view.requireViewById(ViewIds.row_toggle);
            // The switch takes clicks only for sections without a title; titled sections act
            // through the root click, which starts SSO.
            toggle.setOnClickListener(!StringUtils.isNotEmpty(section.getTitle()) ? this::onDisclaimerClicked : null);
            toggle.setClickable(!StringUtils.isNotEmpty(section.getTitle()));

            FyiConfigType fyiType = config.getType();
            TextView bigLabel = view.requireViewById(ViewIds.row_title);
            bigLabel.setText(fyiType.getName());
            TextView smallLabel = view.requireViewById(ViewIds.row_description);
            smallLabel.setText(fyiType.getDescription());

            ViewGroup llLookBack = view.requireViewById(ViewIds.fyi_container);
            llLookBack.removeAllViews();

            // Wraps the shared callback so any seek bar move first switches this row on.
            SeekBarCallback seekBarWrapper = (seek, value) -> {
                onRangeSelected(seekBarCallback, seek, value);
            };

            summaryView = view.requireViewById(ViewIds.row_summary);
            // show sections for supported fyi properties
            for (FYIPropertyType propertyType : config.getProperties().keySet()) {
                FyiPropertyData propertyData = section.getProperty(propertyType.getCode());
                // skip properties without a range
                if (hasRange(propertyData)) {
                    propertyAdapters.add(new BaseFyiPropertyAdapter(propertyType, propertyData, llLookBack, seekBarWrapper));
                }
            }
        }

        public static boolean hasRange(FyiPropertyData propertyData) {
            // Example: bounds 0 and 0 give false, bounds 0 and 100 give true.
            return propertyData != null && propertyData.getLowerBound() != propertyData.getUpperBound();
        }

        public int getLayoutRes() {
            return LayoutIds.fyi_setting_row;
        }

        public void applyDataToView() {
            boolean isOn = section.isOn();
            boolean canDisable = section.isEnabled();
            boolean isEnabled = canDisable;
            // Example: a "TP" section that is enabled still shows disabled while the global push
            // switch is disabled.
            if (m_tpCodes.contains(config.getType().getCode())) {
                // trade notification rows are enabled only while push notifications are enabled
                isEnabled = canDisable && FyiSettingsAdapter.this.toggle.isEnabled();
            }
            CommonUtils2.logDebug("BaseFyiSettingAdapter.applyDataToView("+ config.getType().getName() +") isOn=" + isOn + ", canDisable=" + canDisable);
            // A section that cannot be disabled always shows checked; otherwise the switch follows
            // isOn.
            toggle.setChecked(!canDisable || isOn);
            toggle.setEnabled(isEnabled);
            rootView.setEnabled(isEnabled);

            // The summary line is shown only for the trade push section.
            BaseUIUtil.setVisibleOrGone(summaryView, section.isTradePushSection());
            for (BaseFyiPropertyAdapter next : propertyAdapters) {
                next.applyDataToView();
            }
        }

        public final void applyUserToggle(boolean isOn) {
            // Always marks the data changed; with isOn false (a root click) the switch is flipped
            // here, while with isOn true the switch's own click has already flipped it.
            data.markChanged();
            if (!isOn) {
                toggle.setChecked(!toggle.isChecked());
            }
        }

        private void onRootClicked(View view) {
            handleClick(view.getContext(), false);
        }

        private void onDisclaimerClicked(View view) {
            handleClick(view.getContext(), true);
        }

        private void onRangeSelected(SeekBarCallback seekBar, RangeSeekBar seek, String value) {
            // Sets both the view and the section on, so the row is on whether or not it is scraped
            // later.
            toggle.setChecked(true);
            section.setOn(true);
            seekBar.onRangeChanged(seek, value);
        }

        /**
         * Three cases: a titled section opens an SSO login built from the title, a "TP" row goes
         * through the disclaimer check, and any other row toggles directly.
         */
        public final void handleClick(Context context, boolean isOn) {
            if (StringUtils.isNotEmpty(section.getTitle())) {
                String smartRouting = section.getTitle();
                SsoAction action = parseLoginRequest(smartRouting);
                SsoAuthenticator.openSsoByType(context, action);
            } else if (StringUtils.areEqual(config.getType().getCode(), "TP")) {
                showDisclaimer(context, isOn);

            } else {
                applyUserToggle(isOn);
            }
        }

        /**
         * Shows the disclaimer when the click is switching on: from the switch after it became
         * checked, or from the row while it is still unchecked; any other click toggles directly.
         */
        public final void showDisclaimer(Context context, boolean isOn) {
            // show disclaimers
            if (isOn && toggle.isChecked() ||
                    !isOn && !toggle.isChecked()) {
                FyiDisclaimerFragment
                        .showWithListener((FragmentActivity) context, null, host);
            } else {
                applyUserToggle(isOn);
            }
        }

        public void scrapeDataFromView() {
            // The switch state is the source of truth for the section's on flag when saving.
            boolean isOn = toggle.isChecked();
            CommonUtils2.logDebug("BaseFyiSettingAdapter.scrapeDataFromView("+ config.getType().getName() +") isOn=" + isOn);
            section.setOn(isOn);

            for (BaseFyiPropertyAdapter next : propertyAdapters) {
                next.scrapeDataFromView();
            }
        }

        public void setChecked2(boolean isChecked) {
            // Marks the data changed so a programmatic check is treated like a user change.
            data.markChanged();
            toggle.setChecked(isChecked);
        }
    }

    /**
     * Static, since it needs nothing from the adapter; its absolute bounds are fixed at
     * construction from the property's lower and upper bounds.
     */
    static public class BaseFyiPropertyAdapter {
        public final RangeSeekBarHolder holder;
        public final FyiPropertyData data;
        public final FYIPropertyType type;
        public final float absoluteMin;
        public final float absoluteMax;

        public BaseFyiPropertyAdapter(FYIPropertyType type, FyiPropertyData pair, ViewGroup llFyi, SeekBarCallback seekBarCallback) {
            this.type = type;
            this.data = pair;
            Context context = llFyi.getContext();
            View view = LayoutInflater.from(context).inflate(LayoutIds.fyi_property_row, null);
            llFyi.addView(view);

            float min = pair.getLowerBound();
            float max = pair.getUpperBound();
            float step = pair.getStep();
            int fractionDigits = pair.getScale();

            float activeMin = pair.getMin();
            float activeMax = pair.getMax();
            CommonUtils2.logDebug(" BaseFyiPropertyAdapter<" + type.getCode() + "> min=" + min + "; max=" + max + "; step=" + step + "; fractionDigits=" + fractionDigits);
            CommonUtils2.logDebug("     activeMin=" + activeMin + "; activeMax=" + activeMax);

            absoluteMin = min;
            absoluteMax = max;
            this.holder = new RangeSeekBarHolder(view, seekBarCallback);

            // Sets the seek bar range and step and fixes the formatter's fraction digits before
            // the first labels are drawn.
            holder.configureRange(absoluteMin, absoluteMax, step, fractionDigits);
            holder.updateLabels();
            
            String title = type.getName();
            TextView titleView = view.findViewById(ViewIds.property_title);
            titleView.setText(title);
        }

        public void applyDataToView() {
            float activeMin = data.getMin();
            float activeMax = data.getMax();

            float min = data.getLowerBound();
            float max = data.getUpperBound();
            float step = data.getStep();
            int fractionDigits = data.getScale();

            CommonUtils2.logDebug(" BaseFyiPropertyAdapter.applyDataToView(" + type.getCode() + " min=" + min + "; max=" + max + "; step=" + step + "; fractionDigits=" + fractionDigits);
            CommonUtils2.logDebug("     activeMin=" + activeMin + "; activeMax=" + activeMax);

            // clamp the active values into the allowed range
            if (activeMin < absoluteMin) {
                CommonUtils2.logError("   activeMin fixed from " + activeMin + " to " + absoluteMin);
                activeMin = absoluteMin;
            }

            if (activeMax > absoluteMax) {
                CommonUtils2.logError("  activeMax fixed from " + activeMax + " to " + absoluteMax);
                activeMax = absoluteMax;
            }

            holder.setSelectedMin(activeMin);
            holder.setSelectedMax(activeMax);
            holder.updateLabels();
        }

        public void scrapeDataFromView() {
            // Writes the selected thumb values back to the property data unchanged.
            float from = holder.getSelectedMin();
            float to = holder.getSelectedMax();

            CommonUtils2.logDebug(" BaseFyiPropertyAdapter.scrapeDataFromView(" + type.getCode() + ") from=" + from + "; to=" + to);
            data.setMin(from);
            data.setMax(to);
        }
    }

    public static class RangeSeekBarHolder {
        public final int activeColor;
        public final int inactiveColor;
        public final RangeSeekBarFloat seekBar;
        public final TextView minLabel;
        public final TextView maxLabel;
        /**
         * Uses NumberUtils.LOCALE; fraction digits are set later by configureRange.
         */
        public final NumberFormat formatter = NumberFormat.getInstance(NumberUtils.LOCALE);

        public RangeSeekBarHolder(View view,
                           SeekBarCallback seekBarCallback) {
            seekBar = view.findViewById(ViewIds.range_seek_bar);
            minLabel = view.findViewById(ViewIds.min_label);
            maxLabel = view.findViewById(ViewIds.max_label);
            // Both colours are resolved against the max label's context.
            activeColor = BaseUIUtil.resolveColor(maxLabel, ColorIds.active_label);
            inactiveColor = BaseUIUtil.resolveColor(maxLabel, ColorIds.inactive_label);

            // Notifies while dragging, so labels and the overlay update during the drag, not only
            // on release.
            seekBar.setNotifyWhileDragging(true);
            class SeekChangeListener implements RangeSeekBar.OnRangeSeekBarChangeListener {

                SeekChangeListener() {}

                @Override
                public void onValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
                    handleValuesChanged(bar, (Float) minValue, (Float) maxValue);
                }

                /**
                 * Refreshes both labels, highlights the label of the thumb being moved, or resets
                 * both when none is, then reports the moved thumb's formatted value.
                 */
                public void handleValuesChanged(final RangeSeekBar bar, Float minValue, Float maxValue) {
                    updateLabels();
                    Boolean thumb = bar.getSelectedThumb();
                    boolean rtl = bar.isRtl();
                    if (thumb != null) {
                        // The thumb flag is mirrored in right-to-left layouts. Example: a true
                        // flag in left-to-right selects the min label; the same flag in
                        // right-to-left selects the max label.
                        boolean isMin = (thumb && !rtl) || (!thumb && rtl);
                        (isMin ? minLabel : maxLabel).setTextColor(activeColor);
                    } else {
                        resetLabel(minLabel);
                        resetLabel(maxLabel);
                    }
                    Float selected = (Float) bar.getSelectedThumbValue();
                    String value = formatNumber(selected);
                    seekBarCallback.onRangeChanged(bar, value);
                }

                private void resetLabel(TextView label) {
                    label.setBackgroundDrawable(null);
                    label.setTextColor(inactiveColor);
                }
            }
            SeekChangeListener listener = new SeekChangeListener();
            seekBar.setOnRangeSeekBarChangeListener(listener);
        }

        public void updateLabels() {
            Float min = (Float) seekBar.getSelectedMinValue();
            minLabel.setText(formatNumber(min));
            Float max = (Float) seekBar.getSelectedMaxValue();
            maxLabel.setText(formatNumber(max));
        }

        public String formatNumber(Float minValue) {
            // A null value yields null text instead of a formatting exception.
            return minValue == null ? null : formatter.format(minValue);
        }

        public float getSelectedMin() {
            // The seek bar must hold Float values, or this cast throws.
            return ((Float) seekBar.getSelectedMinValue()).floatValue();
        }

        public float getSelectedMax() {
            return (((Float) seekBar.getSelectedMaxValue())).floatValue();
        }

        public void setSelectedMin(float min) {
            seekBar.setSelectedMinValue(min);
        }

        public void setSelectedMax(float max) {
            seekBar.setSelectedMaxValue(max);
        }

        public void configureRange(float min, float max, float step, int fractionDigits) {
            seekBar.initValues(min, max, step);
            // Equal minimum and maximum digits give a fixed scale. Example: scale 2 formats 1.5 as
            // 1.50, with the locale's separator.
            formatter.setMinimumFractionDigits(fractionDigits);
            formatter.setMaximumFractionDigits(fractionDigits);
        }
    }

    /**
     * Logging helpers; only build descriptive strings.
     */
    public static String describeConfig(FYIConfiguration fyiConfig) {
        return "FYIConfiguration[enabled=" + fyiConfig.isEnabled() + ", type=" + describeType(fyiConfig.getType()) + "]";
    }

    public static String describeBounds(FYIPropertyBounds value) {
        return "FYIPropertyBounds[encode=" + value.getEncoded() + "]";
    }

    public static String describePropertyType(FYIPropertyType m) {
        return "FYIPropertyType[name=" + m.getName() + ", code=" + m.getCode() + "]";
    }

    public static String describeType(FyiConfigType k) {
        return "FYIType[name=" + k.getName() + ", code=" + k.getCode() + "]";
    }

    /**
     * Splits at the first '|' into a label and a service id list. Example: "Label|a,b" gives label
     * "Label" with serviceID1=a, serviceID2=b; a source without '|' gives null params.
     */
    public static SsoAction parseLoginRequest(String source) {
        String[] parts = source.split("\\|", 2);
        String label = parts[0];

        Map params = buildServiceParams(parts);
        return new SsoAction(label, "AM.LOGIN", true, params);
    }

    public static Map buildServiceParams(String[] parts) {
        // With limit 2, later '|' stay in the id part; "Label|" yields one empty id, so serviceID1
        // is "".
        String[] ids = parts.length > 1 ? parts[1].split(",") : null;
        Map result = null;
        if (ids != null && ids.length > 0) {
            result = new HashMap();
            // Keys are numbered from 1 in list order.
            int count = 1;
            for (String next : ids) {
                result.put("serviceID" + (count++), next);
            }
        }
        return result;
    }
}
