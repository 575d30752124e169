/*
 * Holds the chart image or placeholder text for one combo contract row together with its record,
 * and exposes them through the SortOrder contract. Each new cell starts with a loading
 * placeholder. The copy constructor shares the source's record, contract and chart paint instead
 * of rebuilding them. release recycles the chart bitmap, so cells that share a paint through
 * copying also share that bitmap.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import atws.shared.chart.ChartPaintResult;

import app.logging.StringUtils;

import app.contracts.ComboContract;

import control.Record;

import resources.StringResources;

import app.resources.StringIds;

import sorting.SortOrder;

import utils.CommonUtils2;

/**
 * Table cell holding the chart paint data of a combo contract.
 */
public class ExpanderChartCell implements SortOrder {

    public ChartPaintResult chartPaint = createDefaultChartPaint();

    public final Record record;

    public final ComboContract contract;

    /**
     * Resolved once when the class loads and reused as the placeholder text of every default
     * paint.
     */
    public static final String loadingText = StringResources.getString(StringIds.loading);

    public ExpanderChartCell(Record record, ComboContract contract) {
        this.record = record;
        this.contract = contract;
    }

    public ExpanderChartCell(ExpanderChartCell cell) {
        record = cell.record;
        contract = cell.contract;
        this.chartPaint = cell.chartPaint;
        // A null paint in the source is logged and replaced by the loading placeholder, so
        // toDebugString and release can read it without a null check.
        if (this.chartPaint == null) {
            CommonUtils2.logError("Null expander chart paint data! Replace with default loading!");
            this.chartPaint = createDefaultChartPaint();
        }
    }

    @Override
    public String toDebugString() {
        return contract + " img=" + chartPaint.getImage() + " text " + chartPaint.getText();
    }

    @Override
    public String getId() {
        // String.valueOf gives "null" for a missing contract, so the id is never null.
        return String.valueOf(contract);
    }

    @Override
    public boolean isSame(Object obj) {
        ComboContract lhs = obj instanceof ComboContract ? (ComboContract) obj : null;
        return StringUtils.areEqual(lhs, contract);
    }

    public ChartPaintResult getChartPaint() {
        return chartPaint;
    }

    @Override
    public void release() {
        Bitmap image = chartPaint.getImage();
        if (image != null) {
            image.recycle();
        }
    }

    public void setChartPaint(ChartPaintResult chartPaint) {
        this.chartPaint = chartPaint;
    }

    public ComboContract getContract() {
        return contract;
    }

    public final ChartPaintResult createDefaultChartPaint() {
        return new ChartPaintResult(loadingText);
    }

    public Record getRecord() {
        return record;
    }

    /** The key of the cell in logs: its id. */
    public String getKey() {
        return getId();
    }

    /** The symbol of the cell's record, null without a record. */
    public String getName() {
        return record != null ? record.getSymbol() : null;
    }
}
