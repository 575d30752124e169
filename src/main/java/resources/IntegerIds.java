package resources;

import atws.app.R;

/**
 * The drop-down sizes read through it are dimensions: IntegerIds.dropDownPadding is R.dimen.dropDownPadding.
 */
public class IntegerIds extends R.dimen {
}
