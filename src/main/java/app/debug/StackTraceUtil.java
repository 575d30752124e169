/*
 * Builds a synthetic stack frame whose class name joins the "_COROUTINE" marker and a
 * caller-supplied tag, placed at the file and line of a throwable's top frame; for example, tag
 * "Foo" gives class "_COROUTINE.Foo" with method "_".
 */
package app.debug;

public abstract class StackTraceUtil {

    public static final String COROUTINE_TAG = "_COROUTINE";

    public static final StackTraceElement getStackTraceElement(Throwable throwable, String tag) {
        return makeStackTraceElement(throwable, tag);
    }

    // Builds a "_COROUTINE.<tag>" frame at the file and line of the throwable's top frame
    public static final StackTraceElement makeStackTraceElement(Throwable throwable, String tag) {
        // Index 0 requires a non-empty trace; a throwable with none fails here.
        StackTraceElement stackTraceElement = throwable.getStackTrace()[0];
        String element = stackTraceElement.getFileName();
        int lineNumber = stackTraceElement.getLineNumber();
        StringBuilder sb = new StringBuilder();
        sb.append(COROUTINE_TAG);
        sb.append('.');
        sb.append(tag);
        return new StackTraceElement(sb.toString(), "_", element, lineNumber);
    }
}
