/*
 * Collects user-interface and feature usage as small JSON events and sends them through the app
 * controller. Screens call the public send, report and lifecycle methods. Each one builds a
 * JSONObject with the action under "a", the component path under "c", features under "f" and
 * details under "i". buildAndSendEvent or dispatchEvent then hands the object to sendEvent, which
 * sends it at once while canSend holds and otherwise queues it in pendingEvents. Activity and
 * dialog windows get a tiny touch overlay, tracked in overlays, whose taps become "c" events.
 * Component names are shortened to ids shared across events, and reset clears those ids along with
 * the queue and the one-shot error flag.
 */
package control;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import com.google.gson.GsonBuilder;

import commands.BaseCommand;
import commands.MessageHandler;

import app.contract.selection.ContractSelectedParcelable;

import app.fix.AlertMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.logging.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.resources.ColorRes;

import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

import telemetry.AlertsTelemetryHolder;
import telemetry.RatingsTelemetryHolder;
import telemetry.TelemetryAppComponent;

import telemetry2.TelemetryEvent;

import tracking.ContractProvider;
import tracking.PendingEvent;
import tracking.TelemetryUtils;
import tracking.WebActions;

import utils.AppDefaults;
import utils.AppFacade;
import utils.CommonUtils2;
import utils.Defaults;
import utils.FeaturesHelper;
import utils.KeyValuePair;
import utils.PrefixedLogger2;
import utils.ValidPair;

public class TelemetryManager extends Telemetry {
    public final PrefixedLogger2 log = new PrefixedLogger2("TelemetryManager");
    /**
     * Holds events that wait until canSend holds. flushPendingEvents drains them in order, and
     * sendEvent calls reset once more than 200 are waiting.
     */
    public final ConcurrentLinkedQueue pendingEvents = new ConcurrentLinkedQueue();
    /**
     * Maps each cleaned component name to the id encodeStrings gave it. reset clears it, so the
     * names are sent in full again.
     */
    public final ConcurrentHashMap keyIds = new ConcurrentHashMap();
    /**
     * Holds the next id to hand out. It starts at 1 and reset sets it back to 1.
     */
    public final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * The first reportError sets this, so only one error event goes out until reset clears it.
     * reportException checks it first and skips building a stack trace once it is set.
     */
    public final AtomicBoolean errorSent = new AtomicBoolean(false);
    /**
     * Master switch checked by most public senders. The constructor sets it from the defaults and
     * setEnabled changes it later.
     */
    public final AtomicBoolean enabled;
    /**
     * Holds the overlay view that addTouchOverlay added for each window, keyed by that window, so
     * removeOverlay can find and detach it.
     */
    public Map overlays;
    /**
     * Lists the actions whose first component is sent as plain text instead of going through
     * encodeStrings. The static block below fills it.
     */
    public static final List eventTypes;

    /**
     * Context for a whole activity. The window tag comes from the activity's root view, and the
     * contract comes from the activity when it implements ContractProvider.
     */
    public static class ActivityContext
            extends TelemetryContext {
        public ActivityContext(Activity activity, TelemetryAppComponent telemetryAppComponent) {
            super(activity, telemetryAppComponent);
        }

        @Override
        public String getWindowTag() {
            // Reads the tag stored under ColorRes.telemetry_name on the window's root view.
            // sendEventFromHolder sends it as the only feature, or sends no features when it is
            // null.
            Object tag = ((Activity) getSource()).getWindow().getDecorView().getRootView().getTag(ColorRes.telemetry_name);
            if (tag == null) {
                return null;
            }
            return tag.toString();
        }

        @Override
        public ContractSelectedParcelable getSelectedContract() {
            // Activities that do not implement ContractProvider yield null, so no contract info is
            // added to their events.
            if (getSource() instanceof ContractProvider) {
                return ((ContractProvider) getSource()).getSelectedContract();
            }
            return null;
        }
    }

    /**
     * Context for a dialog fragment, always built with TelemetryAppComponent.Empty. It reads the
     * tag from the dialog's own window and the contract from the host activity.
     */
    public static class DialogFragmentContext
            extends TelemetryContext {
        public DialogFragmentContext(DialogFragment dialogFragment) {
            super(dialogFragment, TelemetryAppComponent.Empty);
        }

        @Override
        public String getWindowTag() {
            // getDialog() must be non-null here. onDialogOpened and onDialogClosed check the
            // dialog and its window before they build this context.
            Object tag = ((DialogFragment) getSource()).getDialog().getWindow().getDecorView().getRootView().getTag(ColorRes.telemetry_name);
            if (tag == null) {
                return null;
            }
            return tag.toString();
        }

        @Override
        public ContractSelectedParcelable getSelectedContract() {
            // The contract comes from the fragment's host activity, not from the dialog itself.
            if (((DialogFragment) getSource()).getActivity() instanceof ContractProvider) {
                return ((ContractProvider) ((DialogFragment) getSource()).getActivity()).getSelectedContract();
            }
            return null;
        }
    }

    /**
     * Context for a fragment. Both lookups go through the host activity and yield null while the
     * fragment has no activity.
     */
    public static class FragmentContext
            extends TelemetryContext {
        public FragmentContext(Fragment fragment, TelemetryAppComponent telemetryAppComponent) {
            super(fragment, telemetryAppComponent);
        }

        @Override
        public String getWindowTag() {
            String windowTag = null;
            if (((Fragment) getSource()).getActivity() != null) {
                Object tag = ((Fragment) getSource()).getActivity().getWindow().getDecorView().getRootView().getTag(ColorRes.telemetry_name);
                if (tag != null) {
                    windowTag = tag.toString();
                }
            }
            return windowTag;
        }

        @Override
        public ContractSelectedParcelable getSelectedContract() {
            if (((Fragment) getSource()).getActivity() instanceof ContractProvider) {
                return ((ContractProvider) ((Fragment) getSource()).getActivity()).getSelectedContract();
            }
            return null;
        }
    }

    /**
     * Callback passed to the app controller with each sent event. It reads the server's reply and
     * reports any failure through reportError.
     */
    public class PendingEventCallback
            extends BaseCommand
            implements MessageHandler {
        public final PendingEvent event;

        public PendingEventCallback(PendingEvent pendingEvent) {
            this.event = pendingEvent;
        }

        @Override
        public void onMessage(AlertMessage alertMessage) {
            try {
                // The reply arrives as JSON text in the TELEMETRY_RESULT field. For example,
                // {"ok":1} counts as success, while {"ok":0} or a reply without "ok" (optInt gives
                // 0) fails with the event's payload.
                JSONObject response = new JSONObject(alertMessage.getString(AlertFieldIds.TELEMETRY_RESULT.getId()));
                if (response.optInt("ok") != 1) {
                    onFail("server Not OK with payload: " + this.event.toPayload());
                }
                return;
            } catch (Exception exception) {
                // Any parse error or missing field lands here, and the whole message text is
                // reported.
                onFail("cannot handle server response: " + alertMessage.toString());
                return;
            }
        }

        @Override
        public void onFail(String message) {
            // Goes through reportError, so only the first failure after a reset becomes an error
            // event.
            TelemetryManager.reportErrorFromInner(TelemetryManager.this, message);
        }
    }

    /**
     * Pairs the UI object an event is about with its app component. sendEventFromHolder asks it
     * for the screen name, window tag and selected contract.
     */
    public static abstract class TelemetryContext {
        public final Object source;
        public final TelemetryAppComponent component;

        public TelemetryContext(Object source, TelemetryAppComponent telemetryAppComponent) {
            this.source = source;
            this.component = telemetryAppComponent;
        }

        public final String getScreenName() {
            // The TradeWorldwide component always reports a fixed screen name, whatever the
            // source. Every other component uses the name TelemetryUtils derives from the source
            // object.
            switch (component) {
                case TradeWorldwide: {
                    return "tradeWorldwideView";
                }
            }
            return TelemetryUtils.getName(source);
        }

        public final Object getSource() {
            return source;
        }

        public abstract String getWindowTag();

        public abstract ContractSelectedParcelable getSelectedContract();
    }

    static {
        // buildAndSendEvent checks an action against this list to decide how "c" is written.
        eventTypes = new ArrayList<String>(Arrays.asList("error", "trades2_telemetry", "services_web_socket_telemetry", "full_chart_telemetry", "order_ticket_submit", "manage_alerts", "instrument_list_layout", "watchlist_count_telemetry", "mobile_rating_telemetry"));
    }

    public TelemetryManager() {
        Defaults defaults = AppDefaults.current;
        // Telemetry starts off only when the build is restricted and the user has also opted out.
        // For example, restricted=true with optedOut=false still gives enabled=true.
        this.enabled = new AtomicBoolean(!defaults.isRestrictedBuild() || !defaults.isTelemetryOptedOut());
        this.overlays = new HashMap();
        CommonUtils2.logDebug("TelemetryManager enabled: " + this.enabled.get());
    }

    /**
     * Adds one "name=value" entry, with the value formatted by PortfolioChild.formatBoolean, to
     * sendFeaturesUsed's "ab_forced" array.
     */
    public static void addForcedFeature(JSONArray forcedArray, String name, Boolean forced) {
        forcedArray.put(name + "=" + PortfolioChild.formatBoolean(forced));
    }

    /**
     * Central builder that writes the event fields and then calls dispatchEvent. A null event
     * starts empty. A passed-in event, as from the web app or alerts, keeps its own keys but has
     * "a", "c", "f" and "i" written over.
     */
    public final void buildAndSendEvent(JSONObject event, String action, Long time, List components, List features, ContractSelectedParcelable contract) throws JSONException {
        if (event == null) {
            event = new JSONObject();
        }
        event.put("a", action);
        // Actions in eventTypes send their first component unchanged, so for them components must
        // hold at least one entry. Other actions go through encodeStrings, which returns null for
        // a null list, so no "c" key is written, as for miscReport.
        String componentValue = eventTypes.contains(action) ? (String) components.get(0) : this.encodeStrings(components);
        if (StringUtils.isNotEmpty(componentValue)) {
            event.put("c", componentValue);
        }
        if (features != null) {
            // For "error" with a features list, the first component stands in for the features.
            // Otherwise the features are joined with "^": ["PostTrade"] gives "PostTrade", and an
            // empty list gives "", which is not written.
            String featureValue = StringUtils.areEqual(action, "error") ? (String) components.get(0) : this.joinWithCaret(features);
            if (StringUtils.isNotEmpty(featureValue)) {
                event.put("f", (Object) featureValue);
            }
        }
        if (contract != null) {
            // The contract's conid, security type and symbol replace whatever "i" the event
            // already had.
            JSONObject contractInfo = new JSONObject();
            contractInfo.put("conid", contract.getDetails().getConidExchange().getConid());
            contractInfo.put("type", contract.getDetails().getSecType());
            contractInfo.put("symbol", contract.getDetails().getSymbol());
            event.put("i", (Object) contractInfo);
        }
        this.dispatchEvent(action, time, event);
    }

    /**
     * Detaches the overlay first. The close event is sent only when an overlay was registered for
     * this window and sendClose is set, so a window that never went through openActivityWindow
     * sends no close.
     */
    public final void closeActivityWindow(Activity activity, Window window, TelemetryContext telemetryContext, boolean sendClose) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            if (this.removeOverlay(window) && sendClose) {
                this.sendEventFromHolder("close", telemetryContext);
            }
        } catch (Exception exception) {
            // Errors go to reportException and are not passed on to the lifecycle caller.
            this.reportException(exception);
            return;
        }
    }

    // Replaces each component with a numeric id; its first use is sent as "id:name".
    public final String encodeStrings(List components) {
        if (components == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < components.size(); ++index) {
            Integer id;
            String encoded;
            // Commas, colons and carets are the separators of the encoded form, so each is
            // replaced by a space: "a:b" is stored and sent as "a b".
            String component = ((String) components.get(index)).replaceAll(",|:|\\^", " ");
            // Example on a fresh manager: ["Main","Buy"] gives "1:Main^2:Buy", and a later
            // ["Main","Sell"] gives "1^3:Sell". An empty list gives "".
            if ((id = (Integer) this.keyIds.get((Object) component)) == null) {
                id = this.nextId.getAndIncrement();
                this.keyIds.put((Object) component, (Object) id);
                encoded = id.toString() + ":" + component;
            } else {
                encoded = id.toString();
            }
            if (index > 0) {
                stringBuilder.append("^");
            }
            stringBuilder.append(encoded);
        }
        return stringBuilder.toString();
    }

    public final void flushPendingEvents() {
        if (this.pendingEvents.isEmpty()) {
            return;
        }
        // Each event is taken from the queue in turn and sent in queue order.
        Object event;
        while ((event = this.pendingEvents.poll()) != null) {
            // sendPendingEvent may skip an event that is already out of the queue; such an event
            // is not put back.
            this.sendPendingEvent((PendingEvent) event);
        }
        return;
    }

    /**
     * Per-user storage that holds the once-only recurring flags read and set below.
     */
    private PersistentSettings getPersistentStorage() {
        return UserPersistentStorage.instance();
    }

    /**
     * Static bridge that the overlay's touch listener uses to call handleTouch.
     */
    public static void handleTouchFromInner(TelemetryManager telemetryManager, Activity activity, Window window, MotionEvent motionEvent, TelemetryContext telemetryContext) throws JSONException {
        telemetryManager.handleTouch(activity, window, motionEvent, telemetryContext);
    }

    /**
     * Turns one touch into a "c" event: the screen name first, then the view path under the touch.
     * The features list is handed to getTouchPath, and whatever it holds afterwards is sent as
     * "f".
     */
    public final void handleTouch(Activity activity, Window window, MotionEvent motionEvent, TelemetryContext telemetryContext) throws JSONException {
        ArrayList features = new ArrayList();
        ArrayList<String> components = new ArrayList<String>();
        components.add(telemetryContext.getScreenName());
        components.addAll(TelemetryUtils.getTouchPath(activity, window, motionEvent, features));
        this.sendEventWithList("c", components, (List<String>) features);
    }

    /**
     * Joins the values with "^" without cleaning them, unlike encodeStrings. An empty list gives
     * "".
     */
    public final String joinWithCaret(List values) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String value : (List<String>) values) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("^");
            }
            stringBuilder.append(value);
        }
        return stringBuilder.toString();
    }

    public final void openActivityWindow(Activity activity, Window window, TelemetryContext telemetryContext, boolean sendOpen) {
        // Opens only when telemetry is enabled and either no user is logged in or the logged-in
        // user's features allow telemetry. Several senders below repeat the same gate.
        if (this.enabled.get() && (!Telemetry.getAppController().isLoggedIn() || Telemetry.getAppController().allowedFeatures().telemetry())) {
            try {
                // The overlay is added only once per window, but sendOpen still sends an open
                // event when the window already has one.
                this.addTouchOverlay(activity, window, telemetryContext);
                if (sendOpen) {
                    this.sendEventFromHolder("open", telemetryContext);
                }
            } catch (Exception exception) {
                this.reportException(exception);
                return;
            }
        }
    }

    public final void reportError(String error) {
        // compareAndSet lets only the first caller through until reset. The flag stays set even if
        // the send below then throws.
        if (!this.errorSent.compareAndSet(false, true)) {
            return;
        }
        try {
            // "error" is in eventTypes, so the text goes out as plain "c" and is not added to
            // keyIds.
            this.sendEventWithoutDetails("error", Collections.singletonList(error));
            CommonUtils2.logDebug("TelemetryManager error: " + error);
        } catch (Exception exception) {
            CommonUtils2.logException(exception);
        }
    }

    public static void reportErrorFromInner(TelemetryManager telemetryManager, String error) {
        telemetryManager.reportError(error);
    }

    public final void reportException(Exception exception) {
        String description;
        if (this.errorSent.get()) {
            return;
        }
        // An exception with a message uses the short stack trace from TelemetryUtils. One without
        // a message prints its full stack trace, and if that is empty, toString() is used instead.
        if (StringUtils.isNotEmpty(exception.getMessage())) {
            description = TelemetryUtils.getShortStackTrace(exception);
        } else {
            StringWriter stringWriter = new StringWriter();
            exception.printStackTrace(new PrintWriter(stringWriter));
            description = stringWriter.toString();
        }
        String error = description;
        if (StringUtils.isEmpty(description)) {
            error = exception.toString();
        }
        // Caps the text at 700 characters: a 2,000-character trace is sent as its first 700, and a
        // shorter one is sent whole.
        this.reportError(error.substring(0, Math.min(700, error.length())));
    }

    public static void reportExceptionFromInner(TelemetryManager telemetryManager, Exception exception) {
        telemetryManager.reportException(exception);
    }

    /**
     * Takes the window's overlay out of the map and the window manager. It returns true whenever
     * an overlay was registered, even if removeViewImmediate throws, because the map entry is
     * already gone; it returns false when there was none.
     */
    public final boolean removeOverlay(Window window) {
        WindowManager windowManager = window.getWindowManager();
        LinearLayout overlay = (LinearLayout) this.overlays.remove((Object) window);
        if (overlay != null) {
            try {
                windowManager.removeViewImmediate(overlay);
                return true;
            } catch (Exception exception) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds device info to the serialized holder and sends it under "i" as "manage_alerts" with the
     * current time. That action is in eventTypes, so "alerts_screen" goes out as plain "c".
     */
    public final void sendAlertJson(JSONObject alertJson, JSONObject event) throws JSONException {
        Telemetry.putDeviceInfo(alertJson, true);
        event.put("i", (Object) alertJson);
        this.sendEventWithObject(event, "manage_alerts", System.currentTimeMillis(), Collections.singletonList("alerts_screen"), null);
    }

    public void sendAlertEvent(AlertsTelemetryHolder.FilterAlertHolder filterAlertHolder) {
        try {
            JSONObject event = new JSONObject();
            // Plain Gson serializes every field of the holder, unlike the @Expose-only Gson in
            // sendEventFromObject. There is no enabled check here, and JSON errors are only
            // logged.
            this.sendAlertJson(new JSONObject(new GsonBuilder().create().toJson((Object) filterAlertHolder)), event);
            return;
        } catch (JSONException jsonException) {
            CommonUtils2.logErrorWithCause("sendAlertEvent error: " + jsonException, jsonException);
            return;
        }
    }

    public void sendAlertItemEvent(AlertsTelemetryHolder alertsTelemetryHolder) {
        try {
            JSONObject event = new JSONObject();
            this.sendAlertJson(new JSONObject(new GsonBuilder().create().toJson((Object) alertsTelemetryHolder)), event);
            return;
        } catch (JSONException jsonException) {
            CommonUtils2.logErrorWithCause("sendAlertEvent error: " + jsonException, jsonException);
            return;
        }
    }

    public void sendConidexEvent(String screen, String conidex) {
        // Dropped when disabled, or when a logged-in user's features do not allow telemetry.
        if (!this.enabled.get() || Telemetry.getAppController().isLoggedIn() && !Telemetry.getAppController().allowedFeatures().telemetry()) {
            return;
        }
        try {
            ArrayList<String> components = new ArrayList<String>();
            // The single component is screen + "|Conidex" + conidex, which encodeStrings treats as
            // one name.
            components.add(screen + "|Conidex" + conidex);
            this.sendEventWithList("c", (List) components, (List) null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendContractDetailsSwitch(boolean legacy) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            // Sends one of two fixed actions with no components, so the event has no "c" key.
            String action = legacy ? "LegacyContractDetails" : "SwitchNextGenContractDetails";
            this.sendEventIfEnabled(action, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendDeeplinkOpened(String url) {
        // The URL becomes one encoded component under "deeplinkURLOpened", subject to the
        // logged-in telemetry gate.
        this.sendIfEnabledAndAllowed("deeplinkURLOpened", Collections.singletonList(url), null);
    }

    public void send(TelemetryEvent telemetryEvent) {
        sendEventFromObject(telemetryEvent);
    }

    public void sendEventFromObject(TelemetryEvent telemetryEvent) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            // Only fields marked with Gson's @Expose are serialized. Device info is added, and the
            // result goes under "i" with the event's own action and single component.
            JSONObject eventJson = new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson((Object) telemetryEvent));
            Telemetry.putDeviceInfo(eventJson, true);
            JSONObject event = new JSONObject();
            event.put("i", (Object) eventJson);
            this.buildAndSendEvent(event, telemetryEvent.getAction(), null, Collections.singletonList(telemetryEvent.getComponent()), null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendEventOpen(String screen, String item) {
        this.sendEventKind("open", screen, item, null);
    }

    public final void sendEventKind(String action, String screen, String item, String button) {
        // sendEventKind always marks the event as compliance, which sets the
        // "ComplianceAnnotation" feature.
        this.sendComplianceEvent(action, screen, item, button, true);
    }

    public final void sendComplianceEvent(String action, String screen, String item, String button, boolean compliance) {
        // Components are the screen and the item, in that order, then the button when one is
        // given. For example, sendOkEvent("Quote","X") sends action "c" with ["Quote","X","OK"]
        // and features ["ComplianceAnnotation"].
        ArrayList<String> components = new ArrayList<String>(){

            {
                this.add(screen);
                this.add(item);
            }
        };
        if (button != null) {
            components.add(button);
        }
        // Without the compliance mark the features are null, so sendFaqEvent's events carry no
        // "f".
        List features = compliance ? Collections.singletonList("ComplianceAnnotation") : null;
        this.sendIfEnabledAndAllowed(action, components, features);
    }

    public final void sendEventWithList(String action, List components, List features) throws JSONException {
        this.sendEventWithObject(null, action, null, components, features);
    }

    public final void sendEventWithObject(JSONObject event, String action, Long time, List components, List features) throws JSONException {
        this.buildAndSendEvent(event, action, time, components, features, null);
    }

    public void sendFaqEvent(String item) {
        this.sendComplianceEvent("open", "FAQManager", item, null, false);
    }

    /**
     * Reports the A/B features in use as "name=value" strings under "i" with action
     * "features_used". It calls dispatchEvent directly, so no "c" or "f" is written.
     */
    public final void sendFeaturesUsed() {
        Map map = FeaturesHelper.getUsedFeatures();
        // Sends nothing, and skips the save, when no features are reported as used.
        if (StringUtils.isEmpty(map)) {
            return;
        }
        JSONArray featuresArray = new JSONArray();
        for (String name : (Set<String>) map.keySet()) {
            featuresArray.put(name + "=" + (String) map.get(name));
        }
        JSONArray forcedArray = new JSONArray();
        FeaturesHelper.AbFeature.forcedFeaturesMap().forEach((name, forced) -> TelemetryManager.addForcedFeature(forcedArray, name, forced));
        JSONObject event = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("ab_fs", (Object) featuresArray);
            info.put("ab_forced", (Object) forcedArray);
            event.put("a", (Object) "features_used");
            event.put("i", (Object) info);
            this.dispatchEvent("features_used", null, event);
        } catch (JSONException jsonException) {
            CommonUtils2.logException(jsonException);
        }
        // The save runs even when building the JSON failed.
        AppFacade.save();
    }

    public final void sendIfEnabledAndAllowed(String action, List components, List features) {
        // Shared gate for UI events. While logged out they pass here, and sendEvent queues them
        // until canSend holds.
        if (!this.enabled.get() || Telemetry.getAppController().isLoggedIn() && !Telemetry.getAppController().allowedFeatures().telemetry()) {
            return;
        }
        try {
            this.sendEventWithList(action, components, features);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendLearnMoreEvent(String screen, String item) {
        this.sendEventKind("c", screen, item, "LearnMore");
    }

    public void sendOkEvent(String screen, String item) {
        this.sendEventKind("c", screen, item, "OK");
    }

    public final void sendEventIfEnabled(String action, List components) {
        // Only the enabled flag is checked here. The logged-in feature check is left to canSend
        // and sendPendingEvent.
        if (!this.enabled.get()) {
            return;
        }
        try {
            this.sendEventWithoutDetails(action, components);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public final void sendEventWithoutDetails(String action, List components) throws JSONException {
        this.sendEventWithList(action, components, null);
    }

    /**
     * Builds {"type", optional version, "details"}, with each pair becoming a key of "details"; a
     * later pair with the same key overwrites an earlier one. It is sent as "miscReport" with no
     * components, so there is no "c".
     */
    public final void sendMiscReport(String type, boolean withVersion, ValidPair ... pairs) {
        if (!this.enabled.get() || Telemetry.getAppController().isLoggedIn() && !Telemetry.getAppController().allowedFeatures().telemetry()) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("type", (Object) type);
            if (withVersion) {
                Telemetry.putVersion(event);
            }
            JSONObject details = new JSONObject();
            int count = pairs.length;
            int index = 0;
            while (index < count) {
                KeyValuePair pair = pairs[index];
                details.put((String) pair.getKey(), pair.getValue());
                ++index;
            }
            event.put("details", (Object) details);
            this.sendEventWithObject(event, "miscReport", null, null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendOpenLocalTool(String tool) {
        try {
            ArrayList<String> components = new ArrayList<String>();
            // Components are ["OpenLocalTool", tool] under "open", and this method has no enabled
            // or feature gate of its own.
            components.add("OpenLocalTool");
            components.add(tool);
            this.sendEventWithoutDetails("open", components);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendOrderTicketSubmit(JSONObject orderJson, String component) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            Telemetry.putDeviceInfo(orderJson, true);
            JSONObject event = new JSONObject();
            // The order JSON, with device info added, goes under "i". "order_ticket_submit" is in
            // eventTypes, so component is sent as plain "c".
            event.put("i", (Object) orderJson);
            this.buildAndSendEvent(event, "order_ticket_submit", null, Collections.singletonList(component), null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendPostTradeEvent(Activity activity, boolean enable) {
        if (!this.enabled.get() || Telemetry.getAppController().isLoggedIn() && !Telemetry.getAppController().allowedFeatures().telemetry()) {
            return;
        }
        try {
            List features = Collections.singletonList("PostTrade");
            ArrayList<String> components = new ArrayList<>();
            // Components are the activity's name and then EnablePostTrade or DisablePostTrade,
            // with the "PostTrade" feature.
            components.add(TelemetryUtils.getName(activity));
            components.add(enable ? "EnablePostTrade" : "DisablePostTrade");
            this.sendEventWithList("c", components, features);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendRatingsEvent(RatingsTelemetryHolder ratingsTelemetryHolder) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            // Same shape as sendEventFromObject: @Expose fields only, device info added, and the
            // holder's own action and component.
            JSONObject ratingsJson = new JSONObject(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson((Object) ratingsTelemetryHolder));
            Telemetry.putDeviceInfo(ratingsJson, true);
            JSONObject event = new JSONObject();
            event.put("i", (Object) ratingsJson);
            this.buildAndSendEvent(event, ratingsTelemetryHolder.getAction(), null, Collections.singletonList(ratingsTelemetryHolder.getComponent()), null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendRecurringInvestment() {
        // Sent at most once per stored flag. The flag is set only after the send call returns, so
        // a thrown failure leaves it unset and a later call tries again.
        if (this.getPersistentStorage().isRecurringInvestmentSent()) {
            return;
        }
        try {
            List features = Collections.singletonList("RECURRING_INVESTMENT");
            ArrayList<String> components = new ArrayList<String>();
            components.add("Recurring.AccountManagement");
            this.sendEventWithList("open", components, features);
            this.getPersistentStorage().setRecurringInvestmentSent(true);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendRecurringTransactions() {
        if (this.getPersistentStorage().isRecurringTransactionsSent()) {
            return;
        }
        try {
            List features = Collections.singletonList("RECURRING_TRANSACTIONS");
            ArrayList<String> components = new ArrayList<String>();
            components.add("Recurring.Transactions");
            this.sendEventWithList("open", components, features);
            this.getPersistentStorage().setRecurringTransactionsSent(true);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendReferAFriend(String agreementVersion, String accountId) {
        // The agreement version and account id become "details" keys of a miscReport that includes
        // the version.
        this.sendMiscReport("ReferAFriend", true, new ValidPair("referrer_agreement_version", agreementVersion), new ValidPair("acctId", accountId));
    }

    public void sendRevertLegacyNav(boolean revert) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            // The flag is folded into the action name itself, and no components are sent.
            String action = revert ? "RevertLegacyNav1" : "RevertLegacyNav0";
            this.sendEventIfEnabled(action, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    /**
     * Sends an open or close event for a context. The screen name is the only component, the
     * window tag is the only feature when present, and the selected contract's details go under
     * "i".
     */
    public final void sendEventFromHolder(String action, TelemetryContext telemetryContext) throws JSONException {
        String windowTag = telemetryContext.getWindowTag();
        List features = windowTag == null ? null : Collections.singletonList(windowTag);
        this.buildAndSendEvent(null, action, null, Collections.singletonList(telemetryContext.getScreenName()), features, telemetryContext.getSelectedContract());
    }

    public final void sendPendingEvent(PendingEvent pendingEvent) {
        // When the controller's features do not allow telemetry, the event is dropped and not
        // queued again.
        if (Telemetry.getAppController().allowedFeatures().telemetry()) {
            Telemetry.getAppController().sendTelemetry(pendingEvent, new PendingEventCallback(pendingEvent));
        }
    }

    public void sendTradePushEvent(String disclaimer) {
        try {
            JSONObject event = new JSONObject();
            JSONObject info = new JSONObject();
            info.put("disclaimer", (Object) disclaimer);
            event.put("i", (Object) info);
            List components = Collections.singletonList("trade.push.disclaimer");
            // Timestamped with the current time, and the disclaimer text goes under "i". JSON
            // errors are only logged.
            this.sendEventWithObject(event, "TRADE_PUSH_ENABLED", System.currentTimeMillis(), components, null);
            return;
        } catch (JSONException jsonException) {
            CommonUtils2.logErrorWithCause("sendTradePushEvent error: " + jsonException, jsonException);
            return;
        }
    }

    public void sendTradesMainEvent(JSONObject tradesJson) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            // Device info is added to the trades JSON, which is sent under "i" as
            // "trades2_telemetry" with plain component "trades.main.screen".
            Telemetry.putDeviceInfo(tradesJson, true);
            List components = Collections.singletonList("trades.main.screen");
            JSONObject event = new JSONObject();
            event.put("i", (Object) tradesJson);
            this.buildAndSendEvent(event, "trades2_telemetry", null, components, null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendViewEvent(Activity activity, View view, String feature) {
        if (!this.enabled.get() || Telemetry.getAppController().isLoggedIn() && !Telemetry.getAppController().allowedFeatures().telemetry()) {
            return;
        }
        try {
            String screenName = TelemetryUtils.getName(activity);
            List features = Collections.singletonList(feature);
            ArrayList<String> components = new ArrayList<String>();
            components.add(screenName);
            // The features list, holding the one feature, is passed to getViewPath and then sent
            // as "f" after the screen name and the view path.
            components.addAll(TelemetryUtils.getViewPath(activity, null, view, features));
            this.sendEventWithList("open", components, (List<String>) features);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendWebAppEvent(String path, JSONObject event) {
        if (!this.enabled.get()) {
            return;
        }
        if (event != null) {
            try {
                // The web app's "a" is mapped through WebActions.toAction. Both that mapped action
                // and "c" must be non-empty, or nothing is sent.
                String action = WebActions.toAction(event.optString("a"));
                String component = event.optString("c");
                if (StringUtils.isEmpty(action) || StringUtils.isEmpty(component)) {
                    return;
                }
                String fullComponent = component;
                if (StringUtils.isNotEmpty(path)) {
                    // Example: path "portfolio" with "c" of "positions^row" gives the components
                    // ["portfolio","positions","row"], each encoded separately.
                    fullComponent = path + "^" + component;
                }
                // Uses the web app's "t" as the time, or the current time when it is missing. The
                // same event object is reused, so its "a" and "c" are overwritten.
                this.sendEventWithObject(event, action, event.optLong("t", System.currentTimeMillis()), new ArrayList<String>(Arrays.asList(fullComponent.split("\\^"))), null);
                return;
            } catch (Exception exception) {
                this.reportException(exception);
                return;
            }
        }
    }

    public void sendWebAppLog(String component, String message) {
        try {
            // Log events carry level "debug" and the message under "m", with the component as the
            // only entry.
            JSONObject event = new JSONObject("{\"l\":\"debug\" }");
            event.put("m", (Object) message);
            this.sendEventWithObject(event, "logging", System.currentTimeMillis(), new ArrayList<String>(Arrays.asList(component)), null);
            return;
        } catch (JSONException jsonException) {
            CommonUtils2.logErrorWithCause("onWebAppLoggingEvent error: " + jsonException, jsonException);
            return;
        }
    }

    public void sendWebSocketError(String endPoint, String responseCode, String errorMessage) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.put("success", false);
            info.put("endPoint", (Object) endPoint);
            if (responseCode != null) {
                info.put("responseCode", (Object) responseCode);
            }
            String message;
            if (errorMessage != null) {
                message = errorMessage;
            } else {
                // This default text is used when no error message was given. A null responseCode
                // leaves that key out.
                message = "No response was received - probably no http connection is established";
            }
            info.put("errorMessage", (Object) message);
            Telemetry.putDeviceInfo(info, true);
            JSONObject event = new JSONObject();
            event.put("i", (Object) info);
            this.buildAndSendEvent(event, "services_web_socket_telemetry", null, Collections.singletonList("web.socket"), null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void sendWebSocketSuccess(String endPoint, String messageType, String messageTarget) {
        if (!this.enabled.get()) {
            return;
        }
        try {
            JSONObject info = new JSONObject();
            info.put("success", true);
            // Empty endPoint and messageTarget values leave their keys out, while stompMsgType is
            // always written.
            if (StringUtils.isNotEmpty(endPoint)) {
                info.put("endPoint", (Object) endPoint);
            }
            info.put("stompMsgType", (Object) messageType);
            if (StringUtils.isNotEmpty(messageTarget)) {
                info.put("stompMsgTarget", (Object) messageTarget);
            }
            Telemetry.putDeviceInfo(info, true);
            JSONObject event = new JSONObject();
            event.put("i", (Object) info);
            this.buildAndSendEvent(event, "services_web_socket_telemetry", null, Collections.singletonList("web.socket"), null, null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public boolean isEnabled() {
        return this.enabled.get();
    }

    public void onActivityClosed(Activity activity, boolean sendClose, TelemetryAppComponent telemetryAppComponent) {
        // A null activity is ignored when closing. onActivityOpened below needs a non-null
        // activity.
        if (activity != null) {
            this.closeActivityWindow(activity, activity.getWindow(), new ActivityContext(activity, telemetryAppComponent), sendClose);
            return;
        }
    }

    public void onActivityOpened(Activity activity, boolean sendOpen, TelemetryAppComponent telemetryAppComponent) {
        this.openActivityWindow(activity, activity.getWindow(), new ActivityContext(activity, telemetryAppComponent), sendOpen);
    }

    public void onDialogClosed(DialogFragment dialogFragment) {
        // Each missing step, whether the dialog, the owner activity or the window, ends quietly.
        // Otherwise the close event is always requested.
        if (dialogFragment != null) {
            Dialog dialog = dialogFragment.getDialog();
            if (dialog != null) {
                Activity activity = dialog.getOwnerActivity();
                if (activity != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        this.closeActivityWindow(activity, window, new DialogFragmentContext(dialogFragment), true);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    public void onDialogOpened(DialogFragment dialogFragment) {
        // dialogFragment must be non-null here. A dialog without an owner activity or window gets
        // no overlay and no open event.
        Dialog dialog = dialogFragment.getDialog();
        if (dialog != null) {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    this.openActivityWindow(activity, window, new DialogFragmentContext(dialogFragment), true);
                    return;
                }
                return;
            }
            return;
        }
    }

    public void onFragmentClosed(Fragment fragment, TelemetryAppComponent telemetryAppComponent) {
        // Closing needs the host activity. Opening does not check it, and FragmentContext then
        // simply reports no tag or contract.
        if (fragment.getActivity() != null) {
            this.sendCloseEvent(new FragmentContext(fragment, telemetryAppComponent));
        }
    }

    public void onFragmentOpened(Fragment fragment, TelemetryAppComponent telemetryAppComponent) {
        this.sendOpenEvent(new FragmentContext(fragment, telemetryAppComponent));
    }

    public void onLogin2() {
        if (!this.enabled.get()) {
            return;
        }
        try {
            CommonUtils2.logDebug("TelemetryManager onLogin(): telemetry feature: " + Telemetry.getAppController().allowedFeatures().telemetry());
            // Sends "login" and then the current legacy-navigation setting from ConfigStorage as
            // its own event.
            this.sendEventIfEnabled("login", null);
            this.sendRevertLegacyNav(ConfigStorage.instance.revertLegacyNav());
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void onLogout() {
        if (!this.enabled.get()) {
            return;
        }
        try {
            // Logout is built and sent on the calling thread (see dispatchEvent).
            this.sendEventIfEnabled("logout", null);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void reset() {
        // Does nothing while disabled. Otherwise the ids, queue and error flag are cleared, so
        // names are sent in full again and a new error can be reported.
        if (!this.enabled.get()) {
            return;
        }
        this.keyIds.clear();
        this.pendingEvents.clear();
        this.nextId.set(1);
        this.errorSent.set(false);
        CommonUtils2.logDebug("TelemetryManager reset");
    }

    public void setEnabled(boolean enable) {
        // Changing the flag leaves queued events, ids and overlays as they are.
        this.enabled.set(enable);
        CommonUtils2.logDebug("TelemetryManager m_enabled: " + this.enabled.get());
    }

    public final void sendCloseEvent(TelemetryContext telemetryContext) {
        // Unlike sendOpenEvent, only the enabled flag is checked before the close event is sent.
        if (!this.enabled.get()) {
            return;
        }
        try {
            this.sendEventFromHolder("close", telemetryContext);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    // Adds a 1x1 overlay that watches touches outside of it to record taps on the window.
    public final void addTouchOverlay(Activity activity, Window window, TelemetryContext telemetryContext) {
        // Only one overlay per window; a repeated open keeps the existing one.
        if (this.overlays.containsKey(window)) {
            return;
        }
        View.OnTouchListener onTouchListener = new View.OnTouchListener(){

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // The listener always returns true, consuming the touch, and any failure in
                    // handleTouch goes to reportException.
                    TelemetryManager.handleTouchFromInner(TelemetryManager.this, activity, window, motionEvent, telemetryContext);
                } catch (Exception exception) {
                    TelemetryManager.reportExceptionFromInner(TelemetryManager.this, exception);
                    return true;
                }
                return true;
            }
        };
        View view = new LinearLayout(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        view.setOnTouchListener(onTouchListener);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(1, 1, 2, 262184, -3);
        layoutParams.gravity = 51;
        // The view is added through the activity's window manager but stored under the given
        // window, which for a dialog is the dialog's window.
        activity.getWindow().getWindowManager().addView(view, layoutParams);
        this.overlays.put(window, view);
    }

    public final void sendOpenEvent(TelemetryContext telemetryContext) {
        // Same gate as openActivityWindow, applied to fragment open events.
        if (!this.enabled.get() || Telemetry.getAppController().isLoggedIn() && !Telemetry.getAppController().allowedFeatures().telemetry()) {
            return;
        }
        try {
            this.sendEventFromHolder("open", telemetryContext);
            return;
        } catch (Exception exception) {
            this.reportException(exception);
            return;
        }
    }

    public void dispatchEvent(String action, Long time, JSONObject event) {
        Runnable task = () -> this.sendEvent(action, event, time);
        // Logout runs on the calling thread, so it is built and sent before the caller continues.
        // Every other action goes through Telemetry.execute.
        if (StringUtils.areEqual(action, "logout")) {
            task.run();
        } else {
            Telemetry.execute(task);
        }
    }

    public final void sendEvent(String action, JSONObject event, Long time) {
        // Builds the queued or sent form of the event with its action and optional time.
        PendingEvent pendingEvent = new PendingEvent(action, event, time);
        if (this.canSend()) {
            // Older queued events are flushed before the new one, so the server gets events in the
            // order they were made.
            this.flushPendingEvents();
            this.sendPendingEvent(pendingEvent);
        } else {
            this.pendingEvents.add(pendingEvent);
            // Example: with 200 events waiting, the next one makes the size 201 and reset clears
            // the queue, dropping all 201. When telemetry is disabled, reset does nothing and the
            // queue keeps growing.
            if (this.pendingEvents.size() > 200) {
                this.reset();
            }
        }
    }

    /** An event of an external report: its name and the parameters under "i". */
    public void reportEvent(String name, String component, JSONObject params) {
        try {
            // Writes "a", "c" and "i" itself and goes straight to dispatchEvent, so the component
            // is not encoded and no enabled check applies.
            JSONObject event = new JSONObject();
            event.put("a", name);
            if (component != null) {
                event.put("c", component);
            }
            event.put("i", params);
            this.dispatchEvent(name, null, event);
        } catch (JSONException jsonException) {
            CommonUtils2.logException(jsonException);
        }
    }

    /** Events go out while the session is connected, logged in and allows telemetry. */
    public final boolean canSend() {
        Control control = Telemetry.getAppController();
        // All three controller flags must be true. A false one sends the event to the queue in
        // sendEvent.
        return control.isConnectedFlag() && control.isLoggedIn() && control.isTelemetryAllowed();
    }

    // The names the screens use for the events above.

    public void send(JSONObject tradesJson) {
        this.sendTradesMainEvent(tradesJson);
    }

    public void submit(AlertsTelemetryHolder.FilterAlertHolder filterAlertHolder) {
        this.sendAlertEvent(filterAlertHolder);
    }

    public void submit(AlertsTelemetryHolder alertsTelemetryHolder) {
        this.sendAlertItemEvent(alertsTelemetryHolder);
    }

    public void put(JSONObject orderJson, String component) {
        this.sendOrderTicketSubmit(orderJson, component);
    }

    /**
     * Overloads the private-state sendEvent by arity only. This two-string form always means a
     * refer-a-friend report.
     */
    public void sendEvent(String agreementVersion, String accountId) {
        this.sendReferAFriend(agreementVersion, accountId);
    }

    public void submitDisclaimer(String disclaimer) {
        this.sendTradePushEvent(disclaimer);
    }

    /** The screen has recurring investments to show. */
    public void requestRefresh() {
        this.sendRecurringInvestment();
    }

    public void reportAnnotationLearnMore(String screen, String item) {
        this.sendLearnMoreEvent(screen, item);
    }

    public void reportAnnotationDismissed(String screen, String item) {
        this.sendOkEvent(screen, item);
    }

    /** The FAQ of the annotation's tag was opened. */
    public void reportAnnotationTag(String tag) {
        this.sendFaqEvent(tag);
    }

    /** The compliance annotation of the account was opened. */
    public void storeAnnotationAccount(String accountId, String annotationId) {
        this.sendComplianceEvent("open", "ComplianceAnnotation", annotationId, accountId, true);
    }

    public void reportWebSocketEvent(String endPoint, String messageType, String messageTarget) {
        this.sendWebSocketSuccess(endPoint, messageType, messageTarget);
    }

    public void reportWebSocketFailure(String endPoint, String responseCode, String errorMessage) {
        this.sendWebSocketError(endPoint, responseCode, errorMessage);
    }

    public void register(DialogFragment dialogFragment) {
        this.onDialogOpened(dialogFragment);
    }

    public void unregister(DialogFragment dialogFragment) {
        this.onDialogClosed(dialogFragment);
    }

    public void onFragmentShown(Fragment fragment, TelemetryAppComponent telemetryAppComponent) {
        this.onFragmentOpened(fragment, telemetryAppComponent);
    }

    public void onFragmentHidden(Fragment fragment, TelemetryAppComponent telemetryAppComponent) {
        this.onFragmentClosed(fragment, telemetryAppComponent);
    }

    public void setPostTradeScreenEnabled(Activity activity, boolean enable) {
        this.sendPostTradeEvent(activity, enable);
    }

    public void setPostOrderStatusScreen(Activity activity, Boolean enable) {
        // A null enable counts as false.
        this.sendPostTradeEvent(activity, Boolean.TRUE.equals(enable));
    }

    public void setLegacyUi(boolean legacy) {
        this.sendContractDetailsSwitch(legacy);
    }

    /** The user's telemetry setting (the option screen's check box). */
    @Override
    public boolean isTelemetryEnabled() {
        return this.isEnabled();
    }

    public void setTelemetryEnabled(Boolean enable) {
        // A null value turns telemetry off.
        this.setEnabled(Boolean.TRUE.equals(enable));
    }

    /** The recurring-investment parameters were asked for again (after its web app). */
    public void requestParameters() {
        this.sendRecurringInvestment();
    }

    /** The A/B features changed: the features in use are reported. */
    public void refresh() {
        this.sendFeaturesUsed();
    }
}
