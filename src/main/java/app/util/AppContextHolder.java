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
     * The holder; one without a reporter is made on first use when none was set.
     */
    public static synchronized AppContextHolder instance() {
        if (instance == null) {
            instance = new AppContextHolder(null);
        }
        return instance;
    }

    /**
     * The application's context.
     */
    public android.content.Context context() {
        return app.nav.AppFacade.getPlatformAccess().getContext();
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
