package app.debug;

/**
 * Creates an artificial stack trace element tagged with a marker class name.
 */
public final class CallerStackTraceLocator {

    public final StackTraceElement getCallerStackTraceElement() {
        Class<?> implClass = AccountRelatedData.class;
        // The frame's file and line come from this method, because the Exception is created here.
        return StackTraceUtil.getStackTraceElement(new Exception(), implClass.getSimpleName());
    }
}
