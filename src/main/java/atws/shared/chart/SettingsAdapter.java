/*
 * Lists chart periods: each tag string becomes the ChartPeriod that
 * ChartSettingsDialog.ChartPeriod.getOrCreate returns for it, and the base adapter shows these
 * periods and matches them by tag.
 */
package atws.shared.chart;

import android.content.Context;

import utils.StringVector;

public class SettingsAdapter extends ItemAdapter {


    public SettingsAdapter(StringVector items, Context ctx) {
        super(items, ctx);
    }

    @Override
    public Item[] createItems(StringVector tags) {
        ChartSettingsDialog.ChartPeriod[] out = new ChartSettingsDialog.ChartPeriod[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            out[i] = ChartSettingsDialog.ChartPeriod.getOrCreate(tags.getString(i));
        }
        return out;
    }

}
