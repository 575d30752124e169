package factory;

import app.attrs.ActivityRouter;
import app.nav.ActivityClassProvider;

/**
 * The screens that the navigation opens, by app type.
 */
public final class ActivityFactory {

    private static final ActivityFactory INSTANCE = new ActivityFactory(new ActivityRouter());

    private final ActivityClassProvider m_classes;

    private ActivityFactory(ActivityClassProvider classes) {
        m_classes = classes;
    }

    public static ActivityFactory instance() {
        return INSTANCE;
    }

    /** The account page: account details in the impact app, the account screen otherwise. */
    public Class accountPage() {
        return m_classes.getAccountActivityClass();
    }
}
