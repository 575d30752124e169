/*
 * Injecting chrome client that differs from its parent only in the tag it reports.
 */
package atws.shared.web;

import app.logging.Logger;

public class ExtraInjectionsChromeClient extends InjectingChromeClient {
    public ExtraInjectionsChromeClient(InjectionHost injectionHost, Logger logger) {
        super(injectionHost, logger);
    }

    @Override
    public String getTag() {
        return "WebChromeClientWithExtraInjections";
    }
}
