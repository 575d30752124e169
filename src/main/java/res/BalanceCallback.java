package res;

import atws.app.R;

/**
 * Layout of the capture success view: BalanceCallback.successViewLayout is R.layout.successViewLayout.
 */
public class BalanceCallback extends R.layout {
}
