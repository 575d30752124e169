/*
 * A bottom-sheet dialog that edits how a chart is requested: series mode, bar size or period, and
 * several overlay toggles, plus a time-zone sheet shown in fullscreen mode. The constructor builds
 * the controls from the record's StudyConfig and hides rows that the config or the allowed
 * features do not support. It then calls refreshState to copy the chart owner's current request
 * into the controls, and only after that attaches listeners. Each later user change ends in
 * refreshChartRequest, which turns the controls into a ChartData and restarts the owner's
 * subscription. The fullscreen switch and onClose flip the owner's fullscreen flag, and
 * updateSheetState swaps the settings container for the time-zone sheet. The nested SettingsItem
 * and ChartPeriod classes map bar-size and period tags to localized labels through static
 * registries.
 */
package atws.shared.chart;

import app.studies.ChartData;
import app.studies.SeriesMode;
import studies.StudyConfig;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.ChartTimeZoneType;
import atws.shared.persistent.ChartPreferencesHolder;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import atws.shared.ui.ChartTimeZoneViewHolder;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.ToggleButtonGroup;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import history.TimePeriods;
import history.TimeSeriesPan;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import app.logging.StringUtils;
import utils.CommonUtils2;
import utils.OrderUiUtils;
import utils.StringVector;
import utils.TwsLocalBroadcastObserver;

/**
 * Chart settings dialog
 */
public class ChartSettingsDialog extends BottomSheetDialog implements ChartTimeZoneViewHolder.ChartTimeZoneListener {

    /**
     * Lower bound in pixels for the collapsed sheet; applySheetSize never sets a smaller peek
     * height.
     */
    private final static int minPeekHeight = StringResources.getDimension(DimenRes.chart_settings_min_peek_height);
    /**
     * Upper bound on the sheet width, so on wide displays the sheet is narrower than the screen.
     */
    private final static int maxSheetWidth = StringResources.getDimension(DimenRes.chart_settings_max_width);

    private final ChartPanel chartHost;
    private final Record record;
    private final ActivityChartHelper chartHelper;
    /**
     * True only when chart studies are allowed and the default source price supports studies. It
     * gates the time-zone check row, its panel, its listener and the creation of timeZonePanel.
     */
    private final boolean timeZoneEnabled;
    private final View rootView;
    /**
     * Controls the time-zone sheet that is visible only in fullscreen mode; this dialog receives
     * its selection and close events.
     */
    private final ChartTimeZoneViewHolder sheetController;
    private final ViewGroup settingsContainer;
    private final TextView timeZoneText;
    private final ImageView timeZoneIcon;
    private final ToggleButtonGroup modeSelector;
    private final ItemAdapter barSizeAdapter;
    private final ItemAdapter periodAdapter;
    private final View sourceRow;
    private final CompoundButton sourceCheck;
    private final CompoundButton studiesCheck;
    private final CompoundButton volumeCheck;
    private final View extraRow;
    private final CompoundButton extraCheck;
    private final CompoundButton timeZoneCheck;
    private final View alertRow;
    private final CompoundButton alertCheck;
    /**
     * Assigned only in addTimeZonePanel, so it stays null whenever timeZoneEnabled is false.
     */
    private StudiesPanelController timeZonePanel;
    /**
     * Current series mode. refreshState seeds it from the subscription request, and it is then
     * changed by the mode toggles or by list selections. It may be null before a request exists.
     */
    private SeriesMode mode;

    private final ToggleButtonGroup.ToggleHost modeListener = new ToggleButtonGroup.ToggleHost() {
        @Override
        public void onSelected(Object val) {
            handleSelected((SeriesMode) val);
        }

        @Override
        public Context getContext() {
            return ChartSettingsDialog.this.getContext();
        }

        // Picks a period when the new mode has no bar size. The candidate is the selected period,
        // else the period TimePeriods.getNextPeriod gives for the selected bar size, else null. In
        // a bar-size mode, a selected period survives only if the series supports it.
        private void handleSelected(SeriesMode val) {
            mode = val;
            final String timeSeriesId = record.getTimeSeriesId();
            String defaultPeriod = null;
            final String savedPeriod = (String) periodAdapter.getSelectedItem();
            final StudyConfig studyConfig = record.getStudyConfig();

            // Non-bar-size modes always end with a period selected and the bar size cleared,
            // because the request carries one or the other.
            if (!SeriesMode.usesBarSize(mode)) {
                String savedBarSize = (String) barSizeAdapter.getSelectedItem();
                final String barSizeToStart = (savedPeriod != null) ?
                        savedPeriod : (savedBarSize != null) ? TimePeriods.getNextPeriod(savedBarSize) : savedBarSize;
                StringVector periods = studyConfig.getPeriods(timeSeriesId);

                // A missing or unsupported candidate falls back to the first listed period. For
                // example, candidate "1d" with periods ["1w","1m"] gives "1w", while candidate
                // "1w" is kept.
                defaultPeriod = (barSizeToStart != null && periods.contains(barSizeToStart)) ?
                        barSizeToStart : periods.getString(0);

                periodAdapter.setSelectedItem(defaultPeriod);
                barSizeAdapter.setSelectedItem(null);
            } else if (savedPeriod != null) {
                // A bar-size mode keeps the selected period if the series supports it; otherwise
                // the config's default period replaces it.
                if (!studyConfig.isPeriodSupported(timeSeriesId, savedPeriod)) {
                    defaultPeriod = studyConfig.getDefaultPeriod(timeSeriesId);
                    periodAdapter.setSelectedItem(defaultPeriod); // enable default period
                }
            }
            // The toggle group is re-checked to match mode before resubscribing, so the UI and the
            // request agree.
            applyModeToSelector();
            refreshChartRequest();
        }
    };

    /**
     * One listener serves every checkbox and tells them apart by identity. Volume and studies only
     * change display preferences and the view. The other toggles change what createRequest builds,
     * so they restart the subscription.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton aView, boolean isChecked) {
            // Volume stores the preference, tells the owner activity that the chart was detached
            // if it is a ChartActivityHost, and calls chartHost.onChartHidden. No new request is
            // sent.
            if (aView == volumeCheck) {
                ChartPreferencesHolder.instance.setVolumeShown(isChecked);
                Activity owner = getOwnerActivity();
                if (owner instanceof ChartSubscription.ChartActivityHost) {
                    ((ChartSubscription.ChartActivityHost) owner).onChartDetached();
                }
                chartHost.onChartHidden();
            } else if (aView == studiesCheck) {
                // Studies visibility is applied to the existing chart owner and view and redrawn
                // with invalidate, without resubscribing.
                ChartPreferencesHolder.instance.setStudiesShown(isChecked);
                ChartSubscription chartOwner = chartHost.getChartOwnerView();
                if (chartOwner != null) {
                    chartOwner.setShowJaltaVio(isChecked);
                }
                chartHost.getChartViewInstance().invalidate();
            } else {
                if (aView == sourceCheck) {
                    ChartPreferencesHolder.instance.setSourceShown(isChecked);
                } else if (aView == extraCheck) {
                    ChartPreferencesHolder.instance.setExtraShown(isChecked);
                } else if (aView == alertCheck) {
                    ChartPreferencesHolder.instance.setAlertsShown(isChecked);
                } else if (aView == timeZoneCheck) {
                    // The panel is prepared before the stored time-zone preference flips and
                    // notified after it, bracketing the change.
                    timeZonePanel.prepareUpdate();
                    ChartPreferencesHolder.instance.setTimeZoneShown(isChecked);
                    timeZonePanel.onToggleChanged();
                }
                // Source, extra, alert and time-zone toggles are all read by createRequest, so a
                // new subscription follows.
                refreshChartRequest();
            }
        }
    };

    /**
     * Re-syncs the controls with the chart's current request every time the owner activity
     * resumes.
     */
    private final DefaultLifecycleObserver resumeObserver = new DefaultLifecycleObserver() {
        @Override
        public void onResume(LifecycleOwner owner) {
            refreshState();
        }
    };

    /**
     * owner is later cast to FragmentActivity, so it must be one. fullMode is passed unchanged to
     * the mode ToggleButtonGroup.
     */
    public ChartSettingsDialog(Activity owner, ChartPanel settingsHost, Record newRecord, ActivityChartHelper inChartHelper, boolean fullMode) {
        super(owner);

        setOwnerActivity(owner);
        chartHost = settingsHost;
        record = newRecord;
        chartHelper = inChartHelper;
        final String timeSeriesId = record.getTimeSeriesId();
        final StudyConfig studyConfig = record.getStudyConfig();
        // Time-zone support depends on whether studies are supported for this series' default
        // source price.
        boolean anyTimeZoneSupport = studyConfig.supportsStudies(studyConfig.getDefaultSourcePrice(timeSeriesId));
        AllowedFeatures feats = Control.instance().allowedFeatures();
        timeZoneEnabled = feats.isChartStudiesAllowed() && anyTimeZoneSupport;

        rootView = getLayoutInflater().inflate(LayoutIds.chart_settings_dialog, null);
        sheetController = new ChartTimeZoneViewHolder(rootView.findViewById(ViewIds.chart_time_zone_sheet), this);

        settingsContainer = rootView.findViewById(ViewIds.settings_container);
        ViewGroup fullscreenSwitch = rootView.findViewById(ViewIds.time_zone_selector);
        // The time-zone selector row opens fullscreen mode and is shown only when time-zone
        // selection is allowed.
        BaseUIUtil.setVisibleOrGone(fullscreenSwitch, AllowedFeatures.isChartTimeZoneSelectionAllowed());
        timeZoneText = rootView.findViewById(ViewIds.time_zone_text);
        ImageView arrow = rootView.findViewById(ViewIds.time_zone_arrow);
        // The arrow points along the reading direction: 90 degrees in right-to-left layouts, -90
        // otherwise.
        arrow.setRotation(BaseUIUtil.isRtlLayout() ? 90 : -90);
        timeZoneIcon = rootView.findViewById(ViewIds.time_zone_warning_icon);
        fullscreenSwitch.setOnClickListener(this::onFullscreenSwitchClick);

        // mode
        ViewGroup modeGroup = rootView.findViewById(ViewIds.mode_group);
        // The mode group is emptied before ToggleButtonGroup fills it with
        // SeriesMode.SELECTABLE_MODES.
        modeGroup.removeAllViews();
        modeSelector = new ToggleButtonGroup(modeListener, 12, modeGroup, fullMode, SeriesMode.SELECTABLE_MODES);

        RecyclerView barSizeRecycler = rootView.findViewById(ViewIds.bar_size_list);
        barSizeRecycler.setHasFixedSize(true);

        // Both list sources come from the series' study config, and each adapter's selected item
        // is read as a String tag.
        StringVector barSizeSource = studyConfig.getBarSizes(timeSeriesId);
        barSizeAdapter = new ChartSettingsAdapter(barSizeSource, barSizeRecycler.getContext());
        barSizeRecycler.setAdapter(barSizeAdapter);

        RecyclerView periodRecycler = rootView.findViewById(ViewIds.period_list);
        periodRecycler.setHasFixedSize(true);

        StringVector periodSource = studyConfig.getPeriods(timeSeriesId);
        periodAdapter = new SettingsAdapter(periodSource, periodRecycler.getContext());
        periodRecycler.setAdapter(periodAdapter);

        sourceRow = rootView.findViewById(ViewIds.source_row);
        // Rows are hidden when the config lacks the feature. createRequest also checks visibility,
        // so a checked but hidden box adds nothing to the request.
        sourceRow.setVisibility(studyConfig.hasSources() ? View.VISIBLE : View.GONE);
        sourceCheck = rootView.findViewById(ViewIds.source_check);

        View studyRow = rootView.findViewById(ViewIds.studies_row);
        BaseUIUtil.setVisibleOrGone(studyRow, feats.isChartOverlaysAllowed() && ChartStudies.isSupported(record));
        studiesCheck = rootView.findViewById(ViewIds.studies_check);
        // Studies and volume start from stored preferences, not from the subscription request.
        studiesCheck.setChecked(ChartPreferencesHolder.instance.isStudiesShown());

        View volumeRow = rootView.findViewById(ViewIds.volume_row);
        BaseUIUtil.setVisibleOrGone(volumeRow, feats.isChartOverlaysAllowed());
        volumeCheck = rootView.findViewById(ViewIds.volume_check);
        boolean volumeShowPref = ChartPreferencesHolder.instance.isVolumeShown();
        volumeCheck.setChecked(volumeShowPref);

        extraRow = rootView.findViewById(ViewIds.extra_row);
        extraRow.setVisibility(studyConfig.hasExtraValues(timeSeriesId) ? View.VISIBLE : View.GONE);
        extraCheck = rootView.findViewById(ViewIds.extra_check);

        View timeZoneRow = rootView.findViewById(ViewIds.time_zone_check_row);
        BaseUIUtil.setVisibleOrGone(timeZoneRow, timeZoneEnabled);

        View timeZonePanelView = rootView.findViewById(ViewIds.time_zone_panel);
        BaseUIUtil.setVisibleOrGone(timeZonePanelView, timeZoneEnabled);
        timeZoneCheck = rootView.findViewById(ViewIds.time_zone_check);

        StringVector alertSource = studyConfig.getAlertValues();
        alertRow = rootView.findViewById(ViewIds.alert_row);
        alertRow.setVisibility(alertSource.isEmpty() ? View.GONE : View.VISIBLE);
        alertCheck = rootView.findViewById(ViewIds.alert_check);

        // refreshState runs before any listener is attached, so loading the current request into
        // the controls starts no subscription.
        refreshState();

        // If the time-zone checkbox loaded from the request's studies config disagrees with the
        // stored preference, the preference is made to follow the checkbox.
        if (timeZoneEnabled && timeZoneCheck.isChecked() != ChartPreferencesHolder.instance.isTimeZoneShown()) {
            ChartPreferencesHolder.instance.setTimeZoneShown(timeZoneCheck.isChecked());
        }

        // Choosing a bar size clears the period and switches to BAR_SIZE_MODE when mode is null or
        // not a bar-size type. A null selection, meaning a deselect, is ignored.
        barSizeAdapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(SelectableAdapter adapter, int[] added, int[] removed) {
                Object newSize = adapter.getSelectedItem();
                if (newSize != null) {
                    periodAdapter.setSelectedItem(null);
                    if (mode == null || !SeriesMode.isBarSizeType(mode.getType())) {
                        mode = SeriesMode.BAR_SIZE_MODE;
                        applyModeToSelector();
                    }
                    refreshChartRequest();
                }
            }
        });

        // Choosing a period clears the bar size. In a bar-size mode it switches to PERIOD_MODE
        // only when the series does not support that period, otherwise the mode stays.
        periodAdapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(SelectableAdapter adapter, int[] added, int[] removed) {
                String newPeriod = (String) adapter.getSelectedItem();
                if (newPeriod != null) {
                    barSizeAdapter.setSelectedItem(null);
                    final String timeSeriesId2 = record.getTimeSeriesId();
                    final StudyConfig studyConfig2 = record.getStudyConfig();
                    if (mode != null && SeriesMode.isBarSizeType(mode.getType())) {
                        if (!studyConfig2.isPeriodSupported(timeSeriesId2, newPeriod)) {
                            mode = SeriesMode.PERIOD_MODE;
                            applyModeToSelector();
                        }
                    }
                    refreshChartRequest();
                }
            }
        });

        // Each row toggles its own checkbox, and the checkbox listener does the work, so tapping
        // the row or the box behaves the same.
        sourceRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sourceCheck.setChecked(!sourceCheck.isChecked());
            }
        });
        sourceCheck.setOnCheckedChangeListener(checkListener);

        studyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                studiesCheck.setChecked(!studiesCheck.isChecked());
            }
        });
        studiesCheck.setOnCheckedChangeListener(checkListener);

        volumeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeCheck.setChecked(!volumeCheck.isChecked());
            }
        });
        volumeCheck.setOnCheckedChangeListener(checkListener);

        extraRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extraCheck.setChecked(!extraCheck.isChecked());
            }
        });
        extraCheck.setOnCheckedChangeListener(checkListener);

        alertRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertCheck.setChecked(!alertCheck.isChecked());
            }
        });
        alertCheck.setOnCheckedChangeListener(checkListener);

        // The time-zone listener is attached only when enabled. That is also the only case where
        // timeZonePanel is built, so checkListener's timeZonePanel calls are reachable only then.
        if (timeZoneEnabled) {
            timeZoneRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeZoneCheck.setChecked(!timeZoneCheck.isChecked());
                }
            });
            timeZoneCheck.setOnCheckedChangeListener(checkListener);
        }

        setContentView(rootView);
        // applySheetSize reads rootView's parent, so it must run after setContentView has placed
        // rootView in the sheet.
        applySheetSize(rootView);

        if (timeZoneEnabled) {
            addTimeZonePanel((ViewGroup) timeZonePanelView);
        }
        setCanceledOnTouchOutside(true);

        ((FragmentActivity) owner).getLifecycle().addObserver(resumeObserver);
    }

    /**
     * Sizes the sheet from display metrics. In portrait the peek is half the height, in landscape
     * two thirds, and never below minPeekHeight. The width is capped by maxSheetWidth. For
     * example, 1000x2000 gives a peek of 1000, and 2000x1000 gives 666.
     */
    public static void applySheetSize(View inView) {
        // The view is the content of the dialog's sheet: its parent is the CoordinatorLayout child
        // with the BottomSheetBehavior.
        View collapsedPlace = (View) inView.getParent();
        BottomSheetBehavior<View> collapsedBehavior =
                BottomSheetBehavior.from(collapsedPlace);
        DisplayMetrics dm = ScreenMetrics.getMetricsExcludingIme(inView.getContext(), true);
        int rtGoldenRules = dm.heightPixels;
        // A height greater than the width is treated as portrait; equal sides take the two-thirds
        // branch.
        if (rtGoldenRules > dm.widthPixels) {
            collapsedBehavior.setPeekHeight(Math.max(rtGoldenRules / 2, minPeekHeight));
        } else {
            collapsedBehavior.setPeekHeight(Math.max(rtGoldenRules * 2 / 3, minPeekHeight));
        }
        CoordinatorLayout.LayoutParams rootLayoutParams =
                (CoordinatorLayout.LayoutParams) collapsedPlace.getLayoutParams();
        // Only the width is written, by changing the parent's existing layout params.
        rootLayoutParams.width = Math.min(dm.widthPixels, maxSheetWidth);
    }

    /**
     * Fork to fullscreen chart
     */
    private void onFullscreenSwitchClick(View button) {
        openFullChart();
    }

    /**
     * Recomputes peek height and width from the current display metrics.
     */
    public void refreshSheetPeek() {
        applySheetSize(rootView);
    }

    private void applyModeToSelector() {
       modeSelector.checkValue(mode);
    }

    /**
     * Binds the time-zone sheet. The exchange zone name is null when the record's adjust type
     * means no adjustment, and the warning flag is set when the exchange time zone is unset.
     */
    private void updateTimeZone() {
        String timeZoneValue = record.getTimeZone();
        String exchangeTimeZoneEffective = ChartUtils.isNoTimeZoneAdjust(record.getTimeZoneAdjustType()) ? null :
                ChartUtils.getTimeZoneName(timeZoneValue);
        String defaultTimeZoneEffective = ChartUtils.getDefaultTimeZoneName();
        boolean isshowExchangeTimeZoneWarning = ChartUtils.isExchangeTimeZoneUnset(timeZoneValue);
        ChartTimeZoneType timeZoneType = ChartUtils.getTimeZoneType();
        sheetController.bind(exchangeTimeZoneEffective, defaultTimeZoneEffective, isshowExchangeTimeZoneWarning, timeZoneType);
    }

    /**
     * Create chart subscription request
     */
    private ChartData createRequest() {
        StudyConfig studyConfig = record.getStudyConfig();
        String timeSeriesId = record.getTimeSeriesId();
        String extraValues[] =
                (extraCheck.isChecked() && extraRow.getVisibility() == View.VISIBLE) ?
                        studyConfig.getExtraValues(timeSeriesId).toStringArray() : null;
        String alertValues[] =
                (alertCheck.isChecked() && alertRow.getVisibility() == View.VISIBLE) ?
                        studyConfig.getAlertValues().toStringArray() : null;

        boolean showPrimary = sourceCheck.isChecked() && sourceRow.getVisibility() == View.VISIBLE;

        String defaultSourcePrice = studyConfig.getDefaultSourcePrice(timeSeriesId);
        List studiesConfig = studyConfig.supportsStudies(defaultSourcePrice) ?
                ChartSubscription.getStudiesConfig(timeSeriesId) : null;
        CommonUtils2.logInfo("ChartSettingsDialog.createRequest() defaultSourcePrice=" + defaultSourcePrice + " studiesConfig=" + studiesConfig);
        // Every request built here uses TimeSeriesPan.NONE and the feature flag ChartUtils reports
        // for this series.
        return new ChartData(record.getChartKey(), defaultSourcePrice,
                (String) periodAdapter.getSelectedItem(),
                (String) barSizeAdapter.getSelectedItem(),
                mode,
                extraValues, alertValues,
                studiesConfig,
                Boolean.valueOf(showPrimary),
                ChartUtils.isFeatureEnabled(timeSeriesId),
                TimeSeriesPan.NONE);
    }

    public boolean isTimeZoneChecked() {
        return timeZoneCheck.isChecked();
    }

    /**
     * Runs on the exchange time-zone availability broadcast registered in onCreate. It refreshes
     * both the sheet and the label and returns Unit to fit the Kotlin callback type.
     */
    private Unit onTimeZoneBroadcast(Context callerContext, Intent broadcastIntent) {
        updateTimeZone();
        updateTimeZoneText();
        return Unit.INSTANCE;
    }

    /**
     * Does nothing without a chart owner. Otherwise it enters fullscreen and lets updateSheetState
     * rearrange the dialog.
     */
    public void openFullChart() {
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner == null) return;
        chartOwner.setFullScreen(true);
        updateSheetState();
    }

    public void setTimeZoneChecked(boolean value) {
        timeZoneCheck.setChecked(value);
    }

    /**
     * Run subscription request task
     */
    private void refreshChartRequest() {
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner != null) {
            chartOwner.startChartSubscription(createRequest(), true);
        }
    }

    /**
     * Synchronize fullscreen chart state with dialog UI elements
     */
    private void updateSheetState() {
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner == null) return;
        boolean fullScreen = chartOwner.isFullScreen();
        BaseUIUtil.setVisibleOrGone(settingsContainer, !fullScreen);
        sheetController.setVisible(fullScreen);

        View mainBottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);

        if (mainBottomSheet != null) {
            if (fullScreen) {
                ViewGroup.LayoutParams layoutParams = mainBottomSheet.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mainBottomSheet.setLayoutParams(layoutParams);

                BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(mainBottomSheet);
                behavior.setFitToContents(false);
                behavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }
    }

    /**
     * Synchronize dialog UI elements with subscription request state
     */
    public void refreshState() {
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner == null) return;
        updateTimeZone();
        updateTimeZoneText();
        updateSheetState();

        ChartData subscriptionRequest = chartOwner.getTimeSeriesKey();
        // Before any request exists, the selection and checkbox controls keep their current state;
        // only the time-zone parts and the sheet layout are refreshed above.
        if (subscriptionRequest != null) {
            mode = subscriptionRequest.getMode();
            modeSelector.checkValue(mode);
            String barSize = subscriptionRequest.getBarSize();
            if (StringUtils.isNullOrEmpty(barSize)) {
                barSize = null;
            }
            barSizeAdapter.setSelectedItem(barSize);
            String period = subscriptionRequest.getPeriod();
            if (StringUtils.isNullOrEmpty(period)) {
                period = null;
            }
            periodAdapter.setSelectedItem(period);
            sourceCheck.setChecked(subscriptionRequest.isSourceShown());
            extraCheck.setChecked(subscriptionRequest.getExtraValues() != null &&
                    subscriptionRequest.getExtraValues().length > 0);

            alertCheck.setChecked(subscriptionRequest.getAlertValues() != null &&
                    subscriptionRequest.getAlertValues().length > 0);
            // Only touched when enabled, which keeps refreshState from firing the time-zone
            // listener path when no panel exists.
            if (timeZoneEnabled) {
                List warningSet = subscriptionRequest.getStudiesConfig();
                timeZoneCheck.setChecked(warningSet != null && !warningSet.isEmpty());
            }
            studiesCheck.setChecked(ChartPreferencesHolder.instance.isStudiesShown());
            volumeCheck.setChecked(ChartPreferencesHolder.instance.isVolumeShown());
        }
    }

    /**
     * The warning icon shows when the exchange time zone is unset. The name is null when no
     * adjustment applies, the default zone for LOCAL, and the record's zone otherwise. It is then
     * combined with the type's display name into one label.
     */
    private void updateTimeZoneText() {
        String timeZone = record.getTimeZone();
        BaseUIUtil.setVisibleOrGone(timeZoneIcon, ChartUtils.isExchangeTimeZoneUnset(record.getTimeZone()));
        ChartTimeZoneType type = ChartUtils.getTimeZoneType();
        String tzName = ChartUtils.isNoTimeZoneAdjust(record.getTimeZoneAdjustType()) ? null :
                (type == ChartTimeZoneType.LOCAL) ? ChartUtils.getDefaultTimeZoneName() :
                        ChartUtils.getTimeZoneName(timeZone);
        timeZoneText.setText(OrderUiUtils.buildItemLabel(type.getSettingDisplayName(), tzName, false, timeZoneText.getContext()));
    }


    // Explicit user action on some TimeZone
    @Override
    public void onTimeZoneSelected(ChartTimeZoneType type) {
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner != null) {
            chartOwner.onChartTimeZoneChanged(type);
        }
        updateTimeZone();
        updateTimeZoneText();

        if (type == ChartTimeZoneType.EXCHANGE) {
            PersistentSettings persist = UserPersistentStorage.settings();
            if (persist != null) {
                persist.setChartTimeZoneSetByUser(true);
                TwsLocalBroadcastObserver.sendBroadcast("atws.CHART_TIME_ZONE_SET_BY_USER");
            }
        }
    }

    /**
     * Cancelling, for example by touching outside, always drops the chart out of fullscreen after
     * the dialog is cancelled.
     */
    @Override
    public void cancel() {
        super.cancel();
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner != null) {
            chartOwner.setFullScreen(false);
        }
    }

    @Override
    public void onClose() {
        ChartSubscription chartOwner = chartHost.getChartOwnerView();
        if (chartOwner == null) return;
        chartOwner.setFullScreen(false);
        updateSheetState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwsLocalBroadcastObserver timeZoneAvailableObs = new TwsLocalBroadcastObserver(Collections.singletonList("atws.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED"), this::onTimeZoneBroadcast);
        getLifecycle().addObserver(timeZoneAvailableObs);
    }

    @Override
    public void onStart() {
        // The chart view's 4L state flag is set while the dialog is started and cleared again in
        // onStop.
        chartHost.getChartViewInstance().setStateFlag(4L, true);
        ((FragmentActivity) getOwnerActivity()).getLifecycle().addObserver(resumeObserver);
        super.onStart();
    }

    @Override
    public void onStop() {
        // The panel is disposed on every stop; it is null when time-zone support is disabled.
        if (timeZonePanel != null) {
            timeZonePanel.dispose();
        }
        chartHost.getChartViewInstance().setStateFlag(4L, false);
        ((FragmentActivity) getOwnerActivity()).getLifecycle().removeObserver(resumeObserver);
        super.onStop();
    }

    /**
     * The controller's completion callback restarts the subscription. Its first refresh waits
     * until the chart owner reports studies ready. It is then posted to the decor view's queue and
     * skipped if the dialog is no longer showing or the panel is gone.
     */
    private void addTimeZonePanel(ViewGroup viewRoot) {
        timeZonePanel =
                new StudiesPanelController(this, record.getTimeSeriesId(), new ChartSettingsSync.Callback() {
                    @Override
                    public void onComplete() {
                        refreshChartRequest();
                    }
                });
        View timeZonePanelView = timeZonePanel.getView();
        viewRoot.addView(timeZonePanelView);
        ((ChartSubscription) chartHelper.getChartOwner()).runWhenStudiesReady(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    getWindow().peekDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (timeZonePanel != null) {
                                timeZonePanel.prepareUpdate();
                                timeZonePanel.refresh();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Holds a bar-size tag with its localized title and description, looked up through a static
     * registry keyed by tag.
     */
    public static class SettingsItem implements ItemAdapter.Item {
        private static final Map registry = new HashMap();
        private final String tagValue;
        protected final String label;
        protected final String description;

        public SettingsItem(String tag, int label, int details) {
            this.tagValue = tag;
            // -1 as a resource id means "no string resource", so the raw tag is shown instead.
            this.label = (label == -1) ? tag :
                    StringResources.getString(label);
            this.description = (details == -1) ? tag :
                    StringResources.getString(details);
        }

        static {
            register("1min", StringIds.bar_size_1min, StringIds.bar_size_1min_description);
            register("2min", StringIds.bar_size_2min, StringIds.bar_size_2min_description);
            register("5min", StringIds.bar_size_5min, StringIds.bar_size_5min_description);
            register("15min", StringIds.bar_size_15min, StringIds.bar_size_15min_description);
            register("30min", StringIds.bar_size_30min, StringIds.bar_size_30min_description);
            register("1h", StringIds.bar_size_1h, StringIds.bar_size_1h_description);
            register("4h", StringIds.bar_size_4h, StringIds.bar_size_4h_description);
            register("1d", StringIds.bar_size_1d, StringIds.bar_size_1d_description);
            // The "1w" and "1m" bar sizes reuse the period strings for their labels.
            register("1w", StringIds.period_1w, StringIds.period_1w_description);
            register("1m", StringIds.period_1m, StringIds.period_1m_description);
        }

        public static void register(String tag, int label, int details) {
            registry.put(tag, new SettingsItem(tag, label, details));
        }

        public static SettingsItem find(String tag) {
            return (SettingsItem) registry.get(tag);
        }

        /**
         * An unknown tag logs an error, creates an item that shows the raw tag, and caches it, so
         * later lookups of the same tag neither log nor allocate again.
         */
        public static SettingsItem getOrCreate(String tag) {
            SettingsItem item = find(tag);
            if (item == null) {
                CommonUtils2.logError("no translation for BarSize[" + tag + "]");
                item = new SettingsItem(tag, -1, -1);
                registry.put(tag, item);
            }
            return item;
        }

        @Override
        public String getTitle() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String tag() {
            return tagValue;
        }
    }

    /**
     * The period counterpart of SettingsItem with its own registry. Here register is private, so
     * only the static block adds entries.
     */
    public static class ChartPeriod implements ItemAdapter.Item {
        private static final Map registry = new HashMap();
        private final String tagValue;
        protected final String label;
        protected final String description;

        public ChartPeriod(String tag, int label, int details) {
            this.tagValue = tag;
            this.label = (label == -1) ? tag :
                    StringResources.getString(label);
            this.description = (details == -1) ? tag :
                    StringResources.getString(details);
        }

        private static void register(String tag, int label, int details) {
            registry.put(tag, new ChartPeriod(tag, label, details));
        }

        public static ChartPeriod find(String tag) {
            return (ChartPeriod) registry.get(tag);
        }

        /**
         * Same lookup rule as SettingsItem.getOrCreate: unknown tags get a cached item labelled by
         * the tag itself.
         */
        public static ChartPeriod getOrCreate(String tag) {
            ChartPeriod item = find(tag);
            if (item == null) {
                CommonUtils2.logError("no translation for ChartPeriod[" + tag + "]");
                item = new ChartPeriod(tag, -1, -1);
                registry.put(tag, item);
            }
            return item;
        }

        @Override
        public String getTitle() {
            return label;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String tag() {
            return tagValue;
        }

        static {
            // The static block runs after the registry field's initializer because it comes later
            // in the class text, so register always finds the map created.
            register("2h", StringIds.period_2h, StringIds.period_2h_description);
            register("1d", StringIds.period_1d, StringIds.period_1d_description);
            register("2d", StringIds.period_2d, StringIds.period_2d_description);
            register("1w", StringIds.period_1w, StringIds.period_1w_description);
            register("1m", StringIds.period_1m, StringIds.period_1m_description);
            register("3m", StringIds.period_3m, StringIds.period_3m_description);
            register("6m", StringIds.period_6m, StringIds.period_6m_description);
            register("1y", StringIds.period_1y, StringIds.period_1y_description);
            register("2y", StringIds.period_2y, StringIds.period_2y_description);
            register("5y", StringIds.period_5y, StringIds.period_5y_description);
        }
    }
}
