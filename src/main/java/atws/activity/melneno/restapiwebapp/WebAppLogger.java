package atws.activity.melneno.restapiwebapp;

import app.logging.Logger;

import utils.PrefixedLogger2;

/**
 * The log of the web app URL logics that have no subscription at hand.
 */
public final class WebAppLogger {
    public static final Logger LOG = new PrefixedLogger2("WebApp");

    private WebAppLogger() {
    }

    public static void log(String message) {
        LOG.log(message);
    }
}
