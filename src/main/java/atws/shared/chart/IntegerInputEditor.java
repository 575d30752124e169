package atws.shared.chart;

import android.content.Context;
import android.view.View;

import app.studies.StudyParameter;

import atws.shared.ui.editor.IntegerRangeAdapter;

import utils.CommonUtils2;

/**
 * Edits an integer study parameter with a spinner over the parameter's range.
 */
public class IntegerInputEditor extends SpinnerParamRow {

    public final StudyParameter.IntegerStudyParameter model;

    public IntegerInputEditor(Context context, View parent, StudyParameter.IntegerStudyParameter model, StudyParamsWrapper study) {
        super(parent, model, study);
        this.model = model;
        getSpinner().setAdapter(new IntegerRangeAdapter(context, model.getMin(), model.getMax()));
    }

    /**
     * A selection that is not a whole number is logged and leaves the value as it was.
     */
    @Override
    public void applySelection(String selected) {
        try {
            Integer.parseInt(selected);
            model.setValue(selected);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("unable to parse Integer value '" + selected + "' : " + e, e);
        }
    }
}
