/*
 * Forwards JavaScript console messages from a WebView into the app log. Each message is
 * reformatted with its line number and logged at the level that matches its console level. The
 * logger is prefixed with the tag and this instance's hash, so output from several clients can be
 * told apart.
 */
package melneno;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import atws.shared.app.AppPlatformInfo;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;
import app.logging.Logger;

import utils.PrefixedLogger;

public class ConsoleLogChromeClient extends WebChromeClient {
    public final Logger log;
    public final boolean debugEnabled;

    public ConsoleLogChromeClient(Logger log) {
        // getTag is overridable and runs here during construction, so a subclass override must not
        // read its own fields.
        this.log = new PrefixedLogger(log, getTag() + "@" + hashCode());
        // Read once, so a later change to the debug setting does not affect this instance.
        debugEnabled = ConfigStorage.instance.isDebugEnabled();
    }

    public Logger getLog() {
        return log;
    }

    public String getTag() {
        return "BaseWebChromeClient";
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = String.format("JBC: %s line=%s", BaseUIUtil.formatForLog(consoleMessage.message()), consoleMessage.lineNumber());
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                // On debug builds DEBUG console output is raised to info so it shows up without
                // extra configuration.
                if (AppPlatformInfo.isDebugBuild()) {
                    log.info(msg, true);
                } else {
                    log.debug(msg);
                }
                break;
            case ERROR:
                log.err(msg);
                break;
            case WARNING:
                log.warning(msg);
                break;
            case LOG:
                log.info(msg, true);
                break;
            case TIP:
                log.info(msg, debugEnabled);
                break;
        }
        // Returning true tells the WebView the message was handled here.
        return true;
    }
}
