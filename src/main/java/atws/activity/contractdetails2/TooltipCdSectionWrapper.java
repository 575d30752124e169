/*
 * Adds a tooltip bar to a contract-details section. After inflation it finds the tooltip views and
 * wires a click that toggles the text between one line and unlimited lines. updateTooltipText
 * shows or hides the bar through OptionExerciseUtil and fills in the record's tooltip text.
 * Nothing appears until setRecord has supplied a record.
 */
package atws.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.util.OptionExerciseUtil;

import app.contracts.ContractDescription2;

import control.Record;

import app.logging.StringUtils;

public abstract class TooltipCdSectionWrapper extends BaseCdSectionWrapper {
    public TextView tooltipText;
    public View tooltipView;
    public Record record;

    public TooltipCdSectionWrapper(String sectionName, ViewGroup parent, ContractDetailsHost host, ContractDescription2 contractDetails, int layoutId, String title,
                                   boolean showSectionButton) {
        super(sectionName, parent, host, contractDetails, layoutId, title, showSectionButton);
    }

    @Override
    public void onContentInflated() {
        initTooltip();
    }

    public final void initTooltip() {
        tooltipView = getRootView().findViewById(R.id.zigzagTooltip);
        tooltipText = (TextView) tooltipView.findViewById(R.id.tooltip);
        tooltipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTooltipClick(v);
            }
        });
    }

    public final void onTooltipClick(View v) {
        // Clicks do nothing without a record or with empty tooltip text.
        if (StringUtils.isNotEmpty(record != null ? record.getTooltipText() : null)) {
            // A one-line tooltip expands to unlimited lines; any other line limit collapses it
            // back to one line.
            boolean maximized = tooltipText.getMaxLines() == 1;
            tooltipText.setMaxLines(maximized ? Integer.MAX_VALUE : 1);
        }
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public void updateTooltipText() {
        if (record != null) {
            String val = record.getTooltipText();
            // The text is written only when updateVisibility returns true for this value.
            if (OptionExerciseUtil.updateVisibility(tooltipView, val)) {
                tooltipText.setText(val);
            }
        }
    }
}
