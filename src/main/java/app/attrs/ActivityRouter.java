/*
 * Maps each screen slot that ActivityClassProvider asks for to a concrete Activity or Fragment
 * class, or builds the Intent for it, so shared navigation code can open screens without referring
 * to app packages. Most methods return one fixed class; the rest choose at call time from AppType
 * flags, the session state, a settings flag or a feature flag. The class holds no fields, so every
 * choice is made fresh on each call from global state and can change between calls, for example
 * once a session becomes active. The Intent builders hand their arguments unchanged to static
 * factory methods on the target activities.
 */
package app.attrs;

import app.nav.ActivityClassProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import atws.activity.account.AccountActivity;
import atws.activity.alerts.Alerts2ListActivity;
import atws.activity.alrafen.AlraFenActivity;
import atws.activity.alrafen.AlraFenModifyOrderActivity;
import atws.activity.alrafen.AlraFenOrderEntryActivity;
import atws.activity.calendar.CalendarActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.contactus.ContactUsActivity;
import atws.activity.contractdetails2.ContractDetailsActivity2;
import atws.activity.contractdetails4.ContractDetailsActivity4;
import atws.activity.exercise.OptionExerciseListActivity;
import atws.activity.futuredelivery.DeliveryIntentActivity;
import atws.activity.fyi.ManageDevicesActivity;
import atws.activity.fyi.NotificationActivity;
import atws.activity.homepage.HomepageFragment;
import atws.activity.ibbot.IBBotActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivitySingleInstance;
import atws.activity.lorvavia.custverify.LorvaViaCustomerVerificationActivity;
import atws.activity.lorvavia.debitcard.LorvaViaCardPushPreAuthActivity;
import atws.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.jaltavio.TransactionHistoryActivity;
import atws.activity.jaltavio.TransactionHistoryFragment;
import atws.activity.login.FullAccessLoginActivity;
import atws.activity.main.RootContainerActivity;
import atws.activity.mta.MtaActivity;
import atws.activity.orders.OrderEditActivity;
import atws.activity.orders.OrderEditFragment;
import atws.activity.orders.PostTradeExperienceActivity;
import atws.activity.portfolio.PortfolioContainerActivity;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.quotes.QuotesActivity;
import atws.activity.quotes.simplified.WatchlistSelectorFragment;
import atws.activity.rating.TwsFriendReferralActivity;
import atws.activity.scanners.EditFiltersActivity;
import atws.activity.scanners.SelectInstrumentActivity;
import atws.activity.scanners.SelectScannerTypeActivity;
import atws.activity.selectcontract.FilterResultActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activity.selectcontract.SwapHoldingsActivity;
import atws.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import atws.activity.trades.TradingSettingsActivity;
import atws.activity.video.VideoActivity;
import atws.activity.melneno.restapiwebapp.balances.BalancesWebAppActivity;
import atws.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import atws.activity.melneno.restapiwebapp.markets.MarketsWebAppActivity;
import atws.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment;
import atws.activity.melneno.restapiwebapp.news2.NewsActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsFragment;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.global.homepage.GTHomepageFragment;
import atws.impact.account.details.AccountDetailsActivity;
import atws.impact.carbonoffsets.CarbonOffsetsWebAppActivity;
import atws.impact.contractdetails3.ContractDetailsActivity3;
import atws.impact.friendreferral.ImpactFriendReferralActivity;
import atws.impact.fyi.ImpactNotificationActivity;
import atws.impact.homepage.ImpactHomepageFragment;
import atws.impact.list.ImpactListWebappActivity;
import atws.impact.login.ImpactFullAccessLoginActivity;
import atws.impact.options.ImpactOptionExpirationActivity;
import atws.impact.orders.ImpactOrderEditActivity;
import atws.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import atws.impact.portfolio.ImpactPortfolioContainerActivity;
import atws.impact.portfolio.ImpactPortfolioContainerFragment;
import atws.impact.quotes.ImpactQuotesActivity;
import atws.impact.search.ImpactQueryContractActivity;
import atws.impact.transactionhistory.ImpactTransactionHistoryActivity;
import atws.impact.transactionhistory.ImpactTransactionHistoryFragment;
import atws.impact.melneno.restapiwebapp.news2.ImpactNewsFragment;
import atws.impact.welcome.ImpactWelcomeActivity;
import atws.shared.web.WebAppParams;

import control.AppType;
import control.Control;

import utils.FeaturesHelper;

/**
 * Provides app specific classes for platform single screen class attributes.
 */
public class ActivityRouter implements ActivityClassProvider {

	@Override public Class getAlraFenModifyOrderActivityClass() {	return AlraFenModifyOrderActivity.class; }
	/**
	 * Returns the impact variant when AppType.impact() is true and the default fragment otherwise;
	 * many getters below make the same two-way choice, and each reads the flag again on every
	 * call.
	 */
	@Override public Class getBrowserClass() {	return AppType.impact() ? ImpactTransactionHistoryFragment.class : TransactionHistoryFragment.class; }
	@Override public Class getChartClass() { return MtaActivity.class; }
	@Override public Class getDocumentsClass() { return ImpactOptionExpirationActivity.class; }
	@Override public Class getEventsClass() {	return AppType.impact() ? ImpactPortfolioContainerFragment.class : PortfolioContainerFragment.class; }
	/**
	 * The Intent is built entirely by TwsFriendReferralActivity.createIntent, so any extras or
	 * flags come from that factory.
	 */
	@Override public Intent createHelpIntent(Context context) {return TwsFriendReferralActivity.createIntent(context); }
	@Override public Class getOrderEditFragmentClass() {	return OrderEditFragment.class; }
	@Override public Class getBrokerClass() {	return AppType.impact() ? ImpactOrderEditActivity.class : OrderEditActivity.class; }

	/**
	 * All four strings are forwarded unchanged and in the same order to
	 * LorvaViaCardPushPreAuthActivity.createIntent; nothing here checks them for null or empty
	 * values.
	 */
	@Override public Intent createSearchIntent(Context context, String description, String conid, String shortName, String secType) {
		return LorvaViaCardPushPreAuthActivity.createIntent(context, description, conid, shortName, secType);
	}

	@Override public Class getInsiderClass() {	return CalendarActivity.class; }
	@Override public Class getLanguageClass() {	return ContactUsActivity.class; }

	@Override public Intent createLogoutIntent(Context context) {
		return ImpactFriendReferralActivity.createIntent(context);
	}

	@Override public Class getForumClass() {	return OptionExerciseListActivity.class; }
	@Override public Class getAlerts2ListActivityClass() {	return Alerts2ListActivity.class; }
	@Override public Class getInternetClass() {	return AppType.impact() ? ImpactQueryContractActivity.class : QueryContractActivity.class; }
	@Override public Class getBarchartClass() {	return AlraFenActivity.class; }
	@Override public Class getTransactionHistoryActivityClass() { return AppType.impact() ? ImpactTransactionHistoryActivity.class : TransactionHistoryActivity.class; }
	@Override public Class getAlraFenOrderEntryActivityClass() {	return AlraFenOrderEntryActivity.class; }
	@Override public Class getUserClass() {	return EditFiltersActivity.class; }
	@Override public Class getCloseAllPositionsActivityClass() {	return CloseAllPositionsActivity.class; }
	/**
	 * globalTrader() is tested before impact(), so if both flags were true GTHomepageFragment
	 * would be returned; only when neither is true is HomepageFragment used.
	 */
	@Override public Class getHomepageFragmentClass() {	return AppType.globalTrader() ? GTHomepageFragment.class : (AppType.impact() ? ImpactHomepageFragment.class : HomepageFragment.class); }
	@Override public Class getWatchlistSelectorFragmentClass() {	return WatchlistSelectorFragment.class; }
	@Override public Class getAccountActivityClass() {	return AppType.impact() ? AccountDetailsActivity.class : AccountActivity.class; }

	@Override public Intent createYieldIntent(Context context) {
		// The impact branch builds a bare explicit Intent with no extras, while the other branch
		// relies on WelcomeActivity's own factory, passing true as its flag.
		return AppType.impact() ? new Intent(context, ImpactWelcomeActivity.class) : WelcomeActivity.createIntent(context, true);
	}

	@Override public Class getLaunchpadClass() { return TwsTradeLaunchpadFragment.class; }
	@Override public Class getBalancesWebAppActivityClass() {	return BalancesWebAppActivity.class; }
	/**
	 * Resolved through LoginSubscription rather than a fixed class, which is the same source
	 * getMainActivityClass uses when no session is active.
	 */
	@Override public Class getBlotterClass() { return LoginSubscription.getLoginActivityClass();  }
	/**
	 * Unlike the other builders this one takes an Activity, and
	 * TradingSettingsActivity.buildIntentFromUri derives the whole Intent from the uri.
	 */
	@Override public Intent createUriIntent(Activity activity, Uri uri){	return TradingSettingsActivity.buildIntentFromUri(activity, uri); }
	@Override public Class getPostTradeExperienceActivityClass() {	return AppType.impact() ? ImpactPostTradeExperienceActivity.class : PostTradeExperienceActivity.class; }
	@Override public Class getManageDevicesActivityClass() {	return ManageDevicesActivity.class; }

	@Override public Class getLinkClass() {
		// Makes the same choice as getNotificationActivityClass, so both slots always open the
		// same class.
		return AppType.impact() ? ImpactNotificationActivity.class : NotificationActivity.class;
	}

	@Override public Class getNewsFragmentClass() {	return AppType.impact() ? ImpactNewsFragment.class : NewsFragment.class; }
	@Override public Class getDripClass() { return DeliveryIntentActivity.class; }
	@Override public Class getExecutionClass() { return ImpactListWebappActivity.class; }
	@Override public Class getMarketsWebAppContainerFragmentClass() {	return MarketsWebAppContainerFragment.class; }
	/**
	 * These are the same two classes that createYieldIntent targets, chosen by the same impact()
	 * test.
	 */
	@Override public Class getFundClass() {	return AppType.impact() ? ImpactWelcomeActivity.class : WelcomeActivity.class; }
	@Override public Class getIbBotActivityClass() {	return IBBotActivity.class; }

	/**
	 * The WebAppParams object is passed through as is; NewsActivity.createIntent decides how it
	 * goes into the Intent.
	 */
	@Override public Intent createNewsIntent(Context context, WebAppParams params) {
		return NewsActivity.createIntent(context, params);
	}

	@Override public Class getMarketsWebAppActivityClass() {	return MarketsWebAppActivity.class; }
	@Override public Class getSwapHoldingsActivityClass() {	return SwapHoldingsActivity.class; }
	@Override public Class getPortfolioContainerActivityClass() {	return AppType.impact() ? ImpactPortfolioContainerActivity.class : PortfolioContainerActivity.class; }

	/**
	 * In the impact app preferV4 and the settings flag are both ignored and version 3 is always
	 * returned.
	 */
	@Override public Class getContractDetailsActivityClass(boolean preferV4) {
		if (AppType.impact()) {
			return ContractDetailsActivity3.class;
		}
		// Version 2 is chosen only when the caller does not prefer version 4 and the setting is
		// off; preferV4=true, or preferV4=false with the setting on, both give
		// ContractDetailsActivity4.
		return !preferV4 && !Control.instance().settings().isContractDetails4Enabled() ? ContractDetailsActivity2.class : ContractDetailsActivity4.class;
	}

	/**
	 * Login while no session is active, the root container once logged in.
	 */
	@Override public Class getMainActivityClass() {
		// The session check runs on every call, so callers that cache the result keep the login
		// screen after a login unless they ask again.
		return Control.getInstance().isSessionActive() ? RootContainerActivity.class : LoginSubscription.getLoginActivityClass();
	}

	@Override public Class getLoginActivityClass() {
		// LorvaViaLandingActivity is a fixed answer, but getMainActivityClass and getBlotterClass
		// do not consult this method; they ask LoginSubscription instead.
		return LorvaViaLandingActivity.class;
	}

	@Override public Class getNotificationActivityClass() {	return AppType.impact() ? ImpactNotificationActivity.class : NotificationActivity.class; }
	@Override public Class getMarginClass() { return atws.activity.lorvavia.custverify.LorvaViaCustomerVerificationActivity.class; }

	@Override public Intent createDeepLinkIntent(Context context, Uri uri) {
		// The uri is forwarded unchanged; LorvaViaSIdEnableUserActivity.createIntentFromUri builds
		// the whole Intent from it.
		return LorvaViaSIdEnableUserActivity.createIntentFromUri(context, uri);
	}

	@Override public Class getFaqWebAppActivityClass() {	return FAQWebAppActivity.class; }
	@Override public Class getFeedClass() {	return MtaActivity.class; }
	@Override public Class getQueryClass() {	return LorvaViaChallengeActivitySingleInstance.class; }
	@Override public Class getLoginClass() { return AppType.impact() ? atws.impact.login.ImpactFullAccessLoginActivity.class : FullAccessLoginActivity.class; }
	@Override public Class getVideoClass() {	return VideoActivity.class; }
	@Override public Class getTransferClass() { return atws.activity.selectcontract.FilterResultActivity.class; }
	@Override public Class getUpgradeClass() {	return LorvaViaChallengeActivity.class; }
	@Override public Class getVoteClass() { return atws.activity.scanners.SelectInstrumentActivity.class; }
	@Override public Class getFinanceClass() {	return SelectScannerTypeActivity.class; }

	@Override public Class getQuotesActivityClass() {
		// the quotes screen depends on the ordinal of the current app type
		int appIndex = AppType.currentApp().ordinal();
		// The mapping follows AppType's declaration order: ordinal 2 always gives QuotesActivity,
		// ordinal 1 gives QuotesActivity only while simplified quotes are enabled and
		// ImpactQuotesActivity otherwise, and ordinals 0 and 3 give ImpactQuotesActivity.
		// Reordering the enum constants therefore changes which screen each app gets.
		switch (appIndex) {
			case 2:
				return QuotesActivity.class;
			case 1:
				if (FeaturesHelper.getInstance().isSimplifiedQuotesEnabled()) {
					return QuotesActivity.class;
				}
				return ImpactQuotesActivity.class;
			case 0:
			case 3:
				return ImpactQuotesActivity.class;
			default:
				// Any ordinal above 3 throws an Error rather than an Exception, so a catch
				// (Exception) around the call will not stop it.
				throw new IncompatibleClassChangeError();
		}
	}

	@Override public Class getTaxOptimizerWebAppActivityClass() {	return TaxOptimizerWebAppActivity.class; }
	@Override public Class getZoneClass() { return CarbonOffsetsWebAppActivity.class; }
}
