package res;

import atws.app.R;

/**
 * Colour of the capture visualizer circle: TelemetryBase.defaultCircleColor is R.color.defaultCircleColor.
 */
public class TelemetryBase extends R.color {
}
