/*
 * Pairs a changeable current URL with a fixed base URL and a reload flag; the setters return this
 * so calls can be chained.
 */
package melneno;

public class WebViewUrl {
    public final String baseUrl;
    public String url;
    public boolean reloadRequired;

    public WebViewUrl(String url) {
        // With one argument, the URL also serves as the base URL.
        this(url, url);
    }

    public WebViewUrl(String url, String baseUrl) {
        this.baseUrl = baseUrl;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public WebViewUrl setUrl(String url) {
        this.url = url;
        return this;
    }

    public WebViewUrl setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
        return this;
    }

    public boolean isReloadRequired() {
        return reloadRequired;
    }

    @Override
    public String toString() {
        // Shows the base URL, not the current url, together with the reload flag.
        return String.format("[URL=%s, %s ]", baseUrl, reloadRequired ? "Reload is REQUIRED" : "Do NOT reload WebView");
    }
}
