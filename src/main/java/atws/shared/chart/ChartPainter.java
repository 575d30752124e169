/*
 * Builds the painters for one chart from a time series snapshot and runs a full paint pass over
 * them: the main price graph, an optional secondary bar panel below it, study and stop loss lines
 * with an overlay panel, an optional exit strategy time strip, and trade markers. The constructor
 * copies the series' counts, start time and request status into fields and picks painter classes
 * from the chart mode and the series mode. paint() splits the height among these areas and builds
 * a data set whose time span covers both the series and the studies. It applies one value range to
 * that data set and paints the areas in order, stopping at the first painter that reports it
 * cannot draw yet. Static helpers compute value ranges, panel gaps and bar counts, and the device
 * bar cap is cached in a static field after it is first computed.
 */
package atws.shared.chart;

import studies.AccountRelatedDataListener;
import app.studies.ChartData;
import studies.ChartDebugSettings;
import studies.PainterDataSet;
import app.studies.ValueRange;
import app.studies.SeriesMode;
import app.studies.TimeSeriesBase;
import app.studies.TradePageCounterItem;

import app.resources.DimenRes;
import app.resources.StringIds;

import resources.StringResources;

import app.logging.StringUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import atws.shared.activity.base.DebugOptions;
import atws.shared.util.ScreenMetrics;

import chart.ChartPaintSettings;
import chart.PainterBase;

import control.Record;

import history.TimeSeriesData;
import history.TimeSeriesManager;

import java.util.ArrayList;
import java.util.List;

import utils.LogUtils;

// This class is responsible for preparing main and secondary painters + time data painter

public class ChartPainter {

    // optimal width of a chart bar
    public static final int OPTIMAL_BAR_WIDTH = StringResources.getDimension(DimenRes.DESIRED_CHART_BAR_WIDTH_DPS);

    // padding between the Y axis labels and the bars
    public static final int BARS_PADDING = StringResources.getDimension(DimenRes.PADDING_BETWEEN_AXIS_AND_BARS_DPS);

    /**
     * Width reserved for the Y axis: calcBarCount subtracts it from the chart width, and paint
     * hands it to the settings of every chart that is not read-only.
     */
    public static final int AXIS_WIDTH = StringResources.getDimension(DimenRes.MAIN_DATA_SPACE_DPS);

    // spacing above the study panel
    public static final int OVERLAY_SPACING = StringResources.getDimension(DimenRes.PADDING_BETWEEN_BARS_DPS);

    // maximum number of datapoints that can be in chart on current device
    public static int maxBarsCount = -1;

    // label drawn along the Y axis
    public static final String Y_AXIS_LABEL = StringResources.getString(StringIds.chart_y_axis_label);

    // indicate that redraw is needed but not re-computing data
    public boolean dirty;
    // Paint for misc drawings on the chart
    public final Paint drawPaint = new Paint();

    // height of the secondary chart area
    public int secondaryHeight = -1;

    // offset for scrolling in progress
    public float scrollOffset = -1;

    public String debugInfo = "";

    // request settings of the chart
    public ChartData requestSettings;
    // number of data points
    public int dataSize;
    // number of bars to paint
    public int barCount;
    // min time of the earliest data point
    public long startTime;
    // indicates that data is being requested
    public boolean busy;
    // status of the data request
    public TimeSeriesManager.RequestStatus requestStatus;
    // painter for the main graph
    public BarGraphPainter primaryPainter;
    // painter for exit strategy markers
    public ExitStrategyPainter exitStrategyPainter;
    // studies + stop loss lines painters
    public StudyLineCollection studyLines;
    // painter for second and subsequent graphs inside the same chart
    public BarGraphPainter secondaryPainter;
    // draws markers on the chart
    public ChartTraderPainter traderPainter;
    // type of main chart
    public SeriesMode seriesMode;
    // max value seen in series
    public double maxValue;

    // Indicates that the chart is painted inside the chart settings dialog.
    public final boolean readOnly;

    /**
     * When dat is null only readOnly is set, so every painter stays null and dataSize stays 0,
     * which makes paint() return at once; methods that call primaryPainter directly (setAnimated,
     * hasValidData, setDisplayMode, getHitInfo) need a non-null dat.
     */
    public ChartPainter(TimeSeriesData dat, boolean computeStudies, SeriesMode mode, boolean settingsDialogMode, ChartDebug chartDebug, Record dataRecord) {
        if (dat != null) {
            requestSettings = dat.getRequestSettings();
            dataSize = dat.getDataSize();
            barCount = dat.getBarCount();
            startTime = dat.getStartPoint().getTime();
            busy = dat.isRequesting(); // painter is busy if we request the data
            requestStatus = dat.getRequestStatus();
            TradePageCounterItem counterElem = dat.getSeries();
            // Without a ChartDebug the painters are built as in read-only mode; the resulting mode
            // picks the main painter class and decides whether an exit strategy painter exists.
            ChartView.Mode mode2 = chartDebug == null ? ChartView.Mode.readonly : chartDebug.getMode();
            // The impact mode uses its own painter, fed with the record and the series' impact
            // data, whatever the series mode is.
            if (mode2 == ChartView.Mode.impactApp) {
                primaryPainter = new ImpactBarGraphPainter(counterElem, dataRecord, dat.getImpactData());
            } else {
                // Both anonymous painters override layoutBars to add a single line at the given
                // height; the bar version also reports settings mode from the request settings'
                // enabled flag, read through the outer instance each time it is asked.
                primaryPainter = mode == SeriesMode.AREA
                    ? new AreaGraphPainter(counterElem, !settingsDialogMode, settingsDialogMode)
                    {
                        @Override
                        public void layoutBars(int w, int h, int defWidth, int defHeight, PainterDataSet dataSet) {
                            addLine(h, defWidth, h, defHeight, false, true);
                        }
                    }
                    : new BarGraphPainter(counterElem, !settingsDialogMode, null) {
                        @Override
                        public boolean isSettingsMode() {
                            return ChartPainter.this.isSettingsEnabled();
                        }

                        @Override
                        public void layoutBars(int w, int h, int defWidth, int defHeight, PainterDataSet dataSet) {
                            addLine(h, defWidth, h, defHeight, false, true);
                        }
                    };
            }
            // Created only when the mode paints time; paint() reserves a bottom strip only when
            // this painter is non-null.
            exitStrategyPainter = mode2.paintTime() ? new ExitStrategyPainter(counterElem, !settingsDialogMode, primaryPainter, mode2) : null;
            // Studies, contract details and trade markers are set up only outside the settings
            // dialog, so a dialog preview has no studyLines and no traderPainter.
            if (!settingsDialogMode) {
                TimeSeriesBase.StudyInfo inf = dat.getStudyInfo();
                if (inf != null)
                    studyLines = StudyLineCollection.create(inf);

                if (chartDebug != null) {
                    chartDebug.setContract(dat.getContract());
                    // A series without a key gets a price multiplier of 1.
                    chartDebug.setPriceMultiplier(dat.getKey() != null ? dat.getKey().getMultiplier() : 1);
                    traderPainter = new ChartTraderPainter(chartDebug);
                }
            }
            if (computeStudies) {
                // Must run after primaryPainter is assigned, because both secondary painter types
                // take the main painter (PlainPainter reads it through the outer instance in its
                // constructor).
                secondaryPainter = mode2 == ChartView.Mode.impactApp ? new AlphaBarGraphPainter(dat, settingsDialogMode, primaryPainter) : new PlainPainter(dat, settingsDialogMode);
            }

            seriesMode = mode;
            maxValue = counterElem.getMaxValue();
        }
        // Assigned outside the null check so the final field is set with or without data.
        readOnly = settingsDialogMode;
    }

    public BarGraphPainter getMainPainter() {
        return primaryPainter;
    }

    public TimeSeriesManager.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Needs a primary painter, which exists only when the constructor got data.
     */
    public void setAnimated(boolean animated) {
        primaryPainter.setAnimated(animated);
    }

    /**
     * Only clears the local flag; paint() copies busy into the settings on each call, so the next
     * paint shows the chart as idle.
     */
    public void clearBusy() {
        busy = false;
    }

    public float getScrollOffset() {
        return scrollOffset;
    }

    /**
     * createDataSet copies this value into each new data set, so a change shows on the next paint.
     */
    public void setScrollOffset(float val) {
        scrollOffset = val;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getBarCount() {
        return barCount;
    }

    /**
     * Height of the secondary panel: -1 until paint() computes it with computeGap, and 0 when no
     * secondary graph is shown.
     */
    public int getBarSpace() {
        return secondaryHeight;
    }

    /**
     * Widens the series' time span to also cover the study lines so both fit on one time axis,
     * then lets the main painter build the data set for mainHeight. The value range is computed
     * over the main painter and the study lines' range painters and applied, so the Y axis fits
     * prices and studies together. A null data set is handed back unchanged, and paint() stops on
     * it.
     */
    public final PainterDataSet createDataSet(ChartPaintSettings chartPaintSettings, TradePageCounterItem tslItem, int mainHeight) {
        long start_time = tslItem.getStartTime();
        long end_time = tslItem.getEndTime();
        if (studyLines != null) {
            // Example: a series over 100..200 and studies over 80..190 give a span of 80..200.
            start_time = Math.min(start_time, studyLines.getStartTime());
            end_time = Math.max(end_time, studyLines.getEndTime());
        }

        PainterDataSet dataSet = primaryPainter.computeDataSet(chartPaintSettings, start_time, end_time, false, mainHeight);
        if (dataSet != null) {
            dataSet.setDataSize(tslItem.size());
            ValueRange range = computeRangeFor(dataSet);
            primaryPainter.applyRange(dataSet, range);
            dataSet.setScrollOffset(getScrollOffset());
        }
        return dataSet;
    }

    /**
     * A chart without studies ranges over the main painter alone.
     */
    public final ValueRange computeRangeFor(PainterDataSet dataSet) {
        List<BarGraphPainter> overlays = studyLines == null ? null : studyLines.getRangePainters();
        return computeRange(dataSet, primaryPainter, overlays);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * False whenever there is no trader painter, as in the settings dialog or without a
     * ChartDebug.
     */
    public boolean hasOverlayData(boolean filterSelected) {
        return traderPainter != null && traderPainter.hasActiveLine(filterSelected);
    }

    public SeriesMode getGraphType() {
        return seriesMode;
    }

    /**
     * Formats the description of the chart period for the request's chart type into the title
     * pattern and appends the main painter's description after a space only when it is non-empty;
     * requestSettings must be set, so this needs a constructor call with data.
     */
    public String buildTitle(boolean includeMarketData) {
        ChartSettingsDialog.ChartPeriod entry = ChartSettingsDialog.ChartPeriod.getOrCreate(requestSettings.getChartType());
        BarGraphPainter barGraphPainter = getMainPainter();
        StringBuilder sb = new StringBuilder(StringResources.formatString(StringIds.chart_title_format, new Object[]{entry.getDescription()}));
        if (barGraphPainter != null) {
            String ds = barGraphPainter.getDescription();
            if (!StringUtils.isEmpty(ds)) {
                sb.append(" ").append(ds);
            }
        }
        return sb.toString();
    }

    /**
     * The painter widens range by what it holds between the data set's top and bottom; a null data
     * set leaves the range unchanged.
     */
    public static void extendRange(ValueRange range, BarGraphPainter painter, PainterDataSet dataSet) {
        if (dataSet != null) {
            painter.updateRange(range, dataSet.getTop(), dataSet.getBottom());
        }
    }

    /**
     * Starts from an empty range, lets the main painter and then each listed painter widen it
     * against the same data set, then fills bounds that were never set and opens up zero-width
     * ranges. Either painter argument may be null.
     */
    public static ValueRange computeRange(PainterDataSet dataSet, BarGraphPainter mainPainter, List<BarGraphPainter> painters) {
        ValueRange range = new ValueRange();

        if (mainPainter != null) {
            extendRange(range, mainPainter, dataSet);
        }

        if (painters != null) {
            for (BarGraphPainter p : painters) {
                extendRange(range, p, dataSet);
            }
        }

        // unset min/max values are replaced by the other bound, or by 0..1 if both are unset
        if (range.getMin() == Long.MAX_VALUE && range.getMax() == Long.MIN_VALUE) {
            range.setMin(0);
            range.setMax(1);
        } else if (range.getMin() == Long.MAX_VALUE)
            range.setMin(range.getMax());
        else if (range.getMax() == Long.MIN_VALUE)
            range.setMax(range.getMin());

        // if range is zero, extrapolate 10% from bottom and 10% from the top
        if (range.getMin() == range.getMax()) {
            // Example: min and max both 50 give 45..55, since Math.round(0.9 * 50) is 45 and
            // Math.round(55.0) is 55; a range with only one bound set, say 50, ends the same way
            // because the step above copied it to the other bound.
            double d = range.getMin();
            range.setMin(Math.round(0.9 * d));
            range.setMax(Math.round(d * 1.1));
        }
        return range;
    }

    /**
     * Paints the studies' overlay panel in the area x, y, w, h. It returns true without painting
     * in snapshot mode, without overlays, when the overlay time span has an unset bound, or when
     * the list is empty, and false only when an overlay painter fails. One range, computed from
     * the first data set across all overlays, is applied to every overlay so they share one scale.
     */
    public final boolean paintOverlayPainters(Canvas canvas, ChartPaintSettings settings, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings paintSettings, int x, int y, int w, int h, PainterDataSet primaryDataSet) {
        List<BarGraphPainter> overlays = getOverlayPainters();
        if (settings.isSnapshot() || overlays == null)
            return true;

        // A non-null overlay list comes from studyLines, so studyLines is non-null here.
        long sl_mi = studyLines.getOverlayStartTime();
        long sl_ma = studyLines.getOverlayEndTime();
        // A bound still at Long.MIN_VALUE or Long.MAX_VALUE means no overlay data has set the time
        // span.
        if (sl_mi == Long.MIN_VALUE || sl_mi == Long.MAX_VALUE || sl_ma == Long.MIN_VALUE || sl_ma == Long.MAX_VALUE)
            return true;

        int painterCnt = overlays.size();
        if (painterCnt <= 0)
            return true;

        ChartView.Mode mode = settings.getMode();
        SeriesMode seriesMode = settings.getSeriesMode();

        // step 1, compute datasets for all painters
        List<ChartPaintSettings> paintSettingsList = new ArrayList<>();
        List<PainterDataSet> dataSetList = new ArrayList<>();
        int dataLeft = primaryDataSet.getLeftPadding();
        int dataTop = primaryDataSet.getTop();
        int dataBottom = primaryDataSet.getBottom();
        for (int i = 0; i < painterCnt; i++) {
            BarGraphPainter barGraphPainter = overlays.get(i);
            // An overlay without its own series mode uses the one from the chart settings.
            SeriesMode mode2 = barGraphPainter.getSeries().getSeriesMode();
            if (mode2 == null)
                mode2 = seriesMode;
            // Each overlay gets its own settings, inherited from the chart settings, with the main
            // graph's right padding and Y axis flag and the main data set's left padding, so the
            // overlay's time axis lines up with the main graph.
            ChartPaintSettings cp = new ChartPaintSettings(x, y, w, h, false, mode2);
            cp.inheritFrom(settings);
            cp.setRightPadding(paintSettings.getRightPadding());
            cp.setLeftPadding(dataLeft);
            cp.setBottomPadding(settings.getBottomPadding());
            cp.setTopPadding(settings.getTopPadding());
            cp.setPaintYAxis(paintSettings.isPaintYAxis());
            cp.setLineWidth(1);
            cp.setMode(mode);

            barGraphPainter.setScale(animationProgress);

            PainterDataSet ds = barGraphPainter.computeDataSet(cp, sl_mi, sl_ma, false, h);
            ds.setPrimary(i == 0); // ignore painter colors of subsequent painters
            // Every overlay takes the main data set's top and bottom as its vertical bounds.
            ds.setVerticalBounds(dataTop, dataBottom);
            paintSettingsList.add(cp);
            dataSetList.add(ds);
        }

        // compute range
        ValueRange rangTmp = computeRange(dataSetList.get(0), null, overlays);

        // configure all painters
        for (int i = 0; i < painterCnt; i++)
            overlays.get(i).applyRange(dataSetList.get(i), rangTmp);

        // paint all painters
        for (int i = 0; i < painterCnt; i++) {
            // Painting stops at the first overlay that fails, so later overlays are skipped for
            // this pass.
            BarGraphPainter barGraphPainter = overlays.get(i);
            if (!barGraphPainter.paint(canvas, animationProgress, theme, paintSettingsList.get(i), dataSetList.get(i)))
                return false;
        }
        return true;
    }


    /**
     * Main graph drawing
     *
     * @return true is successfully painted
     */
    public final boolean paintMainGraph(Canvas canvas, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings chartPaintSettings, PainterDataSet dataSet, TradePageCounterItem tsl2, int mainLabelWidth) {
        // The main painter is scaled and prepared only when no account-related request is pending;
        // otherwise preparation is skipped for this pass.
        AccountRelatedDataListener ldc = tsl2.getAccountListener();
        if (ldc.getPendingCount() == 0) {
            primaryPainter.setScale(animationProgress);
            primaryPainter.prepare(dataSet);
        }

        SeriesMode type = chartPaintSettings.getSeriesMode();
        // A false return makes paint() stop before studies, overlays and the time strip, and the
        // paint result is not copied back to the caller's settings.
        if (dataSet.isWaitingFor(primaryPainter, type, ldc))
            return false;

        // The study lines are checked as area series against the same listener.
        if (studyLines != null) {
            if (studyLines.isWaitingFor(dataSet, SeriesMode.AREA, ldc))
                return false;
        }

        // Prepare data markers
        if (traderPainter != null) {
            traderPainter.adjustYScale(dataSet, animationProgress, tsl2);
        }

        boolean painted = true;
        // paint axis labels on the Y axis
        dataSet.setPaintAxisLabels(true);

        // Mini mode draws the markers first and then the compact graph, and reports success
        // without a result from either; full mode returns the painter's own result.
        if (chartPaintSettings.isMiniMode()) {
            paintMarkers(canvas, chartPaintSettings, dataSet, animationProgress, theme, primaryPainter.getLabelWidth(dataSet), mainLabelWidth);

            primaryPainter.paintCompact(dataSet, chartPaintSettings, canvas);
        } else {
            painted = primaryPainter.paint(canvas, animationProgress, theme, chartPaintSettings, dataSet);
        }

        // Drawn after the graph so the debug text sits on top.
        if (DebugOptions.CHART_DEBUG) {
            drawDebugInfo(canvas, theme, chartPaintSettings, dataSet);
        }
        return painted;
    }

    /**
     * Draws studies and stop loss lines.
     *
     * @param canvas    Canvas used for rendering
     * @param theme     Drawing theme
     * @param paintSettings Main painter parameters
     * @param dataSet   Graphic data used for this painter
     */
    public final boolean paintStudies(Canvas canvas, ChartPaintSettings chartPaintSettings, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings paintSettings,
                    PainterDataSet dataSet, int xLeft, int yTop, int w, int h) {

        // draw primaryGroup price chart overlays here
        if (studyLines != null) {
            // This changes the settings object the caller passed, which paint() goes on using
            // afterwards.
            paintSettings.setShowPeak(false);
            // here we paint all Stop Loss and Studies lines on top of primaryGroup price chart
            if (!studyLines.paint(canvas, animationProgress, theme, paintSettings, dataSet)) {
                return false;
            }


            // The overlay panel is painted only when study lines exist, since its painters come
            // from them.
            if (!paintOverlayPainters(canvas, chartPaintSettings, animationProgress, theme, paintSettings, xLeft, yTop, w, h, dataSet)) {
                return false;
            }
        }


        return true;
    }

    /**
     * Paints the exit strategy strip on a copy of the main data set moved to y with height h; the
     * copy keeps the same x and width, so its time axis matches the bars above.
     * exitStrategyPainter must be non-null, which paint() checks before calling.
     */
    public final boolean paintTimeGraph(Canvas canvas, ChartPaintSettings chartPaintSettings, float animationProgress, ChartLookAndFeel theme, int x, int w, int h, PainterDataSet dataSet, int y) {
        // paint time graph
        PainterDataSet ds2 = dataSet.copyWithBounds(dataSet.getX(), y, dataSet.getWidth(), h);
        ds2.setPrimary(false);
        ds2.setTimeAxis(true);
        ChartPaintSettings paintSettings2 = new ChartPaintSettings(x, y, w, h, chartPaintSettings.isInteractive(), seriesMode);
        paintSettings2.setMode(chartPaintSettings.getMode());
        paintSettings2.inheritFrom(chartPaintSettings);
        return exitStrategyPainter.paint(canvas, animationProgress, theme, paintSettings2, ds2);
    }

    /**
     * Draws secondary charts
     *
     * @param canvas         Canvas used for rendering a graphic
     * @param theme          Drawing theme
     * @param animationProgress Animation progress to apply
     * @param chartPaintSettings Main chart paintSettings
     * @param paintSettings  Secondary chart paintSettings
     * @return height of the main chart, extended by the secondary area if nothing was painted there
     */
    public final int paintSecondaryGraphs(Canvas canvas, ChartPaintSettings chartPaintSettings, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings paintSettings, int x, int y, int w,
                  int h) {

        // The secondary panel starts right below the main area, at y + h.
        int vertic_shift = y + h;

        secondaryPainter.setScale(animationProgress);
        // The right padding is the wider of the secondary and main label widths, so both panels
        // keep the same plot width.
        int factoredPadding = secondaryPainter.computeLabelWidth(secondaryHeight, true);
        factoredPadding = Math.max(primaryPainter.computeLabelWidth(h, false), factoredPadding);
        // scale padding so that secondary bar matches main chart
        int main_x_shift = seriesMode == SeriesMode.AREA ? 1 : PainterBase.computeBarShift(factoredPadding, BARS_PADDING, w, barCount, maxValue);
        boolean painful = true;

        // main chart area and secondary chart area have different bgColors
        if (!chartPaintSettings.isMiniMode()) {
            ChartPaintSettings tmpPaintSettings = new ChartPaintSettings(x, vertic_shift, w, secondaryHeight, false, SeriesMode.BAR);
            tmpPaintSettings.inheritFrom(chartPaintSettings);
            tmpPaintSettings.setLeftPadding(0);

            tmpPaintSettings.setRightPadding(factoredPadding);
            tmpPaintSettings.setLineWidth(1);
            tmpPaintSettings.setBottomPadding(chartPaintSettings.getBottomPadding());
            tmpPaintSettings.setTopPadding(chartPaintSettings.getTopPadding());
            tmpPaintSettings.setShowPeak(chartPaintSettings.getSeriesMode() == SeriesMode.AREA); // show peak, if it was requested for the primary chart
            tmpPaintSettings.setPaintYAxis(true);
            tmpPaintSettings.setMode(chartPaintSettings.getMode());
            tmpPaintSettings.setSnapshot(chartPaintSettings.isSnapshot());
            tmpPaintSettings.setViewport(chartPaintSettings.getViewport());
            // reuse the gradient of the main chart
            tmpPaintSettings.setGradientFillType(paintSettings.getGradientFillType());
            tmpPaintSettings.setGradientColors(paintSettings.getGradientColors());

            PainterDataSet secondaryDataSet = secondaryPainter.createDataSet(tmpPaintSettings);
            // A null data set means there is nothing to draw in the secondary panel.
            painful = secondaryDataSet == null ? false : true;

            if (painful) {
                secondaryDataSet.setDataSize(dataSize);
                // The range covers only the secondary painter's own values and is then pinned to
                // start at 0, e.g. values 300..900 are shown on 0..900.
                ValueRange mainRange = computeRange(secondaryDataSet, secondaryPainter, null);
                mainRange.setMin(0); // range starts from zero

                secondaryPainter.applyRange(secondaryDataSet, mainRange);
                painful = secondaryPainter.paint(canvas, animationProgress, theme, tmpPaintSettings, secondaryDataSet);
            }

            // When the panel could not be drawn, its height goes back to the main graph and the
            // shift and padding are cleared. Example: h 549 with a panel of 200 returns 749.
            if (!painful) {
                h += secondaryHeight;
                main_x_shift = 0;
                factoredPadding = 0;
            }
        }

        // These values go into the main graph's settings so its bars line up with the secondary
        // bars; paint() uses the returned height as mainHeight.
        paintSettings.setLeftPadding(main_x_shift);
        paintSettings.setRightPadding(factoredPadding);
        paintSettings.setSecondaryHidden(!painful);
        return h;
    }

    /**
     * Paints chart using supplied graphics context and painter parameters.
     *
     * @param canvas         Canvas used for rendering a graphic
     * @param aSettings      Chart area paintSettings
     * @param animationProgress Animation progress to apply
     * @param theme          Drawing theme
     * @param paintSecGraphs Indicates whether to paint secondary graphs too
     */
    public void paint(Canvas canvas, ChartPaintSettings aSettings, float animationProgress, ChartLookAndFeel theme, boolean paintSecGraphs) {
        // A painter built without data, or from an empty series, draws nothing, not even the
        // background.
        if (dataSize == 0) {
            LogUtils.warning("ChartPainter.paint() nothing to paint - dataSize=0");
            return;
        }
        // The caller's settings object itself is changed here (read-only, busy, paddings and the
        // result at the end).
        ChartPaintSettings chartPaintSettings = aSettings;
        chartPaintSettings.setReadOnly(readOnly);
        chartPaintSettings.setBusy(busy);
        int xLeft = chartPaintSettings.getX();
        int yTop = chartPaintSettings.getY();
        int w = chartPaintSettings.getWidth();
        int h = chartPaintSettings.getHeight();
        // fill chart background
        if (!chartPaintSettings.isSnapshot() && !chartPaintSettings.isMiniMode()) {
            final int paddingColor = theme.isTransparentBackground() ? Color.TRANSPARENT : theme.getBackgroundColor();
            drawPaint.setColor(paddingColor);
            drawPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(xLeft, yTop, xLeft + w, yTop + h, drawPaint);
        }
        // Set on the caller's settings and copied into the main graph's settings further down.
        chartPaintSettings.setBottomPadding(BARS_PADDING);
        chartPaintSettings.setTopPadding(0);

        BarGraphPainter mainPainter = primaryPainter;
        if (mainPainter == null)
            return;

        mainPainter.setScale(animationProgress);

        List<BarGraphPainter> overlays = getOverlayPainters();

        boolean showDetail = chartPaintSettings.isDetailMode();
        // Height of the bottom time strip: 0 without an exit strategy painter, and doubled when
        // that painter shows two rows.
        int ejOffset = exitStrategyPainter == null ? 0 : (int) (animationProgress * 1.3 * (exitStrategyPainter.isDoubleRow() ? 2 : 1));
        boolean isSecondary = paintSecGraphs && secondaryPainter != null;
        // The gap is also stored in secondaryHeight, which paintSecondaryGraphs and getBarSpace
        // read. Example: h 1000 in detail mode with a secondary graph gives 200.
        int yShift = secondaryHeight = computeGap(showDetail, h, isSecondary);
        if (isSecondary && showDetail)
            h -= 2;
        boolean noOverlays = overlays == null;
        // Study overlays get a quarter of the remaining height.
        int overlayHeight = noOverlays ? 0 : (int) (h * 0.25);

        // Example: h 1000, detail mode, a secondary graph and overlays, no exit strategy: gap 200,
        // h becomes 998, overlay 249, main height 998 - 200 - 249 = 549.
        int mainHeight = h - yShift - overlayHeight - ejOffset;

        // This settings object drives the main graph and, through paintStudies, the study lines,
        // while chartPaintSettings keeps the whole area.
        ChartPaintSettings paintSettings2 = new ChartPaintSettings(xLeft, yTop, w, h, aSettings.isInteractive(), seriesMode);
        paintSettings2.inheritFrom(chartPaintSettings);  // inherit axis themes from parent painter
        paintSettings2.setMaxValue(maxValue);
        paintSettings2.setBusy(busy);
        paintSettings2.setDetailMode(showDetail);
        paintSettings2.setMode(aSettings.getMode());
        paintSettings2.setMiniMode(aSettings.isMiniMode());
        if (aSettings.getMode() == ChartView.Mode.impactApp) {
            paintSettings2.setLineWidth((int) (2.3f * animationProgress));
        }
        mainPainter.layout(chartPaintSettings, mainHeight, false);
        SeriesMode sm = chartPaintSettings.getSeriesMode();
        // The Y axis is shown for line charts, whenever a secondary graph is drawn, or when the
        // study lines ask for it.
        paintSettings2.setPaintYAxis(SeriesMode.isLineType(sm) || isSecondary || (studyLines != null && studyLines.needsYAxis()));
        int mainLabelWidth = mainPainter.computeLabelWidth(mainHeight, false);
        int mainColor = theme.getMainColor();
        // An area chart with a secondary graph gets a split fill: the color at the border between
        // the panels is blended by the main area's share of both heights, e.g. 549 / (549 + 200) ≈
        // 0.73 of the way from the gradient color to the main color. The secondary panel reuses
        // these gradient settings, and the main graph's gradient is set again below.
        if (isSecondary) {
            if (sm == SeriesMode.AREA) {
                int[] gradientColors = new int[2];
                float ratio = (float) mainHeight / (mainHeight + secondaryHeight);
                mainColor = ColorUtils.blendARGB(theme.getGradientColor(), theme.getMainColor(), ratio);
                gradientColors[0] = mainColor;

                paintSettings2.setGradientFillType(ChartPaintSettings.GradientFillType.BACKGROUND);
                gradientColors[1] = theme.getMainColor();
                paintSettings2.setGradientColors(gradientColors);
            }
            // The returned height replaces mainHeight and is larger when the secondary panel could
            // not be drawn.
            mainHeight = paintSecondaryGraphs(canvas, chartPaintSettings, animationProgress, theme, paintSettings2, xLeft, yTop, w, mainHeight);
        } else {
            // Without a secondary graph the main graph starts at the left edge.
            paintSettings2.setLeftPadding(0);
            if (chartPaintSettings.getMode().paintPrice()) {
                // When price is painted, the right padding becomes wide enough for the widest Y
                // label of the main graph and of every overlay panel, unless a right padding is
                // already set or the main painter already reserves enough.
                if (!noOverlays) {
                    // Always extend Y axis for all potentially painting panels
                    for (BarGraphPainter painter : overlays) {
                        painter.setScale(animationProgress);
                        int width = painter.computeLabelWidth(overlayHeight, false);
                        mainLabelWidth = Math.max(mainLabelWidth, width);
                    }
                }
                if (paintSettings2.getRightPadding() == 0 && mainPainter.getLabelPadding() < mainLabelWidth) {
                    paintSettings2.setRightPadding(mainLabelWidth);
                }
            }
            if (readOnly) {
                // same sizing as the regular chart
                paintSettings2.setFixedSize(true);
            }
        }

        // Copied after all earlier changes to the caller's settings, so the main graph sees their
        // final values.
        paintSettings2.setBottomPadding(chartPaintSettings.getBottomPadding());
        paintSettings2.setTopPadding(chartPaintSettings.getTopPadding());
        paintSettings2.copyScrollState(chartPaintSettings);

        // Area charts fill from the theme's gradient color to mainColor, which is the blended
        // border color when a secondary graph is shown.
        if (sm == SeriesMode.AREA) {
            paintSettings2.setShowPeak(false); // we paint peak by ourselves
            paintSettings2.setGradientFillType(ChartPaintSettings.GradientFillType.CHART_AREA);
            paintSettings2.setGradientColors(theme.getGradientColor(), mainColor);
        }

        // Read-only charts in the settings dialog do not get the fixed axis width.
        if (!readOnly) {
            paintSettings2.setAxisWidth(AXIS_WIDTH);
        }

        TradePageCounterItem tsl2 = mainPainter.getSeries();
        // compute points for history but don't paint anything
        PainterDataSet dataSet = createDataSet(paintSettings2, tsl2, mainHeight);
        if (dataSet == null)
            return;

        dataSet.setDataSize(tsl2.size());

        // A false result ends the pass: studies, the time strip and the Y label are skipped, and
        // the result is not copied back.
        if (!paintMainGraph(canvas, animationProgress, theme, paintSettings2, dataSet, tsl2, mainLabelWidth)) {
            return;
        }
        // paint study and stop loss lines over the top of primaryGroup price graph
        if (!chartPaintSettings.isSnapshot() && !chartPaintSettings.isMiniMode()) {

            // The overlay panel starts below the main graph and the secondary gap, plus
            // OVERLAY_SPACING, and loses that spacing from its height.
            int newY = yTop + mainHeight + yShift;
            final int paddingDps = OVERLAY_SPACING;
            newY += paddingDps;

            if (!paintStudies(canvas, chartPaintSettings, animationProgress, theme, paintSettings2, dataSet, xLeft, newY, w, overlayHeight - paddingDps)) {
                return;
            }

            // ejOffset, which was taken out of mainHeight above, is the height of this strip.
            if (exitStrategyPainter != null && !paintTimeGraph(canvas, chartPaintSettings, animationProgress, theme, xLeft, w, ejOffset, dataSet, h - ejOffset)) {
                return;
            }

            // The rotated Y axis label is drawn only when the debug settings ask for it.
            if (chartPaintSettings.getDebugSettings().isShowYAxisLabel()) {
                drawYLabel(canvas, animationProgress, theme, paintSettings2);
            }

        }

        // Reached only when every step above either succeeded or was skipped.
        chartPaintSettings.setResult(paintSettings2.getResult());
    }

    /**
     * Writes the debug bar size, data offset and series factor near the lower left of the data set
     * in small text, then restores the text size of drawPaint, which the background fill and the Y
     * label share.
     */
    public final void drawDebugInfo(Canvas canvas, ChartLookAndFeel theme, ChartPaintSettings paintSettings, PainterDataSet dataSet) {
        ChartDebugSettings cp = paintSettings.getDebugSettings();
        float bar_size = cp.getBarSize();
        float dhs_offs = cp.getDataOffset();
        float series_factor = cp.getSeriesFactor();
        drawPaint.setColor(theme.getDebugTextColor());
        drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        float orig_text = drawPaint.getTextSize();
        drawPaint.setTextSize(11);
        canvas.drawText("bs=" + bar_size + "; do=" + dhs_offs + "; sf=" + series_factor, dataSet.getX() + 10, dataSet.getMaxY() - 11, drawPaint);
        drawPaint.setTextSize(orig_text);
    }

    /**
     * Draws Y_AXIS_LABEL rotated a quarter turn counter-clockwise, centered vertically in the
     * settings' area at its label x. save and restore in a finally block undo the clip,
     * translation and rotation even if drawing fails, so later drawing on the canvas is not
     * affected.
     */
    public final void drawYLabel(Canvas canvas, float animationProgress, ChartLookAndFeel theme, ChartPaintSettings paintSettings2) {
        int x = paintSettings2.getX();
        int y = paintSettings2.getY();
        int w = paintSettings2.getWidth();
        int h = paintSettings2.getHeight();
        canvas.save();
        try {
            canvas.clipRect(x, y, x + w, y + h);

            final float factoredPadding = paintSettings2.getLabelX();
            final int cy = y + h / 2;
            drawPaint.setAntiAlias(true);
            int color = theme.getAxisLabelColor();
            drawPaint.setColor(color);
            drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            drawPaint.setTextSize(animationProgress);
            // Half the text width; drawing at -wid centers the label on the middle of the area
            // after the rotation.
            final float wid = drawPaint.measureText(Y_AXIS_LABEL) / 2;
            canvas.translate(factoredPadding, cy);
            canvas.rotate(-90);
            canvas.drawText(Y_AXIS_LABEL, -wid, -drawPaint.getFontMetrics().descent * 2, drawPaint);
        } finally {
            canvas.restore();
        }
    }

    /**
     * Null when there are no study lines, and callers treat null as no overlay panel.
     */
    public final List<BarGraphPainter> getOverlayPainters() {
        return studyLines == null ? null : studyLines.getOverlayPainters();
    }

    public boolean hasMarkers() {
        return traderPainter != null;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Needs requestSettings, which is null when the painter was built without data.
     */
    public final boolean isSettingsEnabled() {
        return requestSettings.isEnabled();
    }

    public boolean isDirty() {
        return dirty;
    }

    public ChartData getRequestSettings() {
        return requestSettings;
    }

    /**
     * Needs a primary painter; getMainPainter returns null when there is none.
     */
    public boolean hasValidData() {
        return primaryPainter.hasData();
    }

    public void setDisplayMode(boolean aHiDetailsMode) {
        primaryPainter.setDetailMode(aHiDetailsMode);
    }

    /**
     * Invalidates every painter that exists and marks the chart dirty; nothing here clears dirty,
     * and with no painters it keeps its old value.
     */
    public void refresh() {
        if (primaryPainter != null) {
            primaryPainter.invalidate();
            dirty = true;
        }

        if (secondaryPainter != null) {
            secondaryPainter.invalidate();
            this.dirty = true;
        }

        if (studyLines != null) {
            studyLines.invalidate();
            this.dirty = true;
        }

        if (exitStrategyPainter != null) {
            exitStrategyPainter.invalidate();
            this.dirty = true;
        }
    }

    /**
     * Needs a trader painter; hasMarkers tells whether one exists.
     */
    public boolean onTouchMarker(MotionEvent ev, PointF aDataPoint) {
        return traderPainter.onTouchEvent(ev, aDataPoint);
    }

    public String getHitInfo(MotionEvent ev, PointF aDataPoint) {
        return primaryPainter.getHitInfo(ev, aDataPoint);
    }

    /**
     * Does nothing without a trader painter; otherwise the markers are drawn against the main
     * painter's series.
     */
    public final void paintMarkers(Canvas canvas, ChartPaintSettings paintSettings, PainterDataSet dataSet, float animationProgress, ChartLookAndFeel theme, int x, int y) {
        if (traderPainter == null)
            return;
        traderPainter.paint(canvas, paintSettings, dataSet, animationProgress, theme, primaryPainter.getSeries(), x, y);
    }

    /**
     * Height of the secondary panel as a share of the main height: 30% in portrait outside detail
     * mode, 20% otherwise, and 0 when no secondary graph is shown. Example: 500 gives 150 in
     * portrait and 100 otherwise.
     */
    public static int computeGap(boolean showDetail, int seriesMainHeight, boolean secondEnabled) {
        boolean isPortrait = !showDetail && ScreenMetrics.isPortraitDefault();
        return secondEnabled ? (int) (seriesMainHeight * (isPortrait ? 0.3 : 0.2)) : 0;
    }

    /**
     * The bars that fit a chart area of that width (less its margins, the axis and its padding)
     * at the optimal bar width; as computeMaxBars, a maximum set in the request wins and a
     * request without a period gets twice the count when double bars are on.
     */
    public static int calcBarCount(int chartWidth, int margin, ChartData reqSettings) {
        // Example for the width formula, if the axis took 60, the padding 4 and the optimal bar
        // width 6: width 1000 with margin 10 gives (1000 - 20 - 60 - 4) / 6 = 152 bars; widths too
        // small for one bar give 0 rather than a negative count.
        int maxBars = reqSettings.getMaxBars();
        if (maxBars != 0) {
            return maxBars;
        }
        int count = Math.max(0, (chartWidth - 2 * margin - AXIS_WIDTH - BARS_PADDING) / OPTIMAL_BAR_WIDTH);
        if (StringUtils.isEmpty(reqSettings.getPeriod()) && TimeSeriesBase.doubleBarsEnabled)
            return 2 * count;
        return count;
    }

    /**
     * Returns the request's own maximum when set; otherwise a device-wide cap cached in
     * maxBarsCount. The cap is computed once, from the screen's smaller side minus the width of a
     * sample number label plus 3 and minus BARS_PADDING, divided by the optimal bar width and
     * scaled to 95%. Later calls reuse it and ignore ctx and fontHeight. Example: a usable width
     * of 600 and a bar width of 6 give 100, so the cap is 95.
     */
    public static int computeMaxBars(Context ctx, int fontHeight, ChartData reqSettings) {
        int maxBars = reqSettings.getMaxBars();
        if (maxBars != 0) {
            return maxBars;
        }

        String period = reqSettings.getPeriod();
        // maxBarsCount starts at -1, so only the first call that gets here computes it.
        if (maxBarsCount < 0) {
            final int minDimension = ScreenMetrics.getMinDimension(ctx);

            final int fontHeightDps = fontHeight;
            final int fontWidth = BarGraphPainter.measureTextWidth("8." + 8888, fontHeightDps);
            final int divoff = fontWidth + 3;
            final int widtm = minDimension - divoff - BARS_PADDING;
            final int optimal_bar_width = OPTIMAL_BAR_WIDTH;
            maxBarsCount = (int) (((double) (widtm / optimal_bar_width)) * 0.95);

            LogUtils.info("minSide=" + minDimension + "; fontHeight=" + fontHeightDps + "; fontWidth=" + fontWidth + "; leftGap=" + divoff + "; width=" + widtm + "; chartBarOptimalWidth(6dp)="
                    + optimal_bar_width + " => MAX_BARS_COUNT=" + maxBarsCount);
        }

        // Without a period and with double bars on, twice the cap is returned; the cached value
        // itself is not doubled.
        if (StringUtils.isEmpty(period) && TimeSeriesBase.doubleBarsEnabled)
            return 2 * maxBarsCount;

        return maxBarsCount;
    }


    /**
     * Secondary painter for the data's second series, built with the outer main painter as its
     * reference, so the outer primaryPainter must be assigned before one is created. It draws no
     * border and lays out two lines instead of the default bars.
     */
    public class PlainPainter extends BarGraphPainter {
        public PlainPainter(TimeSeriesData tsl, boolean settingsDialogMode) {
            super(tsl.getSecondarySeries(), !settingsDialogMode, ChartPainter.this.primaryPainter);
        }

        @Override
        public void drawBorder(int x1, int y2, int x2, int y1, int w, int h) {

        }

        // totally ignoring chart area and only painting
        @Override
        public void layoutBars(int w, int h, int defWidth, int defHeight, PainterDataSet dataSet) {
            addLine(w, defWidth, h + dataSet.getBarOffset(), defWidth, false, false);
            addLine(h, defWidth, h, defHeight, false, true);
        }
    }
}
