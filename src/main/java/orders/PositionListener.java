/*
 * Receives an error with a request id, or position data with one.
 */
package orders;

public interface PositionListener {
    void onError(String str, String str2);

    void onPosition(PositionDataHolder positionDataHolder, String str);
}
