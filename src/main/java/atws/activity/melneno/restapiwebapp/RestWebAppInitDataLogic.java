package atws.activity.melneno.restapiwebapp;

import atws.activity.melneno.WebDrivenHost;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;

/**
 * URL logic that overlays fixed init data on the resolved config of a named web app.
 */
public class RestWebAppInitDataLogic extends NamedRestWebAppUrlLogic {
    
    public final WebAppParams initData;

    public RestWebAppInitDataLogic( WebDrivenHost subscription, RestWebAppName webAppName, WebAppParams initData ) {
        super( subscription, webAppName );
        this.initData = initData;
    }

    @Override
    public WebAppParams applyInitData( WebAppParams params ) {
        // Only non-empty fields of initData are merged. The SSO override is applied after the
        // merge, so the merge cannot undo it, nor a resolved config (link) that needs no SSO.
        final boolean configSkipsSso = params.isSkipSsoAuthentication();
        if( initData != null )
            params.mergeFromNonEmpty( initData );
        if( configSkipsSso || shouldSkipSso() )
            params.setSkipSsoAuthentication( true );
        return super.applyInitData( params );
    }

    /**
     * Hook for subclasses. By default SSO is kept.
     */
    public boolean shouldSkipSso() {
        return false;
    }
}
