package orderentry;

import android.view.ViewGroup;

import app.pricepanel.PricePanelView;
import atws.shared.ui.PricePanelUpdater;
import control.Record;

/**
 * Keeps the focused order screen's price panel in step with the order record: the record is bound
 * to the panel when the updater is made.
 */
public class ImpactPricePanelUpdater implements PricePanelUpdater {

    public ImpactPricePanelUpdater(ViewGroup container, PricePanelView panel, Record record) {
        if (container != null && panel != null) {
            panel.bindRecord(record);
        }
    }
}
