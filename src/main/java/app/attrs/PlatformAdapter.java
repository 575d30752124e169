/*
 * Implements the app-wide host, logger and callback interfaces by holding one instance of each
 * navigation helper as a field (intent factories, navigators, dialog helpers, the FYI manager) and
 * returning it from a matching getter. The remaining methods forward straight to singletons such
 * as TwsApp, TwsPlatform, Control, Client and CommonUtils2. Most factories check AppType to choose
 * between two activity sets, so one call opens either the ATWS screen or the impact screen for a
 * feature. Platform start-up goes through initPlatform, which the push path in appProvider also
 * calls, and TwsPlatform is created there only when none exists yet. Fields are built in
 * declaration order during construction, and the anonymous helpers call back into adapter getters
 * such as getClassProvider and getConnectionHost only when their own methods run, not while the
 * fields are being set.
 */
package app.attrs;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import app.contracts.SecurityType;
import app.contracts.ComboContract;

import app.nav.SubscriptionHost;
import app.nav.BottomSheetFactory;
import app.nav.OptionsIntentFactory;
import app.nav.ContextIntentFactory;
import app.nav.PlatformAccess;
import app.nav.TypedIntentFactory;
import app.nav.AppFacade;
import app.nav.ParamIntentFactory;
import app.nav.EventContractIntentFactory;
import app.nav.WebIntentFactory;
import app.nav.WebAppIntentFactory;
import app.nav.FragmentLauncher;
import app.nav.AccountIntentFactory;
import app.nav.TwoStringIntentFactory;
import app.nav.MultiIntentFactory;
import app.nav.StringPairIntentFactory;
import app.nav.IntRouter;
import app.nav.OptionsNavigator;
import app.nav.PortfolioNavigator;
import app.nav.BundleIntentFactory;
import app.nav.AppHost;
import app.nav.LaunchChecker;
import app.nav.PriteNoIntentFactory;
import app.nav.SimpleIntentFactory;
import app.nav.PairIntentFactory;
import app.nav.ActivityClassProvider;
import app.nav.PageOpener;
import app.nav.StringIntentFactory;
import app.nav.RecordPresenter;
import app.nav.ActivityStarter;
import app.nav.AlertIntentFactory;
import app.nav.ConnectionHost;
import app.nav.ActivityDialogs;

import platformapi.AppLogger;
import atws.shared.auth.token.KeyStoreAccessor;

import callbacks.PlatformCallbacks;

import timing.AppState;
import threading.TimingHooks;

import com.raltara.service.PushListener;
import com.raltara.service.PushJobCallback;
import com.raltara.service.PushService;
import com.raltara.service.PushServiceDelegate;

import navigation2.NavigationHandler;

import app.quotes2.QuotePageModel;

import app.bulletin.BulletinsCallback;

import bot.BotLauncher;

import push.PushSettings;

import app.impact.icons.FlagSet;

import app.contract.selection.ContractSelectedParcelable;

import app.ui.ContextListener;

import app.dialog.FragmentDialogHelper;
import app.dialog.PendingOcaOrderListFragmentParams;

import events.EventRecord;

import keyapi.callback.KeyErrorInfo;

import lorvavia.platform.LorvaViaPlatformAccessor;

import resources.StringResources;

import app.login.LoginProcessor;
import app.login.UserCredentials;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.alerts.conditions.RaldeViaActivity;
import atws.activity.alerts.v2.AlertEditActivity2;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.DebugMenuActions;
import atws.activity.base.BaseActivity;
import atws.activity.base.KeyActionHandler;
import atws.activity.base.Refreshable;
import atws.activity.bulletin.BulletinFragmentDialog;
import atws.activity.combo.webapp.WebAppComboActivity;
import atws.activity.config.SettingsActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.deposit.DepositBottomSheetFragment;
import atws.activity.exercise.OptionExerciseActivity;
import atws.activity.fxconversion.ConvertOrCloseCurrencyBottomSheetFragment;
import atws.activity.main.HeaderNotificationMgr;
import atws.activity.main.UiPoster;
import atws.activity.optionwizard.TwsOptionWizardWebAppActivity;
import atws.activity.orders.oca.OneCancelsAnotherOrderActivity;
import atws.activity.orders.orderconditions.OrderConditionsFragmentParams;
import atws.activity.orders.orderconditions.OrderConditionsActivity;
import atws.activity.orders.pendingOcaOrderList.PendingOcaOrderListFragment;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.PortfolioPageNames;
import atws.activity.portfolio.PortfolioPages;
import atws.activity.portfolio.PortfolioAccountChooser;
import atws.activity.portfolio.ia.IAOpenAccountActivity;
import atws.activity.portfolio.longpresspopup.PortfolioLongPressPopupItem;
import atws.activity.recurringinvesttment.RecurringInvestmentCreateActivity;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import atws.activity.melneno.restapiwebapp.disclosures.DisclosuresActivity;
import atws.activity.melneno.restapiwebapp.discover.DiscoverActivity;
import atws.activity.melneno.restapiwebapp.forecast.ForecastSelectorFragment;
import atws.activity.melneno.restapiwebapp.forecast.v1.ForecastMarketsWebAppActivity;
import atws.activity.melneno.restapiwebapp.forecast.v2.ForecastMarkets2WebAppActivity;
import atws.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import atws.activity.melneno.restapiwebapp.invthemes.InvestmentThemesActivity;
import atws.activity.melneno.restapiwebapp.lens.fin.SolvaLixWebAppActivity;
import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;
import atws.activity.melneno.restapiwebapp.lens.settings.LensSettingsWebAppActivity;
import atws.activity.melneno.restapiwebapp.omnivest.ImpactOmnivestWebAppActivity;
import atws.activity.melneno.restapiwebapp.omnivest.OmnivestWebAppActivity;
import atws.activity.melneno.restapiwebapp.fenvano.FenvaNoActivity;
import atws.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import atws.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity;
import atws.activity.melneno.restapiwebapp.transferfunds.TransferFundsActivity;
import atws.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity;
import atws.activity.melneno.restapiwebapp.priteno.PriteNoWebAppActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.lorvavia.LorvaViaCallbackErrorInfo;
import atws.impact.app.unsupported.UnsupportedContractBottomSheetDialog;
import atws.impact.converter.ImpactCurrencyConverterActivity;
import atws.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet;
import atws.impact.explore.ExploreWebAppActivity;
import atws.impact.explore.iainvest.IAInvestActivity;
import atws.impact.explore2.Explore2WebAppActivity;
import atws.impact.explore2.ExploreSelectorFragment;
import atws.impact.solvalix.ImpactSolvaLixWebAppActivity;
import atws.impact.lens.ImpactLensSettingsWebAppActivity;
import atws.impact.lens.imp.ImpactImpLensWebAppActivity;
import atws.impact.options.ImpactOptionChainActivity;
import atws.impact.options.exercise.ImpactOptionExerciseActivity;
import atws.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import atws.impact.orders.OrderStatusBottomSheetDialogFragment;
import atws.impact.portfolio.ImpactPortfolioContainerFragment;
import atws.impact.portfolio.ia.OpenIAActivity;
import atws.shared.activity.alerts.AlertData;
import atws.shared.activity.base.ActivityHandler;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.config.SettingScreen;
import atws.shared.app.AppPlatformInfo;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.raltara.TwsPushService;
import atws.shared.raltara.TwsPushServiceDelegate;
import atws.shared.app.AppActivityHost;
import atws.shared.fyi.NotificationMode;
import atws.shared.fyi.FyiManager;
import atws.shared.options.OptionsUtils;
import atws.shared.options.OptionsWizardParams;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;
import atws.shared.web.ForecastVersions;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;
import atws.ui.scanner.AScannerType;

import control.AppType;
import control.Control;
import control.EventContractData;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ssoserver.SsoAction;

import telemetry.AlertsTelemetryManager;

import utils.CommonUtils2;
import utils.AccessUtils;
import utils.Filter2;

// Provides a set of platform wide functions and screen navigation factories

public class PlatformAdapter
		implements AppHost, AppLogger, PlatformCallbacks, TimingHooks {

	/**
	 * PlatformAccess backed by the TwsApp singleton; getPlatformAccess and getApplication both
	 * reach the application through this object.
	 */
	public final PlatformAccess appProvider = new PlatformAccess() {

		@Override
		public Application getApplication() {
			return TwsApp.getInstance();
		}

		@Override
		public void registerPushListener(PushListener aListener) {
			// The listener is handed to startPushService; clearSession comes through here with a
			// null listener.
			TwsApp.getInstance().startPushService( aListener );
		}

		@Override
		public PushService getPushService() {
			return TwsApp.getInstance().getPushConnection();
		}

		@Override
		public boolean isPushEnabled() {
			// Push counts as enabled as soon as TwsApp reports it is initialized; no push setting
			// is read here.
			return TwsApp.isInitialized();
		}

		@Override
		public BaseTwsPlatform getPlatform() {
			return TwsPlatform.getInstance();
		}

		@Override
		public void registerReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter, boolean aForBroadcast) {
			TwsApp.getInstance().registerReceiverCompat( aReceiver, aFilter, aForBroadcast );
		}

		// Created once together with appProvider, so every getPushServiceDelegate call returns the
		// same delegate instance.
		private final PushServiceDelegate pushServiceDelegate = new TwsPushServiceDelegate();

		@Override
		public PushServiceDelegate getPushServiceDelegate() {
			return pushServiceDelegate;
		}

		/**
		 * A push may start the process: the platform is then created by the push service. The push
		 * service is started so that its socket takes the pushed data.
		 */
		@Override
		public void processPush(PushJobCallback aCallback) {
			// With the RaltaRaService context, initPlatform creates the platform only when none
			// exists; an already running platform keeps its current context.
			initPlatform( BaseTwsPlatform.PlatformContext.RaltaRaService );
			// A failure to start the service is caught and logged instead of being thrown, so the
			// job callback below is still reached.
			try {
				TwsApp.getInstance().startService( new Intent( TwsApp.getInstance(), TwsPushService.class ) );
			} catch (RuntimeException e) {
				CommonUtils2.logErrorWithCause( "processPush: push service not started", e );
			}
			// The callback may be null, in which case nothing is reported; otherwise jobFinished
			// receives false whether or not the service started.
			if (aCallback != null) {
				aCallback.jobFinished( false );
			}
		}
	};

	/**
	 * Every method forwards to a static SubscriptionMgr call; this host keeps no subscription
	 * state of its own.
	 */
	public SubscriptionHost subscriptionHost = new SubscriptionHost() {
		@Override
		public QuotePageModel getState() {
			return SubscriptionMgr.getWatchlistSubscription();
		}

		@Override
		public void clearSubscriptions() {
			SubscriptionMgr.autoUnsubscribe();
		}

		@Override
		public void addSubscription(BaseSubscription aSubscription) {
			SubscriptionMgr.setSubscription(aSubscription);
		}

		@Override
		public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey aSubscriptionKey) {
			return SubscriptionMgr.getSubscription(aSubscriptionKey);
		}

		@Override
		public void pauseSubscriptions() {
			SubscriptionMgr.checkAndRefreshSessions();
		}

		// True only when a portfolio subscription exists; the watchlist subscription returned by
		// getState plays no part in this result.
		@Override
		public boolean isSubscribed() {
			return SubscriptionMgr.getPortfolioSubscription() != null;
		}

		@Override
		public void removeSubscription(BaseSubscription aSubscription) {
			SubscriptionMgr.cleanupSubscriptions(aSubscription);
		}
	};

	/**
	 * createNavigation runs while the adapter is still being constructed, before later fields such
	 * as pageOpener and fyiProvider are assigned, so an override must not rely on those fields.
	 */
	public final ActivityClassProvider navigation = createNavigation();

	public LaunchChecker uiHelper = new LaunchChecker() {
		@Override
		public int getStatusCode(String aColor, Context aContext) {
			return BaseUIUtil.getColorByString(aColor, aContext);
		}

		@Override
		public boolean isAvailable(Context aContext) {
			return ScreenMetrics.isPortrait(aContext);
		}
	};

	public final PortfolioNavigator portfolioNav = new PortfolioNavigator() {
		@Override
		public Intent createPortfolioPageIntent(Context aContext, PortfolioPageNames aPageName) {
			// The intent targets the index class from getClassProvider, which is read when the
			// method runs, and carries the bundle from getPortfolioPageArgs, which may be empty.
			Intent intent = new Intent( aContext, getClassProvider().getIndexClass() );
			Bundle bundle = getPortfolioPageArgs(aPageName);
			intent.putExtras( bundle );
			return intent;
		}

		@Override
		public Class getPortfolioClass() {
			final Class<?> portfolio;
			// The ATWS app type gets PortfolioContainerFragment, and every other app type falls to
			// the default branch and gets the impact container.
			switch ( AppType.currentApp() ) {
				case ATWS:
					portfolio = PortfolioContainerFragment.class;
					break;
				default:
					portfolio = ImpactPortfolioContainerFragment.class;
			}
			return portfolio;
		}

		@Override
		public Bundle getPortfolioPageArgs(PortfolioPageNames aPageNames) {
			String searchPageName = null;
			if (null != aPageNames) {
				searchPageName = aPageNames.symbol();
			}
			PortfolioPages pageObj = null;
			if (null != searchPageName) {
				pageObj = PortfolioPages.bySymbol( searchPageName );
			}
			Bundle bundle = new Bundle();
			if ((null != pageObj) && pageObj.userEnabled()) {
				bundle.putString( "atws.activity.tabbed.page.name", searchPageName );
			}
			return bundle;
		}

		@Override
		public boolean isPortfolioPageSupported(PortfolioPageNames aPageName) {
			PortfolioPages pages = PortfolioPages.bySymbol(aPageName.symbol());
			return (null != pages) && pages.userEnabled();
		}
	};

	/**
	 * Returned by getComboFactory; both methods lead to the tax optimizer, either directly or
	 * through company search.
	 */
	public final OptionsIntentFactory taxOptimizerNav = new OptionsIntentFactory() {
		@Override
		public Intent createComboIntent(Context aContext, int aConid, String aMonth, String aAction, String aRight, String aPrice) {
			return TaxOptimizerWebAppActivity.createIntent( aContext, aConid, aMonth, aAction, aRight, aPrice );
		}

		@Override
		public Intent createComboWebAppIntent(Context aContext, OptionsUtils.ComboWebAppStartupMode aStartupMode) {
			// Company search is opened with INDEX, BAG and FOREX codes as the first list and the
			// joined position types as the second; a chosen contract is redirected to
			// TAX_OPTIMIZER in the given startup mode.
			return SelectContractIntents.createCompanySearchRedirectIntent(
					aContext,
					new String[]{
							SecurityType.INDEX.toString(),
							SecurityType.BAG.toString(),
							SecurityType.FOREX.toString()
					},
					SecurityType.joinCodes( SecurityType.getPositionTypes() ),
					RedirectTarget.TAX_OPTIMIZER,
					aStartupMode );
		}
	};

	public final PriteNoIntentFactory priteNoNav = new PriteNoIntentFactory() {
		@Override
		public Intent createIntentById(Context aContext, int aConId) {
			// Shorthand for the full builder with no allocation id and close-lots mode off.
			return createIntentWithTitle( aContext, aConId, null, false );
		}

		@Override
		public Intent createIntentWithTitle(Context aContext, int aConId, String aAllocationId, boolean aCloseMode) {
			Intent intent = new Intent( aContext, PriteNoWebAppActivity.class );
			WebAppParams webAppParams = new WebAppParams();
			// The params travel under the shared web-app data key that gen2WebNav and
			// openOptionExercise also use; the close mode is a separate boolean extra.
			webAppParams.setConid( aConId ).setAccountAllocationId( aAllocationId );
			intent.putExtra( "atws.activity.webapp.url.data", webAppParams );
			intent.putExtra( "closeLotsMode", aCloseMode );
			return intent;
		}
	};

	public static Intent createConverterIntent(Context aContext) {
		// Impact gets the impact converter with a null argument and the flag false; every other
		// app type gets ConverterActivity with a null argument.
		return (AppType.impact()) ? ImpactCurrencyConverterActivity.createIntent( aContext, null, false ) : ConverterActivity.createIntent( aContext, null );
	}

	public final SimpleIntentFactory converterNav = aContext -> createConverterIntent( aContext );

	public final BottomSheetFactory orderStatusNav = OrderStatusBottomSheetDialogFragment::newInstance;

	public final WebAppIntentFactory gen2WebNav = new WebAppIntentFactory() {
		@Override
		public Intent createWebAppIntent(Context aContext, final WebAppParams aParams) {
			// Plain web-app intents are always marked transparent; createSsoIntent takes this flag
			// from the SSO action instead.
			final Intent intent = newWebAppIntent(aContext, aParams, Gen2WebViewActivity.class);
			intent.putExtra("atws.activity.transparent", true);
			return intent;
		}

		@Override
		public Intent createSsoIntent(final Context aContext, SsoAction aAction) {
			// The refreshable, standalone, title and browser settings are applied to the result of
			// copy(), while the activity choice below compares the caller's original aAction.
			SsoAction ssoAction = aAction.copy().setRefreshable(false).setStandalone(false);
			final WebAppParams params = new WebAppParams().setSsoAction(ssoAction).setTitle(ssoAction.getExtra()).setAllowNavigateInExtBrowser(ssoAction.isCloseOnDone());
			// The first matching constant decides the activity: TRANSFER_FUNDS, RECURR_INV,
			// IA_INVEST, IMPACT_INVEST and IMPACT_IB_TO_IA each have a dedicated screen, and any
			// other action falls back to Gen2WebViewActivity.
			final Intent intent = newWebAppIntent(aContext, params, //
					(aAction.equals(SsoAction.TRANSFER_FUNDS)) ? TransferFundsActivity.class //
							: (aAction.equals(SsoAction.RECURR_INV)) ? RecurringInvestmentCreateActivity.class //
							: (aAction.equals(SsoAction.IA_INVEST)) ? IAOpenAccountActivity.class //
									: (aAction.equals(SsoAction.IMPACT_INVEST)) ? IAInvestActivity.class //
											: (aAction.equals(SsoAction.IMPACT_IB_TO_IA)) ? OpenIAActivity.class //
													: Gen2WebViewActivity.class);
			intent.putExtra("atws.activity.transparent", ssoAction.getUseWebView());
			return intent;
		}

		// Shared by both builders above: an explicit intent to aClass with the params under the
		// web-app data key and nothing else added.
		public final Intent newWebAppIntent(Context aContext, final WebAppParams aParams, Class<?> aClass) {
			final Intent intent = new Intent(aContext, aClass);
			intent.putExtra("atws.activity.webapp.url.data", aParams);
			return intent;
		}
	};

	public static Intent createOmnivestIntent(Context aContext, String aConid, String aConidEx) {
		// Only the ATWS app type uses OmnivestWebAppActivity; every other type gets the impact
		// variant with the same three arguments.
		if (AppType.currentApp() == AppType.ATWS) {
			return OmnivestWebAppActivity.createIntent( aContext, aConid, aConidEx );
		}
		return ImpactOmnivestWebAppActivity.createIntent( aContext, aConid, aConidEx );
	}

	public final EventContractIntentFactory forecastNav = new EventContractIntentFactory() {
		@Override
		public Intent createEventContractIntent(
				Context aContext,
				String aEventSymbol,
				String aConidEx,
				EventContractData.Side aSide,
				ComboContract aContract,
				ComboContract aSwitchContract
				) {
			// Contract intents always go to the V2 activity, whatever ForecastVersions.version()
			// returns; only createForecastIntent consults the version.
			return ForecastMarkets2WebAppActivity.newContractIntent(
					aContext, aEventSymbol, aConidEx, aSide, aContract, aSwitchContract
					);
		}

		@Override
		public void openEventContract(
				Activity aContext,
				String aEventSymbol,
				String aConidEx,
				Bundle aBundle
				) {
			// A NavigationHandler that may navigate to either the forecasts menu item or the event
			// trader, and is not already showing ForecastSelectorFragment, opens that fragment and
			// returns. On that path the symbol, conidEx and bundle are not used. All other
			// activities fall through to a full forecast intent.
			if (aContext instanceof NavigationHandler) {
				final NavigationHandler handler = (NavigationHandler) aContext;
				if ((handler.canNavigate("IMPACT_MENU_ITEM_FORECASTS") || handler.canNavigate("EVENT_TRADER"))
						&& !ForecastSelectorFragment.class.equals(handler.getScreenClass())) {
					handler.openScreen(ForecastSelectorFragment.class, null);
					return;
				}
			}
			// Passing a null version makes createForecastIntent pick the configured version; the
			// caller's bundle is merged into the intent's extras only when it is non-null.
			final Intent intent = createForecastIntent(aContext, aEventSymbol, aConidEx, null);
			if (aBundle != null) {
				intent.putExtras(aBundle);
			}
			aContext.startActivity(intent);
		}

		@Override
		public Intent createForecastIntent(Context aContext, String aEventSymbol, String aConidEx, ForecastVersions aVersion) {
			// A null version is replaced by ForecastVersions.version(). V2 maps to the newer
			// activity, and every other value, including the default, maps to
			// ForecastMarketsWebAppActivity.
			if (aVersion == null)
				aVersion = ForecastVersions.version();
			return switch (aVersion) {
				case V2 -> ForecastMarkets2WebAppActivity.newIntent(aContext, aEventSymbol, aConidEx);
				default -> ForecastMarketsWebAppActivity.newIntent(aContext, aEventSymbol, aConidEx);
			};
		}
	};

	public static void showTradeLaunchpad(Context aContext) {
		// Acts only for a BaseActivity in the impact app; any other context or app type is
		// ignored.
		if (aContext instanceof BaseActivity && AppType.impact())  {
			FragmentManager fragmentManager = ((FragmentActivity)aContext).getSupportFragmentManager();
			// Pending transactions run first, so a sheet shown a moment earlier but not yet
			// committed is found by its tag and a second copy is not opened.
			fragmentManager.executePendingTransactions();
			if (fragmentManager.findFragmentByTag("trade_launchpad") == null) {
				ImpactTradeLaunchpadBottomSheet fragment = ImpactTradeLaunchpadBottomSheet.createInstance();
				fragment.show(fragmentManager, "trade_launchpad");
			}
		}
	}

	public final ContextListener tradeLaunchpad = context -> showTradeLaunchpad(context);

	public final StringPairIntentFactory omnivestNav = (aContext, aConid, aConidEx) -> createOmnivestIntent( aContext, aConid, aConidEx );

	public final TwoStringIntentFactory investmentThemesNav = InvestmentThemesActivity::createIntent;

	/**
	 * createPairIntent always builds the first explore screen, while openPair prefers the selector
	 * fragment or the second explore screen.
	 */
	public final PairIntentFactory exploreNav = new PairIntentFactory() {
		@Override
		public Intent createPairIntent(Context aContext, String aTopic, String aQuery) {
			return ExploreWebAppActivity.createIntent( aContext, aTopic, aQuery );
		}

		@Override
		public void openPair(Activity aContext, String aTopic, String aQuery) {
			// An activity that is not a NavigationHandler, or one already showing
			// ExploreSelectorFragment, starts Explore2WebAppActivity with the topic and query;
			// otherwise only the selector opens and both arguments are dropped.
			if (aContext instanceof NavigationHandler) {
				final NavigationHandler handler = (NavigationHandler) aContext;
				if (!ExploreSelectorFragment.class.equals(handler.getScreenClass())) {
					handler.openScreen(ExploreSelectorFragment.class, null);
					return;
				}
			}
			aContext.startActivity(Explore2WebAppActivity.createIntent(aContext, aTopic, aQuery));
		}
	};

	/**
	 * Each builder picks the impact or the regular activity by AppType; the trade and portfolio
	 * builders share one settings screen and differ only in passing Lens.IMPACT or Lens.FIN.
	 */
	public final MultiIntentFactory lensNav = new MultiIntentFactory() {
		@Override
		public Intent createHomeIntent(Context aContext) {
			return (AppType.impact()) ? ImpactImpLensWebAppActivity.Companion.createIntent( aContext ) : ImpLensWebActivity.createIntent( aContext );
		}

		@Override
		public Intent createTradeIntent(Context aContext) {
			return (AppType.impact()) ? ImpactLensSettingsWebAppActivity.createIntent( aContext, Lens.IMPACT ) : LensSettingsWebAppActivity.createIntent( aContext, Lens.IMPACT );
		}

		@Override
		public Intent createMarketIntent(Context aContext) {
			return (AppType.impact()) ? ImpactSolvaLixWebAppActivity.createIntent( aContext ) : SolvaLixWebAppActivity.createIntent( aContext );
		}

		@Override
		public Intent createPortfolioIntent(Context aContext) {
			return (AppType.impact()) ? ImpactLensSettingsWebAppActivity.createIntent( aContext, Lens.FIN ) : LensSettingsWebAppActivity.createIntent( aContext, Lens.FIN );
		}
	};

	public final WebIntentFactory fundamentalsNav = FundamentalsWebAppActivity::createIntent;

	public final ContextIntentFactory tradeWorldwideNav = TradeWorldwideActivity::createIntent;

	public final StringIntentFactory discoverNav = DiscoverActivity::createIntent;

	public final TypedIntentFactory userVoiceNav = UserVoiceActivity::createIntent;

	public final RecordPresenter unsupportedContract = new RecordPresenter() {
		@Override
		public FlagSet getRecordSource() {
			// Supplies the column flags the bottom sheet uses by default, and showRecord opens
			// that sheet for one record.
			return UnsupportedContractBottomSheetDialog.getDefaultColumns();
		}

		@Override
		public void showRecord(FragmentActivity aContext, Record aRecord) {
			UnsupportedContractBottomSheetDialog.showForRecord( aContext, aRecord );
		}
	};

	public final OptionsNavigator optionWizardNav = new OptionsNavigator() {
		@Override
		public Class getOptionsClass() {
			// Non-impact apps get the TWS wizard class and impact gets the impact wizard class,
			// whether or not the new wizard is enabled.
			Class clazz;
			if (!AppType.impact()) {
				clazz = TwsOptionWizardWebAppActivity.class;
			} else {
				clazz = ImpactOptionsWizardWebAppActivity.class;
			}
			return clazz;
		}

		@Override
		public Intent createOptionsIntent(Context aContext, OptionsUtils.ChainParams aParams) {
			// Always the impact option chain, whatever the app type; the type-dependent choice
			// happens in createOptionsDetailIntent and getOptionsDetailClass.
			return ImpactOptionChainActivity.createIntent( aContext, aParams );
		}

		@Override
		public Intent createOptionsAltIntent(Context aContext, OptionsUtils.WebAppStartParams aParams) {
			return WebAppComboActivity.createIntent( aContext, aParams, false );
		}

		@Override
		public Class getOptionsDetailClass() {
			// Impact with the new wizard gives the wizard class, impact without it gives the chain
			// class, and every other app type gives WebAppComboActivity.
			return (AppType.impact()) ? (OptionsUtils.isNewWizardEnabled() ? ImpactOptionsWizardWebAppActivity.class : ImpactOptionChainActivity.class) : WebAppComboActivity.class;
		}

		@Override
		public Intent createOptionsDetailIntent(Context aContext, OptionsUtils.ChainParams aParams) {
			// Both intents are built before the check, because the filter intent is needed to test
			// whether the caller is already that screen. For example, in impact with the new
			// wizard enabled, a call from ImpactOptionsWizardWebAppActivity returns the chain
			// intent instead of reopening the wizard on itself, and a call from any other activity
			// returns the filter intent.
			final Intent filter = createOptionsFilterIntent(aContext, new OptionsWizardParams(aParams.getUnderlying()));
			final Intent chain = ImpactOptionChainActivity.createIntent(aContext, aParams);
			if (OptionsUtils.isNewWizardEnabled() && !isCurrentActivity(filter, aContext))
				return filter;
			return chain;
		}

		@Override
		public Intent createOptionsFilterIntent(Context aContext, OptionsWizardParams aParams) {
			return (AppType.impact()) ? ImpactOptionsWizardWebAppActivity.newIntent(aContext, aParams.getConidex()) : TwsOptionWizardWebAppActivity.createIntent(aContext, aParams);
		}

		@Override
		public Intent createOptionsQuoteIntent(Context aContext, ContractSelectedParcelable aData, String aSource) {
			// Impact goes through createOptionsDetailIntent for the symbol. Other app types open
			// the combo web app in REGULAR mode with the symbol, the security type decoded from
			// the data's code, and the final flag set to true.
			return (AppType.impact()) ? createOptionsDetailIntent(aContext, OptionsUtils.ChainParams.forSymbol(aData.getSymbol(), aSource, false)) : createOptionsAltIntent(aContext, OptionsUtils.WebAppStartParams.forSymbol(OptionsUtils.ComboWebAppStartupMode.REGULAR, aData.getSymbol(), aSource, SecurityType.fromCode(aData.getSecTypeCode()), null, true));
		}

		public final boolean isCurrentActivity(final Intent aIntent, Context aContext) {
			// The intent must have an explicit component, as every intent built in this class
			// does. The check compares the component class name with the context's canonical class
			// name, and the two are equal for top-level activity classes.
			return aIntent.getComponent().getClassName().equals(aContext.getClass().getCanonicalName());
		}
	};

	/**
	 * Both methods ignore the bundle argument. createBundleIntent uses the allowed stock scanner
	 * without a null check, while createBundledIntent returns null when no scanner is allowed.
	 */
	public final BundleIntentFactory scannerNav = new BundleIntentFactory() {
		@Override
		public Intent createBundleIntent(Context aContext, Bundle aBundle) {
			AScannerType scannerType = AScannerType.allowedStockScanner();
			return scannerType.intentToOpenScreen( aContext, null );
		}

		@Override
		public Intent createBundledIntent(Context aContext, Bundle aBundle) {
			AScannerType scannerType = AScannerType.allowedScanner();
			return (scannerType != null) ? scannerType.intentToOpenScreen( aContext, null ) : null;
		}
	};

	public static void openOptionAnalysis(Context aContext, int aConid) {
		FenvaNoActivity.launch( aContext, aConid );
	}

	public final IntRouter fenvaNoNav = (aContext, aConid) -> openOptionAnalysis( aContext, aConid );

	public static void openIaAccount(FragmentActivity aContext, String aSource) {
		Map<String, String> ssoParams = new HashMap<>();
		ssoParams.put("source", aSource);
		// The source travels as an SSO parameter on the IA_INVEST action, and
		// PortfolioAccountChooser launches it from the given activity.
		PortfolioAccountChooser.INSTANCE.launchSsoAction(aContext, SsoAction.IA_INVEST.copy().addParams(ssoParams));
	}

	public final FragmentLauncher openAccountNav = (aContext, aSource) -> openIaAccount( aContext, aSource );

	/**
	 * Kept as a separate helper so the read-write switch callback below can start the intent with
	 * the context it receives.
	 */
	public static void startIntent(final Intent aOptExerciseIntent, Context aContext) {
		aContext.startActivity(aOptExerciseIntent);
	}

	public static void openOptionExercise(Activity aContext, String aIntent) {
		// The activity class depends on AppType, and the conidEx string goes into WebAppParams
		// under the shared web-app data key.
		final Intent intent = new Intent(aContext, (AppType.impact()) ? ImpactOptionExerciseActivity.class : OptionExerciseActivity.class);
		intent.putExtra("atws.activity.webapp.url.data", new WebAppParams().setConidExStr(aIntent));
		
		// When Control asks for a switch to read-write, the screen starts only from
		// RoRwSwitchLogic's callback, using the context c that the callback supplies; otherwise it
		// starts at once from aContext.
		if (Control.getInstance().shouldSwitchToRw()) {
			RoRwSwitchLogic.startWithCallback(aContext, c -> {
				startIntent(intent, c);
			});
		} else {
			aContext.startActivity(intent);
		}
	}

	public final ActivityStarter optionExerciseNav = (aContext, aIntent) -> openOptionExercise(aContext, aIntent);

	/**
	 * A single AccountController is created with the adapter and returned by
	 * getAccountIntentFactory.
	 */
	public final AccountIntentFactory pendingOrdersHost = new AccountController();

	public final FragmentDialogHelper pendingOcaFragments = new FragmentDialogHelper() {
		@Override
		public void showDialog(FragmentManager aFragmentManager, String aTag) {
			// Despite the name, this only removes any fragment already holding aTag, using
			// commitNow so the removal has taken effect on return; nothing is shown.
			Fragment fragment = aFragmentManager.findFragmentByTag(aTag);
			if (fragment != null) {
				aFragmentManager.beginTransaction().remove(fragment).commitNow();
			}
		}

		@Override
		public void showDialogForResult(FragmentManager aFragmentManager, PendingOcaOrderListFragmentParams aParams, String aTag, int aRequestCode) {
			// Adds at most one list per tag: an existing fragment with aTag makes this a no-op.
			// aRequestCode is passed as the container view id argument of add, and commitNow makes
			// the fragment findable by tag right away.
			Fragment fragment = aFragmentManager.findFragmentByTag(aTag);
			if (fragment != null)
				return;

			fragment = PendingOcaOrderListFragment.newInstance(aParams);
			aFragmentManager.beginTransaction().add(aRequestCode, fragment, aTag).commitNow();
		}
	};

	public final ParamIntentFactory disclosuresNav = DisclosuresActivity::createIntent;

	public final AlertIntentFactory alertNav = new AlertIntentFactory() {
		@Override
		public Intent createAlertIntent(Context aContext, AlertData aAlert) {
			newConditionsIntent(aContext).putExtra("atws.activity.alerts.AlertData", aAlert);

			// The returned intent is the conditions screen built by createAlertEditIntent with the
			// alert and a null account extra.
			return createAlertEditIntent(aContext, aAlert, null);
		}

		@Override
		public void requestAlertAction(
				Context aContext,
				ActivityResultLauncher aLauncher,
				AlertData aAlert,
				String aModelAccountId,
				boolean aIsModifyMode,
				boolean aIsReactive) {
			// The conditions screen is started through the caller's launcher, so its result
			// returns to that launcher's callback; the screen is always marked transparent and
			// also receives the modify and reactivate flags.
			Intent intent = newConditionsIntent(aContext);
			intent.putExtra("atws.activity.alerts.AlertData", aAlert);
			intent.putExtra("atws.act.order.account", aModelAccountId);
			intent.putExtra("atws.activity.transparent", true);
			intent.putExtra("RaldeViaFragment.isModifyMode", aIsModifyMode);
			intent.putExtra("RaldeViaFragment.isReactivate", aIsReactive);
			aLauncher.launch(intent);
		}

		@Override
		public Intent createAlertForOrder(Context aContext, long aOrderId, String aAction) {
			// Opens the edit screen for an existing order. The attached AlertData is built with
			// aAction as its name and the Edit telemetry API key as its message.
			Intent intent = newEditIntent(aContext);
			intent.putExtra("atws.act.order.orderId", aOrderId);
			intent.putExtra("atws.activity.alerts.AlertData", new AlertData.Builder().setName(aAction).setMessage(AlertsTelemetryManager.ActionType.Edit.getApiKey()).build());

			return intent;
		}

		@Override
		public Intent createAlertListIntent(Context aContext, AlertData aAlert, ArrayList<String> aList, String aTitle) {
			Intent intent = newEditIntent(aContext);
			intent.putExtra("atws.activity.alerts.AlertData", aAlert);
			intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", aList);
			// aTitle is stored under the order account key, which is the same key
			// requestAlertAction uses for the model account id.
			intent.putExtra("atws.act.order.account", aTitle);

			return intent;
		}

		@Override
		public Intent createAlertEditIntent(Context aContext, AlertData aAlert, String aTitle) {
			Intent intent = newConditionsIntent(aContext);
			intent.putExtra("atws.activity.alerts.AlertData", aAlert);
			intent.putExtra("atws.act.order.account", aTitle);

			return intent;
		}

		@Override
		public Intent createAlertsBatchIntent(Context aContext, ArrayList<String> aList) {
			Intent intent = newConditionsIntent(aContext);
			intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", aList);

			return intent;
		}

		// Conditions intents target RaldeViaActivity and edit intents target AlertEditActivity2;
		// every builder above starts from one of these two.
		public final Intent newConditionsIntent(Context aContext) {
			return new Intent(aContext, RaldeViaActivity.class);
		}

		public final Intent newEditIntent(Context aContext) {
			return new Intent(aContext, AlertEditActivity2.class);
		}
	};

	@Override
	public Class getAppClass() {
		return ActivityDialogs.getActivityClass();
	}

	@Override
	public OptionsIntentFactory getComboFactory() {
		return taxOptimizerNav;
	}

	@Override
	public void initPlatform(BaseTwsPlatform.PlatformContext aContext) {
		BaseTwsPlatform platform = TwsPlatform.getInstance();
		if (platform == null) {
			TwsPlatform.init( aContext );
		} else if (aContext == BaseTwsPlatform.PlatformContext.TwsApp) {
			platform.applyPlatformContext( aContext );
		}
	}

	@Override
	public PlatformAccess getPlatformAccess() {
		return appProvider;
	}

	@Override
	public void logDebug(String aMessage) { CommonUtils2.notifyDebugConsole( aMessage );
	}

	@Override
	public void showMessage(Activity aContext, String aExtra) {
		if (AppType.impact())
			throw new UnsupportedOperationException( "The function is not supported in impact." );
		Bundle extras = new Bundle();
		if (null != aExtra)
			extras.putString("atws.activity.highlighted_preference", aExtra);
		SettingsActivity.openSettings(aContext, SettingScreen.SECURITY, extras);
	}

	@Override
	public SubscriptionHost getSubscriptionHost() {
		return subscriptionHost;
	}

	@Override
	public ActivityStarter getActivityStarter() {
		return optionExerciseNav;
	}

	/**
	 * Runs from the field initializer of navigation, so it is called once per adapter, before the
	 * fields declared after navigation are set.
	 */
	public ActivityClassProvider createNavigation() {
		return new ActivityRouter();
	}

	@Override
	public BundleIntentFactory getBundleFactory() {
		return scannerNav;
	}

	@Override
	public ActivityClassProvider getClassProvider() {
		return navigation;
	}

	@Override
	public boolean isLoggedIn2() {
		return CommonUtils2.isLogEnabled();
	}

	@Override
	public RecordPresenter getRecordPresenter() {
		return unsupportedContract;
	}

	@Override
	public void runOnPlatform(Runnable aRunnable) {
		BaseTwsPlatform.runOnUiThread( aRunnable );
	}

	@Override
	public PageOpener getWebFactory() {
		return pageOpener;
	}

	@Override
	public void resetPlatform() {
		BaseClient.markSeamlessPassed();
	}

	@Override
	public ConnectionHost getConnectionHost() {
		return Client.getInstance2();
	}

	@Override
	public EventRecord logObjectEvent(Object aObject) {
		return null;
	}

	@Override
	public Refreshable getRefreshable(Activity aActivity) {
		if (aActivity instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) aActivity;
			return activity.getNavMenuController();
		}
		return null;
	}

	@Override
	public void logFlag(String aTitle, boolean aEnabled) {
		CommonUtils2.logWithFlag( aTitle, aEnabled );
	}

	@Override
	public TypedIntentFactory getTypedFactory() {
		return userVoiceNav;
	}

	@Override
	public boolean isAppReady() {
		return DepositBottomSheetFragment.isDepositAvailable();
	}

	@Override
	public FragmentDialogHelper getUserSettingsStore() {
		return pendingOcaFragments;
	}

	@Override
	public IntRouter getIntRouter() {
		return fenvaNoNav;
	}

	@Override
	public PairIntentFactory getMultiFactory() {
		return exploreNav;
	}

	@Override
	public ContextListener getChartFactoryHost() {
		return tradeLaunchpad;
	}

	@Override
	public byte[] getStoredKey() {
		return Control.getInstance().getRandomBytes();
	}

	@Override
	public void runSafely(Runnable runnable) {
		if (AppState.isForeground()) {
			runnable.run();
		} else {
			BaseTwsPlatform.runOnUiThread(runnable);
		}
	}

	@Override
	public SimpleIntentFactory getSimpleFactory() {
		return converterNav;
	}

	@Override
	public OptionsNavigator getOptionsNavigator() {
		return optionWizardNav;
	}

	@Override
	public void setCurrentLanguage(String message) {
		Client.getInstance2().getLoginSubscription().showErrorMessage(message);
	}

	@Override
	public PersistentStorage getStore() {
		return SharedPersistentStorage.getInstance();
	}

	@Override
	public FragmentLauncher getFragmentLauncher() {
		return openAccountNav;
	}

	@Override
	public String getAppName() {
		return AppPlatformInfo.getCountryCode();
	}

	@Override
	public void clearSession() {
		AppFacade.getPlatformAccess().registerPushListener( null );
	}

	@Override
	public KeyErrorInfo createKeyError(KeyCallbackError error) {
		return new LorvaViaCallbackErrorInfo(error);
	}

	@Override
	public boolean isRunByRc() { return AppPlatformInfo.isRunByRc(); }

	@Override
	public void logWarning(String aMessage) {
		CommonUtils2.logWarning( aMessage );
	}

	@Override
	public void logToConsole(String aMessage) {
		CommonUtils2.notifyDebugConsole( aMessage );
	}

	@Override
	public void logError(String aMessage, Throwable aError) {
		CommonUtils2.logErrorWithCause( aMessage, aError );
	}

	/**
	 * The app host and its log are always on (AppHost and Logger both say so by default).
	 */
	@Override
	public boolean isEnabled() {
		return AppHost.super.isEnabled();
	}

	@Override
	public void logInfo(String aMessage) {
		CommonUtils2.logInfo( aMessage );
	}

	@Override
	public StringPairIntentFactory getOmnivestFactory() {
		return omnivestNav;
	}

	@Override
	public WebAppIntentFactory getWebAppFactory() {
		return gen2WebNav;
	}

	@Override
	public AlertIntentFactory getAlertFactory() {
		return alertNav;
	}

	@Override
	public WebIntentFactory getFundamentalsFactory() {
		return fundamentalsNav;
	}

	@Override
	public MultiIntentFactory getLensFactory() {
		return lensNav;
	}

	@Override
	public StringIntentFactory getDiscoverFactory() {
		return discoverNav;
	}

	@Override
	public Activity getCurrentActivity() {
		return ActivityDialogs.getCurrentActivity();
	}

	@Override
	public void openDeposit(Activity aActivity) {
		DepositBottomSheetFragment.show( aActivity );
	}

	@Override
	public PortfolioNavigator getPortfolioNavigator() {
		return portfolioNav;
	}

	@Override
	public ParamIntentFactory getDisclosuresFactory() {
		return disclosuresNav;
	}

	@Override
	public ContextIntentFactory getTradeWorldwideFactory() {
		return tradeWorldwideNav;
	}

	@Override
	public PriteNoIntentFactory getPriteNoFactory() {
		return priteNoNav;
	}

	@Override
	public EventContractIntentFactory getForecastFactory() {
		return forecastNav;
	}

	@Override
	public TwoStringIntentFactory getInvestmentThemesFactory() {
		return investmentThemesNav;
	}

	@Override
	public BottomSheetFactory getOrderStatusFactory() {
		return orderStatusNav;
	}

	@Override
	public AccountIntentFactory getAccountIntentFactory() {
		return pendingOrdersHost;
	}

	@Override
	public LaunchChecker getUiHelper() {
		return uiHelper;
	}

	/**
	 * Both launch methods hand the work to the ActivityCollapser singleton, targeting either a
	 * specific activity class or the first activity the filter accepts, and report through
	 * aCallback.
	 */
	public final PageOpener pageOpener = new PageOpener() {
		@Override
		public void launchActivity(
				Activity aCurrent,
				Class aClass,
				ActivityHandler aCallback) {
			ActivityCollapser.getInstance().collapseWithCallback( aCurrent, aClass, aCallback );
		}

		@Override
		public void launchWithCallback(
				Activity aCurrent,
				Filter2 aFilter,
				ActivityHandler aCallback) {
			ActivityCollapser.getInstance().collapseToTarget( aCurrent, aFilter, aCallback );
		}
	};

	public FyiManager fyiProvider = new FyiManager() {

		// FYI, push-message and bulletin screens all open the link class from getClassProvider and
		// differ only in their extras.
		public final Intent newFyiIntent(Context context) {
			return new Intent( context, getClassProvider().getLinkClass() );
		}

		public final void startFyiActivity(Activity activity, Intent intent) {
			// A UiPoster defers the launch through post2. Other activities start it immediately,
			// and both paths use startActivityWithOptionalResult.
			if (activity instanceof UiPoster) {
				final UiPoster targetActivity = (UiPoster) activity;
				targetActivity.post2( () -> launchIntent( activity, intent) );
			} else {
				BaseUIUtil.startActivityWithOptionalResult( activity, intent );
			}
		}

		@Override
		public void notifyBulletinsUpdated(Activity activity) {
			if (activity instanceof BulletinsCallback) {
				((BulletinsCallback) activity).onBulletinsUpdated();
			}
		}

		@Override
		public void openFyiScreen(Activity activity, boolean expandLatestUnread) {
			CommonUtils2.logInfo( "IFyiProvider.openFyiScreen(...) expandLatestUnread == " + expandLatestUnread );
			Intent fyiIntent = newFyiIntent( activity );
			fyiIntent.putExtra( "atws.fyi.notification_mode", NotificationMode.FYI.codeName() );
			fyiIntent.putExtra( "atws.fyi.expand_latest_unread", expandLatestUnread );
			startFyiActivity( activity, fyiIntent );
		}

		@Override
		public void openTwsPushMessages(Activity activity, boolean expandLatestUnread) {
			CommonUtils2.logInfo( "IFyiProvider.openTwsPushMessages" );
			Intent fyiIntent = newFyiIntent( activity );
			fyiIntent.putExtra( "atws.fyi.notification_mode", NotificationMode.TWS_PUSH.codeName() );
			// The expand flag goes under the push-specific key here, not the FYI key used by
			// openFyiScreen, so each screen mode reads its own flag.
			fyiIntent.putExtra( "atws.ib_push.expand_latest_unread", expandLatestUnread );
			startFyiActivity( activity, fyiIntent );
		}

		@Override
		public void openBulletinScreen(Activity activity, int orderId) {
			CommonUtils2.logInfo( "IFyiProvider.openBulletinScreen(...) expandLatestUnread == " );
			Intent fyiIntent = newFyiIntent( activity );
			fyiIntent.putExtra( "atws.fyi.notification_mode", NotificationMode.BULLETIN.codeName() );
			// Bulletin mode carries the order id instead of an expand flag.
			fyiIntent.putExtra( "atws.act.order.orderId", orderId );

			startFyiActivity( activity, fyiIntent );
		}

		public static void startBot(Activity activity) {
			BotLauncher.startInFyiMode(activity);
		}

		public static void launchIntent(Activity activity, Intent fyiIntent) {
			BaseUIUtil.startActivityWithOptionalResult( activity, fyiIntent );
		}

		@Override
		public void openBot(Activity activity) {
			// The bot start is always posted to the UI thread, even when the call already runs
			// there.
			BaseUIUtil.runOnUiThread( () -> startBot( activity ) );
		}

		@Override
		public DialogFragment createBulletinDialog() {
			return new BulletinFragmentDialog();
		}

		@Override
		public void requestRefresh(Activity activity) {
			if (activity instanceof BulletinsCallback) {
				((BulletinsCallback) activity).onRefreshRequested();
			}
		}

		// Picks the notification source: TWS push when push is off, bulletins while the task queue has entries, otherwise FYI
		@Override
		public boolean handleHeaderClick() {
			// Push being disabled is checked first, so it wins even while tasks are queued. With
			// push enabled, a missing login subscription is treated like an empty queue and leads
			// to the Fyi branch.
			AppActivityHost platform = getConnectionHost().getLoginSubscription();
			if (!PushSettings.getInstance().isEnabled()) {
				return HeaderNotificationMgr.handleClick( AppFacade.getTopActivity(), HeaderNotificationMgr.ClickSource.TwsPush );
			} else if (platform == null || platform.getTaskRunner().getQueue().isEmpty()) {
				return HeaderNotificationMgr.handleClick( AppFacade.getTopActivity(), HeaderNotificationMgr.ClickSource.Fyi );
			} else {
				return HeaderNotificationMgr.handleClick( AppFacade.getTopActivity(), HeaderNotificationMgr.ClickSource.Bulletin );
			}
		}
	};

	@Override
	public FyiManager getFyiManager() {
		return fyiProvider;
	}

	@Override
	public String getPhoneTypeLabel(PhoneType aPhoneType) {
		// MOBILE is the starting value, so null and any phone type not listed below also get the
		// mobile label.
		int id = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_MOBILE;
		if (aPhoneType == PhoneType.MOBILE) {
			id = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_MOBILE;
		} else if (aPhoneType == PhoneType.MOBILE_WORK) {
			id = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_WORK;
		} else if (aPhoneType == PhoneType.MOBILE_OTHER) {
			id = R.string.LORVAVIA_ENABLE_USER_PHONE_TYPE_OTHER;
		}
		return StringResources.getString( id );
	}

	@Override
	public boolean isConnected() {
		return AccessUtils.isSpecialFeatureEnabled();
	}

	@Override
	public Map getAllSettings() {
		return LoginProcessor.getVersionParams();
	}

	@Override
	public void showFragment(FragmentManager aFragmentManager, Activity aActivity, String aAction) {
		ConvertOrCloseCurrencyBottomSheetFragment.show( aFragmentManager, aActivity, aAction );
	}

	@Override
	public String getSessionToken() { return Control.getInstance().getLastAccessKey(); }

	@Override
	public IPlatformAccessor getPlatformAccessor() {
		// A new accessor wrapping the application is created on every call.
		return new LorvaViaPlatformAccessor( getApplication() );
	}

	@Override
	public Application getApplication() {
		// Reached through appProvider, so this is TwsApp.getInstance().
		return getPlatformAccess().getApplication();
	}

	@Override
	public boolean isLorvaViaEnabled() {
		return ConfigStorage.instance.isRaltaRaExtendedLog();
	}

	@Override
	public void openOrderConditions(Context aContext, ActivityResultLauncher<Intent> aLauncher, OrderConditionsFragmentParams aParams) {
		// The final false is always passed, and the result returns through the caller's launcher.
		OrderConditionsActivity.start(aContext, aLauncher, aParams, false);
	}

	@Override
	public void restartApp() {
		atws.activity.quotes.simplified.SortDataCache.INSTANCE.clear();
	}

	@Override
	public boolean isSessionActive() {
		return Control.isDsaEnabled();
	}

	@Override
	public boolean isDemoMode() {
		// Demo mode is never reported by this adapter.
		return false;
	}

	@Override
	public KeyStoreAccessor getCurrentPlatform() {
		// Returns null when no BaseClient instance exists yet; otherwise returns that client's key
		// store accessor.
		BaseClient client = BaseClient.getInstance();
		return client != null ? client.getKeyStoreAccessor() : null;
	}

	@Override
	public List getPanelList() {
		return PortfolioLongPressPopupItem.getRequiredMktDataFlagsForItemAllowedCheck();
	}

	@Override
	public void handleEvent(UserCredentials cred) {
		// The credentials go to the login subscription's auth-required handler on the second
		// Client instance.
		Client.getInstance2().getLoginSubscription().onLoginAuthRequired(cred);
	}

	@Override
	public KeyActionHandler getBaseState() {
		// A new DebugMenuActions is created on every call.
		return new DebugMenuActions();
	}

	@Override
	public void requestPermissions(
			Context context,
			ActivityResultLauncher<Intent> activityResultLauncher, String[] secTypes
			) {
		Intent intent = new Intent(context, OneCancelsAnotherOrderActivity.class);
		// Security types are joined into the company-search extra only when the array is non-null;
		// a null array opens the OCA order screen without that filter, and the result returns
		// through the launcher.
		if (secTypes != null) {
			intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecurityType.joinArray(secTypes));
		}
		activityResultLauncher.launch(intent);
	}
}
