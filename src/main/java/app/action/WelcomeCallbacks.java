package app.action;

/**
 * The model of the welcome page. It has no key-service work of its own; it holds the page's
 * session so the page's controller is built like the other authenticator screens.
 */
public class WelcomeCallbacks extends BaseModel {
    public static final String TYPE = BaseModel.registerId("WLC");
    public static final String PAGE_NAME = "Welcome";

    public WelcomeCallbacks(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    @Override
    public String getTag() {
        return TYPE;
    }
}
