/*
 * Keeps one session's server-granted feature set as bit positions in the BigInteger featureBits
 * and answers feature questions from it. setFeatures replaces the whole set from the server's
 * text, either a decimal long or an encoded form that may start with "$". reset empties the set,
 * and setFeatures, reset and refresh each broadcast to the listeners registered with addListener,
 * deferring active listeners through AppFacade.runLater. Most getters test one FeatureBit through
 * hasFeature; many pass that test to a static SimulationFlag's isOnOrDefault as the fallback, and
 * some combine it with app type, paper mode, login state or the static Boolean overrides, which
 * replace the bit once set. Until setFeatures runs every bit reads as clear, and the tri-state
 * getters useNewColumnIds and isServerSortingAllowed return null.
 */
package control;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;

import account.Account;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;

import app.buildinfo.AppBuildConfig;


import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import links.LinkInfo;
import links.LinkType;

import app.action.BaseModel;

import app.logging.StringUtils;

import utils.ByteEncoder;
import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.FeaturesHelper;
import utils.SimulationFlag;

import melneno.RestWebAppName;

/**
 * Allowed features.
 */
public final class AllowedFeatures extends UserAccountTypes {
  /**
   * Each FeatureBit pairs a bit position in featureBits with a name. hasFeature tests the position
   * with BigInteger.testBit, and setFeature, unsetFeature and the log lines use the name.
   * Positions count from the least significant end, so a decimal feature text of "1" sets only
   * this bit 0.
   */
  public static final FeatureBit hotBackup = new FeatureBit(0, "HOT_BACKUP");
  public static final FeatureBit readOnlyAccess = new FeatureBit(1, "READ_ONLY_ACCESS");
  public static final FeatureBit allowHalted = new FeatureBit(2, "ALLOW_HALTED");
  public static final FeatureBit allowCloud = new FeatureBit(3, "ALLOW_CLOUD");
  public static final FeatureBit allowSocketDropOnInactivity = new FeatureBit(4, "ALLOW_SOCKET_DROP_ON_INACTIVITY");
  public static final FeatureBit allowMobileTradingAssistant = new FeatureBit(5, "ALLOW_MOBILE_TRADING_ASSISTANT");
  public static final FeatureBit unnamedFeature = new FeatureBit(7, "");
  /**
   * The number passed in fixes the position; the order of declaration does not. No constant here
   * takes bits 6, 9, 23, 29, 31 or 32. A server bit set at such a position stays in featureBits,
   * but none of the getters below asks for it.
   */
  public static final FeatureBit allowStudyConfig = new FeatureBit(8, "ALLOW_STUDY_CONFIG");
  public static final FeatureBit allowShowLastKnownQuote = new FeatureBit(10, "ALLOW_SHOW_LAST_KNOWN_QUOTE");
  public static final FeatureBit allowFxPrecision = new FeatureBit(11, "ALLOW_FX_PRECISION");
  public static final FeatureBit allowPdf = new FeatureBit(12, "ALLOW_PDF");
  public static final FeatureBit allowAccountDailyPnl = new FeatureBit(13, "ALLOW_ACCOUNT_DAILY_PNL");
  public static final FeatureBit allowRealtimeCharts = new FeatureBit(14, "ALLOW_REALTIME_CHARTS");
  public static final FeatureBit allowCheckMargin = new FeatureBit(15, "ALLOW_CHECK_MARGIN");
  public static final FeatureBit allowResearch = new FeatureBit(16, "ALLOW_RESEARCH");
  public static final FeatureBit allowSha1ReadOnly = new FeatureBit(17, "ALLOW_SHA1_READ_ONLY");
  public static final FeatureBit allowFyi = new FeatureBit(18, "ALLOW_FYI");
  public static final FeatureBit allowAutoDelayed = new FeatureBit(19, "ALLOW_AUTO_DELAYED");
  public static final FeatureBit allowRepeatableCushionAlerts = new FeatureBit(20, "ALLOW_REPEATABLE_CUSHION_ALERTS");
  public static final FeatureBit allowFxPreciseOrders = new FeatureBit(21, "ALLOW_FX_PRECISE_ORDERS");
  public static final FeatureBit allowContractPnl = new FeatureBit(22, "ALLOW_CONTRACT_PNL");
  public static final FeatureBit allowPartitionPortfolio = new FeatureBit(24, "ALLOW_PARTITION_PORTFOLIO");
  /**
   * Bit 25 is read by isApplicant and isApplicantEnabled. Through isApplicant it is also the
   * fallback of the userApplicationStatus flag in shouldCheckApplicationStatus.
   */
  public static final FeatureBit applicant = new FeatureBit(25, "APPLICANT");
  public static final FeatureBit ordAnymd = new FeatureBit(26, "ORDANYMD");
  public static final FeatureBit allowRo = new FeatureBit(27, "ALLOW_RO");
  public static final FeatureBit mdFinishApp = new FeatureBit(28, "MD_FINISHAPP");
  public static final FeatureBit allowComboPositions = new FeatureBit(30, "ALLOW_COMBO_POSITIONS");
  public static final FeatureBit allowFa = new FeatureBit(33, "ALLOW_FA");
  public static final FeatureBit allowCloseAll = new FeatureBit(34, "ALLOW_CLOSEALL");
  public static final FeatureBit allowSevenDaysTrades = new FeatureBit(35, "ALLOW_SEVEN_DAYS_TRADES");
  public static final FeatureBit allowFuturesDisambiguation = new FeatureBit(36, "ALLOW_FUTURES_DISAMBIGUATION");
  public static final FeatureBit allowRollingPnl = new FeatureBit(37, "ALLOW_ROLLING_PNL");
  public static final FeatureBit allowIbbot = new FeatureBit(38, "ALLOW_IBBOT");
  public static final FeatureBit allowOrderPresets = new FeatureBit(39, "ALLOW_ORDER_PRESETS");
  public static final FeatureBit allowShowExchanges = new FeatureBit(41, "ALLOW_SHOW_EXCHANGES");
  public static final FeatureBit allowRatingSolicitation = new FeatureBit(43, "ALLOW_RATING_SOLICITATION");
  public static final FeatureBit allowSearchByCompanyName = new FeatureBit(44, "ALLOW_SEARCH_BY_COMPANY_NAME");
  public static final FeatureBit allowAttachToWorkingOrder = new FeatureBit(45, "ALLOW_ATTACH_TO_WORKING_ORDER");
  public static final FeatureBit allowFopChainCombo = new FeatureBit(47, "ALLOW_FOP_CHAIN_COMBO");
  public static final FeatureBit allowNightly = new FeatureBit(49, "ALLOW_NIGHTLY");
  public static final FeatureBit allowOnDemandAccountList = new FeatureBit(50, "ALLOW_ON_DEMAND_ACCOUNT_LIST");
  public static final FeatureBit allowBetterComboUi = new FeatureBit(52, "ALLOW_BETTER_COMBO_UI");
  public static final FeatureBit allowMobileTelemetry = new FeatureBit(53, "ALLOW_MOBILE_TELEMETRY");
  public static final FeatureBit allowBondTrading = new FeatureBit(54, "ALLOW_BOND_TRADING");
  public static final FeatureBit allowTradingSettings = new FeatureBit(56, "ALLOW_TRADING_SETTINGS");
  public static final FeatureBit allowIbotFeedback = new FeatureBit(57, "ALLOW_IBOT_FEEDBACK");
  public static final FeatureBit allowTradeLaunchpad = new FeatureBit(58, "ALLOW_TRADE_LAUNCHPAD");
  public static final FeatureBit allowCalendar = new FeatureBit(59, "ALLOW_CALENDAR");
  public static final FeatureBit allowMobileDecisionMaker = new FeatureBit(60, "ALLOW_MOBILE_DECISION_MAKER");
  public static final FeatureBit allowPermissionInfo = new FeatureBit(61, "ALLOW_PERMISSION_INFO");
  /**
   * Bit 62 is the highest position a non-negative decimal feature text can set, because
   * Long.MAX_VALUE has exactly bits 0 to 62 set.
   */
  public static final FeatureBit allowCcpWatchlist = new FeatureBit(62, "ALLOW_CCP_WATCHLIST");
  /**
   * Bit 63 is the sign bit of a long. A non-negative Long.parseLong result never carries it, so
   * setFeatures can set it only from a negative decimal or from the encoded form.
   */
  public static final FeatureBit allowAsyncPresets = new FeatureBit(63, "ALLOW_ASYNC_PRESETS");
  /**
   * From here on every position is above 63. A decimal feature text can reach these bits only as a
   * negative number, which sets them all, so selective values need the encoded form in
   * setFeatures.
   */
  public static final FeatureBit allowPositionContext = new FeatureBit(64, "ALLOW_POSITION_CONTEXT");
  public static final FeatureBit allowCcpScanners = new FeatureBit(65, "ALLOW_CCP_SCANNERS");
  public static final FeatureBit allowFxConversion = new FeatureBit(66, "ALLOW_FX_CONVERSION");
  public static final FeatureBit disableOptionExercise = new FeatureBit(68, "DISABLE_OPTION_EXERCISE");
  public static final FeatureBit allowServerSorting = new FeatureBit(69, "ALLOW_SERVER_SORTING");
  public static final FeatureBit showGfisAttribution = new FeatureBit(71, "SHOW_GFIS_ATTRIBUTION");
  public static final FeatureBit liteUser = new FeatureBit(72, "LITE_USER");
  public static final FeatureBit showWebNews = new FeatureBit(73, "SHOW_WEB_NEWS");
  public static final FeatureBit alwaysWarn = new FeatureBit(75, "ALWAYS_WARN");
  public static final FeatureBit showTaxoptWeb = new FeatureBit(76, "SHOW_TAXOPT_WEB");
  public static final FeatureBit allowPostTrade = new FeatureBit(77, "ALLOW_POST_TRADE");
  public static final FeatureBit allowTypeAhead = new FeatureBit(78, "ALLOW_TYPE_AHEAD");
  /**
   * The declaration order in this stretch (81, 80, 84, 82) has no effect. Each constant's position
   * comes only from its number, so these lines can be reordered without changing any answer.
   */
  public static final FeatureBit allowCqe = new FeatureBit(81, "ALLOW_CQE");
  public static final FeatureBit allowDebugPnl = new FeatureBit(80, "ALLOW_DEBUG_PNL");
  public static final FeatureBit showImpactDashboard = new FeatureBit(84, "SHOW_IMPACT_DASHBOARD");
  public static final FeatureBit allowOptionRoll = new FeatureBit(82, "ALLOW_OPTION_ROLL");
  public static final FeatureBit allowPhysdel = new FeatureBit(85, "ALLOW_PHYSDEL");
  public static final FeatureBit hasIaPartition = new FeatureBit(87, "HAS_IA_PARTITION");
  public static final FeatureBit allowCrypto = new FeatureBit(88, "ALLOW_CRYPTO");
  public static final FeatureBit allowImpactGlobal = new FeatureBit(91, "ALLOW_IMPACT_GLOBAL");
  public static final FeatureBit allowFinancialLens = new FeatureBit(92, "ALLOW_FINANCIAL_LENS");
  public static final FeatureBit allowUnicodeContractSearch = new FeatureBit(93, "ALLOW_UNICODE_CONTRACT_SEARCH");
  public static final FeatureBit contractDetailsTabs = new FeatureBit(94, "CONTRACT_DETAILS_TABS");
  public static final FeatureBit allowEventContracts = new FeatureBit(95, "ALLOW_EVENT_CONTRACTS");
  public static final FeatureBit allowEuCostReport = new FeatureBit(96, "ALLOW_EU_COST_REPORT");
  public static final FeatureBit allowCryptoPlus = new FeatureBit(98, "ALLOW_CRYPTO_PLUS");
  public static final FeatureBit allowOpenPlusPend = new FeatureBit(99, "ALLOW_OPEN_PLUS_PEND");
  public static final FeatureBit allowListClarificationOrigins = new FeatureBit(104, "ALLOW_LIST_CLARIFICATION_ORIGINS");
  public static final FeatureBit forecastTraderSideBySide = new FeatureBit(105, "FORECASTTRADER_SIDE_BY_SIDE");
  /**
   * Bits 106 and up: the features the app reads by name (the getters below), in the order the
   * server assigns them.
   */
  public static final FeatureBit FOH_FEATURE = new FeatureBit(106, "FOH_FEATURE");
  public static final FeatureBit ACCOUNT_NOTICES = new FeatureBit(107, "ACCOUNT_NOTICES");
  public static final FeatureBit ORDER_PREVIEW_CONDITIONS = new FeatureBit(108, "ORDER_PREVIEW_CONDITIONS");
  public static final FeatureBit PRIVACY_MODE = new FeatureBit(109, "PRIVACY_MODE");
  /**
   * Bit 110 is the fallback passed to exitStrategyTool by allowExitStrategy, isExitStrategyAllowed
   * and isExitStrategyEnabled. isExitStrategyToolAllowed asks the same flag with true as the
   * fallback instead.
   */
  public static final FeatureBit ALLOW_EXIT_STRATEGY = new FeatureBit(110, "ALLOW_EXIT_STRATEGY");
  public static final FeatureBit featureAllowsAdvancedSections = new FeatureBit(111, "ALLOWS_ADVANCED_SECTIONS");
  public static final FeatureBit featureAllowsConfigure = new FeatureBit(112, "ALLOWS_CONFIGURE");
  public static final FeatureBit featureAllowsDayFilter = new FeatureBit(113, "ALLOWS_DAY_FILTER");
  public static final FeatureBit featureAllowsDeliveryIntent = new FeatureBit(114, "ALLOWS_DELIVERY_INTENT");
  public static final FeatureBit featureAllowsExtraTradeField = new FeatureBit(115, "ALLOWS_EXTRA_TRADE_FIELD");
  public static final FeatureBit featureAllowsFutures = new FeatureBit(116, "ALLOWS_FUTURES");
  public static final FeatureBit featureAllowsNotifications = new FeatureBit(117, "ALLOWS_NOTIFICATIONS");
  public static final FeatureBit featureAllowsPartitions = new FeatureBit(118, "ALLOWS_PARTITIONS");
  public static final FeatureBit featureAllowsTag186 = new FeatureBit(119, "ALLOWS_TAG186");
  public static final FeatureBit featureAllowsTag224 = new FeatureBit(120, "ALLOWS_TAG224");
  public static final FeatureBit featureAllowsTag228 = new FeatureBit(121, "ALLOWS_TAG228");
  public static final FeatureBit featureAllowsWatchlistManagement = new FeatureBit(122, "ALLOWS_WATCHLIST_MANAGEMENT");
  public static final FeatureBit featureDisablesAutoReconnect = new FeatureBit(123, "DISABLES_AUTO_RECONNECT");
  public static final FeatureBit featureDismissAllowed = new FeatureBit(124, "DISMISS_ALLOWED");
  public static final FeatureBit featureExchangeCodesAllowed = new FeatureBit(125, "EXCHANGE_CODES_ALLOWED");
  public static final FeatureBit featureExploreEnabled = new FeatureBit(126, "EXPLORE_ENABLED");
  public static final FeatureBit featureForceOrderParams = new FeatureBit(127, "FORCE_ORDER_PARAMS");
  public static final FeatureBit featureGetPortfolioSettings = new FeatureBit(128, "PORTFOLIO_SETTINGS");
  public static final FeatureBit featureHasExtendedPermissions = new FeatureBit(129, "HAS_EXTENDED_PERMISSIONS");
  public static final FeatureBit featureHasOptionsPermission = new FeatureBit(130, "HAS_OPTIONS_PERMISSION");
  public static final FeatureBit featureHasUtilsFlag = new FeatureBit(131, "HAS_UTILS_FLAG");
  public static final FeatureBit featureHasWatchlistLibrary = new FeatureBit(132, "HAS_WATCHLIST_LIBRARY");
  public static final FeatureBit featureIaAdAllowed = new FeatureBit(133, "IA_AD_ALLOWED");
  public static final FeatureBit featureAccountGate = new FeatureBit(134, "ACCOUNT_GATE");
  public static final FeatureBit featureAccountLocked = new FeatureBit(135, "ACCOUNT_LOCKED");
  public static final FeatureBit featureAccountWebEligible = new FeatureBit(136, "ACCOUNT_WEB_ELIGIBLE");
  public static final FeatureBit featureActive = new FeatureBit(137, "ACTIVE");
  public static final FeatureBit featureAllocationEnabled = new FeatureBit(138, "ALLOCATION_ENABLED");
  public static final FeatureBit featureAllowed = new FeatureBit(139, "ALLOWED");
  public static final FeatureBit featureAlwaysAllowed = new FeatureBit(140, "ALWAYS_ALLOWED");
  public static final FeatureBit featureAlwaysDisabled = new FeatureBit(141, "ALWAYS_DISABLED");
  public static final FeatureBit featureApplicationIncomplete = new FeatureBit(142, "APPLICATION_INCOMPLETE");
  public static final FeatureBit featureAuthenticated = new FeatureBit(143, "AUTHENTICATED");
  public static final FeatureBit featureAuthorized = new FeatureBit(144, "AUTHORIZED");
  public static final FeatureBit featureAvailable = new FeatureBit(145, "AVAILABLE");
  public static final FeatureBit featureCesEligible = new FeatureBit(146, "CES_ELIGIBLE");
  public static final FeatureBit featureChainSettingsAllowed = new FeatureBit(147, "CHAIN_SETTINGS_ALLOWED");
  public static final FeatureBit featureChartExchangeTimeZoneAllowed = new FeatureBit(148, "CHART_EXCHANGE_TIME_ZONE_ALLOWED");
  public static final FeatureBit featureChartOverlaysAllowed = new FeatureBit(149, "CHART_OVERLAYS_ALLOWED");
  public static final FeatureBit featureCommissionCostsEnabled = new FeatureBit(150, "COMMISSION_COSTS_ENABLED");
  public static final FeatureBit featureCompleteApplicationAllowed = new FeatureBit(151, "COMPLETE_APPLICATION_ALLOWED");
  public static final FeatureBit featureConsolidationSupported = new FeatureBit(152, "CONSOLIDATION_SUPPORTED");
  public static final FeatureBit featureDemoMode = new FeatureBit(153, "DEMO_MODE");
  public static final FeatureBit featureDisabled = new FeatureBit(154, "DISABLED");
  public static final FeatureBit featureEmptyRowNeeded = new FeatureBit(155, "EMPTY_ROW_NEEDED");
  public static final FeatureBit featureEnabled = new FeatureBit(156, "ENABLED");
  public static final FeatureBit featureEntitled = new FeatureBit(157, "ENTITLED");
  public static final FeatureBit featureExpressLoginLocked = new FeatureBit(158, "EXPRESS_LOGIN_LOCKED");
  public static final FeatureBit featureExtendedLayout = new FeatureBit(159, "EXTENDED_LAYOUT");
  public static final FeatureBit featureExtendedMarketDataEnabled = new FeatureBit(160, "EXTENDED_MARKET_DATA_ENABLED");
  public static final FeatureBit featureFeatureEnabled = new FeatureBit(161, "FEATURE_ENABLED");
  public static final FeatureBit featureFeedbackAllowed = new FeatureBit(162, "FEEDBACK_ALLOWED");
  public static final FeatureBit featureFeedbackHidden = new FeatureBit(163, "FEEDBACK_HIDDEN");
  public static final FeatureBit featureFirstTradeAllowed = new FeatureBit(164, "FIRST_TRADE_ALLOWED");
  public static final FeatureBit featureFullNamesEnabled = new FeatureBit(165, "FULL_NAMES_ENABLED");
  public static final FeatureBit featureFullyAuthenticated = new FeatureBit(166, "FULLY_AUTHENTICATED");
  public static final FeatureBit featureFundingEnabled = new FeatureBit(167, "FUNDING_ENABLED");
  public static final FeatureBit featureGlobalTraderSettingEnabled = new FeatureBit(168, "GLOBAL_TRADER_SETTING_ENABLED");
  public static final FeatureBit featureHelpLinkEnabled = new FeatureBit(169, "HELP_LINK_ENABLED");
  public static final FeatureBit featureHidden = new FeatureBit(170, "HIDDEN");
  public static final FeatureBit featureHsbcApp = new FeatureBit(171, "HSBC_APP");
  public static final FeatureBit featureHsbcSettingsGate = new FeatureBit(172, "HSBC_SETTINGS_GATE");
  public static final FeatureBit featureIaAllowed = new FeatureBit(173, "IA_ALLOWED");
  public static final FeatureBit featureImpactSettingMigrationAllowed = new FeatureBit(174, "IMPACT_SETTING_MIGRATION_ALLOWED");
  public static final FeatureBit featureInteractiveAdvisorsAllowed = new FeatureBit(175, "INTERACTIVE_ADVISORS_ALLOWED");
  public static final FeatureBit featureJaltaVioAllowed = new FeatureBit(176, "JALTA_VIO_ALLOWED");
  public static final FeatureBit featureLearnMoreAvailable = new FeatureBit(177, "LEARN_MORE_AVAILABLE");
  public static final FeatureBit featureLegacyLayout = new FeatureBit(178, "LEGACY_LAYOUT");
  public static final FeatureBit featureLightThemeForced = new FeatureBit(179, "LIGHT_THEME_FORCED");
  public static final FeatureBit featureLimitedConfiguration = new FeatureBit(180, "LIMITED_CONFIGURATION");
  public static final FeatureBit featureLiquidationAllowed = new FeatureBit(181, "LIQUIDATION_ALLOWED");
  public static final FeatureBit featureLiquidationInfoAllowed = new FeatureBit(182, "LIQUIDATION_INFO_ALLOWED");
  public static final FeatureBit featureListOriginSupported = new FeatureBit(183, "LIST_ORIGIN_SUPPORTED");
  public static final FeatureBit featureLoggedIn = new FeatureBit(184, "LOGGED_IN");
  public static final FeatureBit featureLoginAllowed = new FeatureBit(185, "LOGIN_ALLOWED");
  public static final FeatureBit featureLogoEnabled = new FeatureBit(186, "LOGO_ENABLED");
  public static final FeatureBit featureMarginEnabled = new FeatureBit(187, "MARGIN_ENABLED");
  public static final FeatureBit featureMobile = new FeatureBit(188, "MOBILE");
  public static final FeatureBit featureMultiAccount = new FeatureBit(189, "MULTI_ACCOUNT");
  public static final FeatureBit featureNativeFeatureEnabled = new FeatureBit(190, "NATIVE_FEATURE_ENABLED");
  public static final FeatureBit featureNewMenuEnabled = new FeatureBit(191, "NEW_MENU_ENABLED");
  public static final FeatureBit featureNonAsciiInputAllowed = new FeatureBit(192, "NON_ASCII_INPUT_ALLOWED");
  public static final FeatureBit featureOptionActionAllowed = new FeatureBit(193, "OPTION_ACTION_ALLOWED");
  public static final FeatureBit featureOverrideEnabled = new FeatureBit(194, "OVERRIDE_ENABLED");
  public static final FeatureBit featurePartitionReadOnly = new FeatureBit(195, "PARTITION_READ_ONLY");
  public static final FeatureBit featurePartitioned = new FeatureBit(196, "PARTITIONED");
  public static final FeatureBit featurePortfolioAllowed = new FeatureBit(197, "PORTFOLIO_ALLOWED");
  public static final FeatureBit featurePortfolioGate = new FeatureBit(198, "PORTFOLIO_GATE");
  public static final FeatureBit featurePositionPercentEnabled = new FeatureBit(199, "POSITION_PERCENT_ENABLED");
  public static final FeatureBit featurePrimary = new FeatureBit(200, "PRIMARY");
  public static final FeatureBit featureProIconAllowed = new FeatureBit(201, "PRO_ICON_ALLOWED");
  public static final FeatureBit featureReadOnlyMode = new FeatureBit(202, "READ_ONLY_MODE");
  public static final FeatureBit featureReady = new FeatureBit(203, "READY");
  public static final FeatureBit featureRegionalBuild = new FeatureBit(204, "REGIONAL_BUILD");
  public static final FeatureBit featureRestricted = new FeatureBit(205, "RESTRICTED");
  public static final FeatureBit featureRestrictedAccountGate = new FeatureBit(206, "RESTRICTED_ACCOUNT_GATE");
  public static final FeatureBit featureRestrictedMode = new FeatureBit(207, "RESTRICTED_MODE");
  public static final FeatureBit featureSaveUsernameDefault = new FeatureBit(208, "SAVE_USERNAME_DEFAULT");
  public static final FeatureBit featureSaveUsernameRestricted = new FeatureBit(209, "SAVE_USERNAME_RESTRICTED");
  public static final FeatureBit featureScannerAllowed = new FeatureBit(210, "SCANNER_ALLOWED");
  public static final FeatureBit featureScannerEditAllowed = new FeatureBit(211, "SCANNER_EDIT_ALLOWED");
  public static final FeatureBit featureScannerSaveAllowed = new FeatureBit(212, "SCANNER_SAVE_ALLOWED");
  public static final FeatureBit featureSecondFactorRequired = new FeatureBit(213, "SECOND_FACTOR_REQUIRED");
  public static final FeatureBit featureSecureModeAllowed = new FeatureBit(214, "SECURE_MODE_ALLOWED");
  public static final FeatureBit featureSessionSaved = new FeatureBit(215, "SESSION_SAVED");
  public static final FeatureBit featureSettingsGateRestricted = new FeatureBit(216, "SETTINGS_GATE_RESTRICTED");
  public static final FeatureBit featureSnapshotEnabled = new FeatureBit(217, "SNAPSHOT_ENABLED");
  public static final FeatureBit featureSolvaLixWebappAllowed = new FeatureBit(218, "SOLVA_LIX_WEBAPP_ALLOWED");
  public static final FeatureBit featureStandardTradingAllowed = new FeatureBit(219, "STANDARD_TRADING_ALLOWED");
  public static final FeatureBit featureStockFeatureAllowed = new FeatureBit(220, "STOCK_FEATURE_ALLOWED");
  public static final FeatureBit featureSuffixEnabled = new FeatureBit(221, "SUFFIX_ENABLED");
  public static final FeatureBit featureSupported = new FeatureBit(222, "SUPPORTED");
  public static final FeatureBit featureSwapSupported = new FeatureBit(223, "SWAP_SUPPORTED");
  public static final FeatureBit featureSymbolCacheEnabled = new FeatureBit(224, "SYMBOL_CACHE_ENABLED");
  public static final FeatureBit featureTag186Allowed = new FeatureBit(225, "TAG186_ALLOWED");
  public static final FeatureBit featureTag224Allowed = new FeatureBit(226, "TAG224_ALLOWED");
  public static final FeatureBit featureTag451Allowed = new FeatureBit(227, "TAG451_ALLOWED");
  public static final FeatureBit featureTaxLotAllowed = new FeatureBit(228, "TAX_LOT_ALLOWED");
  public static final FeatureBit featureThemeSelectionHidden = new FeatureBit(229, "THEME_SELECTION_HIDDEN");
  public static final FeatureBit featureTradeExperienceAllowed = new FeatureBit(230, "TRADE_EXPERIENCE_ALLOWED");
  public static final FeatureBit featureTradingAllowed = new FeatureBit(231, "TRADING_ALLOWED");
  public static final FeatureBit featureTradingEnabled = new FeatureBit(232, "TRADING_ENABLED");
  public static final FeatureBit featureTradingViewChartEnabled = new FeatureBit(233, "TRADING_VIEW_CHART_ENABLED");
  public static final FeatureBit featureTwoFactorEnabled = new FeatureBit(234, "TWO_FACTOR_ENABLED");
  public static final FeatureBit featureWatchlistAllowed = new FeatureBit(235, "WATCHLIST_ALLOWED");
  public static final FeatureBit featureWatchlistSaveAllowed = new FeatureBit(236, "WATCHLIST_SAVE_ALLOWED");
  public static final FeatureBit featureWebAppsAllowed = new FeatureBit(237, "WEB_APPS_ALLOWED");
  public static final FeatureBit featureWebAppsEnabled = new FeatureBit(238, "WEB_APPS_ENABLED");
  public static final FeatureBit featureLightThemeOnly = new FeatureBit(239, "LIGHT_THEME_ONLY");
  public static final FeatureBit featureOptionsPermitted = new FeatureBit(240, "OPTIONS_PERMITTED");
  public static final FeatureBit featureOptionsSupported = new FeatureBit(241, "OPTIONS_SUPPORTED");
  public static final FeatureBit featureRestrictsContractTypes = new FeatureBit(242, "RESTRICTS_CONTRACT_TYPES");
  public static final FeatureBit featureShowDisplayName = new FeatureBit(243, "SHOW_DISPLAY_NAME");
  public static final FeatureBit featureShowOptionsUpsell = new FeatureBit(244, "SHOW_OPTIONS_UPSELL");
  public static final FeatureBit featureShowOrderDescription = new FeatureBit(245, "SHOW_ORDER_DESCRIPTION");
  public static final FeatureBit featureStrategyGroupingAllowed = new FeatureBit(246, "STRATEGY_GROUPING_ALLOWED");
  public static final FeatureBit featureSupportsAttachedOrders = new FeatureBit(247, "SUPPORTS_ATTACHED_ORDERS");
  public static final FeatureBit featureUseCpapi = new FeatureBit(248, "USE_CPAPI");
  public static final FeatureBit featureUseDetailedFutures = new FeatureBit(249, "USE_DETAILED_FUTURES");
  public static final FeatureBit featureUseNewColumnIds = new FeatureBit(250, "USE_NEW_COLUMN_IDS");
  public static final FeatureBit featureTelemetry = new FeatureBit(251, "TELEMETRY");
  public static final FeatureBit featureSplitLayout = new FeatureBit(252, "SPLIT_LAYOUT");
  public static final FeatureBit featureWebAppSwap = new FeatureBit(253, "WEB_APP_SWAP");
  public static final FeatureBit featureContactRestricted = new FeatureBit(254, "CONTACT_RESTRICTED");
  public static final FeatureBit featureTransactionManager = new FeatureBit(255, "TRANSACTION_MANAGER");
  public static final FeatureBit featureCommission = new FeatureBit(256, "COMMISSION");
  /**
   * This constant shares the name "PRIVACY_MODE" with the constant at bit 109, yet the two are
   * separate positions. isPrivacyModeSupported tests bit 257 only, so a log line naming the
   * feature twice is listing two distinct bits.
   */
  public static final FeatureBit featurePrivacyMode = new FeatureBit(257, "PRIVACY_MODE");
  /**
   * Position 258 is skipped between featurePrivacyMode and this constant.
   */
  public static final FeatureBit featureImpactAccount = new FeatureBit(259, "IMPACT_ACCOUNT");
  public static final FeatureBit featurePaperTrading = new FeatureBit(260, "PAPER_TRADING");
  public static final FeatureBit featurePaperTradingReset = new FeatureBit(261, "PAPER_TRADING_RESET");
  public static final FeatureBit featureAllocationSeparator = new FeatureBit(262, "ALLOCATION_SEPARATOR");
  public static final FeatureBit featureDaysToExpiration = new FeatureBit(263, "DAYS_TO_EXPIRATION");
  public static final FeatureBit featureContractDetails4 = new FeatureBit(264, "CONTRACT_DETAILS_4");
  public static final FeatureBit featureShowTags = new FeatureBit(265, "SHOW_TAGS");
  public static final FeatureBit featureRefresh = new FeatureBit(266, "REFRESH");
  public static final FeatureBit featurePartitionAllocation = new FeatureBit(267, "PARTITION_ALLOCATION");
  public static final FeatureBit featureObserverEnabled = new FeatureBit(268, "OBSERVER_ENABLED");
  public static final FeatureBit featureObserverRequested = new FeatureBit(269, "OBSERVER_REQUESTED");
  public static final FeatureBit featureHasObservers = new FeatureBit(270, "HAS_OBSERVERS");
  public static final FeatureBit featureBlocked = new FeatureBit(271, "BLOCKED");
  public static final FeatureBit featureSuspended = new FeatureBit(272, "SUSPENDED");
  public static final FeatureBit featurePreviewEnabled = new FeatureBit(273, "PREVIEW_ENABLED");
  public static final FeatureBit featureInAppOptions = new FeatureBit(274, "IN_APP_OPTIONS");
  /**
   * reset assigns this shared constant. setFeature and unsetFeature build new values from whatever
   * featureBits holds and never alter this one, because BigInteger operations return new objects.
   */
  public static final BigInteger zeroFeatures = BigInteger.ZERO;

  static {
    // has no effect: BigInteger is immutable and the result is not kept
    zeroFeatures.setBit(hotBackup.getBit());
  }

  /**
   * This flag is static, so every AllowedFeatures instance shares it. isInitialized reads it, and
   * no method in this class sets it.
   */
  public static final AtomicBoolean initializedFlag = new AtomicBoolean();
  /**
   * Each simulation flag is used by one or more getters below that call isOnOrDefault, usually
   * with the matching server bit as the fallback. The subclass chosen at construction
   * (OffSimulationFlag, SimulationAvailableFlag, ImpactDefaultFlag and others) is defined in
   * SimulationFlag, not here.
   */
  public static final SimulationFlag fyiFlag = new SimulationFlag("FYI");
  public static final SimulationFlag ibotShortcuts = new SimulationFlag("IBot shortcuts");
  /**
   * The extra constructor argument true, also given to chartTrader and priceAlgoAttribute, is
   * interpreted inside SimulationFlag.
   */
  public static final SimulationFlag performanceDetails = new SimulationFlag("Performance Details", true);
  public static final SimulationFlag tradeLaunchpad = new SimulationFlag("Trade Launchpad");
  /**
   * The four LorvaVia flags take a LorvaViaClient query as their fallback.
   * allowLorvaViaSessionEnable guards this one with lorvaViaSupported, while the debit card,
   * direct debit and deposit check getters guard theirs with lorvaViaFeaturesAllowed.
   */
  public static final SimulationFlag lorvaViaSessionEnable = new SimulationFlag("LorvaVia-EnableUserViaSessionId");
  /**
   * Unlike the other three LorvaVia flags, the debit card flag is built as an UnsetSimulationFlag.
   */
  public static final SimulationFlag lorvaViaDebitCard = new SimulationFlag.UnsetSimulationFlag("LorvaVia-DebitCard");
  public static final SimulationFlag lorvaViaDirectDebit = new SimulationFlag("LorvaVia-DirectDebit");
  public static final SimulationFlag lorvaViaDepositCheck = new SimulationFlag("LorvaVia-DepositCheck");
  /**
   * isChartTraderAllowed passes false as this flag's fallback, and isChartTraderEnabled passes
   * true. isStandaloneChartTraderAllowed goes through the false variant.
   */
  public static final SimulationFlag chartTrader = new SimulationFlag("ChartTrader", true);
  public static final SimulationFlag standaloneChartTrader = new SimulationFlag("StandaloneChartTrader");
  /**
   * A true answer from this flag means option exercise is disabled. isOptionExerciseDisabled
   * returns it, isOptionExerciseEnabled negates it, and isOptionExerciseAvailable adds an app type
   * check on top.
   */
  public static final SimulationFlag disableOptionExerciseFlag = new SimulationFlag("Disable Option Exercise");
  public static final SimulationFlag enforceOats = new SimulationFlag("Enforce OATS accounts");
  public static final SimulationFlag decisionMaker = new SimulationFlag("Decision maker");
  public static final SimulationFlag positionAggregationContext = new SimulationFlag("Position aggregation context");
  public static final SimulationFlag showPositionAggregationContext = new SimulationFlag.OffSimulationFlag("Show position aggregation context");
  public static final SimulationFlag showPositionBaseCurrency = new SimulationFlag("Show position values in base currency");
  public static final SimulationFlag priceAlgoAttribute = new SimulationFlag("Price Algo Attribute", true);
  public static final SimulationFlag allowFxConversionFlag = new SimulationFlag("Allow FX Conversion");
  public static final SimulationFlag ccpScanners = new SimulationFlag("CCP Scanners");
  public static final SimulationFlag portfolioServerSorting = new SimulationFlag("Portfolio server sorting enabled.");
  public static final SimulationFlag forceNightlyEnv = new SimulationFlag.OffSimulationFlag("Force send env=nightly in Reuters2 URL");
  public static final SimulationFlag privacyMode = new SimulationFlag("Allow privacy mode functionality in the app");
  public static final SimulationFlag showGfisAttributionFlag = new SimulationFlag("Show GFIS attribution");
  public static final SimulationFlag manualOrderTime = new SimulationFlag("Allow manual order time ");
  public static final SimulationFlag allowLiteUser = new SimulationFlag("Allow lite user ");
  public static final SimulationFlag liteUserFlag = new SimulationFlag("Lite user");
  public static final SimulationFlag homepageConfig = new SimulationFlag("Homepage config screen");
  public static final SimulationFlag fractionalSize = new SimulationFlag("Fractional Size Submission");
  public static final SimulationFlag cashQtyMode = new SimulationFlag("Cash QTY mode(Cash QTY)");
  public static final SimulationFlag simplifiedOrderEntry = new SimulationFlag("Simplified Order Entry");
  public static final SimulationFlag keyProfileSection = new SimulationFlag("Key profile web section in contract details for FUND sec type");
  public static final SimulationFlag enhancedCashPreview = new SimulationFlag("Enhanced order Preview for Cash Accounts");
  public static final SimulationFlag taxOptimizerWebapp = new SimulationFlag.NonImpactSimulation("Tax optimizer webapp");
  public static final SimulationFlag postTradeExperience = new SimulationFlag("Post Trade Experience");
  public static final SimulationFlag exitStrategyTool = new SimulationFlag("Exit Strategy tool");
  public static final SimulationFlag postTradeWebapp = new SimulationFlag.SimulationAvailableFlag("Post Trade Experience webapp");
  public static final SimulationFlag loggingCookies = new SimulationFlag.SimulationAvailableFlag("Allow logging cookies");
  public static final SimulationFlag typeAheadSearch = new SimulationFlag("Type Ahead Search");
  public static final SimulationFlag socketDropTime = new SimulationFlag.SimulationAvailableFlag("Allow IServer to report socket drop-time");
  public static final SimulationFlag alwaysWarnSensitive = new SimulationFlag("Always warning about sensitive actions");
  public static final SimulationFlag pnlComputation = new SimulationFlag("Pnl Computation");
  public static final SimulationFlag trailStopLimit = new SimulationFlag("Allow Trail Stop Limit");
  /**
   * This flag is read by isHotReconnectAllowed with true as the fallback; that getter returns a
   * boxed Boolean.
   */
  public static final SimulationFlag hotReconnect = new SimulationFlag("Suspended Session Resume Support(Hot Reconnect)");
  public static final SimulationFlag optionRoll = new SimulationFlag("Allow option roll");
  /**
   * The default of this flag comes from AppBuildConfig.isForceUpdate(), and isCnBuild() reads it.
   * It also gates lorvaViaFeaturesAllowed, tradingIntentsAvailable and isLiveNonCnBuild.
   */
  public static final SimulationFlag cnBuild = new SimulationFlag("CN Build", AppBuildConfig.isForceUpdate());
  public static final SimulationFlag fullPortfolio = new SimulationFlag.OffSimulationFlag("Allow full portfolio");
  public static final SimulationFlag exLiqAnnotation = new SimulationFlag("Allow ExLiq Annotation");
  public static final SimulationFlag gstatMaintenance = new SimulationFlag("Allow GStat Maintenance.");
  public static final SimulationFlag twsReferFriend = new SimulationFlag("Show TWS / Refer a Friend UI");
  public static final SimulationFlag impactReferFriend = new SimulationFlag("Show Impact / Refer a Friend UI");
  public static final SimulationFlag impactSwapOrder = new SimulationFlag("Allow Impact Swap Order");
  public static final SimulationFlag asyncToast = new SimulationFlag("Allow Async Toast display");
  public static final SimulationFlag navMenuBadge = new SimulationFlag.OffSimulationFlag("Show new nav menu badge for all menu items");
  public static final SimulationFlag solvaLixAtws = new SimulationFlag("Allow SolvaLix webapp for aTWS");
  public static final SimulationFlag physicalDelivery = new SimulationFlag("PhysicalDelivery");
  /**
   * shouldCheckApplicationStatus reads this flag with isApplicant (bit 25) as the fallback, as the
   * first of its four conditions.
   */
  public static final SimulationFlag userApplicationStatus = new SimulationFlag.ImpactDefaultFlag("Check user application status");
  public static final SimulationFlag iaPartition = new SimulationFlag("Has IA Partition");
  public static final SimulationFlag debugWebappUrl = new SimulationFlag.SimulationAvailableFlag("Debug Webapp URL");
  public static final SimulationFlag advancedScanner = new SimulationFlag.SimulationAvailableFlag("Allow Advanced scanner");
  public static final SimulationFlag cqeHttpPost = new SimulationFlag("CQE HTTP Post requests");
  public static final SimulationFlag fundsOnHold = new SimulationFlag("Show funds on hold");
  public static final SimulationFlag ibAlgo = new SimulationFlag("Allow IBALGO");
  public static final SimulationFlag tradingViewChart = new SimulationFlag("Trading View Chart");
  public static final SimulationFlag interactiveAdvisors = new SimulationFlag("Allow Interactive Advisors");
  public static final SimulationFlag readonlyPartition = new SimulationFlag("Allow Readonly Partition");
  public static final SimulationFlag hotNews = new SimulationFlag("Allow hot news.");
  public static final SimulationFlag crownIcon = new SimulationFlag.OffSimulationFlag("Allow crown icon being displayed on ec multi exch bottom sheet");
  public static final SimulationFlag impactSettingMigration = new SimulationFlag.NonGlobalTraderFlag("Allow Impact setting migration");
  public static final SimulationFlag accountRegAutoApproval = new SimulationFlag("Allow Account Reg Auto Approval");
  public static final SimulationFlag marginInfo = new SimulationFlag("Allow margin info");
  public static final SimulationFlag ssoFaq = new SimulationFlag("Allow SSO support for FAQ pages");
  public static final SimulationFlag hideAllContracts = new SimulationFlag("Hide All Contracts in partition portfolio");
  public static final SimulationFlag tradingPermissions = new SimulationFlag("Trading permissions");
  public static final SimulationFlag cryptoAllowed = new SimulationFlag("Crypto");
  public static final SimulationFlag impactGlobal = new SimulationFlag.SimulationAccessFlag("Impact Global");
  public static final SimulationFlag transactionsTab = new SimulationFlag("Transactions web app tab");
  public static final SimulationFlag socialMediaSharing = new SimulationFlag("Social media sharing");
  public static final SimulationFlag solvaLixExplore = new SimulationFlag.SimulationAvailableFlag("Fin Lens section in UI for Explore screen");
  public static final SimulationFlag impactCarbonOffsets = new SimulationFlag.NonGlobalTraderSimulationFlag("Impact carbon offsets support");
  public static final SimulationFlag descriptionSection = new SimulationFlag("Description section instead of profile");
  public static final SimulationFlag externalHolderSupport = new SimulationFlag("Allow multiple external holder support");
  public static final SimulationFlag dividendHistory = new SimulationFlag.ImpactDefaultFlag("Allow Dividend History screen.");
  public static final SimulationFlag monolithWebapp = new SimulationFlag.ImpactDefaultFlag("Allow monolith webapp for Impact/GT/HSBC");
  public static final SimulationFlag promoPush = new SimulationFlag.ImpactSimulationFlag("Allow Promo Push messages");
  public static final SimulationFlag eventTradingContracts = new SimulationFlag("Allow Event Trading contracts");
  public static final SimulationFlag optionWizard = new SimulationFlag("Allow Option Wizard");
  public static final SimulationFlag comboNews = new SimulationFlag("Allow news for Combo contracts");
  public static final SimulationFlag optionsChainSettings = new SimulationFlag("Allow settings screen for options chain");
  public static final SimulationFlag unicodeContracts = new SimulationFlag("Allow unicode characters for contract now");
  public static final SimulationFlag cryptoPlus = new SimulationFlag("Crypto+");
  public static final SimulationFlag optionWizardExplore = new SimulationFlag("Support Option Wizard on Explore Page in Impact app");
  public static final SimulationFlag optionsPromoWebapp = new SimulationFlag("Allow options trading permissions promo webapp in Impact/GT");
  public static final SimulationFlag ratingWizardWebapp = new SimulationFlag("Allow show rating wizard webapp");
  public static final SimulationFlag discoverTool = new SimulationFlag("Allow Discover tool");
  public static final SimulationFlag etfScanners = new SimulationFlag.SimulationAvailableFlag("Allow Scanners on ETF at Search screen.");
  public static final SimulationFlag topVolumeOptions =
      new SimulationFlag("Allow Top Volume Options (most active Options) list to be shown at Search screen opened for Option search.");
  public static final SimulationFlag slideUpPerformance = new SimulationFlag("Allow SLIDEUP Performance Details");
  public static final SimulationFlag biometricSimulation = new SimulationFlag("Biometric Simulation");
  public static final SimulationFlag contractPaging = new SimulationFlag.SimulationAvailableFlag("Contract details paging");
  public static final SimulationFlag uarProcessing = new SimulationFlag("Allow UAR processing for links requests");
  public static final SimulationFlag qd4FutSpreads = new SimulationFlag("Allow QD4 Fut Spreads");
  public static final SimulationFlag news3Webapp = new SimulationFlag("Allow news3 webapp");
  public static final SimulationFlag fullScreenTradeLaunchpad = new SimulationFlag("Allow aTWS full-screen Trade Launchpad");
  public static final SimulationFlag preferredAccount = new SimulationFlag("Allow preferred account functionality");
  public static final SimulationFlag stockScanners = new SimulationFlag("Stock Scanners");
  public static final SimulationFlag euCostReportSimulation = new SimulationFlag.OffSimulationFlag("IBKR Eu Cost Report simulation");
  public static final SimulationFlag ignoreFxPortfolio = new SimulationFlag("Ignore FX Portfolio property of account selector");
  public static final SimulationFlag accountMenu = new SimulationFlag("Allow Account Menu");
  public static final SimulationFlag optionAnalysisWebapp = new SimulationFlag("Allow Option Analysis webapp");
  public static final SimulationFlag orderConditions = new SimulationFlag.NonImpactSimulation("Order Conditions");
  public static final SimulationFlag showFaqMenu = new SimulationFlag("Allow Show FAQ menu item for WB builds");
  public static final SimulationFlag oneCancelsAll = new SimulationFlag("Allow One-Cancels-All");
  public static final SimulationFlag ocaMarketData = new SimulationFlag("Allow One-Cancels-All mkt data display");
  public static final SimulationFlag tradesV2 = new SimulationFlag("Allow Trades V2 (unlimited trades)");
  public static final SimulationFlag spreadsWebapp = new SimulationFlag.NonImpactSimulation("Allow Spreads webapp as contract selector");
  public static final SimulationFlag chartTimeZone = new SimulationFlag("Allow chart time zone setting");
  public static final SimulationFlag simulateAlbeVikFail = new SimulationFlag.OffSimulationFlag("Simulate modify screener failed screen");
  public static final SimulationFlag simulateLongHistogram = new SimulationFlag.OffSimulationFlag("Simulate long histogram requests");
  public static final SimulationFlag simulateLongSaveScreener = new SimulationFlag.OffSimulationFlag("Simulate long save screener request");
  public static final SimulationFlag simulateHistogramFail = new SimulationFlag.OffSimulationFlag("Simulate histogram requests to fail");
  public static final SimulationFlag simulateScreenerSnapshotError = new SimulationFlag.OffSimulationFlag("Simulate screener snapshot error");
  public static final SimulationFlag simulateEmptyScreenerSnapshot = new SimulationFlag.OffSimulationFlag("Simulate empty screener snapshot");
  public static final SimulationFlag simulateShortInvalidateTimeout =
      new SimulationFlag.OffSimulationFlag("Simulate short invalidate timeout for histograms on screenersv2");
  public static final SimulationFlag simulateLongTooltips = new SimulationFlag.OffSimulationFlag("Simulate long tooltip texts");
  public static final SimulationFlag simulateRecurringInvestment =
      new SimulationFlag.OffSimulationFlag("Simulate single debug recurring investment when account is eligible");
  public static final SimulationFlag simulatePaperSettings = new SimulationFlag.OffSimulationFlag("Simulate account settings enabled for paper account");
  public static final SimulationFlag simulateIsSupportedFail =
      new SimulationFlag.OffSimulationFlag("Simulate isSupported check to fail for saved screener / theme preview screens");
  public static final SimulationFlag simulateShortIntroExpiry = new SimulationFlag.OffSimulationFlag("Simulates short expiry for new intros");
  public static final SimulationFlag tradePushAdvertisement = new SimulationFlag("Allow Trade push notifications advertisement");
  public static final SimulationFlag inAppTradePush = new SimulationFlag.SimulationAvailableFlag("Allow In-app Trade push notifications");
  public static final SimulationFlag inAppTradePushPaper = new SimulationFlag.SimulationAccessFlag("Allow In-app Trade push notifications for paper accounts");
  public static final SimulationFlag overnightPlusDay = new SimulationFlag("Allow Overnight Plus Day");
  public static final SimulationFlag selvetro = new SimulationFlag("Allow Selvetro");
  public static final SimulationFlag forecastTraderSideBySideSupport = new SimulationFlag("Support ForecastTrader side-by-side");
  public static final SimulationFlag nativeForecastTrader = new SimulationFlag("Allow to use Native Forecast trader");
  public static final SimulationFlag simulateEventMarketData = new SimulationFlag.OffSimulationFlag("Simulate Event Contract Market Data");
  public static final SimulationFlag simulateRepContractResponse =
      new SimulationFlag.OffSimulationFlag("Simulate Representative Contract REST API response");
  public static final SimulationFlag simulateRepContractError = new SimulationFlag.OffSimulationFlag("Simulate Representative Contract REST API error");
  public static final SimulationFlag mobileAlertsManagement = new SimulationFlag.NonImpactDefaultFlag("Allow Mobile Alerts Management");
  public static final SimulationFlag postTradeEmailSharing = new SimulationFlag("Allow Post-Trade Email sharing");
  public static final SimulationFlag keepAliveFragments = new SimulationFlag.SimulationAvailableFlag("Allow keep-alive fragments in Root container");
  public static final SimulationFlag focusedOrderTicket = new SimulationFlag("Allow Focused Order-Ticket by Default");

  /**
   * featureBits holds the server-granted bits. It is volatile and every write swaps in a different
   * BigInteger, so a reader on another thread sees the whole old set or the whole new one. It
   * starts at zero, so every hasFeature is false until setFeatures runs.
   */
  public volatile BigInteger featureBits = BigInteger.ZERO;
  /**
   * featuresLoaded becomes true once setFeatures has run, even when that call fell back to zero
   * after a parse problem, and reset clears it. useNewColumnIds and isServerSortingAllowed return
   * null while it is false, and listeners receive its value in onChanged.
   */
  public boolean featuresLoaded;
  /**
   * lastErrorMessage is cleared at the start of every setFeatures call. It is set only when the
   * whole feature text is "$", which leaves nothing to decode.
   */
  public volatile String lastErrorMessage;
  /**
   * The list is a CopyOnWriteArrayList, so notifyListeners iterates a snapshot, and listeners
   * added or removed during a broadcast do not disturb the loop. addListener keeps the entries
   * distinct by equals.
   */
  public final List listeners = new CopyOnWriteArrayList();

  /**
   * These are tri-state overrides shared by every instance. A null value leaves the decision to
   * the server bit, while TRUE or FALSE replaces the bit in the matching is...Allowed getter. The
   * setters take a primitive boolean and enableSearchByCompanyName stores TRUE, so within this
   * class an override never returns to null once set.
   */
  public static Boolean partitionPortfolioOverride;
  public static Boolean closeAllOverride;
  public static Boolean attachToWorkingOrderOverride = null;
  public static Boolean orderPresetsOverride;
  public static Boolean showExchangesOverride;
  public static Boolean ratingSolicitationOverride;
  public static Boolean searchByCompanyNameOverride;

  /**
   * reset returns to the state before any setFeatures call: no bits and not loaded. Listeners are
   * told with featuresLoaded false, and lastErrorMessage keeps whatever the last setFeatures left.
   */
  public void reset() {
    featureBits = zeroFeatures;
    featuresLoaded = false;
    CommonUtils2.logWithFlag("Features are reset!", true);
    notifyListeners();
  }

  public boolean isFeaturesLoaded() {
    return featuresLoaded;
  }

  /**
   * This tests bit 2. isHaltedIgnored reads the same bit, and suppressHalted returns its negation.
   */
  public boolean isHaltedAllowed() {
    return hasFeature(allowHalted);
  }

  public boolean isHotBackup() {
    return hasFeature(hotBackup);
  }

  public static boolean isCnBuild() {
    return cnBuild.isOn();
  }

  public static boolean isLoginFeatureEnabled() {
    return FeaturesHelper.getInstance().isLoginEnabled();
  }

  public boolean isMobileTradingAssistantAllowed() {
    return hasFeature(allowMobileTradingAssistant);
  }

  public boolean isSocketDropOnInactivityAllowed() {
    return hasFeature(allowSocketDropOnInactivity);
  }

  /**
   * isOnOrDefault receives the bit-18 test as its fallback. Java evaluates that argument before
   * the call, so hasFeature runs even when the flag answers without needing it; the same holds for
   * every flag getter below.
   */
  public boolean isFyiAllowed() {
    return fyiFlag.isOnOrDefault(hasFeature(allowFyi));
  }

  /**
   * This tests bit 38, the same bit isIbotEnabled returns and isIbotShortcutsAllowed passes as its
   * fallback.
   */
  public boolean isIbbotAllowed() {
    return hasFeature(allowIbbot);
  }

  public boolean isIbotShortcutsAllowed() {
    return ibotShortcuts.isOnOrDefault(hasFeature(allowIbbot));
  }

  /**
   * All three conditions must hold: no IA partition, the interactiveAdvisors flag with fallback
   * !isHsbc, and FeaturesHelper's info switch. The && stops at the first false, so when
   * isIaPartitionAvailable is true neither of the other two is asked.
   */
  public boolean showInteractiveAdvisors() {
    return !isIaPartitionAvailable() && allowInteractiveAdvisors() && FeaturesHelper.getInstance().isInfoEnabled();
  }

  public boolean isResearchAllowed() {
    return hasFeature(allowResearch);
  }

  public boolean isStudyConfigAllowed() {
    return hasFeature(allowStudyConfig);
  }

  public boolean isRealtimeChartsAllowed() {
    return hasFeature(allowRealtimeCharts);
  }

  public boolean isCheckMarginAllowed() {
    return hasFeature(allowCheckMargin);
  }

  /**
   * Both conditions must hold: not paper mode and not a CN build. Example: a live session on a CN
   * build gives false, and a paper session gives false whatever the build.
   */
  public static boolean isLiveNonCnBuild() {
    return !Control.isPaperMode() && !isCnBuild();
  }

  /**
   * This is isLiveNonCnBuild without the CN build term and isLiveOrHsbc without the isHsbc escape.
   */
  public static boolean isLiveSession() {
    return !Control.isPaperMode();
  }

  /**
   * The result is true when an account session exists and the session is either live or, in paper
   * mode, has a usable CES_and_RATING2 link. The || short-circuits, so the LinksCache lookup runs
   * only in paper mode.
   */
  public static boolean cesAndRatingAvailable() {
    return (!Control.isPaperMode() || hasCesAndRatingLink()) && hasAccountSession();
  }

  /**
   * The link counts only if LinksCache finds it, its URL is non-empty and isValid holds. The null
   * check comes first, so no method is called on a missing link.
   */
  public static boolean hasCesAndRatingLink() {
    final LinkInfo link = LinksCache.getInstance().findLink(LinkType.forApp(RestWebAppName.CES_and_RATING2));
    return link != null && StringUtils.isNotEmpty(link.getUrl()) && link.isValid();
  }

  /**
   * The static field is copied into a local once, so the null test and the returned value see the
   * same override even if another thread changes it in between. A set override, which
   * enableSearchByCompanyName can only make TRUE, replaces bit 44; allowCompanySearch reads bit 44
   * without the override.
   */
  public boolean isSearchByCompanyNameAllowed() {
    final Boolean override = searchByCompanyNameOverride;
    return override == null ? hasFeature(allowSearchByCompanyName) : override;
  }

  /**
   * The fallback here is false, while isChartTraderEnabled asks the same flag with true.
   */
  public boolean isChartTraderAllowed() {
    return chartTrader.isOnOrDefault(false);
  }

  /**
   * Only the ATWS and GLOBAL_TRADER app types qualify. The app check runs first, and only then
   * isOptionExerciseEnabled, which negates isOptionExerciseDisabled with its bit-68 fallback.
   * Example: a GLOBAL_TRADER session with bit 68 set, and the flag answering with its fallback,
   * gets false.
   */
  public boolean isOptionExerciseAvailable() {
    final AppType type = AppType.currentApp();
    final boolean appCheck = (type == AppType.ATWS || type == AppType.GLOBAL_TRADER);
    return appCheck && isOptionExerciseEnabled();
  }

  /**
   * isChartTraderAllowed must be true first; only then is standaloneChartTrader asked, with true
   * as its fallback.
   */
  public boolean isStandaloneChartTraderAllowed() {
    return isChartTraderAllowed() && standaloneChartTrader.isOnOrDefault(true);
  }

  public boolean isNightlyAllowed() {
    return hasFeature(allowNightly);
  }

  public boolean isHotNewsAllowed() {
    return hotNews.isOnOrDefault(true);
  }

  public boolean isPositionAggregationContextShown() {
    return showPositionAggregationContext.isOnOrDefault(true);
  }

  /**
   * The fallback is bit 64. isPositionOverrideEnabled reads bit 64 alone, without the flag.
   */
  public boolean isPositionContextAllowed() {
    return positionAggregationContext.isOnOrDefault(hasFeature(allowPositionContext));
  }

  public boolean isMobileTelemetryAllowed() {
    return hasFeature(allowMobileTelemetry);
  }

  public boolean isBondTradingAllowed() {
    return hasFeature(allowBondTrading);
  }

  public boolean isFxPreciseOrdersAllowed() {
    return hasFeature(allowFxPreciseOrders);
  }

  public boolean isPermissionInfoAllowed() {
    return hasFeature(allowPermissionInfo);
  }

  public boolean isEuCostReportAllowed() {
    return hasFeature(allowEuCostReport);
  }

  /**
   * This tests bit 33, the same bit isFaEnabled returns.
   */
  public boolean isFaAllowed() {
    return hasFeature(allowFa);
  }

  public boolean isSevenDaysTradesAllowed() {
    return hasFeature(allowSevenDaysTrades);
  }

  public boolean isCcpWatchlistAllowed() {
    return hasFeature(allowCcpWatchlist);
  }

  public boolean isAsyncPresetsAllowed() {
    return hasFeature(allowAsyncPresets);
  }

  public boolean isSha1ReadOnlyAllowed() {
    return hasFeature(allowSha1ReadOnly);
  }

  /**
   * The fallback is true here, while isAccountMenuAllowed asks the same accountMenu flag with
   * false.
   */
  public static boolean allowAccountMenu() {
    return accountMenu.isOnOrDefault(true);
  }

  /**
   * The fallback is true here, while isMonolithWebappAllowed asks the same flag with false.
   */
  public static boolean allowMonolithWebapp() {
    return monolithWebapp.isOnOrDefault(true);
  }

  /**
   * This is the same computation as allowTypeAhead: the typeAheadSearch flag with bit 78 as its
   * fallback.
   */
  public boolean isTypeAheadAllowed() {
    return typeAheadSearch.isOnOrDefault(hasFeature(allowTypeAhead));
  }

  public boolean isLoggingCookiesAllowed() {
    return loggingCookies.isOnOrDefault(true);
  }

  /**
   * The fallback is bit 80, allowDebugPnl.
   */
  public boolean isPnlComputationAllowed() {
    return pnlComputation.isOnOrDefault(hasFeature(allowDebugPnl));
  }

  /**
   * This delegates to utils.AppFacade.isRunning, which isTradingSettingsAllowed also requires.
   */
  public boolean isRunning() {
    return utils.AppFacade.isRunning();
  }

  /**
   * isOptionRollSupported and isRollAllowed compute the same answer: the optionRoll flag with bit
   * 82 as the fallback.
   */
  public boolean isOptionRollAllowed() {
    return optionRoll.isOnOrDefault(hasFeature(allowOptionRoll));
  }

  /**
   * isDividendHistoryAllowed delegates here.
   */
  public static boolean allowDividendHistory() {
    return dividendHistory.isOnOrDefault(true);
  }

  /**
   * The fallback is bit 85.
   */
  public boolean isPhysicalDeliveryAllowed() {
    return physicalDelivery.isOnOrDefault(hasFeature(allowPhysdel));
  }

  public static boolean allowOptionsPromoWebapp() {
    return optionsPromoWebapp.isOnOrDefault(true);
  }

  /**
   * AppType decides the result. onlyForHsbc, forHsbc, isHsbcClient, hsbcEnabled, hsbcOnly and
   * isHsbcUser all return this same answer. isHsbcApp is different: it reads bit 171 from the auth
   * store.
   */
  public static boolean isHsbc() {
    return AppType.hsbc();
  }

  /**
   * An unset override gives false here. isShowExchangesAllowed instead lets bit 41 decide when no
   * override is stored, so the two disagree until setShowExchangesOverride has run.
   */
  public static boolean getShowExchangesOverride() {
    final Boolean override = showExchangesOverride;
    return override == null ? false : override;
  }

  public Boolean getLoggingCookiesToggle() {
    return loggingCookies.toggle();
  }

  /**
   * Either bit 13 or ConfigHolder being active is enough. isDailyPnlAllowed and
   * isAccountDataEnabled read bit 13 alone, so they can be false while this returns true.
   */
  public boolean isAccountDailyPnlAllowed() {
    return hasFeature(allowAccountDailyPnl) || ConfigHolder.getInstance().isActive();
  }

  public static boolean allowLorvaViaDebitCard(final boolean isDemo, final IPlatformAccessor pa) {
    // For all three LorvaVia money features, lorvaViaFeaturesAllowed() is evaluated first. On CN builds
    // and in Impact the LorvaViaClient query is never made.
    return lorvaViaFeaturesAllowed() && lorvaViaDebitCard.isOnOrDefault(LorvaViaClient.hasAssociatedDebitCard(isDemo, pa));
  }

  /**
   * LorvaViaClient.isCheckScanEnabled2 runs only after lorvaViaFeaturesAllowed passes. Once it
   * passes, the query always runs, whatever the flag answers, because the argument is evaluated
   * before isOnOrDefault.
   */
  public static boolean allowLorvaViaDepositCheck(final boolean isDemo, final IPlatformAccessor pa) {
    return lorvaViaFeaturesAllowed() && lorvaViaDepositCheck.isOnOrDefault(LorvaViaClient.isCheckScanEnabled2(isDemo, pa));
  }

  /**
   * The same order applies here: the isDirectDebitEnabled2 query runs only when
   * lorvaViaFeaturesAllowed is true.
   */
  public static boolean allowLorvaViaDirectDebit(final boolean isDemo, final IPlatformAccessor pa) {
    return lorvaViaFeaturesAllowed() && lorvaViaDirectDebit.isOnOrDefault(LorvaViaClient.isDirectDebitEnabled2(isDemo, pa));
  }

  public boolean isTopVolumeOptionsAllowed() {
    return topVolumeOptions.isOnOrDefault(true);
  }

  /**
   * The local copy keeps the null test and the returned override consistent. showRoutingExchange
   * and isExchangeShown read bit 41 without the override.
   */
  public boolean isShowExchangesAllowed() {
    final Boolean override = showExchangesOverride;
    return override == null ? hasFeature(allowShowExchanges) : override;
  }

  public static boolean allowAccountRegAutoApproval() {
    return accountRegAutoApproval.isOnOrDefault(true);
  }

  public static boolean allowExLiqAnnotation() {
    return exLiqAnnotation.isOnOrDefault(true);
  }

  public static boolean allowPromoPush() {
    return promoPush.isOnOrDefault(true);
  }

  public boolean isOnDemandAccountListAllowed() {
    return hasFeature(allowOnDemandAccountList);
  }

  /**
   * This tests bit 1, the same bit isReadOnly and isReadOnlyUser return. isReadOnlyAllowed and
   * isRoAllowed read bit 27 instead.
   */
  public boolean isReadOnlyAccess() {
    return hasFeature(readOnlyAccess);
  }

  /**
   * This is an alias of allowLorvaViaSessionEnable.
   */
  public static boolean isLorvaViaSessionEnabled(final IPlatformAccessor pa) {
    return allowLorvaViaSessionEnable(pa);
  }

  /**
   * The authenticator can be used here: it is supported and activated on this device (and not
   * locked).
   */
  public static boolean isLorvaViaAllowed(final IPlatformAccessor pa) {
    return lorvaViaSupported() && LorvaViaClient.isAppActivatedLite2(BaseModel.isBusy(), pa);
  }

  /**
   * This is an alias of allowLorvaViaDirectDebit, so it carries the CN build and isImpact
   * exclusions.
   */
  public static boolean isLorvaViaDirectDebitAllowed(final boolean isDemo, final IPlatformAccessor pa) {
    return allowLorvaViaDirectDebit(isDemo, pa);
  }

  /**
   * This is an alias of allowLorvaViaDepositCheck.
   */
  public static boolean isLorvaViaDepositCheckAllowed(final boolean isDemo, final IPlatformAccessor pa) {
    return allowLorvaViaDepositCheck(isDemo, pa);
  }

  /**
   * lorvaViaSupported is constant true, so the answer comes down to the flag with
   * LorvaViaClient.isSessionEnabled as the fallback. Unlike the money features, CN builds and
   * isImpact are not excluded here.
   */
  public static boolean allowLorvaViaSessionEnable(final IPlatformAccessor pa) {
    return lorvaViaSupported() && lorvaViaSessionEnable.isOnOrDefault(LorvaViaClient.isSessionEnabled(pa));
  }

  /**
   * The fallback is bit 60.
   */
  public boolean isDecisionMakerAllowed() {
    return decisionMaker.isOnOrDefault(hasFeature(allowMobileDecisionMaker));
  }

  /**
   * The fallback is true here, while isContractPagingAllowed asks the same flag with false.
   */
  public static boolean allowContractPaging() {
    return contractPaging.isOnOrDefault(true);
  }

  public static boolean getPartitionPortfolioOverride() {
    // An unset override reads as false here; the override itself is left unset, so
    // isPartitionPortfolioAllowed keeps reading the server bit.
    final Boolean override = partitionPortfolioOverride;
    return override == null ? false : override;
  }

  /**
   * A set override wins over bit 24. isPartitionPortfolioEnabled reads bit 24 alone, ignoring the
   * override.
   */
  public boolean isPartitionPortfolioAllowed() {
    final Boolean override = partitionPortfolioOverride;
    return override == null ? hasFeature(allowPartitionPortfolio) : override;
  }

  /**
   * A callback equal to one already held is skipped, so registering twice still means one
   * onChanged per broadcast.
   */
  public void addListener(final ChangeListener callback) {
    if (!listeners.contains(callback)) {
      listeners.add(callback);
    }
  }

  /**
   * A set override wins over bit 39. isOrderPresetsEnabled and isPresetsSupported read bit 39
   * without the override.
   */
  public boolean isOrderPresetsAllowed() {
    final Boolean override = orderPresetsOverride;
    return override == null ? hasFeature(allowOrderPresets) : override;
  }

  public boolean isContractPnlAllowed() {
    return hasFeature(allowContractPnl);
  }

  public boolean isComboPositionsAllowed() {
    return hasFeature(allowComboPositions);
  }

  /**
   * A set override wins over bit 43, the same pattern as the other override getters.
   */
  public boolean isRatingSolicitationAllowed() {
    final Boolean override = ratingSolicitationOverride;
    return override == null ? hasFeature(allowRatingSolicitation) : override;
  }

  /**
   * A set override wins over bit 34. isCloseAllEnabled reads bit 34 alone.
   */
  public boolean isCloseAllAllowed() {
    final Boolean override = closeAllOverride;
    return override == null ? hasFeature(allowCloseAll) : override;
  }

  public boolean isHomepageConfigAllowed() {
    return homepageConfig.isOnOrDefault(true);
  }

  /**
   * The setter is static and autoboxes the primitive, so after this call the override is non-null
   * and isPartitionPortfolioAllowed stops consulting bit 24 for every instance.
   */
  public static void setPartitionPortfolioOverride(final boolean override) {
    partitionPortfolioOverride = override;
  }

  public static void setRatingSolicitationOverride(final boolean override) {
    ratingSolicitationOverride = override;
  }

  public static void setShowExchangesOverride(final boolean override) {
    showExchangesOverride = override;
  }

  /**
   * isHsbc is checked first; ConfigStorage is asked about cross-platform only for that app type.
   */
  public static boolean hsbcCrossPlatformEnabled() {
    return isHsbc() && atws.shared.persistent.ConfigStorage.instance.isCrossPlatformEnabled();
  }

  /**
   * This is an instance method, yet it writes the static closeAllOverride, so the value applies to
   * every instance.
   */
  public void setCloseAllOverride(final boolean override) {
    closeAllOverride = override;
  }

  public boolean getCloseAllOverride() {
    final Boolean override = closeAllOverride;
    return override == null ? false : override;
  }

  /**
   * This also writes a static field from an instance method, so every instance's
   * isOrderPresetsAllowed follows it.
   */
  public void setOrderPresetsOverride(final boolean override) {
    orderPresetsOverride = override;
  }

  public boolean isPostTradeWebappAllowed() {
    return postTradeWebapp.isOnOrDefault(true);
  }

  public boolean getOrderPresetsOverride() {
    final Boolean override = orderPresetsOverride;
    return override == null ? false : override;
  }

  /**
   * isGfisAdEnabled computes the same answer: the flag with bit 71 as the fallback.
   */
  public boolean isGfisAttributionShown() {
    return showGfisAttributionFlag.isOnOrDefault(hasFeature(showGfisAttribution));
  }

  /**
   * Because && binds tighter than ||, this reads as: selected != null && ((isManaged && isBusy) ||
   * isAuthorized). Example: a selected account that is not managed still passes when
   * AppFacade.isAuthorized is true. With no selected account the result is false.
   */
  public static boolean managedAccountAllowed() {
    final Account selected = Control.getInstance().getSelectedAccount();
    return selected != null && (selected.isManaged() && utils.AppFacade.isBusy()
        || utils.AppFacade.isAuthorized());
  }

  /**
   * A new BigInteger without the bit replaces featureBits; clearing a bit that is already clear
   * gives an equal value. Unlike setFeatures, this neither notifies listeners nor touches
   * featuresLoaded, so listeners learn of the change only on the next broadcast.
   */
  public void unsetFeature(final FeatureBit feature) {
    featureBits = featureBits.clearBit(feature.getBit());
    CommonUtils2.logWithFlag("Feature " + feature.getName() + " is unset!" + FeatureBit.toFeatureString(featureBits), true);
  }

  /**
   * Bit 84 and a BaseClient login are both required. isImpactDashboardEnabled reads bit 84 alone.
   */
  public boolean isImpactDashboardShown() {
    return hasFeature(showImpactDashboard) && BaseClient.getInstance().isLoggedIn();
  }

  public boolean isInitialized() {
    return initializedFlag.get();
  }

  public static boolean allowChartTimeZone() {
    return chartTimeZone.isOnOrDefault(true);
  }

  /**
   * The fallback is true for every app type except where isHsbc holds.
   */
  public boolean isTransactionsTabAllowed() {
    return transactionsTab.isOnOrDefault(!isHsbc());
  }

  /**
   * This is constant true, so every condition that includes it reduces to its other terms.
   */
  public static boolean lorvaViaSupported() {
    return true;
  }

  public boolean isKeyProfileSectionAllowed() {
    return keyProfileSection.isOnOrDefault(true);
  }

  /**
   * The flag is asked first, with true as the fallback, and paper mode then excludes the feature
   * whatever the flag says.
   */
  public boolean isEtfScannersAllowed() {
    return etfScanners.isOnOrDefault(true) && !Control.isPaperMode();
  }

  /**
   * The result is true for any live session, and also for a paper session when isHsbc holds.
   * applicationStatusAllowed returns exactly this.
   */
  public static boolean isLiveOrHsbc() {
    return !Control.isPaperMode() || isHsbc();
  }

  /**
   * The fallback needs both bit 76 and AppFacade.isReady. The static isTaxOptimizerWebappAllowed
   * uses the auth store's bit 76 without the readiness check.
   */
  public boolean isTaxOptimizerAllowed() {
    return taxOptimizerWebapp.isOnOrDefault(hasFeature(showTaxoptWeb) && utils.AppFacade.isReady());
  }

  /**
   * The result is tri-state: null until featuresLoaded is true, then the flag with bit 69 as the
   * fallback. The flag is evaluated even when the result will be null. useNewSorting returns this
   * unchanged.
   */
  public Boolean isServerSortingAllowed() {
    boolean serverSorting = portfolioServerSorting.isOnOrDefault(hasFeature(allowServerSorting));
    return isFeaturesLoaded() ? Boolean.valueOf(serverSorting) : null;
  }

  /**
   * A set override wins over bit 45; setAttachToWorkingOrderOverride is the only writer.
   */
  public boolean isAttachToWorkingOrderAllowed() {
    final Boolean override = attachToWorkingOrderOverride;
    return override == null ? hasFeature(allowAttachToWorkingOrder) : override;
  }

  public static boolean onlyForHsbc() {
    return isHsbc();
  }

  /**
   * This is the plain negation of showContractDetailsTabs. isContractDetailsTabsDisabled negates
   * bit 94 alone, without the prompt terms.
   */
  public boolean hideContractDetailsTabs() {
    return !showContractDetailsTabs();
  }

  public static boolean allowSlideUpPerformanceDetails() {
    return slideUpPerformance.isOnOrDefault(true);
  }

  /**
   * The fallback is bit 72. isLiteUserAllowed uses the separate allowLiteUser flag with the same
   * bit, and hasLiteFlags reads bit 72 alone.
   */
  public boolean isLiteUser() {
    return liteUserFlag.isOnOrDefault(hasFeature(liteUser));
  }

  public static boolean getRatingSolicitationOverride() {
    final Boolean override = ratingSolicitationOverride;
    return override == null ? false : override;
  }

  public static boolean forHsbc() {
    return isHsbc();
  }

  public boolean isCalendarAllowed() {
    return hasFeature(allowCalendar);
  }

  /**
   * Bit 56 and AppFacade.isRunning are both required. allowsTradingSettings reads bit 56 alone.
   */
  public boolean isTradingSettingsAllowed() {
    return hasFeature(allowTradingSettings) && utils.AppFacade.isRunning();
  }

  public boolean isOptionExerciseEnabled() {
    return !isOptionExerciseDisabled();
  }

  /**
   * The flag, with bit 98 as the fallback, is asked first, and an account session is then also
   * required. isCryptoPlusEnabled is the same without the session check.
   */
  public boolean isCryptoPlusAllowed() {
    return cryptoPlus.isOnOrDefault(hasFeature(allowCryptoPlus)) && hasAccountSession();
  }

  /**
   * setFeatures replaces the whole feature set from the server text. Whichever branch ran,
   * including the error branch, it ends by marking the features loaded and notifying listeners.
   */
  public void setFeatures(final String ft) {
    // The message is cleared first, so text left by an earlier failed call does not outlive a good
    // one.
    lastErrorMessage = null;
    // Null or empty text means no features, and no error message is recorded.
    if (StringUtils.isEmpty(ft)) {
      featureBits = BigInteger.ZERO;
    } else {
      try {
        // The decimal form is read here. Example: "1025" = 1024 + 1 sets bits 10 and 0,
        // allowShowLastKnownQuote and hotBackup. A negative value such as "-1" reads in two's
        // complement as every bit set, so every hasFeature then answers true.
        featureBits = BigInteger.valueOf(Long.parseLong(ft));
      } catch (NumberFormatException e) {
        // Any text Long.parseLong rejects lands here, including "$" followed by digits. The
        // leading "$" is stripped before decoding, so "$123" goes to ByteEncoder, not to decimal
        // parsing.
        final int parseSubstrPos = ft.startsWith("$") ? 1 : 0;
        final String ft2 = ft.substring(parseSubstrPos);
        if (StringUtils.isNotEmpty(ft2)) {
          byte[] buf = ByteEncoder.decode(ft2.getBytes());
          // BigInteger(byte[]) reads big-endian two's complement, so a first byte with its top bit
          // set would make the value negative. Prepending a zero byte keeps it positive. Example:
          // a decoded {0x80} alone would be -128, while the padded {0x00, 0x80} is 128, which sets
          // only bit 7. The last byte holds bits 0 to 7.
          if (buf.length > 0 && buf[0] < 0) {
            final byte[] longerBuf = new byte[buf.length + 1];
            System.arraycopy(buf, 0, longerBuf, 1, buf.length);
            buf = longerBuf;
          }
          featureBits = new BigInteger(buf);
        } else {
          // This branch is reached only when the whole text is "$". The error is logged and kept
          // in lastErrorMessage, and the set falls back to zero.
          CommonUtils2.logError("Unable to parse allowed features. Empty string. Setting to 0");
          lastErrorMessage = "Unable to parse allowed features: " + ft;
          featureBits = BigInteger.ZERO;
        }
      }
    }
    // The log line lists the resulting set through FeatureBit.toFeatureString on every path.
    CommonUtils2.logWithFlag("Features are set!" + FeatureBit.toFeatureString(featureBits), true);
    // The flag is set before notifying, so listeners called synchronously receive true.
    this.featuresLoaded = true;
    notifyListeners();
  }

  /**
   * api2 goes straight to LorvaViaClient.isAppActivatedLite2. needsLorvaViaActivation supplies
   * BaseModel.isBusy() for it, the same value isLorvaViaAllowed passes.
   */
  public static boolean needsLorvaViaActivationFor(final IPlatformAccessor pa, final boolean api2) {
    // lorvaViaSupported() is always true, so the result depends on the app not being lite-activated
    // and on persistent storage being enabled.
    return lorvaViaSupported() && !LorvaViaClient.isAppActivatedLite2(api2, pa) && ConfigStorage.instance.isPersistentEnabled();
  }

  public boolean isOpenPlusPendAllowed() {
    return hasFeature(allowOpenPlusPend);
  }

  public static boolean allowBiometricSimulation() {
    return biometricSimulation.isOnOrDefault(true);
  }

  public static boolean shouldIgnoreFxPortfolio() {
    return ignoreFxPortfolio.isOnOrDefault(true);
  }

  public static boolean allowPreferredAccount() {
    return preferredAccount.isOnOrDefault(true);
  }

  public static boolean isHsbcClient() {
    return isHsbc();
  }

  public boolean isCqeAllowed() {
    return hasFeature(allowCqe);
  }

  public Boolean isHotReconnectAllowed() {
    return hotReconnect.isOnOrDefault(true);
  }

  public static boolean disabledFeature() {
    return false;
  }

  /**
   * This fixes api2 to BaseModel.isBusy(), the argument isLorvaViaAllowed also passes to
   * isAppActivatedLite2.
   */
  public static boolean needsLorvaViaActivation(final IPlatformAccessor pa) {
    return needsLorvaViaActivationFor(pa, BaseModel.isBusy());
  }

  public static boolean allowIbAlgo() {
    return ibAlgo.isOnOrDefault(true);
  }

  public boolean isFxPrecisionAllowed() {
    return hasFeature(allowFxPrecision);
  }

  public static boolean allowInAppTradePush() {
    return inAppTradePush.isOnOrDefault(true);
  }

  /**
   * The fallback is bit 75.
   */
  public boolean alwaysWarnSensitiveActions() {
    return alwaysWarnSensitive.isOnOrDefault(hasFeature(alwaysWarn));
  }

  public boolean isExternalHoldersAllowed() {
    return externalHolderSupport.isOnOrDefault(true);
  }

  public boolean isOptionWizardExploreAllowed() {
    return optionWizardExplore.isOnOrDefault(true);
  }

  /**
   * The broadcast reaches each registered listener. Active listeners are called later through
   * AppFacade.runLater and inactive ones right away on the calling thread, so in a mixed list the
   * inactive ones hear first.
   */
  public void notifyListeners() {
    if (ConfigStorage.instance.isExtendedLog()) {
      CommonUtils2.logWithFlag("AllowedFeatures broadcasting update to its " + listeners.size() + " listeners.", true);
    }
    // The loop walks the snapshot the CopyOnWriteArrayList held when iteration began.
    for (Object listener : listeners) {
      final ChangeListener cl = (ChangeListener) listener;
      if (cl.isActive()) {
        // The deferred call goes through notifyListener, which checks membership again, so a
        // listener removed before the task runs is skipped. It reads featuresLoaded when the task
        // runs, not when the task was posted.
        utils.AppFacade.runLater(() -> notifyListener(cl));
      } else {
        // The inactive listener is called at once with the current featuresLoaded value, bypassing
        // notifyListener's membership check.
        cl.onChanged(this, featuresLoaded);
      }
    }
  }

  /**
   * This is the same answer as isLiveOrHsbc.
   */
  public static boolean applicationStatusAllowed() {
    return isLiveOrHsbc();
  }

  public static boolean allowMarginInfo() {
    return marginInfo.isOnOrDefault(true);
  }

  public static boolean allowQd4FutSpreads() {
    return qd4FutSpreads.isOnOrDefault(true);
  }

  /**
   * The method does nothing for a callback that is no longer registered, which is what makes the
   * runLater tasks from notifyListeners drop removed listeners.
   */
  public final void notifyListener(final ChangeListener callback) {
    if (listeners.contains(callback)) {
      callback.onChanged(this, featuresLoaded);
    }
  }

  public boolean isListClarificationOriginsAllowed() {
    return hasFeature(allowListClarificationOrigins);
  }

  public static boolean allowOneCancelsAll() {
    return oneCancelsAll.isOnOrDefault(true);
  }

  /**
   * The fallback needs an account session and isHsbc being false. isOptionsWizardAllowed delegates
   * here.
   */
  public boolean isOptionWizardAllowed() {
    return optionWizard.isOnOrDefault(hasAccountSession() && !isHsbc());
  }

  public static boolean lorvaViaFeaturesAllowed() {
    // lorvaViaSupported() always returns true, so this reduces to "not a CN build and not Impact".
    return lorvaViaSupported() && !isCnBuild() && !isImpact();
  }

  /**
   * All three conditions must hold: trading intents available, not a CN build, and AppFacade not
   * yet started. Once utils.AppFacade.isStarted is true the result is false.
   */
  public static boolean tradingIntentsAvailable() {
    return app.nav.AppFacade.getTradingIntents().isAvailable()
        && !isCnBuild()
        && !utils.AppFacade.isStarted();
  }

  public boolean isSimplifiedOrderEntryAllowed() {
    return simplifiedOrderEntry.isOnOrDefault(true);
  }

  /**
   * The three conditions are checked in order and stop at the first false, so hasAccountSession is
   * reached only once ConfigHolder is enabled and Control reports the session ready.
   */
  public static boolean sessionReadyWithAccount() {
    return ConfigHolder.getInstance().isEnabled()
        && Control.getInstance().isSessionReady()
        && hasAccountSession();
  }

  /**
   * Bit 94 is required first. Then either the prompt has not been dismissed or FeaturesHelper
   * reports prompts enabled. Example: bit 94 set, prompt dismissed and prompts disabled gives
   * false.
   */
  public boolean showContractDetailsTabs() {
    return isContractDetailsTabsEnabled()
        && (!atws.shared.persistent.ConfigStorage.instance.isPromptDismissed() || FeaturesHelper.getInstance().isPromptEnabled());
  }

  public boolean isSocialMediaSharingAllowed() {
    return socialMediaSharing.isOnOrDefault(true);
  }

  public static boolean isHsbcUser() {
    return isHsbc();
  }

  public boolean isUnicodeContractSearchAllowed() {
    return unicodeContracts.isOnOrDefault(hasFeature(allowUnicodeContractSearch));
  }

  public static boolean allowOneCancelsAllMarketData() {
    return ocaMarketData.isOnOrDefault(true);
  }

  /**
   * allowsCcpScanners computes the same answer: the flag with bit 65 as the fallback.
   */
  public boolean isCcpScannersAllowed() {
    return ccpScanners.isOnOrDefault(hasFeature(allowCcpScanners));
  }

  public static boolean allowReadonlyPartition() {
    return readonlyPartition.isOnOrDefault(true);
  }

  /**
   * This stores TRUE, and nothing in this class clears it, so afterwards
   * isSearchByCompanyNameAllowed is true for every instance whatever bit 44 holds.
   */
  public static void enableSearchByCompanyName() {
    searchByCompanyNameOverride = Boolean.TRUE;
  }

  /**
   * The fallback is bit 92, and the flag consulted is solvaLixAtws.
   */
  public boolean isFinancialLensAllowed() {
    return solvaLixAtws.isOnOrDefault(hasFeature(allowFinancialLens));
  }

  /**
   * Three conditions are required: Control has a previous account (getPreviousAccount, not the
   * selected account), BaseClient is logged in, and the session is not restricted.
   */
  public static boolean hasAccountSession() {
    return Control.getInstance().getPreviousAccount() != null
        && BaseClient.getInstance().isLoggedIn()
        && !BaseClient.getInstance().isRestrictedSession();
  }

  /**
   * The fallback is true except where isHsbc holds. showInteractiveAdvisors uses this as its
   * middle condition.
   */
  public static boolean allowInteractiveAdvisors() {
    return interactiveAdvisors.isOnOrDefault(!isHsbc());
  }

  /**
   * The fallback needs bit 87 and isHsbc being false.
   */
  public boolean isIaPartitionAvailable() {
    return iaPartition.isOnOrDefault(hasFeature(hasIaPartition) && !isHsbc());
  }

  public boolean isEnhancedCashPreviewAllowed() {
    return enhancedCashPreview.isOnOrDefault(true);
  }

  /**
   * AppType.globalTrader decides this; globalTraderTradingEnabled compares AppType.currentApp
   * directly instead.
   */
  public static boolean isGlobalTrader() {
    return AppType.globalTrader();
  }

  public boolean isImpactGlobalAllowed() {
    return impactGlobal.isOnOrDefault(hasFeature(allowImpactGlobal));
  }

  public static boolean allowImpactCarbonOffsets() {
    return impactCarbonOffsets.isOnOrDefault(true);
  }

  public boolean isExitStrategyToolAllowed() {
    return exitStrategyTool.isOnOrDefault(true);
  }

  public static boolean allowPerformanceDetails() {
    return performanceDetails.isOnOrDefault(true);
  }

  public static boolean allowGStatMaintenance() {
    return gstatMaintenance.isOnOrDefault(true);
  }

  /**
   * isCryptoEnabled computes the same answer: the flag with bit 88 as the fallback.
   */
  public boolean isCryptoAllowed() {
    return cryptoAllowed.isOnOrDefault(hasFeature(allowCrypto));
  }

  public boolean allowTradingPermissions() {
    return tradingPermissions.isOnOrDefault(true);
  }

  public static boolean hsbcEnabled() {
    return isHsbc();
  }

  public boolean isApplicant() {
    return hasFeature(applicant);
  }

  public boolean isPostTradeExperienceAllowed() {
    return postTradeExperience.isOnOrDefault(true);
  }

  public boolean isSolvaLixExploreAllowed() {
    return solvaLixExplore.isOnOrDefault(true);
  }

  /**
   * The flag, with bit 66 as the fallback, is asked first. Outside isHsbc nothing more is needed;
   * where isHsbc holds, AppFacade.isRestricted must also be true. isConversionEnabled is the first
   * part alone.
   */
  public boolean isFxConversionAllowed() {
    return allowFxConversionFlag.isOnOrDefault(hasFeature(allowFxConversion)) && (!isHsbc() || utils.AppFacade.isRestricted());
  }

  /**
   * Every bit getter goes through here. testBit is false for a clear bit and for any position
   * beyond a non-negative value's length, so before setFeatures, or after reset, every answer is
   * false.
   */
  public boolean hasFeature(FeatureBit feature) {
    return featureBits.testBit(feature.getBit());
  }

  public boolean isOrdAnymdAllowed() {
    return hasFeature(ordAnymd);
  }

  /**
   * lorvaViaFeaturesAllowed excludes the app type this reports.
   */
  public static boolean isImpact() {
    return AppType.impact();
  }

  /**
   * Both the GLOBAL_TRADER app type and FeaturesHelper's trading switch are required.
   */
  public static boolean globalTraderTradingEnabled() {
    return AppType.currentApp() == AppType.GLOBAL_TRADER
        && FeaturesHelper.getInstance().isTradingEnabled();
  }

  /**
   * Four conditions must hold: the userApplicationStatus flag (fallback isApplicant, bit 25), bit
   * 99 clear, live or isHsbc, and, outside isHsbc, a last upgrade state other than NEW_USER. With
   * codeName on the left, a null stored state just fails equals. Example: a live applicant with
   * bit 99 clear whose stored state is NEW_USER gets false.
   */
  public boolean shouldCheckApplicationStatus() {
    return userApplicationStatus.isOnOrDefault(isApplicant())
        && !isOpenPlusPendAllowed()
        && applicationStatusAllowed()
        && (isHsbc() || !BaseTwsPlatform.UpgradeState.NEW_USER.codeName().equals(ConfigStorage.instance.getLastUpgradeState()));
  }

  /**
   * Removing a listener that is not registered does nothing. A runLater task already posted for a
   * removed listener is dropped by notifyListener's membership check.
   */
  public void removeListener(final ChangeListener callback) {
    listeners.remove(callback);
  }

  /**
   * The flag is asked first, with true as the fallback, and restricted trading intents then
   * exclude the feature.
   */
  public static boolean allowTradingViewChart() {
    return tradingViewChart.isOnOrDefault(true) && !app.nav.AppFacade.getTradingIntents().isRestricted();
  }

  public boolean isFullPortfolioAllowed() {
    return fullPortfolio.isOnOrDefault(true);
  }

  public static boolean hsbcOnly() {
    return isHsbc();
  }

  public static boolean allowNews3Webapp() {
    return news3Webapp.isOnOrDefault(true);
  }

  /**
   * This tests bit 73; isWebNewsEnabled returns the same bit.
   */
  public boolean isWebNewsShown() {
    return hasFeature(showWebNews);
  }

  public boolean isOptionsChainSettingsAllowed() {
    return optionsChainSettings.isOnOrDefault(true);
  }

  public boolean isFopChainComboAllowed() {
    return hasFeature(allowFopChainCombo);
  }

  /**
   * This tests bit 94; isContractDetailsTabsActive returns the same bit, and
   * showContractDetailsTabs builds on it.
   */
  public boolean isContractDetailsTabsEnabled() {
    return hasFeature(contractDetailsTabs);
  }

  public boolean isFuturesDisambiguationAllowed() {
    return hasFeature(allowFuturesDisambiguation);
  }

  public boolean isOptionExerciseDisabled() {
    return disableOptionExerciseFlag.isOnOrDefault(hasFeature(disableOptionExercise));
  }

  public static void setAttachToWorkingOrderOverride(final boolean override) {
    attachToWorkingOrderOverride = override;
  }

  /**
   * This tests bit 27 on this instance; the static isRoAllowed reads the same bit from the auth
   * store.
   */
  public boolean isReadOnlyAllowed() {
    return hasFeature(allowRo);
  }

  public boolean isPositionBaseCurrencyShown() {
    return showPositionBaseCurrency.isOnOrDefault(true);
  }

  public boolean isStockScannersAllowed() {
    return stockScanners.isOnOrDefault(true);
  }

  public boolean isTradeLaunchpadAllowed() {
    return tradeLaunchpad.isOnOrDefault(hasFeature(allowTradeLaunchpad));
  }

  /**
   * A new BigInteger with the bit set replaces featureBits, and setting a bit that is already set
   * gives an equal value. As with unsetFeature, listeners are not notified and featuresLoaded is
   * unchanged.
   */
  public void setFeature(final FeatureBit feature) {
    featureBits = featureBits.setBit(feature.getBit());
    CommonUtils2.logWithFlag("Feature " + feature.getName() + " is set!" + FeatureBit.toFeatureString(featureBits), true);
  }

  public static boolean allowImpactSettingMigration() {
    return impactSettingMigration.isOnOrDefault(true);
  }

  /** The settings derived from the features: this store; refresh re-applies them. */
  public AllowedFeatures getSettings() {
    return this;
  }

  /** The features apply again (after a login): the listeners are told. */
  public void refresh() {
    notifyListeners();
  }

  /** Why the last feature text could not be read, null when it could. */
  public String getLastErrorMessage() {
    return lastErrorMessage;
  }

  /**
   * The method is static, so it reads bit 54 from the store returned by
   * Control.getInstance().getAuthStore() rather than from any instance. isBondTradingAllowed and
   * isBondTradingEnabled read an instance's own bit 54.
   */
  public static boolean allowBond() {
    return Control.getInstance().getAuthStore().hasFeature(allowBondTrading);
  }

  public boolean allowCompanySearch() {
    return hasFeature(allowSearchByCompanyName);
  }

  public boolean allowExitStrategy() {
    return exitStrategyTool.isOnOrDefault(hasFeature(ALLOW_EXIT_STRATEGY));
  }

  /**
   * This tests bit 77, the same bit allowsPostOrderStatusScreen returns.
   */
  public boolean allowPostOrderStatus() {
    return hasFeature(allowPostTrade);
  }

  public boolean allowTypeAhead() {
    return typeAheadSearch.isOnOrDefault(hasFeature(allowTypeAhead));
  }

  public boolean allowsAdvancedSections() {
    return hasFeature(featureAllowsAdvancedSections);
  }

  /**
   * The fallback is false here. isBaseCurrencyValuesShown does the same, while
   * isPositionBaseCurrencyShown asks the same flag with true.
   */
  public boolean allowsBaseCurrencyPositionValue() {
    return showPositionBaseCurrency.isOnOrDefault(false);
  }

  public boolean allowsCcpScanners() {
    return ccpScanners.isOnOrDefault(hasFeature(allowCcpScanners));
  }

  public boolean allowsCcpWatchlists() {
    return hasFeature(allowCcpWatchlist);
  }

  public boolean allowsConfigure() {
    return hasFeature(featureAllowsConfigure);
  }

  public boolean allowsDayFilter() {
    return hasFeature(featureAllowsDayFilter);
  }

  public boolean allowsDeliveryIntent() {
    return hasFeature(featureAllowsDeliveryIntent);
  }

  public boolean allowsExtraTradeField() {
    return hasFeature(featureAllowsExtraTradeField);
  }

  public boolean allowsFutures() {
    return hasFeature(featureAllowsFutures);
  }

  /**
   * This tests bit 21, the same bit isFxPreciseOrdersAllowed returns.
   */
  public boolean allowsFxPreciseOrders() {
    return hasFeature(allowFxPreciseOrders);
  }

  /**
   * This tests bit 11, the same bit isFxPrecisionAllowed returns.
   */
  public boolean allowsFxPrecision() {
    return hasFeature(allowFxPrecision);
  }

  public boolean allowsNotifications() {
    return hasFeature(featureAllowsNotifications);
  }

  public boolean allowsPartitions() {
    return hasFeature(featureAllowsPartitions);
  }

  public boolean allowsPostOrderStatusScreen() {
    return hasFeature(allowPostTrade);
  }

  public boolean allowsTag186() {
    return hasFeature(featureAllowsTag186);
  }

  public boolean allowsTag224() {
    return hasFeature(featureAllowsTag224);
  }

  public boolean allowsTag228() {
    return hasFeature(featureAllowsTag228);
  }

  public boolean allowsTradingSettings() {
    return hasFeature(allowTradingSettings);
  }

  public boolean allowsWatchlistManagement() {
    return hasFeature(featureAllowsWatchlistManagement);
  }

  public boolean disablesAutoReconnect() {
    return hasFeature(featureDisablesAutoReconnect);
  }

  public boolean dismissAllowed() {
    return hasFeature(featureDismissAllowed);
  }

  public boolean exchangeCodesAllowed() {
    return hasFeature(featureExchangeCodesAllowed);
  }

  public boolean exploreEnabled() {
    return hasFeature(featureExploreEnabled);
  }

  /**
   * The auth store's bits are read here, not this instance's, the same as every other static bit
   * getter below.
   */
  public static boolean forceOrderParams() {
    return Control.getInstance().getAuthStore().hasFeature(featureForceOrderParams);
  }

  public boolean getPortfolioSettings() {
    return hasFeature(featureGetPortfolioSettings);
  }

  public boolean hasExtendedPermissions() {
    return hasFeature(featureHasExtendedPermissions);
  }

  /**
   * This tests bit 72 alone, the bit isLiteUser and isLiteUserAllowed use as their fallback.
   */
  public boolean hasLiteFlags() {
    return hasFeature(liteUser);
  }

  public boolean hasOptionsPermission() {
    return hasFeature(featureHasOptionsPermission);
  }

  public boolean hasUtilsFlag() {
    return hasFeature(featureHasUtilsFlag);
  }

  public boolean hasWatchlistLibrary() {
    return hasFeature(featureHasWatchlistLibrary);
  }

  public boolean iaAdAllowed() {
    return hasFeature(featureIaAdAllowed);
  }

  /**
   * This tests bit 13, the same bit isDailyPnlAllowed returns, without the ConfigHolder
   * alternative that isAccountDailyPnlAllowed adds.
   */
  public boolean isAccountDataEnabled() {
    return hasFeature(allowAccountDailyPnl);
  }

  public boolean isAccountGate() {
    return hasFeature(featureAccountGate);
  }

  public boolean isAccountLocked() {
    return hasFeature(featureAccountLocked);
  }

  /**
   * The fallback is false here, while allowAccountMenu asks the same flag with true.
   */
  public static boolean isAccountMenuAllowed() {
    return accountMenu.isOnOrDefault(false);
  }

  public static boolean isAccountWebEligible() {
    return Control.getInstance().getAuthStore().hasFeature(featureAccountWebEligible);
  }

  public boolean isActive() {
    return hasFeature(featureActive);
  }

  public boolean isObserverEnabled() {
    return hasFeature(featureObserverEnabled);
  }

  public boolean isObserverRequested() {
    return hasFeature(featureObserverRequested);
  }

  public boolean hasObservers() {
    return hasFeature(featureHasObservers);
  }

  public boolean isBlocked() {
    return hasFeature(featureBlocked);
  }

  public boolean isSuspended() {
    return hasFeature(featureSuspended);
  }

  public boolean isPreviewEnabled() {
    return hasFeature(featurePreviewEnabled);
  }

  public boolean useInAppOptions() {
    return hasFeature(featureInAppOptions);
  }

  public boolean isAllocationEnabled() {
    return hasFeature(featureAllocationEnabled);
  }

  /** The CQE services (app.http2.CqeManager) may be asked. */
  public boolean isAllowed() {
    return isCqeAllowed();
  }

  public static boolean isAlwaysAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureAlwaysAllowed);
  }

  public static boolean isAlwaysDisabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureAlwaysDisabled);
  }

  public boolean isApplicantEnabled() {
    return hasFeature(applicant);
  }

  public boolean isApplicationIncomplete() {
    return hasFeature(featureApplicationIncomplete);
  }

  public boolean isAuthenticated() {
    return hasFeature(featureAuthenticated);
  }

  public boolean isAuthorized() {
    return hasFeature(featureAuthorized);
  }

  public boolean isAvailable() {
    return hasFeature(featureAvailable);
  }

  public boolean isBaseCurrencyValuesShown() {
    return showPositionBaseCurrency.isOnOrDefault(false);
  }

  /**
   * The fallback is false here, while allowBiometricSimulation asks the same flag with true.
   */
  public static boolean isBiometricSimulationAllowed() {
    return biometricSimulation.isOnOrDefault(false);
  }

  public boolean isBondTradingEnabled() {
    return hasFeature(allowBondTrading);
  }

  public boolean isCalendarEnabled() {
    return hasFeature(allowCalendar);
  }

  public static boolean isCesEligible() {
    return Control.getInstance().getAuthStore().hasFeature(featureCesEligible);
  }

  public boolean isChainSettingsAllowed() {
    return hasFeature(featureChainSettingsAllowed);
  }

  public boolean isChartExchangeTimeZoneAllowed() {
    return hasFeature(featureChartExchangeTimeZoneAllowed);
  }

  public boolean isChartOverlaysAllowed() {
    return hasFeature(featureChartOverlaysAllowed);
  }

  /**
   * This tests bit 8, the same bit isStudyConfigAllowed and isStudiesAllowed return.
   */
  public boolean isChartStudiesAllowed() {
    return hasFeature(allowStudyConfig);
  }

  /**
   * This delegates to allowChartTimeZone, as isChartTimeZoneSelectionAllowed does.
   */
  public static boolean isChartTimeZoneAllowed() {
    return allowChartTimeZone();
  }

  public static boolean isChartTimeZoneSelectionAllowed() {
    return allowChartTimeZone();
  }

  /**
   * The fallback is true here, while isChartTraderAllowed passes false for the same flag.
   */
  public boolean isChartTraderEnabled() {
    return chartTrader.isOnOrDefault(true);
  }

  public boolean isCloseAllEnabled() {
    return hasFeature(allowCloseAll);
  }

  public boolean isComboEnabled() {
    return hasFeature(allowComboPositions);
  }

  public boolean isCommissionCostsEnabled() {
    return hasFeature(featureCommissionCostsEnabled);
  }

  public static boolean isCompleteApplicationAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureCompleteApplicationAllowed);
  }

  public boolean isConsolidationSupported() {
    return hasFeature(featureConsolidationSupported);
  }

  public boolean isContractDetailsTabsActive() {
    return hasFeature(contractDetailsTabs);
  }

  public boolean isContractDetailsTabsDisabled() {
    return !hasFeature(contractDetailsTabs);
  }

  /**
   * The fallback is false here, while allowContractPaging asks the same flag with true.
   */
  public static boolean isContractPagingAllowed() {
    return contractPaging.isOnOrDefault(false);
  }

  public boolean isConversionEnabled() {
    return allowFxConversionFlag.isOnOrDefault(hasFeature(allowFxConversion));
  }

  public boolean isCqeEnabled() {
    return hasFeature(allowCqe);
  }

  /**
   * This reads bit 81 from the auth store; isCqeAllowed and isCqeEnabled read it on an instance.
   */
  public static boolean isCqeEnabledForMessages() {
    return Control.getInstance().getAuthStore().hasFeature(allowCqe);
  }

  public boolean isCryptoEnabled() {
    return cryptoAllowed.isOnOrDefault(hasFeature(allowCrypto));
  }

  public boolean isCryptoPlusEnabled() {
    return cryptoPlus.isOnOrDefault(hasFeature(allowCryptoPlus));
  }

  public boolean isDailyPnlAllowed() {
    return hasFeature(allowAccountDailyPnl);
  }

  /** The partitions show the daily P&L (the account allows it) instead of the unrealized one. */
  public boolean isDailyPnl() {
    return isDailyPnlAllowed();
  }

  /** Without the daily P&L the unrealized P&L is shown as the alternative. */
  public boolean isAltPnl() {
    return !isDailyPnlAllowed();
  }

  public boolean isDemoMode() {
    return hasFeature(featureDemoMode);
  }

  public boolean isDisabled() {
    return hasFeature(featureDisabled);
  }

  /**
   * The discoverTool flag is asked with false as the fallback.
   */
  public boolean isDiscoverEnabled() {
    return discoverTool.isOnOrDefault(false);
  }

  public static boolean isDividendHistoryAllowed() {
    return allowDividendHistory();
  }

  public boolean isEmptyRowNeeded() {
    return hasFeature(featureEmptyRowNeeded);
  }

  public boolean isEnabled() {
    return hasFeature(featureEnabled);
  }

  public boolean isEntitled() {
    return hasFeature(featureEntitled);
  }

  public boolean isEuReportEnabled() {
    return hasFeature(allowEuCostReport);
  }

  /**
   * The fallback is bit 95.
   */
  public boolean isEventTradingEnabled() {
    return eventTradingContracts.isOnOrDefault(hasFeature(allowEventContracts));
  }

  public boolean isExchangeShown() {
    return hasFeature(allowShowExchanges);
  }

  /**
   * This is the same computation as allowExitStrategy and isExitStrategyEnabled.
   */
  public boolean isExitStrategyAllowed() {
    return exitStrategyTool.isOnOrDefault(hasFeature(ALLOW_EXIT_STRATEGY));
  }

  public boolean isExitStrategyEnabled() {
    return exitStrategyTool.isOnOrDefault(hasFeature(ALLOW_EXIT_STRATEGY));
  }

  public boolean isExpressLoginLocked() {
    return hasFeature(featureExpressLoginLocked);
  }

  public boolean isExtendedLayout() {
    return hasFeature(featureExtendedLayout);
  }

  public static boolean isExtendedMarketDataEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureExtendedMarketDataEnabled);
  }

  public boolean isFaEnabled() {
    return hasFeature(allowFa);
  }

  public boolean isFeatureEnabled() {
    return hasFeature(featureFeatureEnabled);
  }

  public static boolean isFeedbackAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureFeedbackAllowed);
  }

  public boolean isFeedbackHidden() {
    return hasFeature(featureFeedbackHidden);
  }

  public boolean isFirstTradeAllowed() {
    return hasFeature(featureFirstTradeAllowed);
  }

  public boolean isFullNamesEnabled() {
    return hasFeature(featureFullNamesEnabled);
  }

  public boolean isFullyAuthenticated() {
    return hasFeature(featureFullyAuthenticated);
  }

  public boolean isFundingEnabled() {
    return hasFeature(featureFundingEnabled);
  }

  /**
   * The result is true for every app type except where isHsbc holds; there, bit 66 alone decides,
   * with no flag and no restricted check.
   */
  public boolean isFxSupported() {
    return !isHsbc() || hasFeature(allowFxConversion);
  }

  public boolean isGfisAdEnabled() {
    return showGfisAttributionFlag.isOnOrDefault(hasFeature(showGfisAttribution));
  }

  public static boolean isGlobalTraderSettingEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureGlobalTraderSettingEnabled);
  }

  /**
   * This tests bit 2, the same bit isHaltedAllowed returns.
   */
  public boolean isHaltedIgnored() {
    return hasFeature(allowHalted);
  }

  public static boolean isHelpLinkEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureHelpLinkEnabled);
  }

  public boolean isHidden() {
    return hasFeature(featureHidden);
  }

  /**
   * This reads bit 171 from the auth store and does not consult AppType, unlike isHsbc and its
   * aliases.
   */
  public static boolean isHsbcApp() {
    return Control.getInstance().getAuthStore().hasFeature(featureHsbcApp);
  }

  public static boolean isHsbcSettingsGate() {
    return Control.getInstance().getAuthStore().hasFeature(featureHsbcSettingsGate);
  }

  public static boolean isIaAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureIaAllowed);
  }

  public boolean isIbotEnabled() {
    return hasFeature(allowIbbot);
  }

  public static boolean isImpactCarbonOffsetsAllowed() {
    return allowImpactCarbonOffsets();
  }

  public boolean isImpactDashboardEnabled() {
    return hasFeature(showImpactDashboard);
  }

  public static boolean isImpactSettingMigrationAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureImpactSettingMigrationAllowed);
  }

  /**
   * The fallback is false here, while allowInAppTradePush asks the same flag with true.
   */
  public static boolean isInAppTradePushAllowed() {
    return inAppTradePush.isOnOrDefault(false);
  }

  public boolean isInteractiveAdvisorsAllowed() {
    return hasFeature(featureInteractiveAdvisorsAllowed);
  }

  public boolean isJaltaVioAllowed() {
    return hasFeature(featureJaltaVioAllowed);
  }

  /**
   * The fallback is false here, while isKeyProfileSectionAllowed asks the same flag with true.
   */
  public boolean isKeyProfileWebSectionAllowed() {
    return keyProfileSection.isOnOrDefault(false);
  }

  public boolean isLearnMoreAvailable() {
    return hasFeature(featureLearnMoreAvailable);
  }

  public boolean isLegacyLayout() {
    return hasFeature(featureLegacyLayout);
  }

  public static boolean isLightThemeForced() {
    return Control.getInstance().getAuthStore().hasFeature(featureLightThemeForced);
  }

  public static boolean isLimitedConfiguration() {
    return Control.getInstance().getAuthStore().hasFeature(featureLimitedConfiguration);
  }

  public boolean isLiquidationAllowed() {
    return hasFeature(featureLiquidationAllowed);
  }

  public boolean isLiquidationInfoAllowed() {
    return hasFeature(featureLiquidationInfoAllowed);
  }

  public boolean isListOriginSupported() {
    return hasFeature(featureListOriginSupported);
  }

  /**
   * The allowLiteUser flag is used with bit 72 as the fallback, while isLiteUser uses liteUserFlag
   * with the same bit.
   */
  public boolean isLiteUserAllowed() {
    return allowLiteUser.isOnOrDefault(hasFeature(liteUser));
  }

  public boolean isLoggedIn() {
    return hasFeature(featureLoggedIn);
  }

  public boolean isLoginAllowed() {
    return hasFeature(featureLoginAllowed);
  }

  public static boolean isLogoEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureLogoEnabled);
  }

  public boolean isMarginEnabled() {
    return hasFeature(featureMarginEnabled);
  }

  public boolean isMobile() {
    return hasFeature(featureMobile);
  }

  /**
   * The fallback is false here, while allowMonolithWebapp passes true.
   */
  public static boolean isMonolithWebappAllowed() {
    return monolithWebapp.isOnOrDefault(false);
  }

  public boolean isMultiAccount() {
    return hasFeature(featureMultiAccount);
  }

  /**
   * The fallback is false here, while isExternalHoldersAllowed passes true.
   */
  public boolean isMultipleExternalHolderAllowed() {
    return externalHolderSupport.isOnOrDefault(false);
  }

  public static boolean isNativeFeatureEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureNativeFeatureEnabled);
  }

  public static boolean isNewMenuEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureNewMenuEnabled);
  }

  /**
   * The fallback is false here, while allowNews3Webapp passes true.
   */
  public static boolean isNews3WebappAllowed() {
    return news3Webapp.isOnOrDefault(false);
  }

  public boolean isNonAsciiInputAllowed() {
    return hasFeature(featureNonAsciiInputAllowed);
  }

  /**
   * The fallback is false here, while allowOneCancelsAllMarketData passes true.
   */
  public static boolean isOcaMarketDataAllowed() {
    return ocaMarketData.isOnOrDefault(false);
  }

  public boolean isOnDemandAccountListEnabled() {
    return hasFeature(allowOnDemandAccountList);
  }

  public boolean isOpenPlusPendEnabled() {
    return hasFeature(allowOpenPlusPend);
  }

  public boolean isOptionActionAllowed() {
    return hasFeature(featureOptionActionAllowed);
  }

  /**
   * This is the same computation as isOptionRollAllowed and isRollAllowed.
   */
  public boolean isOptionRollSupported() {
    return optionRoll.isOnOrDefault(hasFeature(allowOptionRoll));
  }

  /**
   * The fallback is false here, while allowOptionsPromoWebapp passes true.
   */
  public static boolean isOptionsPromoAllowed() {
    return optionsPromoWebapp.isOnOrDefault(false);
  }

  public boolean isOptionsWizardAllowed() {
    return isOptionWizardAllowed();
  }

  public boolean isOrderPresetsEnabled() {
    return hasFeature(allowOrderPresets);
  }

  public boolean isOverrideEnabled() {
    return hasFeature(featureOverrideEnabled);
  }

  public boolean isPartitionPortfolioEnabled() {
    return hasFeature(allowPartitionPortfolio);
  }

  public boolean isPartitionReadOnly() {
    return hasFeature(featurePartitionReadOnly);
  }

  public boolean isPartitioned() {
    return hasFeature(featurePartitioned);
  }

  public static boolean isPerformanceDetailsEnabled() {
    return performanceDetails.isOnOrDefault(true);
  }

  public boolean isPermissionEnabled() {
    return hasFeature(allowPermissionInfo);
  }

  /**
   * This is the negation of bit 22, the bit isContractPnlAllowed returns.
   */
  public boolean isPnlHidden() {
    return !hasFeature(allowContractPnl);
  }

  public boolean isPortfolioAllowed() {
    return hasFeature(featurePortfolioAllowed);
  }

  public static boolean isPortfolioGate() {
    return Control.getInstance().getAuthStore().hasFeature(featurePortfolioGate);
  }

  /**
   * This tests bit 64 alone, the fallback isPositionContextAllowed passes to its flag.
   */
  public boolean isPositionOverrideEnabled() {
    return hasFeature(allowPositionContext);
  }

  public boolean isPositionPercentEnabled() {
    return hasFeature(featurePositionPercentEnabled);
  }

  /**
   * The fallback is false here, while allowPreferredAccount passes true.
   */
  public static boolean isPreferredAccountEnabled() {
    return preferredAccount.isOnOrDefault(false);
  }

  public boolean isPresetsSupported() {
    return hasFeature(allowOrderPresets);
  }

  public boolean isPrimary() {
    return hasFeature(featurePrimary);
  }

  public boolean isProIconAllowed() {
    return hasFeature(featureProIconAllowed);
  }

  /**
   * The fallback is false here, while allowQd4FutSpreads passes true.
   */
  public static boolean isQd4FutSpreadsAllowed() {
    return qd4FutSpreads.isOnOrDefault(false);
  }

  public boolean isReadOnly() {
    return hasFeature(readOnlyAccess);
  }

  public boolean isReadOnlyMode() {
    return hasFeature(featureReadOnlyMode);
  }

  public boolean isReadOnlyUser() {
    return hasFeature(readOnlyAccess);
  }

  public boolean isReady() {
    return hasFeature(featureReady);
  }

  public static boolean isRegionalBuild() {
    return Control.getInstance().getAuthStore().hasFeature(featureRegionalBuild);
  }

  public boolean isResearchEnabled() {
    return hasFeature(allowResearch);
  }

  public boolean isRestricted() {
    return hasFeature(featureRestricted);
  }

  public static boolean isRestrictedAccountGate() {
    return Control.getInstance().getAuthStore().hasFeature(featureRestrictedAccountGate);
  }

  public boolean isRestrictedMode() {
    return hasFeature(featureRestrictedMode);
  }

  public static boolean isRoAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(allowRo);
  }

  /**
   * This is the same computation as isOptionRollAllowed.
   */
  public boolean isRollAllowed() {
    return optionRoll.isOnOrDefault(hasFeature(allowOptionRoll));
  }

  public static boolean isSaveUsernameDefault() {
    return Control.getInstance().getAuthStore().hasFeature(featureSaveUsernameDefault);
  }

  public static boolean isSaveUsernameRestricted() {
    return Control.getInstance().getAuthStore().hasFeature(featureSaveUsernameRestricted);
  }

  public boolean isScannerAllowed() {
    return hasFeature(featureScannerAllowed);
  }

  public boolean isScannerEditAllowed() {
    return hasFeature(featureScannerEditAllowed);
  }

  public boolean isScannerSaveAllowed() {
    return hasFeature(featureScannerSaveAllowed);
  }

  public boolean isSecondFactorRequired() {
    return hasFeature(featureSecondFactorRequired);
  }

  public boolean isSecureModeAllowed() {
    return hasFeature(featureSecureModeAllowed);
  }

  public boolean isSessionSaved() {
    return hasFeature(featureSessionSaved);
  }

  public static boolean isSettingsGateRestricted() {
    return Control.getInstance().getAuthStore().hasFeature(featureSettingsGateRestricted);
  }

  /**
   * The fallback is false here, while isSimplifiedOrderEntryAllowed passes true.
   */
  public boolean isSimplified() {
    return simplifiedOrderEntry.isOnOrDefault(false);
  }

  public boolean isSnapshotEnabled() {
    return hasFeature(featureSnapshotEnabled);
  }

  public boolean isSolvaLixWebappAllowed() {
    return hasFeature(featureSolvaLixWebappAllowed);
  }

  public static boolean isStandardTradingAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureStandardTradingAllowed);
  }

  public boolean isStockFeatureAllowed() {
    return hasFeature(featureStockFeatureAllowed);
  }

  public boolean isStudiesAllowed() {
    return hasFeature(allowStudyConfig);
  }

  public boolean isSuffixEnabled() {
    return hasFeature(featureSuffixEnabled);
  }

  public boolean isSupported() {
    return hasFeature(featureSupported);
  }

  public static boolean isSwapSupported() {
    return Control.getInstance().getAuthStore().hasFeature(featureSwapSupported);
  }

  public boolean isSymbolCacheEnabled() {
    return hasFeature(featureSymbolCacheEnabled);
  }

  public boolean isTag186Allowed() {
    return hasFeature(featureTag186Allowed);
  }

  public boolean isTag224Allowed() {
    return hasFeature(featureTag224Allowed);
  }

  public boolean isTag451Allowed() {
    return hasFeature(featureTag451Allowed);
  }

  public boolean isTaxLotAllowed() {
    return hasFeature(featureTaxLotAllowed);
  }

  /**
   * The static form reads bit 76 from the auth store as the fallback and skips the
   * AppFacade.isReady check that isTaxOptimizerAllowed adds.
   */
  public static boolean isTaxOptimizerWebappAllowed() {
    return taxOptimizerWebapp.isOnOrDefault(Control.getInstance().getAuthStore().hasFeature(showTaxoptWeb));
  }

  public static boolean isThemeSelectionHidden() {
    return Control.getInstance().getAuthStore().hasFeature(featureThemeSelectionHidden);
  }

  public static boolean isTradeExperienceAllowed() {
    return Control.getInstance().getAuthStore().hasFeature(featureTradeExperienceAllowed);
  }

  public boolean isTradingAllowed() {
    return hasFeature(featureTradingAllowed);
  }

  public static boolean isTradingEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureTradingEnabled);
  }

  /**
   * The fallback is false here, while allowTradingPermissions passes true.
   */
  public boolean isTradingPermissionsAllowed() {
    return tradingPermissions.isOnOrDefault(false);
  }

  public static boolean isTradingViewChartEnabled() {
    return Control.getInstance().getAuthStore().hasFeature(featureTradingViewChartEnabled);
  }

  public boolean isTwoFactorEnabled() {
    return hasFeature(featureTwoFactorEnabled);
  }

  public boolean isWatchlistAllowed() {
    return hasFeature(featureWatchlistAllowed);
  }

  public boolean isWatchlistSaveAllowed() {
    return hasFeature(featureWatchlistSaveAllowed);
  }

  public boolean isWebAppsAllowed() {
    return hasFeature(featureWebAppsAllowed);
  }

  public boolean isWebAppsEnabled() {
    return hasFeature(featureWebAppsEnabled);
  }

  public boolean isWebNewsEnabled() {
    return hasFeature(showWebNews);
  }

  public static boolean lightThemeOnly() {
    return Control.getInstance().getAuthStore().hasFeature(featureLightThemeOnly);
  }

  public boolean optionsPermitted() {
    return hasFeature(featureOptionsPermitted);
  }

  public boolean optionsSupported() {
    return hasFeature(featureOptionsSupported);
  }

  public boolean restrictsContractTypes() {
    return hasFeature(featureRestrictsContractTypes);
  }

  public boolean showDisplayName() {
    return hasFeature(featureShowDisplayName);
  }

  /**
   * This tests bit 10, allowShowLastKnownQuote.
   */
  public boolean showMidPoint() {
    return hasFeature(allowShowLastKnownQuote);
  }

  public boolean showOptionsUpsell() {
    return hasFeature(featureShowOptionsUpsell);
  }

  public boolean showOrderDescription() {
    return hasFeature(featureShowOrderDescription);
  }

  /**
   * This tests bit 41 alone, like isExchangeShown, with no showExchangesOverride applied.
   */
  public boolean showRoutingExchange() {
    return hasFeature(allowShowExchanges);
  }

  /**
   * This is the negation of bit 30; isComboPositionsAllowed and isComboEnabled return the bit
   * itself.
   */
  public boolean skipComboPositions() {
    return !hasFeature(allowComboPositions);
  }

  public boolean strategyGroupingAllowed() {
    return hasFeature(featureStrategyGroupingAllowed);
  }

  public static boolean supportsAttachedOrders() {
    return Control.getInstance().getAuthStore().hasFeature(featureSupportsAttachedOrders);
  }

  /**
   * This is the negation of bit 2, so it is true exactly when isHaltedAllowed is false.
   */
  public boolean suppressHalted() {
    return !hasFeature(allowHalted);
  }

  public boolean useCpapi() {
    return hasFeature(featureUseCpapi);
  }

  public boolean useDetailedFutures() {
    return hasFeature(featureUseDetailedFutures);
  }

  /**
   * The result is tri-state: null before setFeatures, then bit 250. That position is above 63, so
   * only the encoded feature text or a negative decimal can set it.
   */
  public Boolean useNewColumnIds() {
    return isFeaturesLoaded() ? Boolean.valueOf(hasFeature(featureUseNewColumnIds)) : null;
  }

  /**
   * This returns isServerSortingAllowed unchanged, including its null before the features are
   * loaded.
   */
  public Boolean useNewSorting() {
    return isServerSortingAllowed();
  }
  public boolean telemetry() {
    return hasFeature(featureTelemetry);
  }

  public boolean isSplitLayoutAllowed() {
    return hasFeature(featureSplitLayout);
  }

  public boolean isWebAppSwapEnabled() {
    return hasFeature(featureWebAppSwap);
  }

  public boolean isContactRestricted() {
    return hasFeature(featureContactRestricted);
  }

  public boolean isTransactionManagerEnabled() {
    return hasFeature(featureTransactionManager);
  }

  public boolean isCommissionEnabled() {
    return hasFeature(featureCommission);
  }

  /**
   * This tests bit 257 only, not bit 109, which carries the same name.
   */
  public boolean isPrivacyModeSupported() {
    return hasFeature(featurePrivacyMode);
  }

  public boolean isImpactAccount() {
    return hasFeature(featureImpactAccount);
  }

  public boolean isPaperTrading() {
    return hasFeature(featurePaperTrading);
  }

  public boolean allowsPaperTradingReset() {
    return hasFeature(featurePaperTradingReset);
  }

  public boolean useAllocationSeparator() {
    return hasFeature(featureAllocationSeparator);
  }

  public boolean isDaysToExpirationEnabled() {
    return hasFeature(featureDaysToExpiration);
  }

  public boolean isContractDetails4Enabled() {
    return hasFeature(featureContractDetails4);
  }

  public boolean showTags() {
    return hasFeature(featureShowTags);
  }

  public boolean isRefreshEnabled() {
    return hasFeature(featureRefresh);
  }

  /** The session still waits for its account list (work on orders waits for it, see AccountTask). */
  public boolean isPending() {
    return !Control.getInstance().hasAllocatedAccounts();
  }

  /**
   * This tests bit 267, one of the highest positions declared, so only the encoded feature text
   * sets it selectively.
   */
  public boolean isPartitionAllocationSupported() {
    return hasFeature(featurePartitionAllocation);
  }
}
