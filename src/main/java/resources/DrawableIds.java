package resources;

import atws.app.R;

/**
 * Drawables: DrawableIds.seekbar_thumb is R.drawable.seekbar_thumb.
 */
public class DrawableIds extends R.drawable {
}
