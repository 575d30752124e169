package app.util;

public class AppContextHolder {
    public static AppContextHolder getInstance() {
        return instance;
    }

    public static void setInstance(AppContextHolder instance) {
        AppContextHolder.instance = instance;
    }

    public MessageReporter getReporter() {
        return reporter;
    }

    /**
     * Public and static; getInstance returns null until setInstance has run.
     */
    public static AppContextHolder instance;

    public final MessageReporter reporter;

    public AppContextHolder(MessageReporter reporter) {
        this.reporter = reporter;
    }
}
