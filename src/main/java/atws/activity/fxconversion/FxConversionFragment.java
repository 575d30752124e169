/*
 * Builds FX messages and sends them through Control: refreshData asks for a preview of the
 * symbols, and submitResult places a conversion. ReplyHandler reads each reply. A question reply
 * becomes a pending FxConversionRequest and starts questionState. A preview reply is stored and
 * shown on the hosting sheet. Any other reply to a submit ends the order and dismisses the sheet.
 * RequestHandler builds the dialog for a pending question, and cancel drops the question and
 * clears the state that startState last began.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.callbacks.DataCallback;
import app.dialog3.ButtonMessageDialog;
import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.Message2;
import app.xml.tags.AlertFieldIds;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import control.Control;

import fx.FxConversions;

import utils.CommonUtils2;

/**
 * The closing of currency balances: asks the server for a preview of the conversions (legs,
 * commission, total), places the conversion order, and answers the questions that the server asks
 * on the way (shown as a dialog with the server's options). The bottom sheet that shows it keeps
 * one of these per set of symbols.
 */
public class FxConversionFragment extends StateBoundSubscription {

    /** Message type (tag 35) of the currency conversion requests and replies. */
    public static final String MESSAGE_TYPE = "FX";
    /**
     * Values of the SUB_TYPE field: refreshData sends P, submitResult sends S, ReplyHandler treats
     * Q as a question, and the answer constructor of FxConversionRequest sends A.
     */
    public static final String SUB_TYPE_PREVIEW = "P";
    public static final String SUB_TYPE_SUBMIT = "S";
    public static final String SUB_TYPE_QUESTION = "Q";
    public static final String SUB_TYPE_ANSWER = "A";

    public static final int QUESTION_DIALOG_ID = 146;

    /**
     * Starts empty; initialize replaces it with its own copy, so later changes to the caller's
     * list never reach the requests.
     */
    private List<String> symbols = Collections.emptyList();
    /**
     * Sent as ORDER_ORIGIN only when non-null; the two times go out together through addTimes.
     */
    private String orderOrigin;
    private long orderTime;
    private long cancelTime;
    /**
     * Starts as NULL. submit sets it to PLACE_ORDER, and it returns to NULL when the order ends or
     * on cancel. Volatile, like the fields below, so a write by the reply path is seen by other
     * threads reading it.
     */
    private volatile BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode mode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;
    /**
     * Written only by ReplyHandler on a preview reply. The static getters copy it into a local
     * first, so the null check and the field read use the same object.
     */
    private volatile CurrencyPreview preview;
    /**
     * Set when the server asks a question and cleared by cancel; read through getRequest.
     */
    private volatile FxConversionRequest pendingRequest;
    /**
     * The state that startState began most recently; cancel clears it.
     */
    private volatile ActivityState stateValue;

    /**
     * The three states that startState switches among, each built with this fragment.
     */
    public final DialogFactory questionState = new DialogFactory(this);
    public final RefreshAction refreshAction = new RefreshAction(this, false);
    public final SubmitAction submitAction = new SubmitAction(this, false);

    /**
     * Delegates to initialize, which is public and final, so the same fields can be set again
     * later on this instance.
     */
    public FxConversionFragment(BaseSubscription.SubscriptionKey key, List<String> symbols, String orderOrigin, long orderTime, long cancelTime) {
        super(key);
        initialize(symbols, orderOrigin, orderTime, cancelTime);
    }

    public final void initialize(List<String> symbols, String orderOrigin, long orderTime, long cancelTime) {
        this.symbols = symbols != null ? new ArrayList<>(symbols) : Collections.emptyList();
        this.orderOrigin = orderOrigin;
        this.orderTime = orderTime;
        this.cancelTime = cancelTime;
    }

    public BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode getMode() {
        return mode;
    }

    public void setMode(BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode mode) {
        this.mode = mode;
    }

    public CurrencyPreview getPreview() {
        return preview;
    }

    public static FxConversionRequest getRequest(FxConversionFragment fragment) {
        return fragment.pendingRequest;
    }

    public static void setPendingRequest(FxConversionFragment fragment, FxConversionRequest request) {
        fragment.pendingRequest = request;
    }

    public static ActivityState getStateValue(FxConversionFragment fragment) {
        return fragment.stateValue;
    }

    /** The account whose balances are converted: the preview's, else the selected one. */
    public static String getOrderData(FxConversionFragment fragment) {
        CurrencyPreview preview = fragment.preview;
        if (preview != null && preview.account != null) {
            return preview.account;
        }
        // Falls back to the selected account's code, and to null when no account is selected.
        return Control.getInstance().getSelectedAccount() != null ? Control.getInstance().getSelectedAccount().getAccountCode() : null;
    }

    public static String getAmount(FxConversionFragment fragment) {
        CurrencyPreview preview = fragment.preview;
        // The preview total's value as text; null when there is no preview yet or it has no total.
        return preview != null && preview.total != null ? String.valueOf(preview.total.getValue()) : null;
    }

    public static String getCurrency(FxConversionFragment fragment) {
        CurrencyPreview preview = fragment.preview;
        // Currency the balances convert to, taken from the preview.
        return preview != null ? preview.currencyTo : null;
    }

    public static String getPrice(FxConversionFragment fragment) {
        CurrencyPreview preview = fragment.preview;
        // Gives the commission's value as text, not a price; null without a preview or commission.
        return preview != null && preview.commission != null ? String.valueOf(preview.commission.getValue()) : null;
    }

    /**
     * Null when the host is not the currency sheet, in which case replies still update the fields
     * but skip the screen.
     */
    private BaseCloseCurrencyBottomSheetFragment sheet() {
        Object host = getHost();
        return host instanceof BaseCloseCurrencyBottomSheetFragment ? (BaseCloseCurrencyBottomSheetFragment) host : null;
    }

    private void startState(ActivityState state) {
        // The state is recorded before start2 runs, so cancel can reach it even while it is
        // starting.
        stateValue = state;
        state.start2();
    }

    public void requestPreview() {
        startState(refreshAction);
    }

    public void submit() {
        // The mode switches before the submit state starts, so it already reads PLACE_ORDER while
        // the order is under way.
        mode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.PLACE_ORDER;
        startState(submitAction);
    }

    /**
     * The user left the sheet: a question that waits is dropped.
     */
    public void cancel() {
        // The question is dropped first. The running state, if any, is then cleared through
        // clearStateSync, and the mode goes back to NULL.
        pendingRequest = null;
        ActivityState state = stateValue;
        if (state != null) {
            clearStateSync(state);
        }
        mode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;
    }

    /**
     * Asks the server for the preview of closing the symbols.
     */
    public void refreshData() {
        FixMessage request = new FixMessage(MESSAGE_TYPE);
        request.addField(AlertFieldIds.SUB_TYPE.create(SUB_TYPE_PREVIEW));
        // The symbols are joined with commas, so ["EUR", "GBP"] goes out as "EUR,GBP".
        request.addField(AlertFieldIds.CURRENCY.create(String.join(",", symbols)));
        if (orderOrigin != null) {
            request.addField(AlertFieldIds.ORDER_ORIGIN.create(orderOrigin));
        }
        addTimes(request);
        // true marks the reply as a preview, so a non-question answer is read as a
        // CurrencyPreview.
        Control.getInstance().sendMessage(request, new ReplyHandler(true));
    }

    /**
     * Places the conversion that the preview showed.
     */
    public void submitResult(FxConversions conversion) {
        FixMessage request = new FixMessage(MESSAGE_TYPE);
        request.addField(AlertFieldIds.SUB_TYPE.create(SUB_TYPE_SUBMIT));
        // The conversion travels as its toString text in PREVIEW_DATA.
        request.addField(AlertFieldIds.PREVIEW_DATA.create(conversion.toString()));
        if (orderOrigin != null) {
            request.addField(AlertFieldIds.ORDER_ORIGIN.create(orderOrigin));
        }
        addTimes(request);
        // false marks the reply as the order's end rather than a preview.
        Control.getInstance().sendMessage(request, new ReplyHandler(false));
    }

    private void addTimes(FixMessage request) {
        // Times go out only for a positive orderTime, as "orderTime;cancelTime": 1000 and 0 give
        // "1000;0".
        if (orderTime > 0) {
            request.addField(AlertFieldIds.TIME.create(orderTime + ";" + cancelTime));
        }
    }

    /**
     * Replies of the server: a preview, the end of the order, or a question to the user.
     */
    public class ReplyHandler implements DataCallback {
        /**
         * Fixed per request; it tells a preview reply from the end of an order whenever the reply
         * is not a question.
         */
        private final boolean preview;

        public ReplyHandler(boolean preview) {
            this.preview = preview;
        }

        @Override
        public void onResponse(AlertMessage message) {
            Message2 m = message.getMessage();
            String subType = AlertFieldIds.SUB_TYPE.get(m);
            BaseCloseCurrencyBottomSheetFragment sheet = sheet();
            // A question is checked first, so both a preview and a submit can be interrupted by
            // one.
            if (SUB_TYPE_QUESTION.equals(subType)) {
                pendingRequest = new FxConversionRequest(message);
                startState(questionState);
            } else if (preview) {
                CurrencyPreview currencyPreview = new CurrencyPreview(message);
                FxConversionFragment.this.preview = currencyPreview;
                if (sheet != null) {
                    sheet.showPreview(currencyPreview, true);
                }
            } else {
                CommonUtils2.logWithFlag("FxConversion: order placed for " + symbols, true);
                // The order is over: the mode returns to NULL and the sheet closes, even after its
                // state was saved.
                mode = BaseCloseCurrencyBottomSheetFragment.ScreenDisplayMode.NULL;
                if (sheet != null) {
                    sheet.dismissAllowingStateLoss();
                }
            }
        }

        /**
         * Errors only log and warn on the sheet; the preview, the mode and the pending question
         * stay as they were.
         */
        public void onError(String error) {
            CommonUtils2.logError("FxConversion: request failed: " + error);
            BaseCloseCurrencyBottomSheetFragment sheet = sheet();
            if (sheet != null) {
                sheet.showWarning();
            }
        }
    }

    /**
     * A question of the server about a conversion (its text, its options), and the answer that goes
     * back with the option that the user picked.
     */
    public static class FxConversionRequest extends FixMessage {
        public final String account;
        public final String requestId;
        public final String text;
        public final List<String> options = new ArrayList<>();
        public final List<String> optionIds = new ArrayList<>();

        /** The question as it came from the server; options are "id=label" separated by ';'. */
        public FxConversionRequest(AlertMessage message) {
            super(MESSAGE_TYPE);
            Message2 m = message.getMessage();
            account = AlertFieldIds.ACCOUNT.get(m);
            requestId = AlertFieldIds.REQUEST_ID.get(m);
            text = AlertFieldIds.TEXT.get(m);
            // Options arrive as "id=label" pairs separated by ';'. For "1=Yes;2=No", optionIds
            // becomes [1, 2] and options becomes [Yes, No]. Only the first '=' splits a pair, so
            // "a=b=c" gives id a and label "b=c". A pair with no '=' or an empty id is skipped,
            // which keeps both lists aligned by index.
            String rawOptions = AlertFieldIds.ITEM_KEY.get(m);
            if (rawOptions != null) {
                for (String option : rawOptions.split(";")) {
                    int separator = option.indexOf('=');
                    if (separator > 0) {
                        optionIds.add(option.substring(0, separator));
                        options.add(option.substring(separator + 1));
                    }
                }
            }
        }

        /** The answer: the request id and the option picked. */
        public FxConversionRequest(String account, String requestId, String selection) {
            super(MESSAGE_TYPE);
            this.account = account;
            this.requestId = requestId;
            // In an answer, text holds the selection, and the option lists stay empty.
            this.text = selection;
            addField(AlertFieldIds.SUB_TYPE.create(SUB_TYPE_ANSWER));
            if (account != null) {
                addField(AlertFieldIds.ACCOUNT.create(account));
            }
            addField(AlertFieldIds.REQUEST_ID.create(requestId));
            if (selection != null) {
                addField(AlertFieldIds.ITEM_KEY.create(selection));
            }
        }
    }

    /**
     * Shows a question of the server and sends the user's choice back.
     */
    public class RequestHandler {
        /**
         * The outer fragment, reachable from code that holds only the handler.
         */
        public final FxConversionFragment fragment = FxConversionFragment.this;
        public final FxConversionRequest request;

        public RequestHandler(FxConversionRequest request) {
            this.request = request;
        }

        public String getAccount() {
            return request.account;
        }

        public Dialog buildDialog(Activity activity, int priority, boolean hideable) {
            // The dialog is keyed by the request id, titled with the question and given one button
            // per option, with its id alongside.
            ButtonMessageDialog dialog = new ButtonMessageDialog(activity, priority, request.requestId, hideable, false);
            dialog.setTitle(request.text);
            dialog.populateButtons(request.options, request.optionIds, null, new ResultCallback(this, dialog));
            return dialog;
        }

        /** The option that the user picked in the dialog, as the answer carries it. */
        public static String buildRequest(RequestHandler handler, ButtonMessageDialog dialog) {
            String selection = dialog.getSelection();
            // Falls back to the request id when the dialog has no selection.
            return selection != null ? selection : handler.request.requestId;
        }
    }

    @Override
    public String getSubscriptionName() {
        return "FxConversionFragment";
    }
}
