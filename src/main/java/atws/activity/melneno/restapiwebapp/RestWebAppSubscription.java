package atws.activity.melneno.restapiwebapp;

import app.logging.StringUtils;
import app.webapp.WebAppHost;

import android.app.Activity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.oe2.Oe2KeyboardView;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.shared.web.WebAppParams;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.ConfigHolder;

import melneno.WebAppDownloadRequest;
import melneno.WebAppType;
import melneno.WebDrivenCommand;

/**
 * Base subscription for REST web apps. It owns the URL logic, the cached web app key, the list of
 * pending conids and the text typed on the custom keyboard.
 */
public abstract class RestWebAppSubscription extends WebDrivenSubscription implements WebAppHost {

    public final AtomicReference<String> cachedUrl = new AtomicReference<>( null );
    //value typed on the custom keyboard, "0" by default
    public String inputText = "0";

    /**
     * Called after the fragment has shown an error.
     *
     * @param strValue error message
     * @param eventType  error code
     */
    public void onCustomEvent( String strValue, Integer eventType ) {

    }

    public RestWebAppUrlLogic urlLogic;
    public final WebAppParams initData;
    /** The same params, under the name some web apps read them by. */
    public final WebAppParams m_initData;
    public final List<String> m_conids = new CopyOnWriteArrayList<String>();
    private volatile boolean m_refreshPending;

    /**
     * Adds the key to the pending list unless it is empty or already there.
     */
    @Override
    public void markPending( String secKey ) {
        // Duplicates are skipped, so each conid is held once and released once by releasePending.
        if( StringUtils.isNotEmpty( secKey ) && !m_conids.contains( secKey ) )
            m_conids.add( secKey );
    }

    @Override
    public void clearPending( String conid ) {
        m_conids.remove(conid);
    }

    /**
     * In debug mode a non-empty custom URL replaces the base URL and turns off SSO, creating
     * params if none were passed.
     */
    public RestWebAppSubscription( BaseSubscription.SubscriptionKey key, WebAppParams initData ) {
        super( key );

        final String testUrl = ConfigStorage.INSTANCE.getReuters2NossoCustomUrl();
        if ( ConfigHolder.instance().isDebugMode() == true && StringUtils.isNotEmpty(testUrl)) {
            if ( initData == null )
                initData = new WebAppParams();
            initData.setBaseUrl( testUrl );
            initData.setSkipSsoAuthentication(true);
            logger().debug( ".new: is using custom URL: " + testUrl + ", it will skip SSO authentication" );
        }

        this.initData = initData;
        this.m_initData = initData;
    }

    /** The start data of the web app, under the name the Kotlin subscriptions read. */
    public WebAppParams getAppInitData() {
        return getInitData();
    }

    public WebAppParams getInitData()
    {
        return initData;
    }

    /** Whether the web app shows a promotion: its URL logic says so. */
    public boolean isPromotion() {
        return urlLogic != null && urlLogic.isPromotionUrl();
    }

    private WebAppParams m_emptyParams;

    /** The params the page was opened with; empty ones when it was opened with none (the lens web apps set theirs on them). */
    public synchronized WebAppParams getWebAppParams() {
        if( initData != null ) {
            return initData;
        }
        if( m_emptyParams == null ) {
            m_emptyParams = new WebAppParams();
        }
        return m_emptyParams;
    }

    public WebAppParams getParams() {
        return initData;
    }

    /**
     * Whether the address lies under the base address of this web app.
     */
    public boolean isUnderRestUrl( String url ) {
        final RestWebAppUrlLogic logic = urlLogic;
        final String baseUrl = logic != null ? logic.getBaseUrl() : null;
        return url != null && StringUtils.isNotEmpty( baseUrl ) && url.startsWith( baseUrl );
    }

    @Override
    public void unsubscribe() {
        // Nulling the URL logic turns later reloadUrl and isHandledByUrlLogic calls into no-ops.
        if( urlLogic != null ) {
            urlLogic.release();
            urlLogic = null;
        }
        releasePending();
        cleanupWebView( true );
    }


    @Override
    public void attachActivity( BaseActivity activity ) {
        super.attachActivity( activity );
        // Does nothing before onSubscribeImpl has created the URL logic, or after unsubscribe.
        reloadUrl();
    }

    @Override
    public void attachFragmentHost(BaseFragmentHost baseFragmentHost) {
        super.attachFragmentHost(baseFragmentHost);
        // Data the page shows changed while no view was bound: the page is loaded afresh.
        if (m_refreshPending) {
            m_refreshPending = false;
            reloadWebApp();
        } else {
            reloadUrl();
        }
    }

    /** Whether the page is to be loaded afresh when a view is bound next. */
    public boolean isRefreshPending() {
        return m_refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        m_refreshPending = refreshPending;
    }

    /** The record of a contract the page names by its conidEx. */
    public control.Record findRecord(String conidExStr) {
        return control.Control.getInstance().getRecord(conidExStr);
    }

    /** Whether the page was loaded into its view. */
    public boolean isEmbeddedAppLoaded() {
        return webAppLoaded();
    }

    /**
     * Fills the quote item of a contract that the page opens; the base leaves it as the page gave
     * it.
     */
    public void configureDataBuilder(app.quote.QuotePersistentItem.QuotePersistentItemBuilder builder) {
        prepareBuilder(builder);
    }

    public void prepareBuilder(app.quote.QuotePersistentItem.QuotePersistentItemBuilder builder) {
    }

    /**
     * The market data fields the page needs for records of this kind; the base asks for none
     * beyond the record's own.
     */
    public void updateFlags(control.Record record, app.impact.icons.FlagSet flags) {
    }

    public abstract RestWebAppUrlLogic createUrlLogic();

    /**
     * The address is composed again and loaded even when it is shown already.
     */
    @Override
    public void reloadWebApp() {
        if( urlLogic != null ) {
            urlLogic.reload( true );
        }
    }

    public final void reloadUrl() {
        if( urlLogic != null ) {
            urlLogic.loadUrl();
        }
    }

    /**
     * The init data of the web app; a new empty one when there is none.
     */
    public WebAppParams webAppInitData() {
        return getInitDataOrEmpty();
    }

    /** The same init data, as the property the Kotlin web apps read. */
    public WebAppParams getWebAppInitData() {
        return webAppInitData();
    }

    public WebAppParams getInitDataOrEmpty() {
        // A new empty instance is returned on each call while init data is null, so changes made
        // to it are not kept.
        return initData == null ? new WebAppParams() : initData;
    }

    @Override
    public void onSubscribeImpl() {
        // The key is computed and cached before initialize and the first load. A null result is
        // not cached, so later calls try again.
        urlLogic = createUrlLogic();
        webAppKey();
        urlLogic.initialize();
        reloadUrl();
    }

    @Override
    public void releasePending() {
        for( String conid : m_conids ) {
            control.Control.getInstance().releaseConid( conid );
            m_conids.remove( conid );
        }
    }

    @Override
    public String htmlPageName() {
        return null;
    }

    @Override
    public WebAppType webAppType() {
        return null;
    }

    @Override
    public boolean webAppLoaded() {
        WebDrivenView wv = getConsumer();
        return wv != null && wv.isPageLoaded();
    }

    @Override
    public void updateOrders() {
    }

    @Override
    public String additionalData( JSONObject json ) {
        return null;
    }

    @Override
    public String preProcessCustomSentData( JSONObject data, String actionType ) throws JSONException {
        // A URL consumed by the URL logic returns null and never reaches the base handler.
        if( isHandledByUrlLogic( actionType ) ) {
            return null;
        }
        // "load_url" (name chosen here): the page asks to be loaded again with the data it sends.
        if( "load_url".equals( actionType ) ) {
            loadUrlData( data );
            return null;
        }
        return super.preProcessCustomSentData( data, actionType );
    }

    /**
     * The web app's screen was shown (isCurrent true) or hidden; sections that react to it
     * override this.
     */
    public void notifyTagVisible( boolean isCurrent ) {
    }

    /** The fragment the web app is bound to, or null while none is. */
    public androidx.fragment.app.Fragment getAttachedFragment() {
        BaseFragmentHost host = getFragmentHost();
        return host != null ? host.getFragment4() : null;
    }

    /**
     * The page's URL data: the address is composed again and loaded.
     */
    public void loadUrlData( JSONObject urlData ) {
        reloadWebApp();
    }

    @Override
    public void onActivityAttached( Activity fragmentListener ) {
        // The activity must be a BaseActivity, or this cast throws.
        attachActivity( (BaseActivity) fragmentListener );
        onActivityAttached( (BaseActivity) fragmentListener );
    }

    /**
     * The web app's screen was attached; the subscriptions that refresh their data then override
     * this.
     */
    public void onActivityAttached( BaseActivity activity ) {
        logger().debug( ".onActivityAttached " + activity );
    }

    @Override
    public WebAppDownloadRequest createDownloadRequest()
    {
        return null;
    }

    @Override
    public WebDrivenCommand.Type getCommandType()
    {
        return null;
    }

    @Override
    public String webAppKey() {
        // The first non-null key is kept for the life of this subscription. updateAndGet with the
        // withDefault helpers never replaces a cached value.
        final String _webAppUrl = this.cachedUrl.get();
        if( _webAppUrl != null ) {
            return _webAppUrl;
        }

        final RestWebAppUrlLogic urlLogic = this.urlLogic;

        if( urlLogic == null ) {
            reportKeyError( "URL logic is null" );
            return null;
        }

        if( urlLogic instanceof NamedRestWebAppUrlLogic ) {
            return cachedUrl.updateAndGet( str -> withDefaultUrl( (NamedRestWebAppUrlLogic) urlLogic, str ) ); // default key = codeName of webApp
        }

        final WebAppParams initData = urlLogic.m_initData;

        if( initData == null ) {
            reportKeyError( "Init data is null" );
            return null;
        }

        final String baseUrl = initData.getBaseUrl();

        if( StringUtils.isEmpty( baseUrl ) ) {
            reportKeyError( "Base URL is null" );
            return null;
        }

        try {
            // Example: the path "/abc/def" splits into "", "abc" and "def", giving the key
            // "restWebApp_abc". A path with no first segment gives null, which is not cached.
            final String path = new URL( baseUrl ).getPath();
            final String[] split = path.split( "/" );

            final String _pathName = split.length > 1 ? split[1] : null; // default key = first group of the path
            if( _pathName == null ) {
                return null;
            }

            return cachedUrl.updateAndGet( str -> withDefaultPathUrl( _pathName, str ) ); // default key = first group of the path

        } catch( MalformedURLException e ) {
            reportKeyError( "Malformed URL" );
            return null;
        } catch( Throwable e ) {
            reportKeyError( "General issue occurred. Error: " + e.getMessage() );
            return null;
        }
    }

    public boolean isHandledByUrlLogic( String relUrl ) {
        if( urlLogic == null )
            return false;
        return urlLogic.handleUrl( relUrl, getConsumer() );
    }

    @Override
    public boolean onSsoRequestFailed( int errorCode, String errorMsg ) {
        WebDrivenView view = getConsumer();
        if( view == null ) {
            logger().err( ".errorHandle: no consumer found" );
            // Returns true even when there is no view to show the error in.
            return true;
        }

        WebDrivenView.showLoadResult( errorCode, errorMsg, view );
        return true;
    }

    @Override
    public void onUserInput( String userInputAction, JSONObject jo ) {
        // Input messages may arrive off the UI thread, and the fragment must be updated on it.
        BaseTwsPlatform.runOnUiThread( () -> handleUserInput( jo, userInputAction ) );
    }

    public final void handleUserInput( JSONObject jo, String userInputAction ) {
        RestWebAppFragment<?> f = (RestWebAppFragment<?>) getFragment();
        if( f != null ) {
            if( jo != null) {
                // A selected wheel option only updates the stored text. It does not show or hide
                // the keyboard.
                if (jo.has("sel_option_value")) {
                    inputText = jo.optString("sel_option_value");
                } else {
                    inputText = jo.optString( "text" );
                    // The keyboard is shown for "user_input_on" and hidden for any other action.
                    f.showUserInput( "user_input_on".equals( userInputAction ), jo.optString( "skin_class" ), jo.optJSONArray( "options" ) );
                }
            } else {
                f.showUserInput( "user_input_on".equals( userInputAction ), null, null );
            }
        }
    }

    public void onKeyboardInput(Oe2KeyboardView.TextTransform t) {
        // Applying the transform to an empty string tells an insert from a deletion. An empty
        // result means a digit was removed.
        String ProposedText = t.transform("");

        if (StringUtils.isNotEmpty(ProposedText)){
            // The default "0" is replaced by the first digit, but a dot is applied to it. A second
            // "0" is ignored.
            if("0".equals(inputText)){
                if("0".equals(ProposedText)) {
                    return;
                }else if(".".equals(ProposedText)) {
                    inputText = t.transform(inputText);
                }else {
                    inputText = ProposedText;
                }
            }else { //input already has a value
                int dotPosition = inputText.lastIndexOf(".");
                //no more than two digits after the decimal point
                if(dotPosition != -1 && dotPosition+2 <= inputText.length()-1) {
                    return;
                }
                inputText = t.transform(inputText);
            }
        } else { //when a digit is removed
            String remainingDigits = t.transform(inputText);
            // Deleting the last digit resets the text to "0" rather than leaving it empty.
            inputText = StringUtils.isNotEmpty(remainingDigits) ? remainingDigits : "0";
        }

        try {
            JSONObject jo = new JSONObject().put("action", "user_input").put("data", new JSONObject().put("text" , inputText));
            getConsumer().sendJsonMessage(jo.toString());
        } catch( JSONException e ) {
            CommonUtils2.logException( "Json containing the data from custom keyboard cannot be created.", e );
        }
    }

    public void sendWheelOption(String value) {
        try {
            JSONObject jo = new JSONObject().put("action", "user_input").put("data", new JSONObject().put("sel_option_key" , value));
            getConsumer().sendJsonMessage(jo.toString());
        } catch( JSONException e ) {
            CommonUtils2.logException( "Json containing the data from custom keyboard's wheel cannot be created.", e );
        }
    }

    /**
     * Opens the page of a contract that the page points to; a {conid} in the address takes the
     * contract.
     */
    public boolean openContractUrl(String conid, String url, String exchange) {
        if (url == null || url.isEmpty()) {
            logger().warning(".openContractUrl no address for " + conid + "@" + exchange);
            return false;
        }
        return openUrl(conid != null ? url.replace(RestWebAppUrlLogic.CONID_PLACEHOLDER, conid) : url);
    }

    public static String withDefaultUrl( NamedRestWebAppUrlLogic logic, String s ) {
        // Returns s unchanged when already set, so it can serve as an updateAndGet function.
        return s == null ? "restWebApp_" + logic.getWebAppName().codeName() : s;
    }

    public static String withDefaultPathUrl( String pathName, String cachedUrl ) {
        return cachedUrl == null ? "restWebApp_" + pathName : cachedUrl;
    }
}
