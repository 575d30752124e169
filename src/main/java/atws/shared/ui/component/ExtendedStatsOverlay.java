/*
 * Adds three more call counters to the row statistics overlay: the item count joins the measure
 * label, and the title and cell-text counts join the debug line. Resets also reach the extra
 * stopwatches, because the reset listener registered by the base constructor calls the overridden
 * resetStats.
 */
package atws.shared.ui.component;

import app.logging.Stopwatch;

public class ExtendedStatsOverlay extends UiStatOverlay {

    public Stopwatch itemStat = new Stopwatch();
    public Stopwatch titleStat = new Stopwatch();
    public Stopwatch cellTextStat = new Stopwatch();

    public ExtendedStatsOverlay(int htmlColor) {
        super(htmlColor);
    }

    public static ExtendedStatsOverlay create(int htmlColor) {
        return createExtended(htmlColor);
    }

    public static ExtendedStatsOverlay createExtended(int htmlColor) {
        return enabled ? new ExtendedStatsOverlay(htmlColor) : null;
    }

    @Override public String getMeasureLabel() {
        return super.getMeasureLabel() + ":" + itemStat.calls;
    }

    @Override
    public String getDebugText() {
        return super.getDebugText() + " t:" + titleStat.calls + ":" + cellTextStat.calls;
    }

    @Override
    public void resetStats() {
        super.resetStats();
        itemStat.reset();
        titleStat.reset();
        cellTextStat.reset();
    }

}
