package res;

import atws.app.R;

/**
 * Id of the capture success message view: DebitCardEntry.successViewMessage is R.id.successViewMessage.
 */
public class DebitCardEntry extends R.id {
}
