/*
 * Dialog titled with a LabeledValue's name that shows its value in a collapsible text with a
 * triangle arrow. bindSection looks up the views and sets the initial state from the section's
 * enabled flag; toggleListener flips visibility and arrow direction and writes the new state back
 * into the section, so the LabeledValue records whether it was left expanded.
 */
package app.dialog3;

import app.logging.StringUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.BaseUIUtil;

import utils.LabeledValue;

public class CollapsibleSection extends MessageDialogBase {

  /**** Fields ****/
  public TextView toggleView;
  public TextView valueText;
  public View arrowView;
  public TriangleDrawable triangle;
  public LabeledValue sectionData;

  public CollapsibleSection(Activity owner, int posButTextResId, LabeledValue section) {
    this(owner, posButTextResId, section, null, null);
  }

  public CollapsibleSection(Activity owner, int posButTextResId, LabeledValue section, Runnable posRun, Runnable negRun) {
    super(owner, posButTextResId, section.getName(), null, posRun, negRun);
    bindSection(section);
  }

  @Override
  public int getLayoutResId() {
    return LayoutIds.collapsibleSectionDialog;
  }

  public void bindSection(LabeledValue section) {
    sectionData = section;
    toggleView = getContentView().findViewById(ViewIds.sectionToggle);
    valueText = getContentView().findViewById(ViewIds.sectionValue);
    arrowView = getContentView().findViewById(ViewIds.sectionArrow);

    // Only a non-empty value gets a toggle, arrow drawable and click listeners; otherwise no
    // triangle is created and both views are hidden, so nothing can be toggled.
    if (StringUtils.isNotEmpty(section.getValue())) {
      toggleView.setOnClickListener(toggleListener);
      valueText.setText(section.getValue());

      toggleView.setVisibility(View.VISIBLE);
      valueText.setVisibility(section.isEnabled() ? View.VISIBLE : View.GONE);

      triangle = new TriangleDrawable(BaseUIUtil.getThemeColor(getContext(), android.R.attr.textColorPrimary));
      // South marks an expanded section and east a collapsed one, matching the value text's
      // visibility.
      triangle.setDirection(section.isEnabled() ? TriangleDrawable.Direction.SOUTH : TriangleDrawable.Direction.EAST);
      arrowView.setBackground(triangle);
      arrowView.setOnClickListener(toggleListener);
    } else {
      // No need to show the master or any detail
      toggleView.setVisibility(View.GONE);
      valueText.setVisibility(View.GONE);
    }
  }


  /**** Listeners ****/
  public final View.OnClickListener toggleListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (valueText.getVisibility() == View.VISIBLE) {
        valueText.setVisibility(View.GONE);
        triangle.setDirection(TriangleDrawable.Direction.EAST);
        // The drawable's direction changed in place, so the arrow view is invalidated to redraw
        // it.
        arrowView.invalidate();
        if (sectionData != null) {
          sectionData.setEnabled(false);
        }
      } else {
        valueText.setVisibility(View.VISIBLE);
        triangle.setDirection(TriangleDrawable.Direction.SOUTH);
        arrowView.invalidate();
        if (sectionData != null) {
          sectionData.setEnabled(true);
        }
      }
    }
  };

}
