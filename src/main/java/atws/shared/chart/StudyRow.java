/*
 * Binds one study's entry in the studies panel: its name, parameter summary, enabled checkbox,
 * Edit/Done button and an expandable parameter panel backed by a StudyParamsWrapper. Clicks are
 * routed to StudiesPanelController, which decides which row is selected. setExpanded either shows
 * the wrapper's panel or applies all edits, hides the panel and refreshes the summary.
 */
package atws.shared.chart;

import app.resources.StringIds;
import app.resources.ViewIds;

import app.studies.StudySettings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.Chevron;
import atws.shared.ui.component.ChevronView;

public class StudyRow {
	public final TextView summaryView, expandView;
	public final CheckBox enabledBox;
	public final ChevronView chevron;
	public final ViewGroup paramsContainer;
	public final ViewGroup panel;
	public final StudySettings study;
	public final StudyParamsWrapper paramsWrapper;
	public final View separator;

	/**
	 * True while the edit button reads Done; the next click then applies the config instead of
	 * selecting the row, and only showCollapsed resets it.
	 */
	public boolean editing = false;

	public StudyRow( View view, final StudySettings study, final StudiesPanelController controller ) {
		this.study = study;
		// enabledBox is assigned further down but is only read on click, after construction. Its
		// setChecked(true) fires the checked listener when the state changes, which collapses
		// studies before the controller toggles this row.
		view.findViewById(ViewIds.studyHeader).setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				controller.collapseSelectedStudy();
				enabledBox.setChecked(true);
				((ChartSettingsDialog) controller.getDialog()).setTimeZoneChecked(true);
				controller.toggleStudy(StudyRow.this);
			}
		});
		
		TextView name = (TextView)view.findViewById(ViewIds.studyName);
		summaryView = (TextView) view.findViewById(ViewIds.studySummary);
		name.setText(study.getName());
		summaryView.setText(study.getParameterSummary());
		enabledBox = (CheckBox) view.findViewById(ViewIds.studyEnabled);
		// Disabled while studies are turned off in ConfigStorage; refreshEnabled re-reads the same
		// flag.
		enabledBox.setEnabled(ConfigStorage.instance.areStudiesEnabled());
		enabledBox.setChecked(study.isEnabled());
		enabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				controller.collapseSelectedStudy();
				study.setEnabled(isChecked);
				controller.collapseAll();
			}
		});
		
		expandView = (TextView)view.findViewById(ViewIds.studyEditButton);
		expandView.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v ) {
				// The first click selects this row and switches the label to Done; the next click
				// applies the study config through the controller.
				if (editing)
	                controller.applyStudyConfig( study );
	            else {
	                controller.collapseSelectedStudy();
	                expandView.setText(StringIds.done);
	                editing = true;
	                controller.setSelectedStudy( StudyRow.this );
	            }
			}
		});
		    
		paramsContainer = (ViewGroup)view.findViewById(ViewIds.paramsContainer);			
		panel = (ViewGroup)view.findViewById(ViewIds.studyParamsPanel);
		separator = view.findViewById(ViewIds.studySeparator);
		
		// Built once and reused on every expand, so the same parameter views and rows persist.
		paramsWrapper = new StudyParamsWrapper(controller.getDialog(), study, controller.getConfigName());
		chevron = (ChevronView)view.findViewById(ViewIds.studyChevron);
	}

	public void showCollapsed() {
		expandView.setText(StringIds.edit);
		editing = false;
	}

	public void dismissParams() {
		paramsWrapper.dismissDialog();
	}

	public boolean setExpanded( boolean expand ) {
		if (!expand) {
			// Collapsing applies every edit first; only when applyAll succeeds are the views
			// removed and the summary refreshed from the updated settings.
			if (paramsWrapper.applyAll()) {
				paramsContainer.removeAllViews();
				panel.setVisibility(View.GONE);
				summaryView.setText(study.getParameterSummary());
				chevron.setDirection( Chevron.Direction.DOWN );
				separator.setVisibility(View.GONE);
				return true;
			} else {
				return false;
			}
		} else {
			// Android rejects adding a view that already has a parent, so this container must have
			// been removed by a collapse before it is added again.
			paramsContainer.addView(paramsWrapper.getContainer());
			panel.setVisibility(View.VISIBLE);
			panel.requestFocus();
			summaryView.setText("");
			chevron.setDirection(Chevron.Direction.UP);
			separator.setVisibility(View.VISIBLE);
			return true;
		}
	}

	public boolean hasParamViews() {
		return paramsContainer.getChildCount() != 0;
    }

	public void refreshEnabled() {
		enabledBox.setEnabled(ConfigStorage.instance.areStudiesEnabled());
	}

	@Override public String toString() {
		return "StudyWrapper[study="+study+"]";
	}
}
