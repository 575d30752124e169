/*
 * Declares a sink that receives chars, strings, longs and names as separate calls.
 */
package app.codec;

public interface ValueWriter {
    public void writeChar(char code);
    public void writeString(String caption);
    public void writeLong(long number);
    public void writeName(String key);
}
