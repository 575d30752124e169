package res;

import atws.app.R;

/**
 * Styles of the capture success view: R.style.defaultStyleRes and R.style.defaultTextAppearance.
 */
public class TradePageCounterAdapter extends R.style {
}
