package resources;

import atws.app.R;

/**
 * View tag keys: TagIds.pendingRow is R.id.pendingRow.
 */
public class TagIds extends R.id {
}
