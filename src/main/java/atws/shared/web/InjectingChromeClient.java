/*
 * Chrome client that injects the host's scripts into a page once per load cycle. onProgressChanged
 * calls injectOnce once progress reaches 70 and the host reports no error. An AtomicBoolean lets
 * only the first such call inject until resetInjectionState clears it, and clearHost detaches the
 * host so later progress events do nothing.
 */
package atws.shared.web;

import app.logging.Logger;

import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import utils.OptionalValue;

public class InjectingChromeClient extends melneno.ConsoleLogChromeClient {
    public InjectionHost host;
    public final AtomicBoolean injectionStarted = new AtomicBoolean(false);

    public InjectingChromeClient(InjectionHost injectionHost, Logger logger) {
        super(logger);
        this.host = injectionHost;
    }

    @Override
    public String getTag() {
        return "WebChromeClientWithInjections";
    }

    public void clearHost() {
        this.host = null;
    }

    public void onInjectionsFinished() {
        if (this.log.isVerboseEnabled()) {
            this.log.debug(".injectionsFinished");
        }
    }

    public void injectOnce(WebView webView) {
        InjectionHost injectionHost;
        // getAndSet runs before the host check, so a call with a null host still sets the flag and
        // later calls won't inject until resetInjectionState.
        if (this.injectionStarted.getAndSet(true) || (injectionHost = this.host) == null) {
            return;
        }
        JsInjector.injectScripts(webView, injectionHost.getScripts(), OptionalValue.of((Runnable) this::onInjectionsFinished), getLog());
    }

    public void resetInjectionState() {
        this.injectionStarted.set(false);
        if (this.log.isVerboseEnabled()) {
            this.log.debug(".resetInjectionState");
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Progress below 70 is ignored, e.g. 50 does nothing and 70 or above may inject.
        if (progress < 70) {
            return;
        }
        InjectionHost injectionHost = this.host;
        if (injectionHost == null || injectionHost.getError() != null) {
            return;
        }
        injectOnce(view);
    }
}
