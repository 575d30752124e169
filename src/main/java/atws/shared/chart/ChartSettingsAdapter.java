/*
 * Builds the adapter's items from a list of setting names, mapping each name through
 * ChartSettingsDialog.SettingsItem.getOrCreate in list order; an empty list gives an empty array.
 */
package atws.shared.chart;

import android.content.Context;

import utils.StringVector;

public class ChartSettingsAdapter extends ItemAdapter {
	
	public ChartSettingsAdapter(StringVector settingsForAdapter, Context rootContext) {
		super(settingsForAdapter, rootContext);
	}

	@Override
	public Item[] createItems(StringVector names) {
		Item[] result = new ChartSettingsDialog.SettingsItem[names.size()];
		for(int i=0; i<names.size(); i++) {
			result[i] = ChartSettingsDialog.SettingsItem.getOrCreate(names.getString(i));
		}
		return result;
	}
	
}
