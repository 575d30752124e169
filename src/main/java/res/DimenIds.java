package res;

import atws.app.R;

/**
 * Dimensions: DimenIds.fixedColumnWidth is R.dimen.fixedColumnWidth.
 */
public class DimenIds extends R.dimen {
}
