package app.resources;

import atws.app.R;

/**
 * Boolean resources: AlertEvent.paperFreeTrial is R.bool.paperFreeTrial.
 */
public class AlertEvent extends R.bool {
}
