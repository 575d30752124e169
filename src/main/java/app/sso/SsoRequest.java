/*
 * Mutable parameter object for a single-sign-on request. The action, browser type and result
 * callback are fixed at construction. Mode, challenge, token, SSO type, URL and the flags are set
 * through chained setters that return the same instance. Defaults are mode WEB, host verification
 * on, caching and forced browser off, and the INTERNAL browser when the two-argument constructor
 * is used.
 */
package app.sso;

import ssoserver.BrowserType;
import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

public class SsoRequest {

	public boolean useCache;
	public String token;
	public RestWebAppSsoParamsMgr.SSOTypeForWebApps  ssoType;
	public String url;

	public SsoRequest(SsoAction server, BrowserType browserType, SsoResponseCallback callback) {
		this.server = server;
		this.browserType = browserType;
		this.callback = callback;
	}

	/**
	 * Passes BrowserType.INTERNAL, and since browserType is final, requests built this way keep
	 * that type.
	 */
	public SsoRequest(SsoAction server, SsoResponseCallback callback) {
		this(server, BrowserType.INTERNAL, callback);
	}

	public final SsoAction server;
	public final BrowserType browserType;
	public String mode = "WEB";
	public String challenge;
	public final SsoResponseCallback callback;
	public boolean forceBrowser;
	public boolean verifyHost = true;

	/**
	 * Setters change this object and return it, so new SsoRequest(a, cb).setMode(m).setToken(t)
	 * configures one shared instance; reusing it for a second request carries these values over.
	 */
	public SsoRequest setMode( String mode ) {
		this.mode = mode;
		return this;
	}

	public String getMode() { return mode; }

	public SsoAction getServer() { return server; }

	public BrowserType getBrowserType() { return browserType; }

	public SsoRequest setChallenge(String challenge) {
		this.challenge = challenge;
		return this;
	}

	public String getChallenge() {
		return challenge;
	}

	public boolean isForceBrowser() { return forceBrowser; }

	public SsoResponseCallback getCallback() { return callback; }

	public SsoRequest setForceBrowser(boolean forceBrowser) {
		this.forceBrowser = forceBrowser;
		return this;
	}

	public SsoRequest setVerifyHost(boolean verifyHost) {
		this.verifyHost = verifyHost;
		return this;
	}

	public boolean isVerifyHost() {
		return verifyHost;
	}

	public SsoRequest setUseCache(boolean useCache) {
		this.useCache = useCache;
		return this;
	}

	public boolean isUseCache() {
		return useCache;
	}

	public SsoRequest setToken(String token) {
		this.token = token;
		return this;
	}

	public String getToken() {
		return token;
	}


	public SsoRequest setSsoType( RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType ) {
		this.ssoType = ssoType;
		return this;
	}

	public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
		return ssoType;
	}

	public SsoRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getUrl() {
		return url;
	}
}
