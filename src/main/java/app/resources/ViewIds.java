package app.resources;

import atws.app.R;

/**
 * View ids: ViewIds.title is R.id.title.
 */
public class ViewIds extends R.id {
}
