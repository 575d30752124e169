/*
 * Pairs a take-profit slider and a stop-loss slider inside one view and converts between caller
 * units and slider units. Values passed in are divided by m_scale and values read out are
 * multiplied by it. The take-profit slider uses the inverted adapter, so it both reports and
 * accepts negated values.
 */
package atws.shared.ui.component;

import app.mta.MtaDefaults;

import app.resources.ViewIds;

import android.view.View;

public class DualSeekBarPanel {
    public final SeekBarAdapter m_tp;
    public final SeekBarAdapter m_sl;
    /**
     * Divisor for values going into the sliders and multiplier for values coming out; it is 1 when
     * the three-argument constructor is used.
     */
    public final int m_scale;

    public DualSeekBarPanel(View parent, int id, final SeekBarAdapter.SeekBarChangeCallback listener) {
        this(parent, id, 1, listener);
    }

    public DualSeekBarPanel(View parent, int id, int scale, final SeekBarAdapter.SeekBarChangeCallback listener) {
        View seekBarView = parent.findViewById(id);
        m_tp = new SeekBarAdapter.InvertedSeekBarAdapter(seekBarView, ViewIds.take_profit_seekbar, ViewIds.take_profit_value, true, listener, ViewIds.take_profit_handle);
        m_sl = new SeekBarAdapter(seekBarView, ViewIds.stop_loss_seekbar, ViewIds.stop_loss_value, true, listener, ViewIds.stop_loss_handle);
        m_scale = scale;
    }

    public void refresh() {
        // Expand both ranges to include the current values.
        m_tp.expandRange();
        m_sl.expandRange();
    }

    public float getPrimaryValue() {
        return m_tp.getCurrentValue() * m_scale;
    }

    public float getSecondaryValue() {
        return m_sl.getCurrentValue() * m_scale;
    }

    public void setValues(float tp, float sl) {
        setPrimaryValue(tp);
        setSecondaryValue(sl);
    }

    public void setDecimals(int numberOfDecimals) {
        m_tp.setFractionDigits(numberOfDecimals);
        m_sl.setFractionDigits(numberOfDecimals);
    }

    public void setPrimaryValue(float tp) {
        m_tp.setValue(tp / m_scale);
    }

    public void setRange(float minValue, float maxValue, float step) {
        step /= m_scale;
        // Both sliders start at one step. For example, min -5, max 5, step 1 and scale 1 give each
        // slider the range 1 to 5, and the inverted take-profit slider then reads as -1 to -5.
        m_tp.setRange(step, -(minValue / m_scale), step);
        m_sl.setRange(step, maxValue / m_scale, step);
    }

    public void configure(MtaDefaults.ConditionRange range) {
        setRange(range.getMin(), range.getMax(), range.getStep());
    }

    public void setPrefix(String prefix) {
        m_tp.setPrefix(prefix);
        m_sl.setPrefix(prefix);
    }

    public void setSuffix(String base) {
        m_tp.setSuffix(base);
        m_sl.setSuffix(base);
    }

    public void setSecondaryValue(float value) {
        m_sl.setValue(value / m_scale);
    }
}
