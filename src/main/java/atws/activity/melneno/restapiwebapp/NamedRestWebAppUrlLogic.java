/*
 * Resolves the start params of a web app known by its RestWebAppName, then runs the base URL
 * loading. loadUrl uses a registered RestWebAppDescriptor when there is one. Otherwise it asks
 * LinksCache for the app's links and registers params built from a valid link. Either way a clone
 * goes through applyInitData and is stored as m_initData before onUrlResolved runs. Failures reach
 * the host's onSsoRequestFailed on the UI thread through handleError.
 */
package atws.activity.melneno.restapiwebapp;

import android.app.Activity;

import atws.activity.melneno.WebDrivenHost;
import atws.app.R;
import atws.shared.web.WebAppParams;

import control.LinksCache;

import links.LinkAvailabilityListener;
import links.LinkInfo;

import resources.StringResources;

import java.util.Map;

import utils.CommonUtils2;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppName;

public class NamedRestWebAppUrlLogic extends RestWebAppUrlLogic
{
    public final RestWebAppName webAppName;

    public NamedRestWebAppUrlLogic( WebDrivenHost subscription, RestWebAppName webAppName ) {
        super( subscription );
        this.webAppName = webAppName;
    }

    /**
     * With no activity there is no UI thread to post to, so the error is only logged and the host
     * is never told.
     */
    public void handleError( int errorCode, String errorMsg ) {
        final Activity activity = m_host.getActivity();

        if( activity != null ) {
            activity.runOnUiThread( () -> reportError( errorCode, errorMsg ) );
        } else {
            CommonUtils2.logError( "Can't handle error processing. Activity is null. Error message: " + errorMsg );
        }
    }

    public final void reportError( int errorCode, String errorMsg ) {
        m_host.onSsoRequestFailed(errorCode, errorMsg );
    }

    /**
     * Subclasses change the params here and reach prepareInitData through super; it is given the
     * result of clone(), not the registered params.
     */
    public WebAppParams applyInitData( WebAppParams params ) {
        return prepareInitData( params );
    }

    /**
     * Hook for subclasses that adjust the resolved params of the web app; unchanged by default.
     */
    public WebAppParams prepareInitData( WebAppParams params ) {
        return params;
    }

    public void onUrlResolved() {
        // This calls the base loadUrl directly, because this class's own loadUrl would resolve the
        // params again and come back here.
        super.loadUrl();
    }

    public RestWebAppName getWebAppName() {
        return webAppName;
    }

    @Override
    public void loadUrl() {

        final RestWebAppDescriptor descriptor = RestWebAppDescriptor.byName( webAppName );

        if( descriptor == null ) {

            // In this branch m_initData is only set once onLinksReceived runs with a valid link.
            LinksCache.getInstance().requestLinksForApp( webAppName, new LinkAvailabilityListener() {
                @Override
                public void onError( String errorMsg ) {
                    handleError( 300, errorMsg );
                }

                @Override
                public void onLinksReceived( Map links ) {
                    final LinkInfo link = LinksCache.findLinkForApp( webAppName, links );

                    // A null link and an invalid one give the same code 300 with the no-link
                    // message; onError uses that code too.
                    if( link != null && link.isValid() ) {
                        final WebAppParams initData = WebAppParams.fromWebAppConfig( link );
                        // The registration keeps the params as built from the link; applyInitData
                        // works on their clone.
                        RestWebAppDescriptor.register( webAppName, initData );

                        NamedRestWebAppUrlLogic.this.m_initData = applyInitData( initData.clone() );

                        onUrlResolved();

                    } else {
                        handleError( 300,
                                StringResources.getString( R.string.NO_LINK_FOR_WEBAPP_ERROR ) );
                    }
                }
            } );
        } else {
            this.m_initData = applyInitData( descriptor.getConfig().clone() );
            onUrlResolved();
        }
    }
}
