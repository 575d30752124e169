package res;

import atws.app.R;

/**
 * Sound played on a successful capture: TradePageCounterItem.defaultSoundResource is R.raw.defaultSoundResource.
 */
public class TradePageCounterItem extends R.raw {
}
