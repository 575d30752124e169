/*
 * Opens the contract-details screen for a contract, waiting for its Record to fill in when it is
 * not ready. Each open* entry point builds a QuotePersistentItem.Builder, finds the Record with
 * findRecord, and goes to openClassicRecord or openImpactRecord as IMPACT_ENABLED decides. In the
 * classic path a ready record launches at once through launchDetails. Otherwise, and always in the
 * impact path, waitForRecord subscribes an OrderDraft backed by a RecordCallback, keeps it in
 * pendingRequest, and posts a 2000 ms timeout on the main looper. RecordCallback hands each change
 * to handleRecordUpdate, which launches or reports, unsubscribes pendingRequest and cancels the
 * ProgressState.
 */
package app.contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.quote.QuotePersistentItem;
import app.contract.selection.ContractSelectedParcelable;
import app.resources.StringIds;
import resources.StringResources;

import atws.activity.base.MessageHost;
import atws.shared.activity.base.StateBoundSubscription.ProgressState;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.util.BaseUIUtil;

import com.google.android.material.snackbar.Snackbar;

import control.AllowedFeatures;
import control.AppType;
import control.ContractProvider;
import control.Control;
import control.Record;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.BiConsumer;

import portfolio.Position;

import utils.CommonUtils2;
import utils.FeaturesHelper;

import records.OrderDraft;

public class ContractOpener {
    /**
     * AppType.impact() is read once, when the class is initialised.
     */
    public static final boolean IMPACT_ENABLED = AppType.impact();
    /**
     * Holds the subscription of the most recent waitForRecord. The timeout runnable and
     * handleRecordUpdate unsubscribe whatever it holds when they run, so a newer wait on the same
     * opener replaces the older one's handle.
     */
    public ContractProvider pendingRequest;
    /**
     * Built once per opener by createFeatures; every OrderDraft made by waitForRecord requests
     * this same set.
     */
    public final FlagSet features = createFeatures();

    /**
     * Posts showNotSupported through BaseUIUtil.runOnUiThread, so callers need not be on the UI
     * thread.
     */
    public static void showMessageOnUi(final Activity activity) {
        BaseUIUtil.runOnUiThread(() -> showNotSupported(activity));
    }

    public static boolean isDetailsEnabled() {
        return true;
    }

    /**
     * Static bridge that RecordCallback.onRecordChanged uses to reach handleRecordUpdate. record
     * is the one subscribed to and newRecord the one from the change.
     */
    public static void dispatchRecordUpdate(ContractOpener opener, WeakReference<FragmentActivity> activityRef, Record record,
                                            ProgressState callback, FragmentActivity activity, Handler handler,
                                            Runnable runnable, Runnable timeoutTask, QuotePersistentItem.Builder request,
                                            Runnable onDone, boolean openDirectly, boolean showSupported, Record newRecord) {
        opener.handleRecordUpdate(activityRef, record, callback, activity, handler, runnable, timeoutTask, request, onDone,
                openDirectly, showSupported, newRecord);
    }

    public static ContractProvider pendingRequestOf(ContractOpener opener) {
        return opener.pendingRequest;
    }

    public static Intent buildDetailsIntent(Context context, ContractSelectedParcelable contractData, boolean forecast) {
        // The target activity is chosen by the forecast flag. The contract travels under the extra
        // key "atws.contractdetails.data".
        Intent intent = new Intent(context, AppFacade.getAlertIntents().getDetailsActivity(forecast));
        intent.putExtra("atws.contractdetails.data", contractData);
        return intent;
    }

    public static Record findRecord(ComboContract combo) {
        // isDetailsEnabled always returns true, so the lookup always passes "0" as the name.
        return Control.getInstance().getRecordWithName(combo, isDetailsEnabled() ? "0" : null);
    }

    public static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    public static void showNotSupported(Activity activity) {
        // MessageHost activities get a notification with title, message and a dismiss action; any
        // other activity gets only the title, as a long Toast.
        if (activity instanceof MessageHost) {
            ((MessageHost) activity).showNotification(
                    StringResources.get(StringIds.notSupportedTitle),
                    StringResources.get(StringIds.notSupportedMessage),
                    new Pair<>(StringResources.get(StringIds.dismiss),
                            (BiConsumer<Snackbar, View>) (snackbar, view) -> dismissSnackbar(snackbar, view))
            );
        } else {
            Toast.makeText(activity, StringResources.get(StringIds.notSupportedTitle), Toast.LENGTH_LONG).show();
        }
    }

    public static void startActivityThen(Context context, Intent intent, final Runnable onDone) {
        // onDone runs right after startActivity returns, not when the started activity finishes.
        context.startActivity(intent);
        if (onDone != null) {
            onDone.run();
        }
    }

    public static FlagSet createFeatures() {
        // Starts from three fields and adds others by app type and feature switches, with tag688
        // added in every case. Example: a classic app without extended permissions, and with the
        // extended, forecast and chart time zone switches off, ends with tags 14, 18, 590, 230 and
        // 688.
        FlagSet flags = new FlagSet(MarketDataField.tag14, MarketDataField.tag18, MarketDataField.tag590);
        FeaturesHelper fh = FeaturesHelper.instance();
        if (IMPACT_ENABLED) {
            flags.merge(AppFacade.getImpact().getFields());
            // In the impact app, tag561 needs either the monolith webapp permission or the
            // extended feature. The classic app instead ties tag561 and tag565 to the auth store's
            // extended permissions.
            if (AllowedFeatures.isMonolithWebappAllowed() || fh.isExtendedEnabled()) {
                flags.addFlag(MarketDataField.tag561);
            }
        } else {
            flags.addFlag(MarketDataField.tag230);
            if (Control.getInstance().getAuthStore().hasExtendedPermissions()) {
                flags.addFlag(MarketDataField.tag561);
                flags.addFlag(MarketDataField.tag565);
            }
        }
        if (fh.isExtendedEnabled()) {
            flags.addFlag(MarketDataField.tag670);
            flags.addFlag(MarketDataField.tag677);
            flags.addFlag(MarketDataField.tag671);
            flags.addFlag(MarketDataField.tag672);
        }
        if (fh.isForecastEnabled()) {
            flags.addFlag(MarketDataField.tag135);
            flags.addFlag(MarketDataField.tag447);
            flags.addFlag(MarketDataField.tag19);
        }
        if (AllowedFeatures.isChartTimeZoneAllowed()) {
            flags.addFlag(MarketDataField.tag617);
        }
        flags.addFlag(MarketDataField.tag688);
        return flags;
    }

    /**
     * Check if the record is eligible for further actions.
     */
    public static boolean isEligible(Record rc, String secType) {
        boolean res;
        // Event contracts are judged by a non-empty exchange and description only while
        // forecasting is enabled. With forecasting off they follow the general rule: a known
        // secType and a non-empty description. Example: with forecasting on, an event contract
        // with a description but an empty exchange is not eligible.
        if (!SecurityType.isEventContract(SecurityType.fromCode(secType))
                || !FeaturesHelper.instance().isForecastEnabled()) {
            if (!SecurityType.isUnknownCode(secType)
                    && StringUtils.isNotEmpty(rc.getDescription())) {
                res = true;
            } else {
                res = false;
            }
        } else {
            if (StringUtils.isNotEmpty(rc.getExchange())) {
                res = StringUtils.isNotEmpty(rc.getDescription());
            } else {
                res = false;
            }
        }
        return res;
    }

    public final void waitForRecord(final ProgressState callback, final Record record, final FragmentActivity activity,
                                    final QuotePersistentItem.Builder request, final Runnable timeoutTask, final Runnable onDone,
                                    final boolean openDirectly, final boolean showSupported) {
        // Bound to the main looper, so the timeout runs on the UI thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Drops the subscription if no suitable record arrives in time
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                // A records update is pushed only when unsubscribe reports true.
                if (record.unsubscribe(pendingRequest, true)) {
                    Control.getInstance().sendRecordsUpdate(record);
                }
                callback.cancelState();
            }
        };
        callback.startWith(runnable);
        // Fires after 2000 ms unless handleRecordUpdate has removed it with removeCallbacks first.
        handler.postDelayed(runnable, 2000L);
        WeakReference<FragmentActivity> activityRef = new WeakReference<>(activity);
        RecordCallback listener = new RecordCallback(this, activityRef, record, callback, activity, handler, runnable,
                timeoutTask, request, onDone, openDirectly, showSupported);
        // Assigned before subscribe so that handleRecordUpdate and the timeout find this request
        // when they unsubscribe.
        pendingRequest = new OrderDraft(listener, features);
        record.setPending(true);
        // As with unsubscribe, a records update is sent only when subscribe returns true.
        if (record.subscribe(pendingRequest, true)) {
            Control.getInstance().sendRecordsUpdate(record);
        }
    }

    public final void launchDetails(Context context, QuotePersistentItem.Builder request, Runnable onDone, boolean openDirectly,
                                    boolean showSupported, boolean forecast) {
        Intent intent;
        QuotePersistentItem contract = request.build();
        ContractSelectedParcelable parcelable = new ContractSelectedParcelable(contract);
        Intent contractIntent;

        // Event contracts opened in forecast mode, with forecasting enabled, go to the event
        // screen built from the record's exchanges and event key, date and name. If either
        // exchange is empty they fall back to the regular details intent used for every other
        // contract.
        if (SecurityType.isEventContract(parcelable.getSecType()) && forecast
                && FeaturesHelper.instance().isForecastEnabled()) {
            Record record = findRecord(parcelable.getConid());
            ContractDetails contractDetails = record.getContractDetails();
            String exchange = record.getExchange();
            String listingExchange = record.getConid().getExchange();
            // The listing exchange comes from the record's conid first, and from contract details
            // only when that is empty.
            if (StringUtils.isEmpty(listingExchange)) {
                if (contractDetails != null) {
                    listingExchange = contractDetails.getListingExchange();
                }
            }
            if (StringUtils.isNotEmpty(exchange) && StringUtils.isNotEmpty(listingExchange)) {
                contractIntent = AppFacade.getRootIntents()
                        .createEventIntent(context, exchange, listingExchange, record.getEventKey(),
                                record.getEventDate(), record.getEventName());
            } else {
                contractIntent = buildDetailsIntent(context, parcelable, forecast);
            }
        } else {
            contractIntent = buildDetailsIntent(context, parcelable, forecast);
        }
        intent = contractIntent;
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above the target when it is already in the
        // task. showSupported marks the screen transparent through an extra.
        if (openDirectly) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (showSupported) {
            intent.putExtra("atws.activity.transparent", true);
        }
        // The activity is started on the UI thread, and onDone runs there right after.
        BaseUIUtil.runOnUiThread(() -> startActivityThen(context, intent, onDone));
    }

    /**
     * Resolve sec type from the record or from passed other one.
     */
    public final String resolveSecType(Record rc, String secType) {
        // Only an unknown code from the caller defers to the record's own secType.
        if (!SecurityType.isUnknownCode(secType)) {
            return secType;
        }
        return rc.getSecType();
    }

    public final void launchDetailsFromRecord(FragmentActivity activity, QuotePersistentItem.Builder builder, Runnable onDone,
                                              boolean openDirectly, boolean showSupported, Record record) {
        // Takes the forecast flag from the record rather than from OrderUtils.isForecastRecord;
        // openImpactRecord installs this as the deferred timeoutTask.
        launchDetails(activity, builder, onDone, openDirectly, showSupported, record.isForecast());
    }

    public final void handleRecordUpdate(WeakReference<FragmentActivity> activityRef, Record origRecord, ProgressState callback,
                                         FragmentActivity activity, Handler handler, Runnable runnable, Runnable timeoutTask,
                                         QuotePersistentItem.Builder request, Runnable onDone, boolean openDirectly,
                                         boolean showSupported, Record rc) {
        // If the activity is gone, this only logs and leaves the subscription and the posted
        // timeout in place. Every branch that acts drops the subscription and cancels the progress
        // state; only the eligible branches also remove the timeout. An update that is not yet
        // eligible changes nothing, and the wait goes on.
        FragmentActivity innerActivity = activityRef.get();
        Boolean eligible;
        if (innerActivity != null) {
            // The unsupported check reads the original record, and the message goes out through
            // showMessageOnUi.
            if (origRecord.isUnsupported()) {
                rc.unsubscribe(pendingRequest, true);
                callback.cancelState();
                showMessageOnUi(activity);
            } else if (IMPACT_ENABLED) {
                // A null flag means the value has not arrived yet, so the wait continues. The flag
                // comes from the new record, but eligibility is checked on the original record and
                // its secType.
                eligible = rc.isImpactTradeEligible();
                if (eligible != null && isEligible(origRecord, origRecord.getSecType())) {
                    handler.removeCallbacks(runnable);
                    if (eligible) {
                        // A supplied timeoutTask replaces the launch; openImpactRecord supplies
                        // launchDetailsFromRecord when the caller gave none.
                        if (timeoutTask == null) {
                            boolean forecast = OrderUtils.isForecastRecord(rc);
                            launchDetails(innerActivity, request.withSecType(origRecord.getSecType()), onDone, openDirectly,
                                    showSupported, forecast);
                        } else {
                            timeoutTask.run();
                        }
                    } else {
                        AppFacade.getImpact().showNotEligible(innerActivity, rc);
                    }
                    rc.unsubscribe(pendingRequest, true);
                    callback.cancelState();
                }
            } else if (isEligible(rc, rc.getSecType())) {
                handler.removeCallbacks(runnable);
                if (timeoutTask == null) {
                    boolean forecast = OrderUtils.isForecastRecord(rc);
                    launchDetails(innerActivity, request.withSecType(origRecord.getSecType()), onDone, openDirectly,
                            showSupported, forecast);
                } else {
                    timeoutTask.run();
                }
                rc.unsubscribe(pendingRequest, true);
                callback.cancelState();
            }
        } else if (IMPACT_ENABLED) {
            CommonUtils2.logError(
                    "Activity is null during getting impact trade eligible attribute, cannot open Contract details or not supported dialog.");
        } else {
            CommonUtils2.logError("Activity is null during getting sectype.");
        }
    }

    /**
     * Open Contract details.
     */
    public void openByKey(ProgressState callback, FragmentActivity activity, String conidExchange, String secType) {
        openByKeyWith(callback, activity, conidExchange, secType, false);
    }

    /**
     * Open Contract details.
     */
    public void openByKeyWith(ProgressState callback, FragmentActivity activity, String conidExchange, String secType, boolean openDirectly) {
        // ComboContract parses the conid@exchange string; showSupported is passed as true.
        ComboContract c = new ComboContract(conidExchange);
        openRecordWith(callback, activity, new QuotePersistentItem.Builder(c).withSecType(secType), null, openDirectly, true);
    }

    /**
     * Open Contract details.
     */
    public void openRequest(ProgressState callback, FragmentActivity activity, QuotePersistentItem.Builder request) {
        openRecordWith(callback, activity, request, null, false, true);
    }

    /**
     * Open Contract details.
     */
    public void openRequestThen(ProgressState callback, FragmentActivity activity, QuotePersistentItem.Builder request, Runnable onDone) {
        openRecordWith(callback, activity, request, onDone, false, true);
    }

    /**
     * Open Contract details.
     */
    public void openRecord(ProgressState callback, FragmentActivity activity, QuotePersistentItem.Builder request,
                           Runnable timeoutTask, Runnable onDone, boolean openDirectly, boolean showSupported) {
        Record rc = findRecord(request.getConid());
        // The impact path passes a null flag, so openImpactRecord reads the record's own impact
        // eligibility.
        if (IMPACT_ENABLED) {
            openImpactRecord(rc, callback, activity, request, null, timeoutTask, onDone, openDirectly, showSupported);
        } else {
            openClassicRecord(rc, callback, activity, request, timeoutTask, onDone, openDirectly, showSupported);
        }
    }

    /**
     * Open Contract details.
     */
    public void openRecordWith(ProgressState callback, FragmentActivity activity, QuotePersistentItem.Builder request,
                               Runnable onDone, boolean openDirectly, boolean showSupported) {
        openRecord(callback, activity, request, null, onDone, openDirectly, showSupported);
    }

    /**
     * Open Contract details.
     */
    public void openPosition(ProgressState callback, FragmentActivity activity, Position position, final Runnable onDone) {
        openPositionWith(callback, activity, position, null, onDone, false);
    }

    /**
     * Open Contract details.
     */
    public void openPositionWith(ProgressState callback, FragmentActivity activity, Position position,
                                 Runnable timeoutTask, Runnable onDone, boolean openDirectly) {
        ComboContract combo = new ComboContract(position.getConidex());
        Record rc = findRecord(combo);
        QuotePersistentItem.Builder request = new QuotePersistentItem.Builder(combo).withSecType(position.getSecType());
        if (IMPACT_ENABLED) {
            // Unlike openRecord, the impact flag here comes from the position instead of the
            // record.
            openImpactRecord(rc, callback, activity, request, position.isImpactEligible(), timeoutTask, onDone, openDirectly, true);
        } else {
            String marketData = position.getMarketData();
            // The position's market data string is parsed and split, and a non-empty first list is
            // set on the record before the eligibility check. The record therefore starts with the
            // position's values.
            if (StringUtils.isNotEmpty(marketData)) {
                List mktList = Record.splitMarketData(Record.parseMarketData(marketData)).first();
                if (mktList.size() > 0) {
                    rc.setMarketDataList(mktList);
                }
            }
            openClassicRecord(rc, callback, activity, request, timeoutTask, onDone, openDirectly, true);
        }
    }

    public final void openClassicRecord(Record record, ProgressState callback, FragmentActivity activity,
                                        QuotePersistentItem.Builder request, Runnable timeoutTask, Runnable onDone,
                                        boolean openDirectly, boolean showSupported) {
        boolean forecast;
        // An unsupported record shows the message and returns without subscribing or touching the
        // progress state.
        if (record.isUnsupported()) {
            showMessageOnUi(activity);
            return;
        }
        String secType = resolveSecType(record, request.getSecType());
        // Eligible now: launch at once or run the caller's timeoutTask; otherwise subscribe and
        // wait.
        if (isEligible(record, secType)) {
            if (timeoutTask == null) {
                forecast = OrderUtils.isForecastRecord(record);
                launchDetails(activity, request.withSecType(secType), onDone, openDirectly, showSupported, forecast);
            } else {
                timeoutTask.run();
            }
        } else {
            waitForRecord(callback, record, activity, request, timeoutTask, onDone, openDirectly, showSupported);
        }
    }

    public final void openImpactRecord(Record rc, ProgressState callback, FragmentActivity activity, QuotePersistentItem.Builder request,
                                       Boolean impact, Runnable timeoutTask, Runnable onDone, boolean openDirectly, boolean showSupported) {
        if (rc.isUnsupported()) {
            showMessageOnUi(activity);
            return;
        }
        Boolean impactTradeEligible = null;
        // A flag from the caller overrides the record's own value.
        if (impact == null) {
            impactTradeEligible = rc.isImpactTradeEligible();
        } else {
            impactTradeEligible = impact;
        }
        String secType = resolveSecType(rc, request.getSecType());
        request.withSecType(secType);
        // Every branch below subscribes through waitForRecord, so even an already eligible
        // contract opens only from handleRecordUpdate. The true branch differs only by filling in
        // a default timeoutTask.
        if (impactTradeEligible == null || !isEligible(rc, secType)) {
            waitForRecord(callback, rc, activity, request, timeoutTask, onDone, openDirectly,
                    showSupported);
        } else if (impactTradeEligible.booleanValue()) {
            if (timeoutTask == null) {
                timeoutTask = () -> launchDetailsFromRecord(activity, request, onDone, openDirectly,
                        showSupported, rc);
            }
            waitForRecord(callback, rc, activity, request, timeoutTask, onDone, openDirectly, showSupported);
        } else {
            waitForRecord(callback, rc, activity, request, timeoutTask, onDone, openDirectly, showSupported);
        }
    }
}
