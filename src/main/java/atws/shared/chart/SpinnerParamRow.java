/*
 * Parameter row that inflates a spinner editor into the row's editor container, shows the stored
 * value as the spinner's selection, and on apply hands the selected text to the subclass's
 * applySelection.
 */
package atws.shared.chart;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.studies.StudyParameter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.ui.editor.TwsSpinnerEditor;

public abstract class SpinnerParamRow extends ParamRow {
	public final TwsSpinnerEditor spinner;
	public SpinnerParamRow(View view, StudyParameter parameter,  StudyParamsWrapper paramsWrapper) {
		super(view, parameter, paramsWrapper);
        ViewGroup container = (ViewGroup)getView().findViewById(ViewIds.paramEditorContainer);
	    // Inflated with attachToRoot false so that addToGroup does the actual adding, which lets
	    // subclasses change how the editor is attached.
	    View control = LayoutInflater.from(view.getContext()).inflate(LayoutIds.spinnerParamEditor, container, false);
	    addToGroup(container, control);
		spinner = (TwsSpinnerEditor)view.findViewById(ViewIds.paramSpinner);
	}

	/**
	 * Gives derived rows access to the spinner.
	 */
	public TwsSpinnerEditor getSpinner() {
		return spinner;
	}
	
	@Override
	public void setValue(String value) {
		spinner.setSelection(value);
	}
	
	@Override
	public void apply() {
		applySelection(getSelectionText());
	}
	
	public abstract void applySelection(String selection);
	
	public String getSelectionText() {
		Object selection = spinner.getSelection();
		// A null selection gives null, so applySelection implementations must accept null.
		return selection == null ? null : selection.toString();
	}
}
