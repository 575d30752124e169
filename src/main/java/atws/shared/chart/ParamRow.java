/*
 * Base row for one study parameter: the constructor writes the parameter label into the row view,
 * while setValue and apply do nothing here, so a parameter type without a dedicated editor only
 * shows its label.
 */
package atws.shared.chart;

import resources.StringResources;

import app.resources.DimenRes;
import app.resources.ViewIds;

import app.studies.StudyParameter;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ParamRow {
	public final StudyParamsWrapper paramsWrapper;
	public View view;
	/**
	 * Centred on the origin: minus to plus the configured width horizontally, -100 to 100
	 * vertically.
	 */
	public final Rect bounds = new Rect(-StringResources.getDimension(DimenRes.paramRowBoundsWidth), -100, StringResources.getDimension(DimenRes.paramRowBoundsWidth), 100);
	
	public ParamRow(View view, StudyParameter parameter,  StudyParamsWrapper paramsWrapper) {
		this.view = view;
		this.paramsWrapper = paramsWrapper;
		((TextView)view.findViewById(ViewIds.paramLabel)).setText(parameter.getLabel());		
	}
	
	public View getView() { return view; }
	public void setValue(String value) {}
	public void apply() {}
	public String getTitle() { return paramsWrapper.getName(); }

    public void addToGroup(ViewGroup group, View v) {
        group.addView(v);
    }
}
