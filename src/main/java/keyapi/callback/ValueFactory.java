package keyapi.callback;

/**
 * Each method wraps one kind of input value as a RenderedValue.
 */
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
}
