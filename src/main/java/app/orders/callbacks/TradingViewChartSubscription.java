/*
 * Connects an embedded chart web app to the native chart, order and position data of one contract.
 * Messages from the web app enter through preProcessCustomSentData and are routed by action name
 * to handlers that send symbol data, request history through the bound ChartSubscription, save
 * chart settings, subscribe to orders or the position, and cancel or modify orders. Chart data
 * comes back through the listener built by createChartListener, whose onBitmapReady turns each
 * graph either into a full md_history snapshot or into a single md_update bar. The handlers and
 * that listener share state in fields: request IDs that are echoed back, the latest and pending
 * series keys, pendingSnapshot and lastStartTime. bindChartSubscription has to run before any web
 * app message arrives, because most handlers use chartSubscription without a null check.
 */
package app.orders.callbacks;

import app.studies.ChartData;
import charting.ChartSettings;
import charting.GraphData;
import app.studies.SeriesMode;
import app.studies.ValueRow;

import app.chart.FullScreenChartMarketData;

import app.nav.AppFacade;

import android.content.DialogInterface;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseFragmentHost;
import atws.activity.contractdetails.TradingPermissionUtils;
import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.activity.melneno.BaseWebAppSubscription;
import atws.activity.melneno.restapiwebapp.NamedRestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.ChartTimeZoneType;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.activity.orders.ManualCancelController;
import atws.shared.app.Analytics;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartOverlay;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartUiData;
import atws.shared.chart.ChartUtils;
import atws.shared.orders.OrderStatus;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.WebAppParams;

import control.Control;
import control.Record;
import control.PriceRule;
import control.TradeAction;

import history.ConvertStudiesRequest;
import history.TimeSeriesPan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import orders.OrderRecord;
import orders.RawOrdersListener;
import orders.OrderMessage2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.FeaturesHelper;
import utils.CommonUtils2;
import utils.NumberUtils;
import utils.QueuedLogger;
import utils.UrlBuilder;
import utils.JsonUtils;

import melneno.RestWebAppName;
import melneno.WebDrivenCommand;
import melneno.WebViewUrl;
import melneno.RestWebAppDescriptor;

import app.logging.StringUtils;
import app.logging.Logger;

import app.contracts.ComboContract;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;

import jaltavio.OrdersTableRow;
import jaltavio.LiveOrderRow;

import app.model.ItemList;
import app.model.ListModel;
import app.model.ColumnItem;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.xml.tags.AlertFieldIds;

import app.fix.AlertMessage;

import records.OrderDraft;
import control.RecordListener;

import resources.StringResources;

import atws.shared.app.BaseClient;

import chart.PriceSeries;

public class TradingViewChartSubscription extends BaseWebAppSubscription {
    /**
     * This is evaluated once, when the class loads. It is true only if ConfigStorage.instance
     * exists then and is not disabled.
     */
    public static boolean useNightlyUrl = !checkPersistentStorageDisabled();

    /**
     * Formats the time of the first bar of a graph. The result is sent to the web app as startTime
     * and is also compared with lastStartTime to tell a new series from an update of the one
     * already sent. SimpleDateFormat uses the default time zone of the JVM.
     */
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ENGLISH);

    /**
     * Static, so analytics gets at most one missing-side report per process, however many
     * instances or orders hit the case. The error log entry is still written each time.
     */
    public static boolean sideErrorReported = false;


    /**
     * Progress dialog that refreshOrders shows just before a cancel is sent. handleOrderCancelled
     * clears it only when the confirmation reports no failures.
     */
    public final StateBoundSubscription.ProgressDialogState ordersRefresher = new StateBoundSubscription.ProgressDialogState(true);
    /**
     * Shows the reason text for a failed cancel, whether it comes from the listener's onError or
     * from the failures field of the confirmation.
     */
    public final StateBoundSubscription.MessageDialogState messageHandler = new StateBoundSubscription.MessageDialogState();
    /**
     * Yes/no dialog for cancels started from the web app. It keeps the chosen order between
     * showConfirmation and the positive button.
     */
    public final CancelOrderAction cancelOrderAction = new CancelOrderAction();

    /**
     * Market data helper for the charted record. It is subscribed in onSubscribeImpl, given the
     * host on bind, cleared on unbind and unsubscribed on relogin.
     */
    public final FullScreenChartMarketData webAppChartHelper;

    /**
     * Remembers the order in a field because the dialog callbacks take no arguments. A negative
     * answer does nothing, so the order is simply left alone.
     */
    public class CancelOrderAction extends StateBoundSubscription.ButtonDialogState {
        public OrderRecord order;

        /**
         * The order is stored before show is called, so onPositive acts on this order even if an
         * earlier confirmation was left open.
         */
        public void showConfirmation(OrderRecord order) {
            this.order = order;
            show(StringResources.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER_2, order.description()));
        }

        @Override
        public void onNegative() {
        }

        /**
         * Passes the stored order on. cancelOrderConfirmed checks login and status again, because
         * either can change while the dialog is open.
         */
        @Override
        public void onPositive() {
            cancelOrderConfirmed(order);
        }
    }

    /**
     * URL logic for the web app. It picks the web app name from the feature flag, turns off SSO,
     * legacy mode and reload, and adds the current chart state to the URL as query parameters.
     */
    public class TradingViewUrlLogic extends NamedRestWebAppUrlLogic {
        public TradingViewUrlLogic(BaseWebAppSubscription host) {
            super(host, FeaturesHelper.getInstance().isTradingView2Enabled() ? RestWebAppName.TRADING_VIEW2 : RestWebAppName.TRADING_VIEW);
        }

        @Override
        public boolean isSsoRequired() {
            return false;
        }

        @Override
        public boolean isLegacyMode() {
            return false;
        }

        /**
         * Error code 300 does not reach the parent handler. Instead a fixed address, chosen by
         * useNightlyUrl, gets the descriptor override and init data and is resolved at once
         * through onUrlResolved. Every other code goes to the parent.
         */
        @Override
        public void handleError(int errorCode, String message) {
            if (errorCode == 300) {
                WebAppParams params = new WebAppParams();
                params.setUrl(useNightlyUrl ? "https://webapp.example/trading.view.mobile/nightly/android1/android.html#/" : "https://webapp.example/trading.view.mobile/beta/android1/android.html#/");
                RestWebAppDescriptor.applyOverride(webAppName, params);
                m_initData = applyInitData(params.clone());
                onUrlResolved();
            } else {
                super.handleError(errorCode, message);
            }
        }

        @Override
        public WebAppParams applyInitData(WebAppParams params) {
            // The parent fills in the params first. The nightly address then replaces whatever URL
            // it set, but only while useNightlyUrl is true.
            WebAppParams res = super.applyInitData(params);
            if (useNightlyUrl) {
                res.setUrl("https://webapp.example/trading.view.mobile/nightly/android1/android.html#/");
            }
            // Storage state is read again on each call instead of reusing the flag computed at
            // class load, so a ConfigStorage created later is taken into account.
            res.setStorageEnabled(!checkPersistentStorageDisabled());
            return res;
        }

        @Override
        public boolean isReloadable() {
            return false;
        }

        /**
         * Adds the last bar size, time period, chart type and outside-RTH flag from the current
         * series key. It also adds the conid, volume, tradable and live-order flags, the login
         * time and the decoupled-data flag. When the key is null, only the parent's URL is
         * returned, without any of these, not even the conid.
         */
        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws RestWebAppUrlLogic.URLComposeException {
            StringBuilder urlBuilder = super.composeUrl(paramsHolder);

            ChartData ts = getChartSubscription().currentTimeSeriesKey();
            if (ts == null) {
                getLogger().warning(".RestWebAppUrlLogic.composeURL null timeSeriesKey");
                return urlBuilder;
            }

            String barSize = ts.barSize();
            if (barSize != null) {
                UrlBuilder.appendParam(urlBuilder, "last_bar_size", barSize);
            }

            String timePeriod = ts.timePeriod();
            if (timePeriod != null) {
                UrlBuilder.appendParam(urlBuilder, "last_time_period", timePeriod);
            }

            SeriesMode chartType = ts.chartType();
            // Only the line, bar and candle modes have a URL name. A null or any other mode leaves
            // last_chart_type out of the URL.
            String chartTypeStr =
                    chartType == SeriesMode.LINE ? "line" :
                            chartType == SeriesMode.BAR ? "bar" :
                                    chartType == SeriesMode.CANDLE ? "candle" :
                                            null;
            if (chartTypeStr != null) {
                UrlBuilder.appendParam(urlBuilder, "last_chart_type", chartTypeStr);
            }

            Boolean outsideRth = ts.outsideRth();
            if (outsideRth != null) {
                UrlBuilder.appendParam(urlBuilder, "outside_rth", outsideRth.toString());
            }

            // The parameter is written only when in-app cancel is off, so the web app has to read
            // its absence as cancel being allowed.
            if (!AppFacade.isOrderCancelEnabled()) {
                UrlBuilder.appendParam(urlBuilder, "order_cancel", Boolean.FALSE.toString());
            }

            // Cast without a null check. The record of the bound chart subscription must be a
            // Record by the time the URL is composed.
            Record rec = (Record) getChartSubscription().record();

            UrlBuilder.appendParam(urlBuilder, "conid", rec.conidEx().toConidEx());

            String[] fieldIds = ts.fieldIds();
            // The text is "true" when the key has no field IDs. For example, a null or empty array
            // gives volume_disabled=true, and an array with one ID gives false.
            UrlBuilder.appendRawParam(urlBuilder, "volume_disabled", Boolean.toString(!(fieldIds != null && fieldIds.length > 0)));

            UrlBuilder.appendRawParam(urlBuilder, "tradable", Boolean.toString(isTradable(rec)));
            UrlBuilder.appendRawParam(urlBuilder, "show_live_orders", Boolean.toString(ChartDebug.isChartTraderEnabled(rec)));

            UrlBuilder.appendRawParam(urlBuilder, "last_login", Long.toString(BaseClient.getInstance().getLoginStartTime()));

            if (FeaturesHelper.getInstance().isDecoupledDataEnabled()) {
                UrlBuilder.appendFlag(urlBuilder, "use_decoupled_data", Boolean.TRUE);
            }

            getLogger().log(".RestWebAppUrlLogic.composeURL added to url: barSize=" + barSize +
                    "; timePeriod=" + timePeriod +
                    "; chartTypeStr=" + chartTypeStr +
                    "; outsideRth=" + outsideRth);
            return urlBuilder;
        }

        /**
         * All five checks must pass: the security type supports trading, the chart trader is on,
         * trading permission is enabled, the trading-allowed flag is true, and the data is live.
         * Delayed data alone makes the contract untradable.
         */
        public final boolean isTradable(Record rec) {
            SecurityType stype = SecurityType.fromKey(rec.secType());
            boolean live = !rec.isDelayed();
            if (stype.supportsTrading(rec)
                    && ChartDebug.isChartTraderEnabled(rec)
                    && TradingPermissionUtils.isEnabled(rec)
                    && StringUtils.isTrue(rec.tradingAllowedFlag())
                    && live) {
                return true;
            }
            return false;
        }

        @Override
        public String getTimeZoneValue() {
            // When no user storage exists, a null ID is passed to getById, and the time zone type
            // it returns supplies the URL value.
            PersistentSettings ps = UserPersistentStorage.getPersistentStorage();
            ChartTimeZoneType tz = ChartTimeZoneType.getById(ps != null ? ps.getTimeZoneId() : null);
            return tz.getWebAppUrlParamValueName();
        }

        @Override
        public String getTimeZoneParamName() {
            return "time_zone";
        }

        @Override
        public boolean isStorageDisabled() {
            // Read live each time, the same way applyInitData does, so the URL and the init data
            // agree.
            return checkPersistentStorageDisabled();
        }

        @Override
        public boolean usesDefaultSso() {
            return false;
        }
    }

    /**
     * Stays -1 until the web app sends a non-zero requestID in subscribe_orders. buildOrdersJson2
     * echoes it back, so the web app can see -1 if it never sent one.
     */
    public int ordersRequestId = -1;

    /**
     * One Runnable is kept in a field because each evaluation of a method reference makes a new
     * object. addListener and removeListener must get this same instance for the remove to match.
     */
    public final Runnable ordersModelCallback = this::onOrdersModelCallback;

    /**
     * Set only by bindChartSubscription. Most handlers dereference it directly, so it must be
     * bound before web app messages arrive.
     */
    public ChartSubscription chartSubscription;

    /**
     * Becomes true once the web app subscribes to orders and stays true. It gates pushes from the
     * model callback and on fragment rebind.
     */
    public boolean ordersRequested = false;

    // ids of orders that were already done when the web app subscribed; they are not sent
    public final List<Long> doneSnapshotOrders = new ArrayList<Long>();

    /**
     * Set by processSubscribePositionAction. Together with a non-null positionListener, it lets
     * bind and relogin attach or detach the position listener.
     */
    public volatile boolean positionSubscribed = false;
    /**
     * Echoed in every subscribe_position message. It stays -1 until the web app sends a non-zero
     * ID.
     */
    public int positionRequestId = -1;
    /**
     * Created lazily on the first position subscription and reused after that.
     */
    public OrderDraft positionListener;

    /**
     * Formatted first-bar time of the last graph that was handled. An equal value on the next
     * paint means only the last bar changed. beginResubscribe resets it to null.
     */
    public String lastStartTime;
    /**
     * Set just before history is requested. It is cleared when that history, or an error for it,
     * is sent, so later paints go out as updates.
     */
    public boolean pendingSnapshot;
    /**
     * Resolution from the last get_md_update. It is sent once, as itvl in static_data.
     */
    public String resolution;
    /**
     * Null means the next md_update must carry the symbol in static_data.
     * processGetMarketUpdateAction resets it on each request.
     */
    public String sentSymbol;
    /**
     * Null means the next md_update must carry the interval. It is reset together with sentSymbol.
     */
    public String sentInterval;

    /**
     * History request ID echoed in md_history, including error replies. It only changes when the
     * web app sends a non-zero value.
     */
    public int mdHistoryRequestId;
    /**
     * Zero until the web app sends get_md_update with a non-zero requestID. While it is zero,
     * processUpdateTick sends nothing.
     */
    public int marketUpdateRequestId;
    /**
     * Key of the last non-pan history request (direction 0). onSubscribeImpl requests it again,
     * and onBitmapReady also accepts data for it.
     */
    public ChartData pendingTimeSeriesKey;
    /**
     * Key of the most recent history request of any direction, including backward pans.
     */
    public ChartData timeSeriesKey;

    /**
     * True only while super.beginResubscribe runs. A loadWebApp call made during that time has its
     * URL marked for reload.
     */
    public boolean inResubscribe;

    public TradingViewChartSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
                                        WebAppParams webAppUrlParameters,
                                        ContractDetailsViewModel model) {
        super(subscriptionKey, webAppUrlParameters);

        // The helper is built from the model's record and the extended field set. It shares this
        // subscription's logger.
        webAppChartHelper = new FullScreenChartMarketData(model.getRecord(),
                FullScreenChartMarketData.buildExtendedFields(),
                getLogger());
    }

    /**
     * Storage counts as disabled when no ConfigStorage instance exists yet.
     */
    public static boolean checkPersistentStorageDisabled() {
        ConfigStorage ps = ConfigStorage.instance;
        return ps == null || ps.isDisabled();
    }

    /**
     * Identifies this subscription to the web-driven command layer as the chart command type.
     */
    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.TRADING_VIEW_CHART;
    }

    /**
     * The host is passed to the helper only when it implements RecordListener. If the web app had
     * already subscribed to orders, the model callback is added again and the current orders are
     * pushed. Then the position listener is attached again if one exists.
     */
    @Override
    public void onFragmentBind(BaseFragmentHost host) {
        super.onFragmentBind(host);
        if (host instanceof RecordListener) {
            webAppChartHelper.update((RecordListener) host);
        }


        if (ordersRequested) {
            OrdersTableRow ordersModel = chartSubscription.jaltaVioModel();
            if (ordersModel != null) {
                ordersModel.addListener(ordersModelCallback);
                sendOrdersJson("preBind: ");
            }
        }
        subscribePositionListener("preBind: ");
    }

    /**
     * After the parent subscribes, the helper is subscribed. If a non-pan key was requested
     * earlier, the chart subscription is initialized and asked for that key again, so the web app
     * gets its data back. The position listener is attached last.
     */
    @Override
    public void onSubscribeImpl() {
        super.onSubscribeImpl();
        webAppChartHelper.subscribe();
        if (pendingTimeSeriesKey != null) {
            chartSubscription.initialize();

            chartSubscription.requestChart(pendingTimeSeriesKey, false);
        }
        subscribePositionListener("onSubscribeImpl: ");
    }

    /**
     * The helper and the position listener are detached before the parent handles the relogin.
     * positionSubscribed stays true, so a later bind or subscribe attaches the listener again.
     */
    @Override
    public void onRelogin() {
        webAppChartHelper.unsubscribe();
        unsubscribePositionListener();
        super.onRelogin();
    }


    @Override
    public void onCustomEvent(String data, Integer evtype) {
        // The custom event data is logged as the loaded page URL before the parent handles the
        // event.
        getLogger().log(".onPageLoaded url=" + data);
        super.onCustomEvent(data, evtype);
    }

    /**
     * Null or empty text comes back unchanged, as does any text when there is no price rule.
     * Otherwise the parsed value is rendered with Double.toString, so a parsed value of 100
     * becomes "100.0".
     */
    @Override
    public String formatPrice(String src) {
        if (!StringUtils.isNotEmpty(src)) {
            return src;
        }
        PriceRule rule = chartSubscription.priceRule();
        if (rule != null) {
            return Double.toString(rule.parsePrice(src).value());
        } else {
            return src;
        }
    }

    @Override
    public String getSubscriptionName() {
        return "TradingViewChartWebAppSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new TradingViewUrlLogic(this);
    }

    /**
     * Checks run in order: a parsable ID, a logged-in session, an app that is not disabled, an
     * orders model, a known order, and a status that allows cancellation. Then the confirmation
     * dialog is shown, or the request is handed to modifyOrder when in-app cancel is off.
     */
    public final void cancelOrder(String orderIdStr) {
        Logger logger = getLogger();
        logger.log("cancelOrder requested for orderIdStr=" + orderIdStr);
        long orderId = parseOrderId("onModifyOrder", orderIdStr);
        if (orderId == -1) {
            return;
        }
        if (!Control.getInstance().isLoggedIn()) {
            logger.warning("cancelOrder: ignored - not logged in");
            return;
        }

        // When the app is disabled, a message dialog with null text is shown if an activity
        // exists, and nothing is cancelled.
        if (AppFacade.instance().isDisabled()) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null) {
                activity.getDialogs().showMessage(null);
            }
            return;
        }

        OrdersTableRow ordersModel = chartSubscription.jaltaVioModel();
        if (ordersModel == null) {
            logger.warning("cancelOrder ignored: null ordersModel");
            return;
        }

        // The order must be in the live orders model of the charted contract. An ID the web app
        // knows but the model no longer has is only logged.
        OrderRecord orderRecord = findOrderById(orderId, ordersModel);
        logger.log(" order=" + orderRecord);
        if (orderRecord == null) {
            logger.warning("cancelOrder: unknown order with orderId=" + orderIdStr);
            return;
        }

        logger.log("  accountStr=" + orderRecord.account());

        String orderStatus = orderRecord.status();

        logger.log("  orderStatus=" + orderStatus);
        if (!OrderStatus.cancellationAllowed(orderStatus)) {
            logger.warning("cancelOrder: cancellation not Allowed for orderStatus=" + orderStatus);
            return;
        }
        // With in-app cancel off, the activity receives the order with a null price through
        // modifyOrder, and its own order-entry flow takes over.
        if (AppFacade.isOrderCancelEnabled()) {
            cancelOrderAction.showConfirmation(orderRecord);
        } else  {
            getLogger().info("cancelOrder::should be handled in OE");
            modifyOrder(orderIdStr, null);
        }
    }

    /**
     * Runs after the user confirms. Login and status are checked again, then a
     * ManualCancelController is started on the order processor, with this subscription as its
     * host.
     */
    public final void cancelOrderConfirmed(OrderRecord orderRecord) {
        getLogger().log("onCancelOrderConfirmed for " + orderRecord);
        if (!Control.getInstance().isLoggedIn()) {
            getLogger().warning("onCancelOrderConfirmed: ignored - not logged in");
            return;
        }

        String orderStatus = orderRecord.status();
        getLogger().log("  orderStatus=" + orderStatus);
        if (!OrderStatus.cancellationAllowed(orderStatus)) {
            getLogger().warning("onCancelOrderConfirmed: cancelation not Allowed for orderStatus=" + orderStatus);
            return;
        }
        new ManualCancelController(new ManualCancelController.ManualCancelHost() {
            @Override
            public void onBeforeCancel() {
                // Shows the progress dialog before the cancel goes out. The dialog is cleared in
                // handleOrderCancelled on success.
                TradingViewChartSubscription.this.refreshOrders();
            }

            @Override
            public RawOrdersListener getOrderDetails() {
                return new RawOrdersListener() {
                    @Override
                    public void onError(String reason) {
                        // A failed cancel is logged with the order ID, and the reason is shown in
                        // the message dialog.
                        TradingViewChartSubscription.this.getLogger().warning("OrderCancel fail(oid=" + orderRecord.id() + "); reason=" + reason);
                        TradingViewChartSubscription.this.showError(reason);
                    }

                    @Override
                    public void onData(OrderMessage2 confirmation) {
                        handleOrderCancelled(confirmation);
                    }
                };
            }

            @Override
            public boolean canCancel() {
                return true;
            }

            @Override
            public FragmentActivity getActivity4() {
                return (FragmentActivity) TradingViewChartSubscription.this.getActivity();
            }

            @Override
            public Long getOrderId() {
                // The cast assumes order IDs are Long, as findOrderById does.
                return (Long) orderRecord.id();
            }

            @Override
            public DialogInterface.OnDismissListener getDismissListener() {
                return null;
            }

            @Override
            public Runnable getCancelAction() {
                return null;
            }
        }).start(getController().orderProcessor());
    }

    /**
     * A non-empty failures text is shown as an error. Otherwise the progress dialog is cleared. In
     * both cases the current orders are pushed to the web app again on the UI thread, so the chart
     * matches the model.
     */
    public final void handleOrderCancelled(OrderMessage2 confirmation) {
        getLogger().log("onOrderCancelled confirmation=" + confirmation);
        String orderID = confirmation.orderId();
        String failures = confirmation.failures();
        getLogger().log("onOrderCancelled: " + orderID + ", failureList=" + failures);

        if (StringUtils.isNotEmpty(failures)) {
            showError(failures);
        } else {
            clearOrdersRefresher();
        }
        runOnUi(this::sendOrderCancelledJson);
    }

    public final void sendOrderCancelledJson() {
        sendOrdersJson("processOrderCancelled: ");
    }

    public void clearOrdersRefresher() {
        clearState(ordersRefresher);
    }

    public void showError(String errorText) {
        messageHandler.show(errorText);
    }

    /**
     * Linear scan of the model rows. Each row is cast to LiveOrderRow and its order ID is unboxed
     * from Long. The first match is returned, or null when no row matches.
     */
    public static OrderRecord findOrderById(long orderId, OrdersTableRow ordersModel) {
        ItemList tableRows = ordersModel.getItems();
        for (int i = 0, count = tableRows.size(); i < count; i++) {
            OrderRecord res = ((LiveOrderRow) tableRows.getItemAt(i)).orderRecord();
            if (orderId == ((Long) res.id()).longValue()) {
                return res;
            }
        }
        return null;
    }

    public Control getController() {
        return Control.getInstance();
    }

    /**
     * Returns -1 for a null, empty or non-numeric string. Because -1 is the sentinel, the input
     * "-1" is rejected by callers the same way. The method name is used only in the log text.
     */
    public final long parseOrderId(String method, String orderIdStr) {
        long orderId;
        if (StringUtils.isNotEmpty(orderIdStr)) {
            try {
                orderId = Long.parseLong(orderIdStr);
            } catch (NumberFormatException e) {
                getLogger().warning(method + ": invalid orderIdStr=" + orderIdStr);
                return -1;
            }
        } else {
            getLogger().warning(method + ": null orderId");
            return -1;
        }
        return orderId;
    }

    /**
     * Actions are matched by exact string. Each local handler returns null. Any other action is
     * logged and passed to the parent.
     */
    @Override
    public String preProcessCustomSentData(JSONObject rawMessage, String action) throws JSONException {
        getLogger().log(".preProcessCustomSentData action=" + action + "; rawMessage=" + rawMessage);
        if (StringUtils.areEqual(action, "get_symbol_data")) {
            return processGetSymbolDataAction(rawMessage);
        } else if (StringUtils.areEqual(action, "get_md_history")) {
            return processGetMdHistoryAction(rawMessage);
        } else if (StringUtils.areEqual(action, "get_md_update")) {
            return processGetMarketUpdateAction(rawMessage);
        } else if (StringUtils.areEqual(action, "get_indicators")) {
            return processGetIndicatorsAction(rawMessage);
        } else if (StringUtils.areEqual(action, "save_chart_settings")) {
            return processSaveChartSettingsAction(rawMessage);
        } else if (StringUtils.areEqual(action, "subscribe_orders")) {
            return processSubscribeOrdersAction(rawMessage);
        } else if (StringUtils.areEqual(action, "cancel_order")) {
            return processCancelOrderAction(rawMessage);
        } else if (StringUtils.areEqual(action, "modify_order")) {
            return processModifyOrderAction(rawMessage);
        } else if (StringUtils.areEqual(action, "subscribe_position")) {
            return processSubscribePositionAction(rawMessage);
        }
        getLogger().debug(".preProcessCustomSentData unsupported action=" + action + "; rawMessage=" + rawMessage);
        return super.preProcessCustomSentData(rawMessage, action);
    }

    /**
     * Merges the keys of data into the JSON already stored under the storage key. Incoming values
     * overwrite, keys not sent are kept, and requestID is never stored. For example, stored
     * {"a":1} plus data {"b":2,"requestID":7} gives {"a":1,"b":2}. An empty key skips everything,
     * and the method always returns null.
     */
    @Override
    public String processSaveSettingsLocal(JSONObject rawMessage) throws JSONException {
        String storageKey = buildStorageKey();
        Logger logger = getLogger();
        logger.log("processSaveSettingsLocal storageKey=" + storageKey);
        if (StringUtils.isNotEmpty(storageKey)) {
            ConfigStorage ps = ConfigStorage.instance;
            String settings = ps.getString(storageKey, null);
            JSONObject settingsJson = StringUtils.isNotEmpty(settings) ? new JSONObject(settings) : new JSONObject();

            JSONObject dataJson = rawMessage.getJSONObject("data");
            logger.log("  dataJson=" + dataJson);
            Iterator<String> iter = dataJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (StringUtils.areEqual(key, "requestID")) {
                    continue;
                }
                settingsJson.put(key, dataJson.get(key));
            }

            logger.log("  updated settingsJson=" + settingsJson);
            settings = settingsJson.toString();

            ps.putString(storageKey, settings);
        }
        return null;
    }

    @Override
    public void processTradeContract(String data, JSONObject rawMessage) {
        // Only the close action "C" is changed. For it, a SIDE is added that goes against the
        // current position before the parent handles the trade.
        if (rawMessage.optString("action").equals("C")) {
            Subscription sub = chartSubscription;
            if (sub != null) {
                Record rec = (Record) sub.record();
                if (rec == null) {
                    getLogger().debug(".processTradeContract: Failed to resolve close position side, record is 'null'");
                    return;
                }
                String positionCount = rec.position();
                if (StringUtils.isEmpty(positionCount)) {
                    getLogger().debug(".processTradeContract: Failed to resolve close position side, position count is 'null'");
                    return;
                }
                // closing trades against the side of the current position
                double position = BaseUIUtil.parseDouble(positionCount);
                // Positive position sells, negative buys, zero uses the default action code. For
                // example, "5" gives 'S', "-3" gives 'B' and "0" gives the default.
                char side = position == 0.0 ? TradeAction.DEFAULT.code() : position > 0.0 ? 'S' : 'B';
                try {
                    rawMessage.put("SIDE", String.valueOf(side));
                } catch (Exception e) {
                    getLogger().debug(".processTradeContract: Failed to resolve close position side: " + e);
                    // On this failure, and on the null-record and empty-position returns above,
                    // the method returns before super is called, so the close trade is not passed
                    // on.
                    return;
                }
            }
        }
        super.processTradeContract(data, rawMessage);
    }

    /**
     * Writes the chart type, period or bar size, outside-RTH flag and time zone sent by the web
     * app into local storage. A JSON error is logged, and whatever was saved before it stays
     * saved.
     */
    public final String processSaveChartSettingsAction(JSONObject rawMessage) {
        Logger logger = getLogger();
        logger.log(".processSaveChartSettingsAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            try {
                String lastChartType = dataJson.optString("last_chart_type");
                String lastTimePeriod = dataJson.optString("last_time_period");

                String lastBarSize = dataJson.optString("last_bar_size");

                Boolean outsideRth = dataJson.has("outside_rth") ? dataJson.getBoolean("outside_rth") : null;

                String tzValue = dataJson.has("time_zone") ? dataJson.getString("time_zone") : null;

                logger.log("processSaveChartSettingsAction: lastChartType=" + lastChartType + "; lastBarSize=" + lastBarSize + "; lastTimePeriod=" + lastTimePeriod + "; outsideRth=" + outsideRth);
                // optString gives "" for a missing key, so fromName then gets an empty name. The
                // type is stored only when a mode is found.
                SeriesMode ct = SeriesMode.fromName(lastChartType.toUpperCase());
                if (ct != null) {
                    ConfigStorage.instance.setChartType(ct.getId());
                }

                // Period and bar size exclude each other in storage: saving one clears the other.
                // If both are sent, the bar size is handled second and wins, so period ends up
                // null.
                if (StringUtils.isNotEmpty(lastTimePeriod)) {
                    ConfigStorage.instance.setChartPeriod(lastTimePeriod);
                    ConfigStorage.instance.setChartBarSize(null);
                }

                if (StringUtils.isNotEmpty(lastBarSize)) {
                    ConfigStorage.instance.setChartBarSize(lastBarSize);
                    ConfigStorage.instance.setChartPeriod(null);
                }

                if (outsideRth != null) {
                    ConfigStorage.instance.setChartOrth(outsideRth);
                }

                // The time zone is saved only when user storage exists and the value matches a
                // known time zone type. Otherwise it is silently dropped.
                if (tzValue != null) {
                    PersistentSettings ps = UserPersistentStorage.getPersistentStorage();
                    if (ps != null) {
                        ChartTimeZoneType tz = ChartTimeZoneType.getByWebAppUrlParamValueName(tzValue);
                        if (tz != null) {
                            ps.setChartTimeZone(tz.getId());
                        }
                    }
                }
            } catch (JSONException e) {
                logger.error("processSaveChartSettingsAction error: " + e, e);
            }
        }
        return null;
    }

    /**
     * Stores the update request ID when it is non-zero, and the resolution. Both sent markers are
     * reset, so the next md_update carries the interval and symbol again in static_data.
     */
    public final String processGetMarketUpdateAction(JSONObject rawMessage) {
        getLogger().log(".processGetMarketUpdateAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            int requestID = dataJson.optInt("requestID");
            if (requestID != 0) {
                marketUpdateRequestId = requestID;
            }
            resolution = dataJson.optString("resolution");
            sentInterval = null;
            sentSymbol = null;
        }
        return null;
    }

    /**
     * Builds the symbol_data reply from the charted record and its contract details, and sends it
     * right away. The return value is always null.
     */
    public final String processGetSymbolDataAction(JSONObject rawMessage) {
        Logger logger = getLogger();
        logger.log(".processGetSymbolDataAction rawMessage=" + rawMessage);

        Record rec = (Record) chartSubscription.record();

        ContractDetails cd = rec.contractDetails();
        String underlying = cd.underlying();
        String companyName = cd.companyName();
        String listingExchange = cd.listingExchange();
        String description = cd.description();
        String industry = cd.industry();
        String category = cd.category();
        String secTypeIB = rec.secType();
        SecurityType stype = SecurityType.fromKey(secTypeIB);
        String secType = getSymbolTypeName(stype);

        String currency = rec.currency();
        String priceDisplayInstrument = rec.priceScale();
        String minMov = rec.minMove();
        String minMov2 = rec.minMove2();
        String directedExchange = rec.directedExchange();

        ComboContract conidEx = rec.conidEx();
        String exchange;
        // Exchange order of preference: the directed exchange, then the route exchange of the
        // contract, then the listing exchange.
        if (StringUtils.isNotEmpty(directedExchange)) {
            exchange = directedExchange;
        } else {
            String routeExchange = conidEx.exchange();
            exchange = StringUtils.isNotEmpty(routeExchange) ? routeExchange : listingExchange;
        }
        String symbolDescription = getSymbolDescription(rec, stype, cd);
        logger.log("underlying=" + underlying + "; description=" + description + "; companyName=" + companyName + "; listingExchange=" + listingExchange
                + "; industry=" + industry + "; category=" + category + "; secType=" + secTypeIB + "; currency=" + currency
                + "; priceScale=" + priceDisplayInstrument + "; minMov=" + minMov + "; minMov2=" + minMov2 + "; directedExchange=" + directedExchange
                + "; conidEx=" + conidEx + "; exchange=" + exchange + "; symbolDescription=" + symbolDescription
        );
        // An empty listing exchange falls back to the chosen exchange, so list_exch is filled
        // whenever exch is.
        if (StringUtils.isEmpty(listingExchange)) {
            listingExchange = exchange;
        }

        // A price scale in exponent form is rewritten without the exponent. For example, "1E+2"
        // becomes "100". If it does not parse, the original text is kept and a warning is logged.
        if (priceDisplayInstrument != null && priceDisplayInstrument.contains("E")) {
            try {
                BigDecimal bd = new BigDecimal(priceDisplayInstrument);
                String tmpValue = bd.toPlainString();
                logger.debug("priceScale with E '" + priceDisplayInstrument + "'. Fixed to '" + tmpValue + "'");
                priceDisplayInstrument = tmpValue;
            } catch (Exception e) {
                logger.warning("invalid priceScale = " + priceDisplayInstrument);
            }
        }

        try {
            JSONObject symbolData = new JSONObject();
            symbolData.put("sym", underlying);
            symbolData.put("sym_des", symbolDescription);
            symbolData.put("sym_type", secType);
            symbolData.put("exch", exchange);
            symbolData.put("list_exch", listingExchange);
            symbolData.put("currency", currency);

            if (StringUtils.isNotEmpty(industry)) {
                symbolData.put("industry", industry);
            }

            if (StringUtils.isNotEmpty(category)) {
                symbolData.put("sector", category);
            }

            symbolData.put("minmov", minMov);
            if (StringUtils.isNotEmpty(minMov2)) {
                symbolData.put("minmov2", minMov2);
                // fractional is set only when minmov2 is present and not "0".
                if (!StringUtils.areEqual(minMov2, "0"))
                    symbolData.put("fractional", "true");
            }

            if (StringUtils.isNotEmpty(priceDisplayInstrument)) {
                symbolData.put("pricescale", priceDisplayInstrument);
            }

            JSONArray allowedBarSize = new JSONArray();
            ChartSettings chartSettings = rec.chartSettings();
            // The bar sizes and time periods are copied in the order the chart settings return
            // them for this security type.
            List<String> allowedBarSizes = chartSettings.allowedBarSizes(secTypeIB);
            logger.log("allowedBarSizes=" + allowedBarSizes);
            for (String bar : allowedBarSizes) {
                allowedBarSize.put(bar);
            }
            symbolData.put("allowed_bar_size", allowedBarSize);

            JSONArray allowedTimePeriod = new JSONArray();
            List<String> allowedTimePeriods = chartSettings.allowedTimePeriods(secTypeIB);
            logger.log("allowedTimePeriods=" + allowedTimePeriods);
            for (String tp : allowedTimePeriods) {
                allowedTimePeriod.put(tp);
            }
            symbolData.put("allowed_time_period", allowedTimePeriod);

            // Sent as the text "true" or "false", not as a JSON boolean.
            symbolData.put("outside_rth", Boolean.toString(chartSettings.isOutsideRth()));

            JSONObject dataJson = new JSONObject();
            dataJson.put("symbol_data", symbolData);


            JSONObject json = new JSONObject();
            json.put("action", "symbol_data");
            json.put("data", dataJson);
            logger.log(" symbol_data json for webapp=" + json);
            boolean res = sendJsonToWebApp(json);
            logger.log("  directSendMessageToWebApp success=" + res);
        } catch (JSONException e) {
            logger.error("symbol_data error: " + e, e);
        }
        return null;
    }

    /**
     * Studies are looked up only when the default period of the security type is intraday.
     * Otherwise, or when none are configured, an empty indicators list is sent at once. With
     * studies, a convert request is sent, and the reply is forwarded later by
     * processConvertStudiesResponse.
     */
    public final String processGetIndicatorsAction(JSONObject rawMessage) {
        Logger logger = getLogger();
        logger.log(".processGetIndicatorsAction rawMessage=" + rawMessage);
        Record rec = (Record) chartSubscription.record();
        String type = rec.secType();
        ChartSettings chartSettings = rec.chartSettings();

        String period = chartSettings.defaultPeriod(type);

        boolean isIntraDay = chartSettings.isIntraDay(period);

        List studies = isIntraDay ? ChartSubscription.configuredStudies(type) : null;

        if (CommonUtils2.isEmpty(studies)) {
            logger.log("no studies configured");
            String json = "{\"data\":{\"indicators\":[]},\"action\":\"indicators\"}";
            boolean res = directSendMessageToWebApp(json);
            logger.log("  directSendMessageToWebApp success=" + res);
        } else {
            ConvertStudiesRequest convertRequest = ConvertStudiesRequest.create(studies);
            logger.log("requesting ConvertTradingViewStudies convertRequest=" + convertRequest);
            // The callback runs when the convert response arrives, after this method has returned
            // null.
            Control.getInstance().sendMessage(convertRequest, ruleMsg -> {
                processConvertStudiesResponse(logger, ruleMsg);
            });
        }
        return null;
    }


    public final String processModifyOrderAction(JSONObject rawMessage) {
        getLogger().log(".processModifyOrderAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            String orderId = dataJson.optString("orderId");
            if (StringUtils.isNotEmpty(orderId)) {
                String sprice = JsonUtils.optStringOrNull(dataJson, "price");
                if (sprice != null)
                    modifyOrder(orderId, NumberUtils.toDouble(sprice));
                else
                    modifyOrder(orderId, null);

            }
        }
        return null;
    }

    /**
     * Only a non-empty orderId reaches cancelOrder, which does all the other checks.
     */
    public final String processCancelOrderAction(JSONObject rawMessage) {
        getLogger().log(".processCancelOrderAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            String orderId = dataJson.optString("orderId");
            if (StringUtils.isNotEmpty(orderId)) {
                cancelOrder(orderId);
            }
        }
        return null;
    }

    /**
     * Starts from the defaults "1y", "1d", direction 0 and 100 bars. Fields present in data
     * override them, a new history request is built and the chart is requested. pendingSnapshot is
     * set first, so the next matching graph goes out as md_history.
     */
    public final String processGetMdHistoryAction(JSONObject rawMessage) {
        getLogger().log(".processGetMdHistoryAction rawMessage=" + rawMessage);
        String timePeriod = "1y";
        String barSize = "1d";
        int type = 0;
        int totalBars = 100;
        boolean outsideRth = false;
        int pricePerSize = 0;
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            int requestID = dataJson.optInt("requestID");
            if (requestID != 0) {
                mdHistoryRequestId = requestID;
            }

            String period = dataJson.optString("period");
            if (StringUtils.isNotEmpty(period)) {
                timePeriod = period;
            }

            // This local variable hides the resolution field, which is only set from
            // get_md_update.
            String resolution = dataJson.optString("bar");
            if (StringUtils.isNotEmpty(resolution)) {
                barSize = resolution;
            }

            // A direction of -1 later becomes a backward pan. first_request equal to 1 forces
            // direction 0, whatever direction was sent.
            type = dataJson.optInt("direction");
            if (dataJson.optInt("first_request") == 1) {
                type = 0;
            }

            int tmp = dataJson.optInt("totalBars");
            if (tmp != 0) {
                totalBars = tmp;
            }

            // multiplier is only applied when it is positive. buildTimeSeriesKey skips
            // setMultiplier for 0.
            pricePerSize = dataJson.optInt("multiplier");
            if (pricePerSize == 0) {
                pricePerSize = 0;
            }
            outsideRth = dataJson.optBoolean("outside_rth", false);
        }

        ChartData timeSeriesKey = buildTimeSeriesKey(timePeriod, barSize, type, totalBars, outsideRth, pricePerSize);
        // Only non-pan requests become the key that onSubscribeImpl requests again. A backward pan
        // changes timeSeriesKey alone.
        if (type == 0) {
            pendingTimeSeriesKey = timeSeriesKey;
        }
        this.timeSeriesKey = timeSeriesKey;

        getLogger().log(" request chart TimeSeriesKey=" + timeSeriesKey);
        pendingSnapshot = true;
        chartSubscription.requestChart(timeSeriesKey, false);
        return null;
    }

    @Override
    public boolean directSendMessageToWebApp(String data) {
        getLogger().log(".directSendMessageToWebApp data=" + data);
        return super.directSendMessageToWebApp(data);
    }

    /**
     * Maps the security types the web app knows to its type names. Every other type uses its own
     * typeName.
     */
    public final String getSymbolTypeName(SecurityType stype) {
        if (stype == SecurityType.STOCK) {
            return "stock";
        } else if (stype == SecurityType.OPTION) {
            return "option";
        } else if (stype == SecurityType.INDEX) {
            return "index";
        } else if (stype == SecurityType.FOREX) {
            return "forex";
        } else if (stype == SecurityType.FUTURE) {
            return "futures";
        } else if (stype == SecurityType.BAG) {
            return "spread";
        } else if (stype == SecurityType.CFD) {
            return "cfd";
        } else {
            return stype.typeName();
        }
    }

    /**
     * Forwards the extracted studies JSON unchanged. When the field is missing, nothing is sent,
     * and the web app gets no indicators reply to this request.
     */
    public final void processConvertStudiesResponse(Logger logger, AlertMessage message) {
        logger.log("ConvertTradingViewStudiesMessage.response: message=" + message);
        String json = AlertFieldIds.STUDIES.extract(message.body());
        logger.log(" json=" + json);
        if (json != null) {
            boolean res = directSendMessageToWebApp(json);
            logger.log("  directSendMessageToWebApp success=" + res);
        }
    }

    /**
     * Options, futures options, warrants, single-stock futures and CFDs use both contract
     * description lines, separated by a space. Futures use the underlying plus the first line.
     * Forex uses the first line. Every other type uses the underlying.
     */
    public final String getSymbolDescription(Record rec, SecurityType stype, ContractDetails cd) {
        String sym = null;
        if (stype == SecurityType.FUTURES_OPTION ||
                stype == SecurityType.OPTION ||
                stype == SecurityType.WARRANT ||
                stype == SecurityType.SSF ||
                stype == SecurityType.CFD) {
            sym = rec.contractDescription1() + " " + rec.contractDescription2();
        } else if (stype == SecurityType.FUTURE) {
            sym = cd.underlying() + " " + rec.contractDescription1();
        } else if (stype == SecurityType.FOREX) {
            sym = rec.contractDescription1();
        } else {
            sym = cd.underlying();
        }
        return sym;
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost fragmentHost) {
        // The helper is cleared before the parent unbinds, while the host is still attached.
        webAppChartHelper.clear();
        super.onFragmentUnbind(fragmentHost);
    }

    @Override
    public void beginResubscribe() {
        // lastStartTime is cleared so the first graph after the reload is not taken as an update
        // of the series sent before. The flag is reset after super returns, so only loads started
        // inside that call are marked for reload.
        inResubscribe = true;
        lastStartTime = null;
        super.beginResubscribe();
        inResubscribe = false;
    }

    @Override
    public boolean loadWebApp(WebViewUrl webAppRemoteUrl) {
        getLogger().log(".loadWebApp m_inResubscribe=" + inResubscribe + "; webAppRemoteUrl=" + webAppRemoteUrl);
        // During a resubscribe, the URL is marked as needing a reload before the parent loads it.
        if (inResubscribe) {
            webAppRemoteUrl.setReloadRequired(true);
        }
        return super.loadWebApp(webAppRemoteUrl);
    }

    @Override
    public boolean allowNavigation(int errorCode, String description) {
        // Every navigation error is logged as a warning. The decision is left to the parent.
        getLogger().warning(".errorHandle errorCode=" + errorCode + "; message=" + description);
        return super.allowNavigation(errorCode, description);
    }


    /**
     * Removes the same Runnable that bindChartSubscription and onFragmentBind added.
     */
    public void unsubscribeOrdersModel() {
        OrdersTableRow ordersModel = chartSubscription.jaltaVioModel();
        if (ordersModel != null) {
            ordersModel.removeListener(ordersModelCallback);
        }
    }

    /**
     * Records the request ID, then checks the chart-trader or change-period condition. If it
     * passes, the done orders are recorded before the first push, so orders already finished are
     * left out from now on.
     */
    public final String processSubscribeOrdersAction(JSONObject rawMessage) {
        Logger logger = getLogger();
        logger.log(".processSubscribeOrdersAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            int requestID = dataJson.optInt("requestID");
            if (requestID != 0) {
                ordersRequestId = requestID;
            }
        }
        Record rec = (Record) chartSubscription.record();
        if (ChartDebug.isChartTraderEnabled(rec) || ChartUtils.canChangePeriod(rec)) {
            ordersRequested = true;
            saveDoneSnapshotOrders();
            sendOrdersJson("processSubscribeOrdersAction: ");
        } else {
            logger.warning("processSubscribeOrdersAction: subscribe ignored - chartTrader not Supported for " + rec);
        }
        return null;
    }

    /**
     * Creates the listener on first use, marks the position as subscribed and attaches the
     * listener to the record. The method sends nothing itself: position data reaches the web app
     * only through the listener's callbacks.
     */
    public final String processSubscribePositionAction(JSONObject rawMessage) {
        getLogger().log(".processSubscribePositionAction rawMessage=" + rawMessage);
        JSONObject dataJson = rawMessage.optJSONObject("data");
        if (dataJson != null) {
            int requestID = dataJson.optInt("requestID");
            if (requestID != 0) {
                positionRequestId = requestID;
            }
        }

        Record rec = (Record) chartSubscription.record();
        boolean chartTraderEnabled = ChartDebug.isChartTraderEnabled(rec);
        // Positions are followed only for records that support them, and only with the chart
        // trader on or a changeable period.
        if (rec != null && rec.supportsPositions() && (chartTraderEnabled || ChartUtils.canChangePeriod(rec))) {
            if (positionListener == null) {
                createPositionListener();
            }

            if (!positionSubscribed) {
                positionSubscribed = true;
            }
            rec.addListener(positionListener);
        }
        return null;
    }

    /**
     * Adds the ID of every done order in the model that is not already listed. Nothing in this
     * class removes IDs, so the list only grows over the life of the subscription.
     */
    public final void saveDoneSnapshotOrders() {
        ListModel ordersModel = chartSubscription.jaltaVioModel();
        Logger logger = getLogger();
        if (ordersModel == null) {
            logger.warning("saveDoneSnapshotOrders ignored: null ordersModel");
            return;
        }

        ItemList data = ordersModel.getItems();

        int numRows = data.size();
        logger.log("saveDoneSnapshotOrders: ordersModel.size=" + numRows);

        for (int i = 0; i < numRows; i++) {
            ColumnItem tmp = data.getItemAt(i);
            logger.log(" tableRow[" + i + "]=" + tmp);
            LiveOrderRow tableRow = (LiveOrderRow) tmp;
            OrderRecord orderRecord = tableRow.orderRecord();
            logger.log("  orderRecord=" + orderRecord);
            if (orderRecord != null) {
                Long id = (Long) orderRecord.id();
                String orderStatus = orderRecord.status();
                logger.log("   id=" + id + "; orderStatus=" + orderStatus);
                if (OrderStatus.orderDone(orderStatus) && !doneSnapshotOrders.contains(id)) {
                    doneSnapshotOrders.add(id);
                    logger.log(" added to doneSnapshotOrders: " + orderRecord.description());
                }
            }
        }
        logger.log(" doneSnapshotOrders.size=" + doneSnapshotOrders.size() + ": " + doneSnapshotOrders);
    }

    /**
     * Runs on every change of the orders model. Orders are pushed only after the web app has
     * subscribed. The model is read without a null check.
     */
    public final void onOrdersModelCallback() {
        int numRows = chartSubscription.jaltaVioModel().getItems().size();
        getLogger().log("onOrdersModelCallback ordersRequestedByWebApp=" + ordersRequested + "; ordersModel.size=" + numRows);
        if (ordersRequested) {
            sendOrdersJson("ordersCallback: ");
        }
    }

    /**
     * m is only a log prefix. A null result from buildOrdersJson2 means nothing is sent.
     */
    public final void sendOrdersJson(String m) {
        JSONObject json = buildOrdersJson2();
        getLogger().log(m + " sendOrdersJson: " + json);
        if (json != null) {
            boolean success = directSendMessageToWebApp(json.toString());
            getLogger().log(" directSendMessageToWebApp success=" + success);
        }
    }

    public final void sendPositionSnapshot() {
        sendPositionJson("positionRecordListener: ");
    }

    /**
     * The record argument is ignored. sendPositionSnapshot reads the bound record again on the UI
     * thread.
     */
    public final void onPositionRecordUpdated(Record rec) {
        runOnUi(this::sendPositionSnapshot);
    }

    /**
     * Compares leg by leg, in order. The same legs in a different order count as different
     * contracts.
     */
    public final boolean sameContractLegs(ComboContract c1, ComboContract c2) {
        List<ComboContract.ComboLeg> l1 = c1.legs();
        List<ComboContract.ComboLeg> l2 = c2.legs();
        if (l1.size() != l2.size()) {
            return false;
        }

        for (int i = 0; i < l1.size(); i++) {
            if (!l1.get(i).equals(l2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the subscribe_orders message for the web app from the live orders of the charted contract.
     *
     * @return JSONObject for webapp or null for an error
     */
    public final JSONObject buildOrdersJson2() {
        boolean tradingViewNew = FeaturesHelper.getInstance().isTradingView2Enabled();
        Logger logger = getLogger();
        if (chartSubscription == null) {
            logger.warning(".buildOrdersJson() is ignored. ChartSubscription is null.");
            return null;
        }
        ListModel ordersModel = chartSubscription.jaltaVioModel();
        if (ordersModel == null) {
            logger.warning(".buildOrdersJson() is ignored. ContractJaltaVioTableModel is null.");
            return null;
        }
        ItemList tableRows = ordersModel.getItems();

        int numRows = tableRows.size();

        // The new web app gets prices as raw text, so it needs no price rule. For the old one a
        // missing rule is only logged, and prices fall back to Double.parseDouble.
        PriceRule priceRule = tradingViewNew ? null : chartSubscription.priceRule();
        if (!tradingViewNew && priceRule == null) {
            logger.debug(".buildOrdersJson(): PriceRule is null. It could happen if ChartSubscription.subscribeToChart() -> subscribeTimeSeries() ~~> TimeSeriesDataProcessor.onTimeSeriesDataReceived(...) is not called yet.");
        }

        Record rec = (Record) chartSubscription.record();
        if (rec == null) {
            logger.warning(".buildOrdersJson record is null");
            return null;
        }

        try {
            logger.log(".buildOrdersJson: ordersModel.size=" + numRows);

            JSONArray orders = new JSONArray();

            for (int i = 0; i < numRows; i++) {
                ColumnItem tmp = tableRows.getItemAt(i);
                logger.log(" tableRow[" + i + "]=" + tmp);
                LiveOrderRow tableRow = (LiveOrderRow) tmp;
                OrderRecord orderRecord = tableRow.orderRecord();
                if (orderRecord != null) {
                    logger.log("  orderRecord=" + orderRecord);

                    ComboContract oc = orderRecord.conidEx();
                    boolean r1 = rec.conidEx().isCombo();
                    boolean r2 = oc != null && oc.isCombo();
                    // An order is kept only if its contract matches the charted one: both combos
                    // with equal legs, or both single contracts with the same conid. For example,
                    // a chart of conid 100 skips an order on conid 200, and skips a combo order.
                    if (oc == null || r1 != r2 || (r1 && !sameContractLegs(rec.conidEx(), oc)) || (!r1 && rec.conidEx().conid() != oc.conid())) {
                        String orderContractDesc = orderRecord.description();
                        logger.log("  ignore Attached order for another symbol " + orderContractDesc);
                        continue;
                    }

                    Long id = (Long) orderRecord.id();
                    // Orders that were already done when the web app subscribed are never sent,
                    // whatever their status is now.
                    if (doneSnapshotOrders.contains(id)) {
                        String orderContractDesc = orderRecord.description();
                        logger.log("  ignore snapshot time DONE order " + orderContractDesc);
                        continue;
                    }

                    String orderStatus = orderRecord.status();
                    // Cancelled and filled orders are skipped by exact status ID. Other finished
                    // statuses still go out unless they were in the done snapshot.
                    if (StringUtils.areEqual(OrderStatus.CANCELLED.getId(), orderStatus)) {
                        String orderContractDesc = orderRecord.description();
                        logger.log("  ignore cancelled order " + orderContractDesc);
                        continue;
                    }
                    if (StringUtils.areEqual(OrderStatus.FILLED.getId(), orderStatus)) {
                        String orderContractDesc = orderRecord.description();
                        logger.log("  ignore filled order " + orderContractDesc);
                        continue;
                    }

                    if (StringUtils.isEmpty(orderRecord.dominantPrice())) {
                        String orderContractDesc1 = orderRecord.description();
                        logger.log("  ignore order without dominant price " + orderContractDesc1);
                        continue;

                    }

                    String orderContractDesc = orderRecord.description();
                    Character side = orderRecord.side();
                    // An order without a side is logged as an error every time, reported to
                    // analytics once per process, and left out of the message.
                    if (side == null) {
                        logger.reportError("Error: orderRecord without side: " + orderRecord, true);
                        if (!sideErrorReported) {
                            reportMissingSide(orderRecord);
                            sideErrorReported = true;
                        }
                        continue;
                    }
                    Number qty = orderRecord.quantity();
                    JSONObject order = new JSONObject();
                    order.put("id", id.toString());
                    order.put("qty", qty);
                    order.put("side", side.toString());
                    order.put("orderDesc", orderContractDesc);
                    // A combo order is sent under the charted contract's conidEx text, and a
                    // single order under its integer conid.
                    order.put("conid", oc.isCombo() ? rec.conidEx().toConidEx() : Integer.valueOf(oc.conid()));

                    String dominantPriceString = orderRecord.dominantPrice();
                    if (StringUtils.isNotEmpty(dominantPriceString)) {
                        // The price is sent as raw text for the new web app, as a rule-converted
                        // double for the old one (Double.MAX_VALUE marks a failure), or as a plain
                        // parse (NaN marks a failure). An order with an invalid price is still
                        // added, only without price.
                        if (tradingViewNew) {
                            order.put("price", dominantPriceString);
                        } else if (priceRule != null) {
                            double dominantPrice = priceRule.toDouble(dominantPriceString);
                            if (dominantPrice != Double.MAX_VALUE) {
                                order.put("price", dominantPrice);
                            } else {
                                logger.warning("Subscription: buildOrdersJson(): OrderRecord(id=" + id + ") has invalid dominantPrice:" + dominantPriceString);
                            }
                        } else {
                            logger.debug("Subscription: buildOrdersJson(): PriceRule is null. Fallback to Double.parseDouble(dominantPriceString)");
                            double emergencyDominantPrice;
                            try {
                                emergencyDominantPrice = Double.parseDouble(dominantPriceString);
                            } catch (NumberFormatException e) {
                                logger.logException(e);
                                emergencyDominantPrice = Double.NaN;
                            }

                            if (!Double.isNaN(emergencyDominantPrice)) {
                                order.put("price", emergencyDominantPrice);
                            } else {
                                logger.warning(".buildOrdersJson(): OrderRecord(id=" + id + ") has invalid dominantPrice:" + dominantPriceString);
                            }
                        }
                    } else {
                        logger.warning(".buildOrdersJson(): OrderRecord(id=" + id + ") does not have dominantPrice:" + dominantPriceString);
                    }

                    orders.put(order);
                }
            }

            JSONObject requestJson = new JSONObject();
            // The web app's orders request ID, or -1 if it never sent one.
            requestJson.put("requestID", ordersRequestId);
            requestJson.put("orders", orders);

            JSONObject json = new JSONObject();
            json.put("action", "subscribe_orders");
            json.put("data", requestJson);
            logger.log(".buildOrdersJson json for webapp=" + json);
            return json;

        } catch (JSONException e) {
            logger.error(".buildOrdersJson error in buildOrdersJson: " + e, e);
            return null;
        }
    }

    /**
     * Binds the chart subscription and starts listening to its orders model. The callback does not
     * push until the web app has subscribed to orders.
     */
    public void bindChartSubscription(ChartSubscription chartSubscription) {
        this.chartSubscription = chartSubscription;
        OrdersTableRow ordersModel = chartSubscription.jaltaVioModel();
        if (ordersModel != null) {
            ordersModel.addListener(ordersModelCallback);
        }
    }

    private static DateFormat getDateFormat() {
        return dateTimeFormat;
    }

    /**
     * Listener that receives painted chart data for this subscription. It forwards history
     * snapshots, bar updates and errors to the web app, and reads the outer fields through the
     * private accessors.
     */
    public ChartTraderListener createChartListener() {
        return new ChartTraderListener() {
            public final Logger logger = getLogger();
            public int requestCounter = 1;

            @Override
            public int nextRequestId() {
                // Post-increment: the first call returns 1, the next 2, and so on, separately for
                // each listener built.
                return requestCounter++;
            }

            @Override
            public void onBitmapReady(ChartData key, ChartPaintData chartPaintData) {
                logger.log("onBitmapReady key=" + key + "; pendingSnapshot=" + isPendingSnapshot() + "; chartPaintData: " + chartPaintData.summary());
                // Obsolete paint data is dropped before any key check.
                if (chartPaintData.isObsolete()) {
                    return;
                }

                // Data is accepted for the latest key or for the pending non-pan key. Data for any
                // other key is only logged as a mismatch.
                if (StringUtils.objectsEqual(getTimeSeriesKey(), key) || StringUtils.objectsEqual(getPendingTimeSeriesKey(), key)) {
                    ChartUiData uiData = chartPaintData.uiData();

                    if (uiData != null) {
                        PriceSeries priceSeries = uiData.priceSeries();
                        if (priceSeries != null) {
                            GraphData graphData = priceSeries.graphData();
                            String startTimeFix = graphData.startTime().fixDateStr();
                            logger.log(" factor=" + graphData.factor() + "; volumeFactor=" + graphData.volumeFactor() + "; startTime.fixDateStr=" + startTimeFix);

                            int graphDataSize = graphData.size();
                            logger.log("    graphData.size=" + graphDataSize);
                            String startTimeStr = null;
                            // An empty graph leaves startTimeStr null. If lastStartTime is also
                            // null, the update path is taken, and it ignores an empty graph.
                            if (graphDataSize > 0) {
                                ValueRow firstTick = graphData.tick(0);
                                logger.log("    firstTick=" + firstTick);

                                int lastIndex = graphDataSize - 1;
                                ValueRow lastTick = graphData.tick(lastIndex);
                                logger.log("    lastTick=" + lastTick);

                                long startTimeInMillis = firstTick.time();
                                Date startTime = new Date(startTimeInMillis);
                                startTimeStr = getDateFormat().format(startTime);
                                logger.log("    startTimeStr=" + startTimeStr);

                            }

                            // The same first-bar time as the previous paint means the series was
                            // extended, so only its last bar is sent. A new time is stored and
                            // sent as a full snapshot, but only while a history request is
                            // pending; otherwise it too goes out as a single update.
                            if (StringUtils.areEqual(startTimeStr, getLastStartTime())) {
                                processUpdateTick(graphData);
                            } else {
                                setLastStartTime(startTimeStr);

                                boolean pendingSnapshot = isPendingSnapshot();
                                if (pendingSnapshot) {
                                    processSnapshotTicks(graphData, startTimeStr);
                                } else {
                                    processUpdateTick(graphData);
                                }
                            }
                        }
                    } else {
                        // Without UI data, a non-null error text is sent as an md_history error. A
                        // null error is ignored.
                        String error = chartPaintData.errorText();
                        if (error != null) {
                            processError(error);
                        }
                    }
                } else {
                    logger.warning("onBitmapReady mismatch: waiting timeSeriesKey=" + getTimeSeriesKey() + "; input timeSeriesKey=" + key);
                }
            }

            @Override
            public void onLineTouched(ChartTraderLine fingerTouchedLine, MotionEvent event) {
            }

            @Override
            public void onStatus(String statusText, ChartData timeSeriesKey) {
            }

            @Override
            public int listenerType() {
                return 1;
            }

            @Override
            public ChartOverlay overlay() {
                return null;
            }

            @Override
            public boolean isChartTraderAllowed(ComboContract conidEx) {
                return false;
            }

            // Clears the pending flag first, so a later paint is not sent as the snapshot of the
            // failed request. The error goes out under the history request ID.
            public final void processError(String errorText) {
                setPendingSnapshot(false);
                try {
                    logger.log("processError requestId=" + getMdHistoryRequestId() + "; errorText=" + errorText);

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("requestID", getMdHistoryRequestId());

                    dataJson.put("error", errorText);

                    JSONObject json = new JSONObject();
                    json.put("action", "md_history");
                    json.put("data", dataJson);
                    logger.log(" md_history json for webapp=" + json);
                    boolean res = sendJsonToWebApp(json);
                    logger.log("  directSendMessageToWebApp success=" + res);
                } catch (JSONException e) {
                    logger.error("processError error: " + e, e);
                }
            }

            // The flag is read before it is cleared, so the price display rule is added for the
            // snapshot that answers the request. Each bar of the graph becomes one tick object, in
            // graph order.
            public final void processSnapshotTicks(GraphData graphData, String startTimeStr) {
                boolean snapshot = isPendingSnapshot();
                setPendingSnapshot(false);
                try {
                    long factor = graphData.factor();
                    long volFactor = graphData.volumeFactor();

                    JSONArray ticks = new JSONArray();

                    int ticksNum = graphData.size();
                    logger.log("processSnapshotTicks ticks.num=" + ticksNum + "; requestId=" + getMdHistoryRequestId());
                    for (int i = 0; i < ticksNum; i++) {
                        ValueRow tick = graphData.tick(i);

                        JSONObject rec = buildTick(factor, volFactor, tick);
                        ticks.put(rec);
                    }

                    JSONObject mdHistory = new JSONObject();
                    if (startTimeStr != null) {
                        mdHistory.put("startTime", startTimeStr);
                    }
                    if (snapshot) {
                        addPriceDisplayRule(graphData, mdHistory);
                    }
                    mdHistory.put("data", ticks);

                    JSONObject dataJson = new JSONObject();
                    dataJson.put("requestID", getMdHistoryRequestId());
                    dataJson.put("md_history", mdHistory);

                    JSONObject json = new JSONObject();
                    json.put("action", "md_history");
                    json.put("data", dataJson);
                    logger.log(" md_history json for webapp=" + json);

                    boolean res = sendJsonToWebApp(json);
                    logger.log("  directSendMessageToWebApp success=" + res);
                } catch (JSONException e) {
                    logger.error("processSnapshotTicks error: " + e, e);
                }
            }

            // Sends only the last bar. Nothing is sent until the web app has asked for updates, or
            // when that bar has no bar data. Interval and symbol are added as static_data the
            // first time after each get_md_update.
            public final void processUpdateTick(GraphData graphData) {
                int ticksNum = graphData.size();
                logger.log("processUpdateTick: graphData.size=" + ticksNum);
                if (ticksNum > 0) {
                    if (getMarketUpdateRequestId() == 0) {
                        logger.log("MarketUpdate not yet requested by webapp - ignoring");
                        return;
                    }

                    int lastTickIndex = ticksNum - 1;
                    ValueRow tick = graphData.tick(lastTickIndex);
                    logger.log("    lastTick=" + tick);
                    try {
                        if (!tick.hasBarData()) {
                            logger.debug("ignored: lastTick has no bar data: " + tick);
                            return;
                        }

                        JSONObject staticData = new JSONObject();
                        boolean hasStatic = false;
                        if (getSentInterval() == null && StringUtils.isNotEmpty(getResolution())) {
                            staticData.put("itvl", getResolution());
                            hasStatic = true;
                            setSentInterval(getResolution());
                        }

                        // The symbol comes from the underlying of the contract details. It is
                        // marked as sent only when it is non-empty, so an empty one is tried again
                        // on the next update.
                        if (getSentSymbol() == null) {
                            ContractDetails cd = ((Record) chartSubscription.record()).contractDetails();
                            if (cd != null) {
                                String sym = cd.underlying();
                                if (StringUtils.isNotEmpty(sym)) {
                                    staticData.put("sym", sym);
                                    hasStatic = true;
                                    setSentSymbol(sym);
                                }
                            }
                        }

                        long factor = graphData.factor();
                        long volFactor = graphData.volumeFactor();


                        JSONObject mdUpdate = buildTick(factor, volFactor, tick);

                        JSONObject dataJson = new JSONObject();
                        dataJson.put("requestID", getMarketUpdateRequestId());
                        dataJson.put("md_update", mdUpdate);


                        JSONObject json = new JSONObject();
                        json.put("action", "md_update");
                        if (hasStatic) {
                            json.put("static_data", staticData);
                        }
                        json.put("data", dataJson);
                        logger.log(" md_update json for webapp=" + json);

                        boolean res = sendJsonToWebApp(json);
                        logger.log("  directSendMessageToWebApp success=" + res);
                    } catch (JSONException e) {
                        logger.error("processUpdateTick error: " + e, e);
                    }
                } else {
                    logger.warning("processUpdateTick IGNORED graphData.size==0");
                }
            }

            // Prices are stored as whole numbers scaled by factor, and are divided back. For
            // example, an open of 12345 with factor 100 gives "o":123.45. Volume is multiplied by
            // volFactor, so 7 with factor 100 gives "v":700. Long.MAX_VALUE marks a missing value,
            // which is left out.
            public final JSONObject buildTick(long factor, long volFactor, ValueRow tick) throws JSONException {
                JSONObject mdObject = new JSONObject();
                putRatio(mdObject, "o", tick.open(), factor);
                putRatio(mdObject, "h", tick.high(), factor);
                putRatio(mdObject, "l", tick.low(), factor);
                putRatio(mdObject, "c", tick.close(), factor);
                long volume = tick.volume();
                if (volume != Long.MAX_VALUE) {
                    mdObject.put("v", volume * volFactor);
                }
                mdObject.put("t", tick.time());
                return mdObject;
            }

            // The value is cast to double before dividing, so fractions are kept. 5 over factor 2
            // gives 2.5, not 2.
            public final void putRatio(JSONObject mdObject, String fieldName, long fieldValue, long factor) throws JSONException {
                if (fieldValue != Long.MAX_VALUE) {
                    mdObject.put(fieldName, (double) fieldValue / factor);
                }
            }

            // A rule is added only when ruleType or denomDisplayValue exists. Price increments are
            // included only when the edge and format lists are both present and the same length.
            // Each edge is parsed through the graph's price rule.
            public final void addPriceDisplayRule(GraphData graphData, JSONObject json) throws JSONException {
                PriceRule tv = graphData.priceRule();
                Integer ruleType = tv.ruleType();
                String denomDisplayValue = tv.denomDisplayValue();
                if (ruleType != null || denomDisplayValue != null) {

                    JSONObject priceDisplayRule = new JSONObject();
                    if (ruleType != null) {
                        priceDisplayRule.put("ruleType", ruleType);
                    }
                    if (denomDisplayValue != null) {
                        priceDisplayRule.put("denomDisplayValue", denomDisplayValue);
                    }

                    List<String> tmpEdges = graphData.priceIncrementEdges();
                    List<String> tmpFormats = graphData.priceIncrementFormats();

                    if (tmpEdges != null && tmpFormats != null && tmpEdges.size() == tmpFormats.size()) {
                        int listSize = tmpEdges.size();
                        JSONArray priceInc = new JSONArray();

                        for (int i = 0; i < listSize; i++) {
                            double edge = tv.parseIncrement(tmpEdges.get(i)).value();
                            String format = tmpFormats.get(i);


                            JSONObject record = new JSONObject();
                            record.put("lowEdge", edge);
                            record.put("value", format);

                            priceInc.put(record);
                        }

                        priceDisplayRule.put("priceInc", priceInc);
                    }

                    json.put("priceDisplayRule", priceDisplayRule);
                }
            }
        };
    }

    /**
     * Does nothing until the web app has subscribed and a listener exists, or when there is no
     * bound record. msgPrefix is only used in the log.
     */
    public final void subscribePositionListener(String msgPrefix) {
        getLogger().log(msgPrefix + "subscribePositionListener");
        if (!positionSubscribed || positionListener == null) {
            return;
        }
        Subscription sub = chartSubscription;
        if (sub == null) {
            return;
        }
        Record rec = (Record) sub.record();
        if (rec == null) {
            return;
        }
        rec.addListener(positionListener);
    }

    /**
     * Uses the same guards as subscribePositionListener. positionSubscribed stays true, so a later
     * bind attaches the listener again.
     */
    public final void unsubscribePositionListener() {
        getLogger().log("unsubscribePositionListener");
        if (!positionSubscribed || positionListener == null) {
            return;
        }
        Subscription sub = chartSubscription;
        if (sub == null) {
            return;
        }
        Record rec = (Record) sub.record();
        if (rec == null) {
            return;
        }
        rec.removeListener(positionListener);
    }

    /**
     * The listener asks only for the average cost and position fields. Each change is forwarded to
     * onPositionRecordUpdated.
     */
    public final void createPositionListener() {
        FlagSet params = new FlagSet(MarketDataField.AVG_COST, MarketDataField.POSITION);
        app.subscription.RecordListener listener = record -> onPositionRecordUpdated(record);
        positionListener = new OrderDraft(listener, params);
    }

    /**
     * Sends the average price and position size of the bound record. Nothing is sent when both are
     * empty. If the average price cannot be converted, it is left out, but position_size is still
     * sent as raw text. Any exception is caught and logged.
     */
    public final void sendPositionJson(String msgPrefix) {
        Logger logger = getLogger();
        Subscription sub = chartSubscription;
        if (sub == null) {
            logger.warning(msgPrefix + "chartSubscription is null");
            return;
        }

        Record rec = (Record) sub.record();
        if (rec == null) {
            logger.warning(msgPrefix + "record is null");
            return;
        }

        String avgCost = rec.avgCost();
        String positionCount = rec.position();

        if (StringUtils.isEmpty(avgCost) && StringUtils.isEmpty(positionCount)) {
            logger.log(msgPrefix + "averagePrice and positionCount are both null");
            return;
        }

        try {
            boolean tradingViewNew = FeaturesHelper.getInstance().isTradingView2Enabled();
            ComboContract aConid = rec.conidEx();
            JSONObject data = new JSONObject();
            data.put("requestID", positionRequestId);
            data.put("conidEx", aConid.toConidEx());
            if (tradingViewNew) {
                // The new web app gets a plain parse of the average cost. The old one needs a
                // price rule, and Double.MAX_VALUE from the rule means the cost is left out.
                Double dAvgCost = NumberUtils.parseDouble(avgCost);
                if (dAvgCost != null) {
                    data.put("position_avg_price", dAvgCost);
                }
            } else {
                PriceRule priceRule = chartSubscription.priceRule();
                if (priceRule != null) {
                    double dAvgCost = priceRule.toDouble(avgCost);
                    if (dAvgCost != Double.MAX_VALUE) {
                        data.put("position_avg_price", dAvgCost);
                    }
                }
            }
            data.put("position_size", positionCount);

            JSONObject json = new JSONObject();
            json.put("action", "subscribe_position");
            json.put("data", data);
            boolean success = directSendMessageToWebApp(json.toString());
            logger.log(msgPrefix + "success=" + success);
        } catch (Exception e) {
            logger.error(msgPrefix + "error: " + e, e);
        }
    }

    private String getResolution() {
        return resolution;
    }

    private void setSentInterval(String val) {
        sentInterval = val;
    }

    private String getSentSymbol() {
        return sentSymbol;
    }

    private void setSentSymbol(String val) {
        sentSymbol = val;
    }

    private String getSentInterval() {
        return sentInterval;
    }

    /**
     * Turns the web app's request into a chart key for the record's security type. When the type
     * supports periods and offers only one bar size, or no bar size is asked for, the request goes
     * by period; otherwise it goes by bar size. The result gets the default period, field IDs,
     * outside-RTH flag, total bars and the pan direction.
     */
    public final ChartData buildTimeSeriesKey(String timePeriod, String barSize, int type, int totalBars, boolean outsideRth, int grouping) {
        String bs = barSize;
        Record rec = (Record) chartSubscription.record();
        String cs = rec.secType();
        ChartSettings cfg = rec.chartSettings();
        SeriesMode mode = SeriesMode.BAR;
        List<String> allBarSizes = cfg.allowedBarSizes(cs);

        List<String> allTimePeriods = cfg.allowedTimePeriods(cs);
        boolean periodsSupported = cfg.supportsTimePeriods(cs);
        // For example, allowed bar sizes ["1d"] on a type that supports periods counts as single,
        // so the request goes by period and is drawn as a line.
        boolean singleBarSize = allBarSizes.size() <= 1 && periodsSupported;
        String tp;
        // request by time period when only one bar size is offered or no bar size was asked for
        if (periodsSupported && (singleBarSize || !StringUtils.isNotEmpty(barSize))) {
            if (!StringUtils.isEmpty(timePeriod)) {
                tp = timePeriod;
                // A period that is not in the allowed list, or an empty one, falls back to the
                // last allowed period.
                if (!allTimePeriods.contains(timePeriod)) {
                    tp = allTimePeriods.get(allTimePeriods.size() - 1);
                }
            } else {
                tp = allTimePeriods.get(allTimePeriods.size() - 1);
            }
            // Line mode is used when only one bar size is offered or the settings do not allow a
            // bar chart for the chosen period. Otherwise the mode stays BAR.
            mode = singleBarSize || !cfg.isBarChartAllowed(cs, tp) ? SeriesMode.LINE : mode;
        } else {
            // An empty or not-allowed bar size is replaced by the closest allowed value, as chosen
            // by ChartSubscription.closestValue. The period is then left null.
            bs = StringUtils.isEmpty(barSize) || !allBarSizes.contains(barSize)
                    ? ChartSubscription.closestValue(barSize, allBarSizes)
                    : bs;
            tp = null;
        }

        String[] dataFieldIDs = cfg.fieldConfig(cs).fieldIds();
        String defaultPeriod = cfg.defaultPeriod(cs);

        // Only direction -1 becomes a backward pan. Every other value, including other non-zero
        // ones, requests no pan.
        TimeSeriesPan tsPan = type == -1 ? TimeSeriesPan.BACKWARD : TimeSeriesPan.NONE;
        ChartData res = new ChartData(
                (ComboContract) chartSubscription.key(),
                defaultPeriod,
                tp,
                bs,
                mode,
                dataFieldIDs,
                null,
                null,
                Boolean.valueOf(outsideRth),
                ChartUtils.isFeatureEnabled(cs),
                tsPan);

        res.setTotalBars(totalBars);
        // A grouping of 0 or less leaves the key's multiplier untouched.
        if (grouping > 0) {
            res.setMultiplier(grouping);
        }
        return res;
    }

    private String getLastStartTime() {
        return lastStartTime;
    }

    private void setLastStartTime(String startTimeStr) {
        lastStartTime = startTimeStr;
    }

    private boolean isPendingSnapshot() {
        return pendingSnapshot;
    }

    private void setPendingSnapshot(boolean pendingSnapshot) {
        this.pendingSnapshot = pendingSnapshot;
    }

    private ChartData getPendingTimeSeriesKey() {
        return pendingTimeSeriesKey;
    }

    private int getMarketUpdateRequestId() {
        return marketUpdateRequestId;
    }

    private int getMdHistoryRequestId() {
        return mdHistoryRequestId;
    }

    ChartSubscription getChartSubscription() {
        return chartSubscription;
    }

    private ChartData getTimeSeriesKey() {
        return timeSeriesKey;
    }


    public void refreshOrders() {
        // Shows the progress dialog that handleOrderCancelled later clears.
        ordersRefresher.show();
    }

    /**
     * Runs the same checks as cancelOrder, except the disabled-app check. It then passes the order
     * and the new price to the activity, but only if the activity implements PriceChangeCallback;
     * otherwise nothing happens. A null price means no price was given.
     */
    public final void modifyOrder(String orderIdStr, Double newPrice) {
        Logger logger = getLogger();
        logger.log("modifyOrder orderIdStr=" + orderIdStr);
        long orderId = parseOrderId("onModifyOrder", orderIdStr);
        if (orderId == -1) {
            return;
        }
        if (!Control.getInstance().isLoggedIn()) {
            logger.warning("modifyOrder: ignored - not logged in");
            return;
        }

        OrdersTableRow ordersModel = chartSubscription.jaltaVioModel();
        if (ordersModel == null) {
            logger.warning("onModifyOrder ignored: null ordersModel");
            return;
        }

        OrderRecord orderRecord = findOrderById(orderId, ordersModel);
        logger.log(" order=" + orderRecord);
        if (orderRecord == null) {
            logger.warning("onModifyOrder: unknown order with orderId=" + orderIdStr);
            return;
        }

        String orderStatus = orderRecord.status();

        logger.log("  orderStatus=" + orderStatus);
        // an order that may be cancelled may also be modified
        if (!OrderStatus.cancellationAllowed(orderStatus)) {
            logger.warning("onModifyOrder: modification is not Allowed for orderStatus=" + orderStatus);
            return;
        }

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity instanceof PriceChangeCallback) {
            PriceChangeCallback priceChangeCallback = (PriceChangeCallback) activity;
            priceChangeCallback.onPriceChanged(orderRecord, newPrice);
        }
    }

    /**
     * Sends one exception event to analytics, with the sanitized user name as the method parameter
     * and the order text in the error parameter.
     */
    public final void reportMissingSide(OrderRecord orderRecord) {
        Map params = new HashMap<>();
        params.put(Analytics.Param.METHOD.id(), Analytics.sanitize(ConfigStorage.instance.getUname()));
        params.put(Analytics.Param.ERROR.id(), "mp19969: " + orderRecord);

        Analytics.logEvent(
                Analytics.Event.EXCEPTION,
                new Exception("mp19969: orderRecord without side"),
                params);
    }
}
