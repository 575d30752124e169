/*
 * A command that wraps each received alert in an OrderPreview.PreviewMessage and hands it, or any
 * error text, to its PreviewCallback.
 */
package order.state;

import commands.BaseCommand;
import app.fix.AlertMessage;

public class PreviewForwarder extends BaseCommand {
    public final PreviewCallback callback;

    public PreviewForwarder(PreviewCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String resultText) {
        callback.onError(resultText);
    }

    @Override
    public void onMessage(AlertMessage alertMessage) {
        callback.onResult(new OrderPreview.PreviewMessage(alertMessage));
    }
}
