package commands;

import app.callbacks.DataCallback;
import app.commands.CommandListener;
import app.fix.AlertMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import command.MessageListener;
import utils.CommonUtils2;

/**
 * The answer side of a request sent to the server. A reply carrying an ERROR_TEXT is a failure
 * and goes to onError; a reply naming a submitted order goes to onSubmit; a text-only answer of
 * a CommandListener.Callback goes to onSuccess(text, message); every other reply to onMessage.
 * The failure and message entry points are synonyms passing on to one another (see
 * DataCallback), so a command overrides the ones it uses. A timeout is reported as a failure.
 */
public abstract class BaseCommand implements DataCallback {

    public static final String TIMEOUT = "timeout";

    @Override
    public void handle(AlertMessage message) {
        handleMessage(message);
    }

    public void handleMessage(AlertMessage message) {
        String error = AlertFieldIds.ERROR_TEXT.getString(message);
        if (StringUtils.isNotEmpty(error)) {
            onFailMessage(error, message);
            return;
        }
        handleResponse(message);
    }

    /**
     * A reply that carries a failure: its error text and the reply itself. By default only the
     * text is passed on.
     */
    public void onFailMessage(String error, AlertMessage message) {
        onError(error);
    }

    /**
     * A reply that is not a failure: a reply naming its dialect, a callback's text answer, a
     * submitted order or another message.
     */
    public void handleResponse(AlertMessage message) {
        String dialect = AlertFieldIds.DIALECT.getString(message);
        if (StringUtils.isNotEmpty(dialect)) {
            onDialectMessage(dialect, message);
            return;
        }
        if (this instanceof CommandListener.Callback) {
            String text = AlertFieldIds.MESSAGE_TEXT.getString(message);
            if (StringUtils.isNotEmpty(text)) {
                ((CommandListener.Callback) this).onSuccess(text, message);
                return;
            }
        }
        Long orderId = AlertFieldIds.ORDER_ID.get(message);
        if (orderId != null) {
            onSubmit(String.valueOf(orderId), message);
        } else {
            onMessage(message);
        }
    }

    /**
     * A reply to an order submission; by default an ordinary message.
     */
    public void onSubmit(String orderId, AlertMessage message) {
        onMessage(message);
    }

    @Override
    public void onMessage(AlertMessage message) {
        onAlert(message);
    }

    /** A reply naming the dialect its list is written in; by default an ordinary message. */
    public void onDialectMessage(String dialect, AlertMessage message) {
        onMessage(message);
    }

    /** An answer of the server for this command; by default a success. */
    public void onAlert(AlertMessage alert) {
        onSuccess(alert);
    }

    /** A text the server sent instead of data; by default logged. */
    public void onMessage(String text) {
        CommonUtils2.logWithFlag(getName() + ": " + text, true);
    }

    public void onSuccess(AlertMessage message) {
        onResult(message);
    }

    /**
     * Listeners read their JSON bodies here (CommandListener.onCommand); others go on to onReply.
     */
    public void onResult(AlertMessage message) {
        if (this instanceof CommandListener) {
            ((CommandListener) this).onCommand(message);
        } else {
            onReply(message);
        }
    }

    @Override
    public void onError(String error) {
        onFailure(error);
    }

    public void onFailure(String error) {
        onRequestFailed(error);
    }

    public void onRequestFailed(String error) {
        onFail(error);
    }

    /**
     * The end of the failure chain: a MessageListener is told the text, others log it.
     */
    public void onFail(String error) {
        if (this instanceof MessageListener) {
            ((MessageListener) this).handleMessage(error);
        } else {
            CommonUtils2.logWarning(getName() + " failed: " + error);
        }
    }

    /**
     * No reply came in time.
     */
    public void onTimeout() {
        onError(TIMEOUT);
    }
}
