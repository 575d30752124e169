/*
 * Keeps one process-wide map from subscription keys to the screens' subscriptions and drives their
 * life cycle in bulk. The hide, bind, unsubscribe, resubscribe, enable and cleanup passes walk the
 * map; most run in unsubscribe-priority order and spare a given top subscription. Removed entries
 * are kept as the NONE placeholder rather than deleted, so getSubscription turns NONE back into
 * null and the stream helpers filter it out. addSubscription reserves a key with NONE and
 * setSubscription later stores the real object. scheduleAutoUnsubscribe arms a 45 or 300 second
 * timer that clears portfolio totals and unsubscribes everything.
 */
package app.attrs;

import android.app.Activity;
import android.os.Bundle;

import app.contracts.SecurityType;
import app.fyi.FyiNotificationActivity;
import app.logging.Logger;
import app.logging.StringUtils;
import app.quotes.QuotesSubscription;
import app.rows.RowData;

import atws.activity.alrafen.AlraFenModifyOrderActivity;
import atws.activity.carbonoffsets.ImpactCarbonTransactionHistoryFragment;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.debug.DebugActivity;
import atws.activity.image.StartupActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.orders.ExitStrategyActivity;
import atws.activity.portfolio.BasePortfolioFragmentSubscription;
import atws.activity.portfolio.PortfolioTotalsManager;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.activity.trades.TradeDetailsActivity;
import atws.chart.FullScreenChartActivity;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.app.OrderFlags;

import control.Control;
import control.Record;

import utils.CommonUtils2;
import utils.OptionalValue;
import utils.PrefixedLogger2;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps the subscriptions of the screens, indexed by subscription key.
 * A key whose subscription was removed keeps the NONE placeholder.
 */
public class SubscriptionMgr extends OrderFlags {

    /**
     * Set by setExtendedTimeout to lengthen the next auto-unsubscribe delay;
     * scheduleAutoUnsubscribe clears it as soon as it reads it.
     */
    public static boolean extendedTimeout;
    public static final Logger log = new PrefixedLogger2( "SubscriptionMgr" );
    /**
     * Fixed keys built from each screen's class name; only portfolioSubscription uses a plain
     * name, which getPortfolioSubscription looks up.
     */
    public static final BaseSubscription.SubscriptionKey alraFenSubscription = new BaseSubscription.SubscriptionKey( AlraFenModifyOrderActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey closeAllPositionsSubscription = new BaseSubscription.SubscriptionKey( CloseAllPositionsActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey exitStrategySubscription = new BaseSubscription.SubscriptionKey( ExitStrategyActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey fullScreenChartSubscription = new BaseSubscription.SubscriptionKey( FullScreenChartActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey otherActivitySubscription = new BaseSubscription.SubscriptionKey( FyiNotificationActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey startupSubscription = new BaseSubscription.SubscriptionKey( StartupActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey tradeDetailsSubscription = new BaseSubscription.SubscriptionKey( TradeDetailsActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey debugSubscription = new BaseSubscription.SubscriptionKey( DebugActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey rootContainerSubscription = new BaseSubscription.SubscriptionKey( RootContainerActivity.class.getName() );
    public static final BaseSubscription.SubscriptionKey portfolioSubscription = new BaseSubscription.SubscriptionKey( "Portfolio" );
    public static final BaseSubscription.SubscriptionKey impactCarbonHistorySubscription = new BaseSubscription.SubscriptionKey( ImpactCarbonTransactionHistoryFragment.class.getName() );
    /**
     * Raw map from SubscriptionKey to BaseSubscription, read through casts. addSubscription
     * replaces the whole map when it compacts it, so a loop already iterating the old map does not
     * see later writes.
     */
    public static ConcurrentHashMap subscriptions = new ConcurrentHashMap<>();

    /**
     * Identity check against the shared NONE marker; isLive below makes the same test.
     */
    public static boolean isNotPlaceholder( BaseSubscription subscription ) {
        return subscription != BaseSubscription.NONE;
    }

    public static boolean isUngrouped( BaseSubscription.SubscriptionKey key ) {
        return key.getGroup() == null;
    }

    /**
     * Compares priority numbers strictly: key priority 5 and key2 priority 3 give true, equal
     * priorities give false.
     */
    public static boolean hasLowerPriority( BaseSubscription.SubscriptionKey key, BaseSubscription.SubscriptionKey key2 ) {
        return key2.getPriority() < key.getPriority();
    }

    public static boolean isRelatedTo( BaseSubscription.SubscriptionKey key, BaseSubscription.SubscriptionKey key2 ) {
        return StringUtils.isSameName( key2.getName(), key.getName() );
    }

    public static boolean isLive( BaseSubscription subscription ) {
        return subscription != BaseSubscription.NONE;
    }

    /**
     * Matches when the group of s corresponds to id as StringUtils.isSameGroup decides;
     * unsubscribe uses it to find the subscriptions tied to a key.
     */
    public static boolean isRelatedSubscription( BaseSubscription.SubscriptionKey id, BaseSubscription s ) {
        return StringUtils.isSameGroup( s.getKey().getGroup(), id );
    }

    public static void clearRelated( BaseSubscription s ) {
        s.setRelated( null );
    }

    public static void clearBinding( BaseSubscription s ) {
        s.setBinding( null );
    }

    public static void bindOther( BaseSubscription topSubscription, BaseSubscription subscription ) {
        bindIfAllowed( topSubscription, subscription );
    }

    public static void unsubscribeOther( BaseSubscription topSubscription, BaseSubscription subscription ) {
        tryToUnsubscribe( topSubscription, subscription );
    }

    /**
     * Logs only when forced, or when both the common and the Control debug switches are on; NONE
     * entries are skipped.
     */
    public static void dumpStorage( boolean force ) {
        if (!force && (!CommonUtils2.isDebugEnabled() || !Control.isDebugEnabled()))
            return ;

        log.debug( "*************************** Storage *****************************************************************" );
        ((Set<Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription>>)subscriptions.entrySet()).forEach( entry -> {
            if (entry.getValue() != BaseSubscription.NONE)
                log.debug( entry.getValue().toString() );
        } );
        log.debug( "*************************** Storage END *************************************************************" );
    }

    /**
     * Streams the values of whichever map instance is current at call time, with nulls and NONE
     * placeholders dropped.
     */
    public static Stream<BaseSubscription> activeSubscriptions() {
        return ((Collection<BaseSubscription>)subscriptions.values()).stream()
            .filter( Objects::nonNull )
            .filter( SubscriptionMgr::isLive );
    }

    /**
     * Returns null when the portfolio key is absent or holds NONE; a stored object of another type
     * makes the cast throw.
     */
    public static BasePortfolioFragmentSubscription getPortfolioSubscription() {
        return (BasePortfolioFragmentSubscription) getSubscription( portfolioSubscription );
    }

    /**
     * Every stored value, NONE included, is passed on; hideIfAllowed skips the top subscription
     * and any subscription whose survival level forbids hiding.
     */
    public static void hideAll( BaseSubscription topSubscription ) {
        log.info( ".processOnHideAll", true );
        // do hide for all but topSubscription
        ((Collection<BaseSubscription>)subscriptions.values()).forEach( subscription -> hideIfAllowed( topSubscription, subscription ) );
    }

    public static QuotesSubscription getWatchlistSubscription() {
        return (QuotesSubscription) getSubscription( currentWatchlistKey() );
    }

    /**
     * Reserves the key with NONE, and dumps storage when this overwrites a real subscription.
     * Above 50 entries, a new map holding only non-NONE entries is swapped in. For example, 51
     * entries with 20 live leave 20, and the key just reserved is dropped as well because it holds
     * NONE.
     */
    public static void addSubscription( BaseSubscription.SubscriptionKey key ) {
        if ((BaseSubscription)subscriptions.put( key, BaseSubscription.NONE ) != BaseSubscription.NONE)
            dumpStorage( false );

        if (subscriptions.size() > 50) {
            ConcurrentHashMap s = new ConcurrentHashMap<>();
            for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> entry : (Set<Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription>>)
                    subscriptions.entrySet()
            ) {
                if (entry.getValue() != BaseSubscription.NONE)
                    s.put( entry.getKey(), entry.getValue() );
            }

            log.info( ".removeSubscription Subscription map reduced from " + subscriptions.size() + " to " + s.size(), true );
            subscriptions = s;
        }
    }

    /**
     * Puts NONE in place of this subscription's entry through addSubscription, so later
     * getSubscription calls for its key return null.
     */
    public static void cleanupSubscriptions( BaseSubscription subscription ) {
        addSubscription( subscription.getKey() );
    }

    /**
     * Clears the related link of every live subscription in id's group, in priority order, then
     * clears the binding of the subscription stored under id, if there is one.
     */
    public static void unsubscribe( BaseSubscription.SubscriptionKey id ) {
        sortedSubscriptions()
            .filter( s -> isRelatedSubscription( id, s ) )
            .forEach( SubscriptionMgr::clearRelated );

        getSubscriptionHolder( id ).ifPresent( (Consumer<BaseSubscription>) SubscriptionMgr::clearBinding );
    }

    /**
     * Portfolio totals are cleaned before all live subscriptions are resubscribed and
     * re-initialised after.
     */
    public static void resetPortfolio() {
        final PortfolioTotalsManager ptManager = PortfolioTotalsManager.INSTANCE;
        ptManager.cleanup( false );
        sortedSubscriptions().forEach( subscription -> resubscribe( subscription ) );
        ptManager.init();
    }

    public static void checkAndRefreshSessions() {
        for (BaseSubscription baseSubscription : (Collection<BaseSubscription>)subscriptions.values()) {
            boolean releaseAndAcquire = false;
            // Only chart helpers count, and only while their inner subscription is subscribed.
            if (baseSubscription instanceof ActivityChartHelper) {
                Subscription helperSubscription = ((ActivityChartHelper) baseSubscription).getSubscription();
                if (helperSubscription != null && helperSubscription.isSubscribed()) {
                    String symbol = null;
                    if (helperSubscription instanceof ChartSubscription) {
                        Record helperRecord = (Record) ((ChartSubscription) helperSubscription).getData();
                        if (helperRecord != null) {
                            symbol = helperRecord.getSymbol();
                        }
                    } else if (helperSubscription instanceof ExpandedRowSubscription) {
                        RowData helperRowData = (RowData) ((ExpandedRowSubscription) helperSubscription).getData();
                        if (helperRowData != null) {
                            symbol = helperRowData.getSymbol();
                        }

                    }
                    // The symbol comes from a Record for chart subscriptions or a RowData for
                    // expanded rows; other kinds pass null to matchesCode. A forex match makes the
                    // same inner subscription disable and then enable.
                    releaseAndAcquire = SecurityType.FOREX.matchesCode( symbol );
                }
                if (releaseAndAcquire) {
                    helperSubscription.disable();
                    helperSubscription.enable();
                }
            }
        }
    }

    /**
     * A key identical to SubscriptionKey.EMPTY is never stored. Any other key overwrites its
     * entry, and a destroyed subscription is still stored, with a warning.
     */
    public static void setSubscription( BaseSubscription subscription ) {
        if (subscription.getKey() != BaseSubscription.SubscriptionKey.EMPTY) {
            BaseSubscription.SubscriptionKey id = subscription.getKey();
            subscriptions.put( id, subscription );
            log.info(".setSubscription added to collection:" + subscription, true);
            if (subscription.isDestroyed())
                log.warn(".setSubscription Destroyed subscription registered again! Subscription = " + subscription);
        }
    }

    /**
     * Orders live subscriptions with the unsubscribe-priority comparator; unsubscribe,
     * resetPortfolio, unbindAll and unsubscribeAll all iterate in this order.
     */
    public static Stream<BaseSubscription> sortedSubscriptions() {
        return activeSubscriptions()
            .sorted( BaseSubscription.ProcessPriority.unSubscribePriorityComparator );
    }

    /**
     * Null is ignored, and resubscribe happens only for a subscribed entry whose survival level
     * allows it.
     */
    public static void resubscribe( BaseSubscription s ) {
        if (s != null && s.isSubscribed() && s.getSurvivalLevel().allowToResubscribe())
            s.resubscribe();
    }

    /**
     * Skips null, the top subscription itself, and subscriptions whose survival level forbids
     * hiding; bindIfAllowed below applies the same rule with allowToBind.
     */
    public static void hideIfAllowed( BaseSubscription topSubscription, BaseSubscription subscription ) {
        if (subscription != null && subscription != topSubscription && subscription.getSurvivalLevel().allowToHide()) {
            subscription.hide();
        }
    }

    public static void bindIfAllowed( BaseSubscription topSubscription, BaseSubscription subscription ) {
        if (subscription != null && subscription != topSubscription && subscription.getSurvivalLevel().allowToBind()) {
            subscription.bind();
        }
    }

    public static void tryToUnsubscribe( BaseSubscription topSubscription, BaseSubscription subscriptionToUnsubscribe ) {
        // By operator precedence this reads NORMAL || (UNSUBSCRIBE_ON_DISCONNECT && top == null),
        // so the second level is released only when there is no top subscription, as in
        // autoUnsubscribe.
        boolean survivalLevelAllowUnsubscribe = subscriptionToUnsubscribe.getSurvivalLevel() == BaseSubscription.SurvivalLevel.NORMAL ||
            subscriptionToUnsubscribe.getSurvivalLevel() == BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT && topSubscription == null;

        // the top subscription itself is left alone
        if (subscriptionToUnsubscribe != topSubscription) {
            BaseSubscription.SubscriptionKey topKey = (topSubscription != null) ? topSubscription.getKey() : null;
            // Subscriptions in the top subscription's group are spared even when their survival
            // level allows unsubscribing.
            boolean relatedSubscriptions = StringUtils.isSameGroup( subscriptionToUnsubscribe.getKey().getGroup(), topKey );

            if (log.isDebugEnabled()) {
                log.debug( "tryToUnsubscribe topSubscription = " + topSubscription );
                log.debug( "tryToUnsubscribe toUnsubscribe = " + subscriptionToUnsubscribe );
                log.debug( "tryToUnsubscribe survivalLevelAllowUnsubscribe = " + survivalLevelAllowUnsubscribe );
                log.debug( "tryToUnsubscribe relatedSubscriptions = " + relatedSubscriptions );
            }
            if (survivalLevelAllowUnsubscribe && !relatedSubscriptions) {
                subscriptionToUnsubscribe.unsubscribe( false );
            }
        }
    }

    public static void unbindAll( BaseSubscription topSubscription ) {
        log.info( ".unbindAll", true );
        // Each live subscription goes to bindOther, so every one except the top whose survival
        // level allows binding has bind() called on it, in priority order.
        sortedSubscriptions().forEach( subscription -> bindOther( topSubscription, subscription ) );
    }

    /**
     * Timer target: portfolio totals are cleaned first, then unsubscribeAll runs with a null top,
     * which also releases UNSUBSCRIBE_ON_DISCONNECT subscriptions.
     */
    public static void autoUnsubscribe() {
        // clear portfolio subscription
        PortfolioTotalsManager.INSTANCE.cleanup( false );
        // clear all other subscriptions
        SubscriptionMgr.unsubscribeAll( null );
    }

    public static void unsubscribeAll( BaseSubscription topSubscription ) {
        log.info( ".unsubscribeAll", true );
        sortedSubscriptions().forEach( subscription -> unsubscribeOther( topSubscription, subscription ) );
    }

    public static void cleanupAllSubscriptions( BaseSubscription topSubscription ) {
        cleanupSubscriptions( topSubscription, true );
    }

    /**
     * Unsubscribes first, then sets an entry to NONE unless it is null, the top subscription,
     * already NONE, pinned while cleanupSaved is false, barred by its survival level, or in the
     * top's group. cleanupAllSubscriptions passes true, so pinned ones are cleared too.
     */
    public static void cleanupSubscriptions( BaseSubscription topSubscription, boolean cleanupSaved ) {
        log.debug( ".cleanupSubscriptions (topSubscription = " + topSubscription + ", cleanupSaved = " + cleanupSaved + ")" );
        unsubscribeAll( topSubscription );
        BaseSubscription.SubscriptionKey topKey = (topSubscription != null) ? topSubscription.getKey() : null;
        boolean dump = false;

        for (Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription> e : (Set<Map.Entry<BaseSubscription.SubscriptionKey, BaseSubscription>>)subscriptions.entrySet()) {
            final BaseSubscription subscription = e.getValue();

            if (subscription == null || subscription == topSubscription ||
                subscription == BaseSubscription.NONE ||
                (!cleanupSaved && subscription.isPinned()) ||
                !subscription.getSurvivalLevel().allowToCleanup() ||
                StringUtils.isSameGroup( subscription.getKey().getGroup(), topKey )
            ) {
                if (subscription != BaseSubscription.NONE) {
                    log.debug( ".cleanupSubscriptions Not cleaned: " + subscription );
                }
            } else {
                // Writing while iterating is allowed on a ConcurrentHashMap. The dump afterwards
                // runs only if at least one entry was replaced.
                subscriptions.put( e.getKey(), BaseSubscription.NONE );
                dump = true;
            }
        }

        if (dump)
            dumpStorage( false );
    }

    public static BaseSubscription.SubscriptionKey currentWatchlistKey() {
        // Built fresh from the watchlist fragment type current at call time, so
        // getWatchlistSubscription follows the latest selection.
        return new BaseSubscription.SubscriptionKey( WatchlistSelectorFragment.WatchlistFragmentType.getCurrent().fragmentClass().getName() );
    }

    public static void unsubscribeRelated( BaseSubscription.SubscriptionKey key ) {
        // Collects live ungrouped keys with a lower priority number than key, highest first. If
        // any shares key's name, they are unsubscribed in that order up to and including the first
        // name match. For example, with key at 5 and keys at 4, 3 (same name) and 1, keys 4 and 3
        // are unsubscribed and 1 is kept.
        List<BaseSubscription.SubscriptionKey> toUnsubscribe =
            ((Collection<BaseSubscription>)subscriptions.values()).stream()
            .filter( Objects::nonNull )
            .filter( SubscriptionMgr::isNotPlaceholder )
            .map( BaseSubscription::getKey )
            .filter( SubscriptionMgr::isUngrouped )
            .filter( k -> hasLowerPriority( key, k ))
            .sorted( Comparator.comparingInt( BaseSubscription.SubscriptionKey::getPriority ).reversed() )
            .collect( Collectors.toList() );

        if (toUnsubscribe.stream().anyMatch( k -> isRelatedTo( key, k ) ))
            for (BaseSubscription.SubscriptionKey k : toUnsubscribe) {
                unsubscribe( k );
                if (StringUtils.isSameName( k.getName(), key.getName() ))
                    break;
            }
    }

    public static void setExtendedTimeout() {
        SubscriptionMgr.extendedTimeout = true;
    }

    /**
     * Absent keys and NONE placeholders both read as null.
     */
    public static BaseSubscription getSubscription( BaseSubscription.SubscriptionKey id ) {
        BaseSubscription subscription = (BaseSubscription)subscriptions.get( id );
        return (subscription == BaseSubscription.NONE) ? null : subscription;
    }

    /**
     * The id comes from the atws.intent.counter extra, and MAX_VALUE or -1 mean none; a missing
     * extra reads as 0 under Bundle.getInt. The key is rebuilt with no group and NORMAL priority,
     * and a result that is not of the given type gives null.
     */
    public static BaseSubscription getSubscriptionFromIntent( String id, Activity activity, Class type ) {
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null)
            return null;

        int subscriptionId = extras.getInt( "atws.intent.counter" );
        if (subscriptionId == Integer.MAX_VALUE || subscriptionId == -1)
            return null;

        BaseSubscription subscription = getSubscription( new BaseSubscription.SubscriptionKey( id, null, subscriptionId, BaseSubscription.ProcessPriority.NORMAL ) );
        return (type.isInstance( subscription )) ? (BaseSubscription) type.cast( subscription ) : null;
    }

    /**
     * Wraps getSubscription, so both a missing key and NONE give an empty holder.
     */
    public static OptionalValue getSubscriptionHolder( BaseSubscription.SubscriptionKey id ) {
        return OptionalValue.ofNullable( getSubscription( id ) );
    }

    public static void applyToAll( boolean toSubscribe ) {
        // Only null is skipped, so NONE placeholders also receive setEnabled.
        for (BaseSubscription subscription : (Collection<BaseSubscription>)subscriptions.values()) {
            if (subscription != null) {
                subscription.setEnabled( toSubscribe );
            }
        }
    }

    /**
     * Ignored while a timer is already scheduled. The delay is 300000 ms (300 s) after
     * setExtendedTimeout and 45000 ms (45 s) otherwise; clearing the flag limits the extension to
     * one scheduling.
     */
    public void scheduleAutoUnsubscribe() {
        if (isScheduled()) {
            log.info( ".onPause AutoUnsubscriber already set, ignoring", true );
            return ;
        }

        long delay = extendedTimeout ? 300000 : 45000;
        extendedTimeout = false;

        log.info( ".onPause AutoUnsubscriber timer set for " + (delay/1000) + " sec", true );
        schedule( delay, SubscriptionMgr::autoUnsubscribe );
    }
}
