package res;

import atws.app.R;

/**
 * Drawable paddings of the capture success view: R.dimen.initialDrawablePadding and R.dimen.defaultDrawablePadding.
 */
public class AccountRelatedDataSubscription extends R.dimen {
}
