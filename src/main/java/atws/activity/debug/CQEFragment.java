/*
 * Runs a debug screen for exercising the CQE service layer. Its buttons fire service-list,
 * descriptor and per-service requests through CqeManager, and each result, error and log message
 * is appended to one TextView. While resumed, the fragment is itself the AppLogger handed to
 * CqeManager and CqeCache, so every logger level funnels into appendLog, which posts a timestamped
 * line through postToUi. Callbacks reach the view through the static logServiceFromCallback and
 * logFromCallback helpers. The accumulated text is saved under cqe_log_key and restored when the
 * view is recreated.
 */
package atws.activity.debug;

import platformapi.AppLogger;

import app.http2.CqeCache;
import app.http2.CqeManager;
import app.http2.CqeResult;
import app.http2.CqeServiceDescriptor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.BaseClient;

import control.Control;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.LogThreadManager;
import utils.StringCallback;

/**
 * Each AppLogger level below ends in log and then appendLog, so levels are not distinguished in
 * the output and every message becomes one timestamped line.
 */
public class CQEFragment extends BaseFragment implements AppLogger {
    /**
     * One static formatter is shared by all instances; SimpleDateFormat is not synchronized, and
     * here it is only used inside appendToLog.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Assigned in createContentView before bindButtons runs, because bindButtons writes restored
     * text into it and every append reads and rewrites its whole text.
     */
    public TextView logView;

    @Override
    public void debug(String message) {
        log(message);
    }

    @Override
    public String stackTrace(Throwable t) {
        return LogThreadManager.describeThrowable(t);
    }

    @Override
    public void log(String message) {
        appendLog(message);
    }

    @Override
    public void err(String message) {
        log(message);
    }

    /**
     * Only the message is logged; the throwable is not rendered, unlike stackTrace, which formats
     * one through LogThreadManager.
     */
    @Override
    public void errWithCause(String message, Throwable e) {
        err(message);
    }

    @Override
    public void warning(String s) {
        log(s);
    }

    /**
     * getMessage may return null, in which case the string concatenation in appendToLog prints the
     * word null.
     */
    @Override
    public void onException(Exception e) {
        err(e.getMessage());
    }

    @Override
    public void logWithFlag(String s, boolean b) {
        log(s);
    }

    /**
     * Returns true, so callers that check this do not skip messages sent to this screen.
     */
    @Override
    public boolean isLogEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return "CQE";
    }

    @Override
    public String loggerName() {
        return CQEFragment.class.getSimpleName();
    }

    @Override
    public boolean isDebugScreen() {
        return true;
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {}

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(getLayoutId(), container, false);
        logView = contentView.findViewById(R.id.log);
        Button clearButton = contentView.findViewById(R.id.clearLog);
        // bindButtons below sets a new listener on this same clearLog button, replacing this one;
        // both paths end in resetLogText.
        clearButton.setOnClickListener(v -> resetLogText(v));

        // Must run after logView is assigned, since it may restore saved text into it.
        bindButtons(contentView, savedInstanceState);
        return contentView;
    }

    public int getLayoutId() {
        return R.layout.cqe_test;
    }

    /**
     * Wires each button id to its handler and, when the fragment is recreated, restores the log
     * text stored by saveState under the same key.
     */
    public void bindButtons(View root, Bundle savedInstanceState) {
        Button clearCacheButton = root.findViewById(R.id.clearCache);
        clearCacheButton.setOnClickListener(this::onClearCacheClick);

        Button resolveDescriptorButton = root.findViewById(R.id.resolveServiceDescriptorById);
        resolveDescriptorButton.setOnClickListener(this::onResolveDescriptorClick);

        Button requestServicesButton = root.findViewById(R.id.requestServicesList);
        requestServicesButton.setOnClickListener(this::onRequestServicesClick);

        Button requestDepositHoldsButton = root.findViewById(R.id.requestServiceDepositHolds);
        requestDepositHoldsButton.setOnClickListener(this::onDepositHoldsClick);

        Button requestOrderIssuesButton = root.findViewById(R.id.requestServiceOrderIssues);
        requestOrderIssuesButton.setOnClickListener(this::onOrderIssuesClick);

        Button imperfectOrderIssueRequestButton = root.findViewById(R.id.imperfect_order_issue_request);
        imperfectOrderIssueRequestButton.setOnClickListener(this::onImperfectOrderIssueClick);

        Button pendingPortalTasksButton = root.findViewById(R.id.pending_portal_tasks);
        pendingPortalTasksButton.setOnClickListener(this::onPendingPortalTasksClick);

        Button clearLogButton = root.findViewById(R.id.clearLog);
        clearLogButton.setOnClickListener(this::onClearLogClick);

        Button openCQEButton = root.findViewById(R.id.openCQELink);
        openCQEButton.setOnClickListener(v -> onOpenCqeLinkClick(openCQEButton, v));

        if (savedInstanceState != null) {
            logView.setText(savedInstanceState.getString("cqe_log_key"));
        }
    }

    /**
     * Logs how many SSO listeners are registered for the CQE web-app type, then asks BaseClient to
     * open an SSO page using the button's context.
     */
    public final void onOpenCqeLinkClick(Button openCQEButton, @SuppressWarnings("unused") View v) {
        appendHeading("SSO Listeners count = " + RestWebAppSsoParamsMgr
                .listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
        BaseClient.getInstance().openSsoPage(openCQEButton.getContext(),
                "https://www.habr.com/");
    }

    public final void onClearCacheClick(@SuppressWarnings("unused") View v) {
        clearServicesList();
    }

    public final void onPendingPortalTasksClick(@SuppressWarnings("unused") View v) {
        appendHeading("SSO Listeners count = " + RestWebAppSsoParamsMgr
                .listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
        appendHeading("pending_portal_tasks" + " service requesting...");
        requestService("pending_portal_tasks", new HashMap<>());
    }


    /**
     * Fills the account_id template value from the account currently selected in Control, so the
     * request depends on which account is active when clicked.
     */
    public final void onOrderIssuesClick(@SuppressWarnings("unused") View v) {
        appendHeading("SSO Listeners count = " + RestWebAppSsoParamsMgr
                .listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
        String serviceId = "order_submit_issue";
        appendHeading(serviceId + " service requesting...");
        Map<String, String> templateValues2 = new HashMap<>();
        templateValues2.put("account_id", Control.getInstance().getSelectedAccount().getAccountId());
        requestService(serviceId, templateValues2);
    }

    /**
     * Sends the same order_submit_issue request as onOrderIssuesClick but with an empty map, so no
     * account_id is supplied.
     */
    public final void onImperfectOrderIssueClick(@SuppressWarnings("unused") View v) {
        appendHeading("SSO Listeners count = " + RestWebAppSsoParamsMgr
                .listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
        String serviceId = "order_submit_issue";
        appendHeading(serviceId + " service requesting...");
        requestService(serviceId, new HashMap<>());
    }

    public final void onDepositHoldsClick(@SuppressWarnings("unused") View v) {
        appendHeading("SSO Listeners count = " + RestWebAppSsoParamsMgr
                .listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));
        String serviceId = "deposit_holds";
        appendHeading(serviceId + " service requesting...");
        Map<String, String> templateValues = new HashMap<>();
        templateValues.put("account_id", Control.getInstance().getSelectedAccount().getAccountId());
        requestService(serviceId, templateValues);
    }

    public final void onRequestServicesClick(@SuppressWarnings("unused") View v) {
        requestServicesList();
    }

    public final void onResolveDescriptorClick(View v) {
        String serviceId = "deposit_holds";

        resolveDescriptor(serviceId);
    }

    /**
     * The two null arguments are passed as is; the outcome arrives in a new RequestCallback, which
     * logs either the CqeResult fields or the error text.
     */
    public void requestService(String serviceId, Map<String, String> requiredParameters) {
        CqeManager.getCqeManager().request(
                getContext(),
                serviceId,
                requiredParameters,
                null,
                null,
                new CQEFragment.RequestCallback());
    }

    /**
     * Logs a start line at once, then lets CqeManager look up the descriptor; on success a heading
     * and the descriptor details are logged, on failure only the error string.
     */
    public final void resolveDescriptor(final String id) {
        appendLog("Resolving for descriptor by id: " + id + " starting...");
        CqeManager.getCqeManager().requestServiceById(id, new StringCallback() {
            @Override
            public void onResult(Object entity) {
                // The entity is assumed to be a CqeServiceDescriptor; anything else throws
                // ClassCastException.
                CqeServiceDescriptor discriptor = (CqeServiceDescriptor) entity;
                appendHeading("Descriptor for id: " + id + " found");
                logServiceFromCallback(CQEFragment.this, discriptor);
            }

            @Override
            public void onError2(String p1) {
                logFromCallback(CQEFragment.this, p1);
            }
        }, true);
    }

    public final void onClearLogClick(@SuppressWarnings("unused") View v) {
        resetLogText(v);
    }

    /**
     * Clears the text directly without postToUi; it is reached only from click listeners, which
     * Android runs on the main thread.
     */
    private void resetLogText(@SuppressWarnings("unused") View v) {
        logView.setText("");
    }

    /**
     * After one heading line, each descriptor in the returned set is logged through
     * logServiceDetails.
     */
    public final void requestServicesList() {
        appendHeading("Requesting for service list...");
        CqeManager.getCqeManager().fetchServiceList(
                new StringCallback() {
                    @Override
                    public void onResult(Object entity) {
                        // The entity is assumed to be a Set of CqeServiceDescriptor. An empty set prints
                        // only the heading.
                        @SuppressWarnings("unchecked")
                        Set<CqeServiceDescriptor> serviceDescriptors = (Set<CqeServiceDescriptor>) entity;
                        appendHeading("List of received services");
                        for (CqeServiceDescriptor discriptor : serviceDescriptors) {
                            logServiceFromCallback(CQEFragment.this, discriptor);
                        }
                    }

                    @Override
                    public void onError2(String message) {
                        logFromCallback(CQEFragment.this, message);
                    }
                });
    }

    /**
     * Headings differ from ordinary lines only by an extra blank line before the timestamp.
     */
    public void appendHeading(String message) {
        postLog(message, true);
    }


    public static void logServiceFromCallback(CQEFragment parent, CqeServiceDescriptor discriptor) {
        parent.logServiceDetails(discriptor);
    }


    /**
     * The service id is written as a heading, so each descriptor block starts after a blank line;
     * the other fields follow as plain lines.
     */
    public final void logServiceDetails(CqeServiceDescriptor discriptor) {
        appendHeading("\tService id: " + discriptor.getServiceId());
        appendLog("\tFriendly name: " + discriptor.getFriendlyName());
        appendLog("\tDescription: " + discriptor.getDescription());
        appendLog("\tEnd point: " + discriptor.getEndPoint());
        Set<String> requredParameters = discriptor.getRequiredParams();
        // When CommonUtils2.isCollectionEmpty reports no parameters, a single No required params
        // line replaces the list.
        if (!CommonUtils2.isCollectionEmpty(requredParameters)) {
            appendLog("\tRequired params");
            for (String rp : requredParameters) {
                appendLog("\t\t" + rp);
            }
        } else {
            appendLog("\tNo required params");
        }
    }


    public static void logFromCallback(CQEFragment parent, String message) {
        parent.appendLog(message);
    }

    /**
     * All appends go through here, so the view is changed inside postToUi rather than directly on
     * the callback's thread.
     */
    public final void postLog(final String message, final boolean addEmptyLine) {
        postToUi(() -> appendToLog(addEmptyLine, message));
    }

    public final void appendLog(String message) {
        postLog(message, false);
    }

    /**
     * Rebuilds the whole text each time: with text A, message B and addEmptyLine true at
     * 12:00:00.000, the result is A, newline, newline, then 12:00:00.000 B. Each line starts with
     * a newline, so even an empty view gets a leading line break.
     */
    public final void appendToLog(boolean addEmptyLine, String message) {
        logView.setText(logView.getText() +
                "\n" +
                (addEmptyLine ? "\n" : "") + timeFormat.format(System.currentTimeMillis()) + " " + message);
    }

    /**
     * Resets CqeManager and empties CqeCache, then logs a confirmation line.
     */
    public void clearServicesList() {
        CqeManager.getCqeManager().reset();
        CqeCache.getInstance().clearCache();
        appendLog("Services list cleared");
    }

    /**
     * Detaches this fragment as logger of CqeManager and CqeCache before the base refresh;
     * onResumeGuarded attaches it again.
     */
    @Override
    public void onRefreshed() {
        CqeManager.getCqeManager().setLogger(null);
        CqeCache.getInstance().setLogger(null);
        super.onRefreshed();
    }

    /**
     * Attaches this fragment as logger after the base resume, so internal CQE messages appear in
     * the log view while the screen is active.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        CqeManager.getCqeManager().setLogger(this);
        CqeCache.getInstance().setLogger(this);
    }

    /**
     * Stores the full text as a plain string, so it survives recreation and is read back in
     * bindButtons.
     */
    @Override
    public void saveState(Bundle sharedState) {
        super.saveState(sharedState);
        sharedState.putString("cqe_log_key", logView.getText().toString());
    }

    /**
     * Inner callback bound to this fragment; onResult casts the entity to CqeResult, so a
     * different type fails the cast.
     */
    public class RequestCallback implements StringCallback {

        @Override
        public void onResult(Object entity) {
            logRequestSuccess((CqeResult) entity);
        }

        /**
         * Writes one heading and then one line per CqeResult field, including the three boolean
         * flags.
         */
        public void logRequestSuccess(CqeResult result) {
            appendHeading("Service request success:");
            logFromCallback(CQEFragment.this, "Link: " + result.getLink());
            logFromCallback(CQEFragment.this, "Link caption: " + result.getLinkCaption());
            logFromCallback(CQEFragment.this, "Message: " + result.getMessage());
            logFromCallback(CQEFragment.this, "No resolution: " + result.noResolution());
            logFromCallback(CQEFragment.this, "No explanation: " + result.noExplanation());
            logFromCallback(CQEFragment.this, "Don't retry: " + result.dontRetry());
        }

        @Override
        public void onError2(String p1) {
            logFromCallback(CQEFragment.this, p1);
        }

    }

}
