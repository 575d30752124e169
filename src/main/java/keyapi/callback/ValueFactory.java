/*
 * Creates RenderedValue objects for typed raw values and for the results of checking what the user
 * enters.
 */
package keyapi.callback;

public interface ValueFactory
{
    RenderedValue forInt(int value);

    RenderedValue forName(String value);

    RenderedValue forKey(String value);

    RenderedValue forValue(String value);

    RenderedValue forDouble(double doubleValue);

    RenderedValue forText(String value);

    RenderedValue forSymbol(String value);

    RenderedValue forPath(String value);

    RenderedValue forUrl(String value);

    /**
     * The checks of what the user types: NO_TEXT when valid, else the message to show.
     */
    RenderedValue validateUsername(String value);

    RenderedValue validatePassword(String value);

    RenderedValue validatePin(String value);

    RenderedValue findRenderedValue(String challenge);

    RenderedValue getRenderedValue(String response);

    RenderedValue validateActivationCode(String code);

    RenderedValue validateSessionId(String sessionId);

    /**
     * getValue yields whatever validatePin yields for the same argument, so an override of
     * validatePin changes it too.
     */
    default RenderedValue getValue(String pin) {
        return validatePin(pin);
    }
}
