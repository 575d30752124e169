package payloads;

import portfolio.Position;

/**
 * The payload of a portfolio row whose position has no symbol of its own: the row carries the
 * position itself.
 */
public class PositionPayload {

    public final Position position;

    public PositionPayload(Position position) {
        this.position = position;
    }
}
