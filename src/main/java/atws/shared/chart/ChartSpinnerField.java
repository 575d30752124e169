/*
 * Study parameter row that shows a choice parameter's options in a spinner inflated into the row's
 * param container. The option list and initial selection come from the parameter's current value,
 * and apply writes the selected option back to the parameter.
 */
package atws.shared.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.studies.StudyParameter;

import java.util.Arrays;
import java.util.List;

/**
 * Gui for study parameter user input
 */
public class ChartSpinnerField extends ParamRow {

    public final Spinner spinner;
    public final StudyParameter.ChoiceStudyParameter model;
    public ArrayAdapter adapter;


    public ChartSpinnerField(View parent, StudyParameter.ChoiceStudyParameter model, StudyParamsWrapper activeSource) {
        super(parent, model, activeSource);
        this.model = model;

        Context context = parent.getContext();
        ViewGroup container = (ViewGroup) getView().findViewById(ViewIds.param_container);

        // Inflated with attachToRoot false and then added through addToGroup.
        View view = LayoutInflater.from(context).inflate(LayoutIds.study_param_spinner, container, false);
        addToGroup(container, view);

        spinner = (Spinner) view.findViewById(ViewIds.param_spinner);

        String value = model.getValue();
        // The option list depends on the current value, so it is built from getOptionsFor(value)
        // rather than a fixed list.
        List<String> optionsArray = Arrays.asList(model.getOptionsFor(value).toStringArray());
        adapter = new ArrayAdapter(context, LayoutIds.study_param_spinner_item, optionsArray);
        spinner.setAdapter(adapter);

        int pos = model.indexOfValue(value);
        // A value not found (-1) falls back to the first option.
        spinner.setSelection((pos != -1 ? pos : 0));
    }

    @Override
    public void apply() {
        // Cast to String because the adapter holds the option strings.
        String selected = (String) spinner.getSelectedItem();
        model.setValue(selected);
    }
}
