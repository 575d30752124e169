/*
 * Builds the parameter-editing panel for one study. It inflates the panel, creates one row per
 * study parameter with an editor chosen by parameter type, seeds each row with the parameter's
 * current value and keeps the rows so applyAll can push every edit back. It also holds an optional
 * dialog that dismissDialog closes and clears.
 */
package atws.shared.chart;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.studies.StudyParameter;
import app.studies.StudySettings;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StudyParamsWrapper {
	public final List rows = new ArrayList();
	public AlertDialog dialog;
	public final Dialog host;
	public final StudySettings study;
	public final ViewGroup container;
	public final String name;
	
	public StudyParamsWrapper( Dialog activity, StudySettings study, String name ) {
		this.host = activity;
		this.study = study;
		this.name = name;
		// Inflated without a parent; the caller attaches it later through getContainer.
		container = (ViewGroup)LayoutInflater.from(activity.getContext()).inflate(LayoutIds.studyParams, null);
		buildRows(activity.getContext());
		String shortName = study.getShortName();
		((TextView) container.findViewById(ViewIds.studyShortName)).setText(shortName);
	}	
	
	public final ParamRow createRow( Context context, View parentView, StudyParameter p, StudyParamsWrapper psWrapper ) {
		// Any type code not listed falls back to a label-only ParamRow whose apply does nothing.
		switch (p.getType()) {
		case 2:
			return new IntegerInputEditor( context, parentView,  (StudyParameter.IntegerStudyParameter)p, psWrapper);
		case 3:
			return new ChartDoubleEditor( context, parentView, (StudyParameter.DoubleStudyParameter)p, psWrapper);
		case 1:			
		case 4:
			return new ChartSpinnerField(parentView, (StudyParameter.ChoiceStudyParameter)p, psWrapper);
		}
		return new ParamRow(parentView, p, psWrapper);	
	}	

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Child views are removed before rebuilding, but the rows list is appended to, not cleared.
	 */
	public void buildRows( Context context ) {
		ViewGroup parent = (ViewGroup) container.findViewById(ViewIds.paramsContainer);
		parent.removeAllViews();
		for( StudyParameter p : study.getParameters() ) {
			View rowContainer = LayoutInflater.from(context).inflate(LayoutIds.studyParamRow, null);
			ParamRow pr = createRow(context, rowContainer, p, this);
			pr.setValue(p.getValue());
			rows.add(pr);
			parent.addView(rowContainer);
		}
	}

	public View getContainer() {
		return container;
	}

	/**
	 * Applies the rows in parameter order and always reports success; StudyRow uses the return
	 * value to decide whether to collapse.
	 */
	public boolean applyAll() {
		for (Iterator urow = rows.iterator(); urow.hasNext(); ) {
			((ParamRow)urow.next()).apply();
		}
		return true;
	}

	public String getName() {
		return name;
	}

	@Override public String toString() {
		return "StudyParamsWrapper[study="+study+"]";
	}
}
