/*
 * Subscription for one contract-details section, shown by a web app. The constructor builds
 * WebAppParams from the section's URLs and the record, and passes them to a SectionUrlLogic. That
 * logic loads on subscribe and is released on unsubscribe. Subscribing waits until the section is
 * enabled, a conid is set and the section key is non-empty. An SSO failure marks SSO unavailable
 * and shows the error in the consumer. A later request that needs a reload marks it available
 * again.
 */
package atws.activity.melneno.restapiwebapp;

import app.logging.StringUtils;
import app.fundamentals.webapp.FundamentalsUrlLogic;
import intents.WebAppIntents;
import app.gardenor.PerformanceDetailsWebViewWrapper;
import app.quote.QuotePersistentItem;
import app.melneno.CdSectionSubscription;

import android.app.Activity;
import android.content.Intent;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.WebDrivenView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.web.WebAppParams;

import control.Record;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CommonUtils2;
import utils.ConfigHolder;

import melneno.WebAppType;
import melneno.WebDrivenCommand;
import melneno.WebViewUrl;

public class RestWebAppSectionSubscription extends CdSectionSubscription {
    public final CdSectionWrapperId section;
    public final Record record;
    public final SectionUrlLogic urlLogic;

    /**
     * Starts as the header flag given to the constructor; setEnabled changes it and
     * isReadyToSubscribe checks it.
     */
    public boolean enabled;
    public Integer conid;
    /**
     * Set to false by onSsoRequestFailed and back to true by requestUrl when the URL needs a
     * reload.
     */
    public boolean ssoAvailable = true;

    public RestWebAppSectionSubscription( CdSectionWrapperId section, boolean header, Record record ) {
        super( section.getId() );
        this.section = section;

        this.enabled = header;
        this.record = record;

        final CdSectionWrapperId.CdSectionUrls urls = section.getUrls();

        // The conid put into these params is the one getConid returns during construction.
        // SectionUrlLogic.getSourceId reads getConid each time it is called.
        final WebAppParams initData = new WebAppParams().setRelUrl( urls.getUrl() ).setConid( getConid() ).setTradingIneligibilityReasons( record.getTradingIneligibilityReasons() );

        final String testUrl = ConfigStorage.INSTANCE.getReuters2NossoCustomUrl();
        // In debug mode a non-empty custom URL from ConfigStorage replaces the section's base URL
        // and turns SSO off. Otherwise the section's own base URL is used.
        if( ConfigHolder.instance().isDebugMode() && StringUtils.isNotEmpty( testUrl ) ) {
            initData.setBaseUrl( testUrl );
            initData.setSkipSsoAuthentication( true );
            CommonUtils2.logWarning( "RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication" );
        } else {
            initData.setBaseUrl( urls.getBaseUrl() );
        }

        urlLogic = createUrlLogic( initData );
    }

    public Integer getConid() {
        return conid;
    }

    public void setConid( Integer conid ) {
        this.conid = conid;
    }

    @Override
    public void onSubscribeImpl() {
        CommonUtils2.logWithFlag( this + ".onSubscribeImpl", true );
        urlLogic.loadUrl();
    }

    @Override
    public void unsubscribe() {
        CommonUtils2.logWithFlag( "RestWebAppSectionSubscription.unsubscribe", true );
        urlLogic.release();
        cleanupWebView( true );
    }

    @Override
    public String htmlPageName() {
        return section.getType() + ".html";
    }

    @Override
    public String preProcessCustomSentData( JSONObject json, String relUrl ) throws JSONException {
        // A null result means the URL logic handled the URL itself and the base preprocessing is
        // skipped.
        return urlLogic.handleUrl( relUrl, getConsumer() ) ? null : super.preProcessCustomSentData( json, relUrl );
    }

    @Override
    public void updateOrders() {
    }

    @Override
    public boolean isReadyToSubscribe() {
        // A null conid, an empty section key or a disabled section each keeps the subscription
        // waiting.
        return super.isReadyToSubscribe() && enabled && getConid() != null && !StringUtils.isEmpty( getSectionKey() );
    }

    @Override
    public String webAppKey() {
        String url = super.webAppKey();
        // A null base key stays null; otherwise the section name is added, so base key "k" with
        // section "s" gives "k_s".
        if( url == null ) return null;
        return url + "_" + sectionName;
    }

    public SectionUrlLogic createUrlLogic( WebAppParams initData ) {
        return new SectionUrlLogic( initData, this );
    }

    @Override
    public String loggerName() {
        return "RestWebAppSectionSubscription";
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + section.getId() + ";conidForURL=" + getConid();
    }

    @Override
    public WebAppType webAppType() {
        return null;
    }

    @Override
    public boolean onSsoRequestFailed( int errorCode, String errorMsg ) {
        ssoAvailable = false;

        // The consumer must be a PerformanceDetailsWebViewWrapper or null. With null the method
        // returns false, and true once the error is shown.
        final PerformanceDetailsWebViewWrapper v = (PerformanceDetailsWebViewWrapper) getConsumer();

        if( v == null ) {
            CommonUtils2.logError( "RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found" );
            return false;
        }

        WebDrivenView.showLoadResult( errorCode, errorMsg, v );
        return true;
    }

    @Override
    public void updateQuoteItem( QuotePersistentItem.Builder b ) {
        // Items whose originator matches this section's key, ignoring case, are not passed to the
        // base update.
        if( !CommonUtils2.equalsIgnoreCase( getSectionKey(), b.originator ) ) {
            super.updateQuoteItem( b );
        }
    }

    @Override
    public boolean requestUrl( WebViewUrl viewUrl ) {
        if( viewUrl.isReloadRequired() ) {
            ssoAvailable = true;
        }

        // The loading state is shown only when the base actually made the request.
        boolean requested = super.requestUrl( viewUrl );

        if( requested ) {
            WebDrivenSubscription.updateLoadingState( true, getConsumer() );
        }
        return requested;
    }

    public boolean isSsoAvailable() {
        return ssoAvailable;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    public void openMoreUrl( String onCallingActivityFinished ) {
        final Activity activity = activity();
        // An activity that is missing or already destroyed cannot start another, so the call only
        // logs.
        if( activity == null || activity.isDestroyed() ) {
            logger().err( ".openMoreUrl: activity is null OR already destroyed" );
            return;
        }
        final String _href = section.getUrls().getMoreUrl();
        logger().log( String.format( "RestWebAppSectionSubscription.openMoreUrl %s (%s)", _href, getConid() ) );

        final Intent intent = WebAppIntents.instance().createSectionIntent( activity, _href, getConid(), record.getContractDescription(), record.getTradingIneligibilityReasons(), onCallingActivityFinished, "CD", null );
        // A null intent means no intent could be built for the more-URL, so nothing is started.
        if( intent != null) {
            activity.startActivityForResult( intent, ActivityRequestCodes.MORE_URL_REQUEST );
        } else {
            logger().err( ".openMoreUrl: can't start new activity, FUNDAMENTALS webapp descriptor is missing." );
        }
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.FUNDUMENTALS;
    }

    public class SectionUrlLogic extends FundamentalsUrlLogic {
        public SectionUrlLogic( WebAppParams initData, WebDrivenHost subscription ) {
            super( initData, subscription );
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod getUrlParamInjectMethod() {
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public Integer getSourceId() {
            return RestWebAppSectionSubscription.this.getConid();
        }

        @Override
        public boolean requiresConid() {
            return true;
        }
    }
}
