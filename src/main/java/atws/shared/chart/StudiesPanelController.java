package atws.shared.chart;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.contracts.SecurityType;
import app.resources.LayoutIds;
import app.studies.StudyConfigManager;
import app.studies.StudyGroup;
import app.studies.StudySettings;

import atws.shared.persistent.ConfigStorage;

/**
 * The studies part of the chart settings: one row per configured study, with its check box and
 * its parameters, of which one row at a time is expanded for editing. Every change is written to
 * the user's study selection, stored, and reported through the callback so the chart is asked for
 * again.
 */
public class StudiesPanelController {

    public final ChartSettingsDialog dialog;
    public final String configName;
    public final ChartSettingsSync.Callback callback;
    public final LinearLayout view;
    public final List<StudyRow> rows = new ArrayList<>();
    public StudyRow selectedRow;

    public StudiesPanelController(ChartSettingsDialog dialog, String configName, ChartSettingsSync.Callback callback) {
        this.dialog = dialog;
        this.configName = configName;
        this.callback = callback;
        view = new LinearLayout(dialog.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
    }

    public View getView() {
        return view;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public String getConfigName() {
        return configName;
    }

    /**
     * Rebuilds the rows from the studies configuration; a study the user selected shows the
     * selected copy with its values, the others a copy with the defaults, as the default study is
     * resolved (for stocks).
     */
    public void refresh() {
        dispose();
        StudySettings[] selected = StudyConfigManager.getSelectedStudies();
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        for (Object g : StudyConfigManager.studyConfigs) {
            for (Object s : ((StudyGroup) g).getStudies()) {
                StudySettings study = (StudySettings) s;
                StudySettings shown = null;
                for (StudySettings candidate : selected) {
                    if (candidate.getId().equals(study.getId())) {
                        shown = candidate;
                        break;
                    }
                }
                if (shown == null) {
                    shown = study.copy();
                    shown.resolveParameters(SecurityType.STOCK.getCode());
                }
                View rowView = inflater.inflate(LayoutIds.study_row, view, false);
                rows.add(new StudyRow(rowView, shown, this));
                view.addView(rowView);
            }
        }
    }

    /** Before a setting flips, the row being edited takes what was typed. */
    public void prepareUpdate() {
        collapseSelectedStudy();
    }

    /** After the studies switch flipped, the check boxes follow it. */
    public void onToggleChanged() {
        for (StudyRow row : rows) {
            row.refreshEnabled();
        }
        saveAndNotify();
    }

    /** Collapses the row being edited; a row whose values cannot be taken stays open. */
    public void collapseSelectedStudy() {
        StudyRow row = selectedRow;
        if (row != null && row.setExpanded(false)) {
            row.showCollapsed();
            selectedRow = null;
        }
    }

    public void collapseAll() {
        for (StudyRow row : rows) {
            if (row.hasParamViews() && row.setExpanded(false)) {
                row.showCollapsed();
            }
        }
        selectedRow = null;
        saveAndNotify();
    }

    public void toggleStudy(StudyRow row) {
        if (row == selectedRow) {
            collapseSelectedStudy();
        } else {
            setSelectedStudy(row);
        }
    }

    public void setSelectedStudy(StudyRow row) {
        if (selectedRow != null && selectedRow != row) {
            collapseSelectedStudy();
        }
        if (row.setExpanded(true)) {
            selectedRow = row;
        }
    }

    /** The edited values of the study are taken and the chart is asked for with them. */
    public void applyStudyConfig(StudySettings study) {
        collapseSelectedStudy();
        saveAndNotify();
    }

    public void dispose() {
        for (StudyRow row : rows) {
            row.dismissParams();
        }
        rows.clear();
        selectedRow = null;
        view.removeAllViews();
    }

    private void saveAndNotify() {
        for (StudyRow row : rows) {
            StudyConfigManager.removeSelectedStudy(row.study);
            if (row.study.isEnabled()) {
                StudyConfigManager.addSelectedStudy(row.study);
            }
        }
        ConfigStorage.instance.setChartUserStudiesConfig(StudyConfigManager.serializeSelected());
        callback.onComplete();
    }
}
