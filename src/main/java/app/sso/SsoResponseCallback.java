/*
 * Receives SSO results; the default onSsoResult ignores the session token and forwards the request
 * and properties to onSsoProperties.
 */
package app.sso;

import com.connection.auth2.XYZSessionToken;

import java.util.Properties;

public interface SsoResponseCallback {
	default void onSsoResult( SsoRequest request, Properties props, XYZSessionToken sessionToken ) {
		onSsoProperties( request, props );
	}

	void onSsoProperties( SsoRequest req, Properties res );
}
