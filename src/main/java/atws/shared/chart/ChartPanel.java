/*
 * Builds the chart screen from an inflated layout: a ChartView wrapped in a nested-scroll host, a
 * ChartFooterView for errors and messages, and, when the mode supports it, a ChartToolbar. All
 * three share one ChartTraderActions listener that forwards to the ChartSubscription owner. As
 * ChartTraderListener the panel answers a bitmap thread's questions about size, look and feel and
 * destroyed state. In onBitmapReady2 it moves each result onto the UI thread, where it chooses
 * between the chart and the footer. setSize derives the paint area that the thread reads. destroy
 * sets the flag that stops later work and drops the owner. Static members keep the chart notice
 * flags in ConfigStorage in step with the auth state.
 */
package atws.shared.chart;

import app.contracts.ComboContract;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;
import app.logging.StringUtils;
import app.studies.ChartData;
import app.studies.SeriesMode;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.app.Analytics;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.EdgeNestedScrollableHost;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.ChangeListener;
import control.Control;
import control.Record;

import java.util.List;

import utils.PrefixedLogger2;

public class ChartPanel implements ChartTraderListener, ChartCanvas {
    public static final String defaultMessage = StringResources.getString(StringIds.chart_default_message);
    public static final String emptyMessage = StringResources.getString(StringIds.chart_empty_message);
    /**
     * Runs its body only while the notice has not yet been checked. It stores whether the upgrade
     * state is UPGRADE as the show-notice flag and then marks the check done, so later rights
     * changes leave the flags alone.
     */
    public static final ChangeListener upgradeCheckListener = new ChangeListener() {
        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public void onChanged(AllowedFeatures af, boolean hasRights) {
            if (hasRights && AllowedFeatures.isTradingViewChartEnabled() && !ConfigStorage.instance.isUpgradeChecked()) {
                boolean isHuX = BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE;
                ConfigStorage.instance.setShowChartNotice(isHuX);
                ConfigStorage.instance.setUpgradeChecked(true);
            }
        }
    };

    public final ViewGroup m_chartLayout;
    public final ChartView m_chart;
    public final ChartFooterView m_footerView;
    public final ChartToolbar m_toolbar;
    public final View m_progressView; // for show/hide
    public final Activity m_activity;
    public final ChartLookAndFeel m_lAf;
    /**
     * Handler with no arguments binds to the looper of the thread that creates the panel;
     * onBitmapReady2 uses it to get back onto that thread.
     */
    public final Handler m_uiHandler = new Handler();
    /**
     * Set only by destroy. isDestroyed reports it to the bitmap thread, and posted UI work checks
     * it again.
     */
    public boolean destroyed;
    /**
     * The last size accepted by setSize, kept so repeated calls with the same size do nothing.
     */
    public int requestedWidth;
    public int requestedHeight;

    public int paintWidth; // 'content' width of the chart (chart without toolbar)
    public int paintHeight; // 'content' height of the chart (chart without toolbar)
    public ChartSubscription m_chartOwner;
    public final PrefixedLogger2 logger;

    public ChartPanel(final Activity activity, final ViewGroup container, boolean isMain, ChartSubscription chartSource, ChartView.Mode mode, Record account) {
        m_activity = activity;
        m_chartOwner = chartSource;
        m_chartLayout = (ViewGroup) LayoutInflater.from(activity).inflate(mode.getChartLayout(), container, false);
        m_lAf = ChartLookAndFeel.getInstance(m_activity);
        ViewGroup chartViewContainer = new EdgeNestedScrollableHost(activity);
        m_chart = new ChartView(activity, isMain);
        m_chart.setMode(mode);
        m_chart.setLookAndFeel(m_lAf);
        chartViewContainer.addView(m_chart);

        ViewGroup footerContainer = (ViewGroup) m_chartLayout.findViewById(ViewIds.chart_container);
        footerContainer.setVisibility(View.VISIBLE);
        footerContainer.addView(chartViewContainer);
        m_footerView = new ChartFooterView(activity);
        m_footerView.setLookAndFeel(m_lAf);
        footerContainer.addView(m_footerView);

        // Shared by the chart view, the footer and the toolbar, so every bar-size pick and
        // settings request goes through the same owner calls.
        ChartTraderActions listener = new ChartTraderActions() {
            @Override
            public void onPanBackward() {
                if (m_chartOwner != null) {
                    m_chartOwner.panBackward();
                }
            }

            @Override
            public void onBarSizeSelected(String barSizeSetting) {
                // "GEAR" is the string ChartLegendPainter.hitTest returns for the gear icon, so
                // touching the gear opens settings instead of changing the bar size.
                if (barSizeSetting.equals("GEAR")) {
                    onSettingsRequested();
                } else if (m_chartOwner != null) {
                    m_chartOwner.changeBarSize(barSizeSetting);
                }
            }

            @Override
            public void onSettingsRequested() {
                showSettingsDialog();
            }

            @Override
            public SeriesMode getRequestSettings() {
                return m_chartOwner.subscribeWithDefaults();
            }
        };
        // Without toolbar support m_toolbar stays null and its container is hidden. Every toolbar
        // use below checks for null, and getToolbarHeight then reports 0.
        if (mode.supportToolbar()) {
            m_toolbar = new ChartToolbar((ViewGroup) activity.getWindow().getDecorView(), m_chartLayout, listener, mode, this::onToolbarRefresh, account, isMain);
        } else {
            m_toolbar = null;
            View toolbarContainer = m_chartLayout.findViewById(ViewIds.chart_toolbar_container);
            toolbarContainer.setVisibility(View.GONE);
        }

        m_chart.setActions(listener);
        m_footerView.setActions(listener);

        m_progressView = m_chartLayout.findViewById(ViewIds.chart_progress);
        logger = new PrefixedLogger2("ChartAdapter");
    }

    /**
     * A pending notice is consumed once: the flag is cleared and swapped is stored as the
     * extra-view flag. A later call without a pending notice clears the extra-view flag. Both
     * steps apply only when the TradingView chart feature is enabled.
     */
    public static void syncPersistentFlag(boolean swapped) {
        if (AllowedFeatures.isTradingViewChartEnabled()) {
            if (ConfigStorage.instance.isShowChartNotice()) {
                ConfigStorage.instance.setShowChartNotice(false);
                ConfigStorage.instance.setShowExtraView(swapped);
            } else if (ConfigStorage.instance.isShowExtraView()) {
                ConfigStorage.instance.setShowExtraView(false);
            }
        }
    }

    public static void registerListener() {
        Control.getInstance().getAuthStore().addListener(upgradeCheckListener);
    }

    public static void unregisterListener() {
        Control.getInstance().getAuthStore().removeListener(upgradeCheckListener);
    }

    /**
     * Callers check that m_chartOwner is non-null before calling this.
     */
    private List fetchSeries(ChartData key) {
        return m_chartOwner.getValuesFor(key);
    }

    /**
     * Hides the message view and records the dismissal through syncPersistentFlag(true), which
     * sets the extra-view flag when a notice was pending.
     */
    public static void dismissView(View defaultChartMessage, View hint) {
        defaultChartMessage.setVisibility(View.GONE);
        syncPersistentFlag(true);
    }

    public void onChartRequested() {
    }
    public void onChartHidden() { }

    public void showSettingsDialog() {
        m_activity.showDialog(40);
    }

    public void restoreState(Bundle savedInstanceState) {
        m_chart.restoreState(savedInstanceState);
    }

    public void saveState(Bundle outState) {
        m_chart.saveState(outState);
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        m_footerView.setOnClickListener(onClickListener);
        m_chart.setOnClickListener(onClickListener);
    }

    /**
     * Returns true when the chart notice is shown in the progress area, false otherwise. When no
     * notice is due, the progress area is hidden, and a stored extra-view flag leads to
     * hideExtraView.
     */
    public boolean showProgressIfNeeded(boolean noDataFound) {
        if (!AllowedFeatures.isTradingViewChartEnabled()) {
            return false;
        }

        if (ConfigStorage.instance.isShowChartNotice()) {
            showProgressText(noDataFound);
            return true;
        } else {
            m_chartLayout.findViewById(ViewIds.chart_progress).setVisibility(View.GONE); // hide progress
            if (ConfigStorage.instance.isShowExtraView()) {
                hideExtraView();
            }
            return false;
        }
    }

    public void onExtraViewShown(View extraView) { }

    public final void showProgressText(boolean noDataFound) {
        View progress = m_chartLayout.findViewById(ViewIds.chart_progress);
        progress.setVisibility(View.VISIBLE);
        TextView progressText = (TextView) m_chartLayout.findViewById(ViewIds.chart_progress_text);
        int iconSize = (int) progressText.getTextSize();
        String restoreText = StringResources.getString(StringIds.chart_restore_hint);
        // The hint text carries a three-character "{0}" placeholder where the icon goes.
        int iconPosition = restoreText.indexOf("{0}");
        if (noDataFound) {
            // Without data the placeholder is removed and the double space it leaves behind is
            // collapsed to one.
            progressText.setText(restoreText.replace("{0}", "").replace("  ", " "));
        } else {
            Drawable icon = AppCompatResources.getDrawable(m_chartLayout.getContext(), ResourceIds.progress_icon);
            // The icon is sized to the text height and tinted with the text colour so it sits in
            // the line like a character.
            icon.setBounds(0, 0, iconSize, iconSize);

            DrawableCompat.setTint(icon, progressText.getCurrentTextColor());
            Spannable span = new SpannableString(restoreText);

            ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);

            // replace icon pattern with ImageSpan
            span.setSpan(imageSpan, iconPosition, iconPosition + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            progressText.setText(span);
        }

        // The close button hides the progress view and updates the stored notice flags through
        // dismissView.
        m_chartLayout.findViewById(ViewIds.chart_progress_close).setOnClickListener(view -> dismissView(progress, view));
    }

    public final void hideExtraView() {
        View extraView = m_chartLayout.findViewById(ViewIds.chart_extra_view);
        if (extraView != null) {
            onExtraViewShown(extraView);
        }
    }

    public void onRecordChanged(Record account) {
        if (m_toolbar != null) {
            m_toolbar.setAccount(account);
        }
        if (m_chartOwner != null) {
            m_chartOwner.onAccountChanged();
        }
    }


    /**
     * A record update may bring the exchange time zone; the chart follows it.
     */
    public void onRecordUpdated(Record record) {
        applyTimeZone(true);
    }

    /**
     * Brings the chart's time zone in line with the record and the chart time zone setting. True
     * when something changed; with repaint the chart is then drawn again with the new zone.
     */
    public boolean applyTimeZone(boolean repaint) {
        ChartSubscription owner = m_chartOwner;
        if (owner == null || !owner.checkRecordChanged()) {
            return false;
        }
        owner.updateTimeZone();
        if (repaint && owner.chartData != null) {
            owner.renderChart(owner.chartData);
        }
        return true;
    }

    /**
     * Ignores a size of 0 by 0, an unchanged size, or a destroyed panel. Only the chart layout's
     * height is set, not its width.
     */
    public void setSize(int width, int height) {
        if (width == 0 && height == 0) {
            return;
        } else if (width == requestedWidth && height == requestedHeight) {
            return;
        } else if (isDestroyed(null)) {
            return;
        }
        requestedHeight = height;
        requestedWidth = width;

        // update requested dimensions
        ViewGroup.LayoutParams params = m_chartLayout.getLayoutParams();
        params.height = height;
        m_chartLayout.setLayoutParams(params);
        int toolbarHeight = getToolbarHeight();
        if (height < toolbarHeight) {
            getLogger().warning("Chart height is set smaller then its toolbar's height.");
        }
        // update 'content' dimensions
        int progressHeight = m_progressView != null && m_progressView.getVisibility() != View.GONE ? m_progressView.getHeight() : 0;
        paintWidth = width;
        // Example: height 600 with bottom padding 10, toolbar 80 and a hidden progress view gives
        // paintHeight 510. If the height is below the toolbar height the result can be negative;
        // only a warning is logged.
        paintHeight = requestedHeight - m_chartLayout.getPaddingBottom() - toolbarHeight - progressHeight;
        ViewGroup.LayoutParams chartParams = m_chart.getLayoutParams();
        chartParams.width = paintWidth;
        chartParams.height = paintHeight;
        m_chart.setLayoutParams(chartParams);

        if (m_chartOwner != null) {
            // The owner is told after paintWidth and paintHeight are updated, so any repaint it
            // starts reads the new size.
            m_chartOwner.onSizeChanged();
        }
    }

    @Override
    public int getPaintHeight() {
        return paintHeight;
    }

    @Override
    public boolean isDestroyed(ComboContract contract) {
        // Reports the panel-wide destroyed flag whatever contract is passed.
        return destroyed;
    }

    /**
     * Called from the bitmap thread, and from showProgress. A null key is logged and dropped. A
     * paintWidth of 0 means there is no layout yet, so the result is dropped.
     */
    @Override
    public void onBitmapReady2(ChartData key, final ChartPaintResult result) {
        if (key == null) {
            getLogger().err("onBitmapReady ignored - TimeSeriesKey is null", new Exception("trace"));
            Analytics.logEvent(Analytics.Event.EXCEPTION, new Exception("trace"), "mp18391: onBitmapReady ignored - TimeSeriesKey is null");
            return;
        }
        if (paintWidth == 0) {
            return;
        }
        // The view work is posted to the UI handler because the caller may be a background thread.
        m_uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here because the panel may be destroyed between the post and its
                // run.
                if (destroyed) {
                    return;
                }
                String errorText = result.getErrorText();
                boolean canPaint = result.canPaint();
                boolean hasAllNeededData = result.hasAllNeededData();
                if (Control.isDebugEnabled()) {
                    getLogger().log("onBitmapReady().run() errorText=" + errorText + "; canPaint=" + canPaint + "; " + key);
                }

                boolean isChartActive = false;
                if (!canPaint) {
                    // A failed result still leaves the chart visible only when the view can ignore
                    // the error and the request was a pan. Otherwise the footer shows the error,
                    // provided the owner is subscribed and has params.
                    if (!m_chart.canIgnoreError(errorText) || !key.getRequestType().isPan()) {
                        if (m_chartOwner == null || !m_chartOwner.isSubscribed() || m_chartOwner.getParams() == null) {
                            getLogger().warning("NO chartSubscription when processing error. errorText=" + errorText);
                        } else {
                            List timeSeries = fetchSeries(key);
                            String chartTitle = key.getTitle();
                            m_footerView.showError(errorText, paintWidth, paintHeight, timeSeries, chartTitle);
                            if (m_toolbar != null) {
                                m_toolbar.update(errorText, hasAllNeededData, timeSeries, key.getCompareKey() != null, chartTitle, key.getChartSettings());
                            }
                        }
                    } else {
                        isChartActive = true;
                    }
                } else {
                    if (m_chartOwner == null) {
                        getLogger().warning("NO chartSubscription when chart is done (could be painted).");
                    } else if (m_chartOwner.getParams() == null) {
                        getLogger().warning("NO chartSubscription's params when chart is done (could be painted).");
                    } else if (m_toolbar != null) {
                        List timeSeries = fetchSeries(key);
                        m_toolbar.update(null, hasAllNeededData, timeSeries, key.getCompareKey() != null, key.getTitle(), key.getChartSettings());
                    }
                    // A paintable result goes to the chart view whether or not a toolbar update
                    // happened.
                    m_chart.setChartPaintData(result);
                    isChartActive = true;
                }
                // Decide which view is visible
                BaseUIUtil.setVisible(m_chart, isChartActive);
                BaseUIUtil.setVisible(m_footerView, !isChartActive);

            }
        });
    }

    @Override
    public int getPaintWidth() {
        return paintWidth;
    }

    /**
     * Builds a result that carries only the message and sends it down the same onBitmapReady2
     * path. An empty message is replaced by defaultMessage. Any exception is logged rather than
     * thrown back to the caller, which may be the bitmap thread's own error handling.
     */
    @Override
    public void showProgress(String progressMessage, ChartData timeSeriesKey) {
        // try to show progress message
        try {
            if (!StringUtils.isNotEmpty(progressMessage)) {
                progressMessage = defaultMessage;
            }
            if (paintWidth > 0) {
                onBitmapReady2(timeSeriesKey, new ChartPaintResult(progressMessage));
            }
        } catch (Exception e) {
            getLogger().err("Failed to show progress!", e);
        }
    }

    @Override
    public ChartLookAndFeel getLookAndFeel() {
        return m_lAf;
    }

    @Override
    public void onTraderLineTouch(ChartTraderLine line, MotionEvent ev) {}

    public View getChartLayout() {
        return m_chartLayout;
    }

    public ChartSubscription getChartOwnerView() {
        return m_chartOwner;
    }

    public ChartView getChartViewInstance() {
        return m_chart;
    }

    /**
     * After this, isDestroyed answers true, queued UI work returns early, and owner callbacks
     * guarded by null checks do nothing. setSize also ignores further sizes.
     */
    public void destroy() {
        m_chartLayout.setVisibility(View.GONE);
        destroyed = true;
        m_chart.release(); // release references etc
        m_chartOwner = null;
    }

    public int getToolbarHeight() {
        int result = 0;
        if (m_toolbar != null) {
            result = m_toolbar.toolbarHeight();
        }
        return result;
    }

    /**
     * Sends a refresh from the toolbar to onChartRequested.
     */
    public final void onToolbarRefresh() {
        onChartRequested();
    }

    public PrefixedLogger2 getLogger() {
        return logger;
    }
}
