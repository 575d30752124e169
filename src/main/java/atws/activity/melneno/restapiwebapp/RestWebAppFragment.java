/*
 * Fragment that shows a web app bound to a RestWebAppSubscription. createSubscription lets
 * prepareInitData run before the fragment's params are read, then hands off to a pair of
 * overridable factory methods. onViewReady builds the SpinnerHelper that showUserInput fills from
 * the page's JSON. The inner listener tells the page config when the fragment is hidden or shown
 * and passes visibility to the subscription.
 */
package atws.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.view.View;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.BaseFragmentLogic;
import atws.activity.melneno.WebDrivenFragment;
import atws.activity.melneno.SpinnerHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.FragmentState;
import atws.shared.web.WebAppParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Common abstract web app fragment.
 */
public abstract class RestWebAppFragment<T extends RestWebAppSubscription> extends WebDrivenFragment<T>
{
    public SpinnerHelper webAppHelper;

    @Override
    public void showError( String errorMsg, Integer errorCode )
    {
        // The subscription hears of the error only after the base has shown it.
        super.showError( errorMsg, errorCode );
        ( (RestWebAppSubscription) getSubscription()).onCustomEvent(errorMsg, errorCode);
    }

    @Override
    public BaseFragmentLogic createFragmentHelper()
    {
        return new WebAppFragmentListener( this, getFragmentState() );
    }

    @Override
    public void onViewReady( View view, Bundle savedInstanceState ) throws JSONException {
        super.onViewReady( view, savedInstanceState );
        // webAppHelper is null until this runs, so showUserInput must not be called before the
        // view is ready.
        webAppHelper = new SpinnerHelper(view, (RestWebAppSubscription) getSubscription());
    }

    public void showUserInput( boolean bool, String skinClass, JSONArray jsonArray ) {
        webAppHelper.updateFromJson( bool, skinClass, jsonArray );
    }

    /**
     * @return unmodifiable display rules of the init data, or null if there are none
     * @see WebAppParams#getDisplayRules()
     */
    public List<String> getUrlList() {
        final WebAppParams initData = getWebAppParams();
        final List<String> rawDisplayRules = initData != null ? initData.getDisplayRules() : null;
        // Callers get a read-only view of the rules; null means the params are missing or have no
        // rules.
        return rawDisplayRules != null ? Collections.unmodifiableList( rawDisplayRules ) : null;
    }

    @Override
    public RestWebAppSubscription createSubscription( BaseSubscription.SubscriptionKey key, Object... args ) {
        // prepareInitData runs first so that getWebAppParams returns params that are already
        // prepared.
        prepareInitData();
        return createWebAppSubscription( key, getWebAppParams() );
    }

    /**
     * The subscription for the page's params. Web apps override either this or
     * createSubscription(key, params); each one's default calls the other.
     */
    public RestWebAppSubscription createWebAppSubscription( BaseSubscription.SubscriptionKey key, WebAppParams initData ) {
        // A subclass must override at least one of the two factories, or the defaults call each
        // other without end.
        return createSubscription( key, initData );
    }

    public RestWebAppSubscription createSubscription( BaseSubscription.SubscriptionKey key, WebAppParams initData ) {
        return createWebAppSubscription( key, initData );
    }

    public class WebAppFragmentListener extends BaseFragmentLogic
    {
        public WebAppFragmentListener( BaseFragmentHost host, FragmentState model ) {
            super( host, model );
        }

        /**
         * Whether the web app is shown inside another fragment (a sheet or a section).
         */
        public boolean isEmbedded() {
            return RestWebAppFragment.this.getParentFragment() != null;
        }

        @Override
        public void onHide( boolean hidden ) {
            // The page config hears nothing while there is no web view or the page is still
            // loading. Hiding is reported before the base onHide, and showing after the base
            // onVisible.
            if( RestWebAppFragment.this.getWebView() != null && RestWebAppFragment.this.isPageLoaded() ) {
                RestWebAppFragment.this.getConfig().onFragmentHidden();
            }
            super.onHide(hidden);
        }

        @Override
        public void onVisible( boolean visible ) {
            super.onVisible( visible );
            if( RestWebAppFragment.this.getWebView() != null && RestWebAppFragment.this.isPageLoaded() ) {
                RestWebAppFragment.this.getConfig().onFragmentShown();
            }
            RestWebAppSubscription subscription = RestWebAppFragment.this.getSubscription();
            if( subscription != null ) {
                // The subscription is told on every visibility change, whether or not the page has
                // loaded.
                subscription.notifyTagVisible( visible );
            }
        }
    }
}
