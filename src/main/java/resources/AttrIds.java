package resources;

import atws.app.R;

/**
 * Theme attributes: AttrIds.in_the_money_color is R.attr.in_the_money_color.
 */
public class AttrIds extends R.attr {
}
