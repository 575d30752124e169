package resources;

import atws.app.R;

/**
 * View animations: AnimationIds.info_image_animation is R.anim.info_image_animation.
 */
public class AnimationIds extends R.anim {
}
