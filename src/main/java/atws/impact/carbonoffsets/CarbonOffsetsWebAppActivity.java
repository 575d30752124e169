/*
 * Opens the Carbon Offsets web app as an Impact window whose main fragment is the container, built
 * from this activity's intent extras and titled "Carbon Offsets".
 */
package atws.impact.carbonoffsets;

import app.impact2.ImpactWindowActivity;

/**
 * Activity containing Carbon Offsets webapp.
 */
public final class CarbonOffsetsWebAppActivity extends ImpactWindowActivity {
  @Override
  public CarbonOffsetsContainerFragment createMainFragment() {
    CarbonOffsetsContainerFragment fr = new CarbonOffsetsContainerFragment();
    // The intent extras become the fragment arguments, which the container passes on to its web
    // app child.
    fr.setArguments(getIntent().getExtras());

    return fr;
  }

  @Override
  public String getToolbarTitle() {
    return "Carbon Offsets";
  }

  @Override
  public String loggerName() {
    return "CarbonOffsetsWebAppActivity";
  }
}
