package atws.shared.activity.orders;

import atws.activity.main.UiPoster;

/**
 * The activity that hosts the order ticket: it passes picked values on to the ticket, posts work
 * to it and names the list that shows the live orders under the ticket.
 */
public interface OrderEditHost extends DoubleValueReceiver, UiPoster {

    /** The id of the view that lists the live orders. */
    int getJaltaVioListId();
}
