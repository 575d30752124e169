package res;

import atws.app.R;

/**
 * Whether the capture visualizer animates by default: R.bool.defaultAnimationEnabled.
 */
public class ColorScheme extends R.bool {
}
