/*
 * Receives the result of a positions request: an error text, or two lists.
 */
package app.positions;

import java.util.List;

public interface PositionsCallback {
	void onError(String text);
	void onPositions(List exchanges, List currencies);
}
