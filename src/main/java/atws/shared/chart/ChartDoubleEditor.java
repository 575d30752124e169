/*
 * Spinner row for editing a double study parameter. The constructor fills the spinner from the
 * parameter's minimum, maximum and default value, and applySelection writes the chosen text back
 * to the parameter, logging any failure instead of throwing.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.View;

import app.studies.StudyParameter;

import atws.shared.ui.editor.DoubleRangeAdapter;
import atws.shared.ui.editor.SignedDoubleRangeAdapter;

import utils.CommonUtils2;

public class ChartDoubleEditor extends SpinnerParamRow {

    public final StudyParameter.DoubleStudyParameter model;

    public ChartDoubleEditor(Context context, View parent, StudyParameter.DoubleStudyParameter model, StudyParamsWrapper study) {
        super(parent, model, study);
        this.model = model;

        double defaultVal = model.getDefaultValue();
        double min = model.getMin();
        double max = model.getMax();
        DoubleRangeAdapter adapter;
        // A negative minimum selects the signed adapter; both adapters get the same range, default
        // and the argument 2.
        if (min < 0) {
            adapter = new SignedDoubleRangeAdapter(context, min, max, defaultVal, 2);
        } else {
            adapter = new DoubleRangeAdapter(context, min, max, defaultVal, 2);
        }
        getSpinner().setAdapter(adapter);
    }

    @Override
    public void applySelection(String selected) {
        // Any exception from setValue, such as unparsable text, is logged with its cause and not
        // rethrown.
        try {
            model.setValue(selected);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("unable to parse Double value '" + selected + "' : " + e, e);
        }
    }
}
