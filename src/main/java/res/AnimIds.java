package res;

import atws.app.R;

/**
 * Page swipe animations: AnimIds.pageForwardIn is R.anim.pageForwardIn.
 */
public class AnimIds extends R.anim {
}
