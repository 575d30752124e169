package notify;

import app.contracts.PromptRequest;
import app.fix.AlertMessage;

/**
 * Receives what the server sends unasked while the user works: notify messages ("u"), async
 * alert messages and prompts ("R"). The app shows them (atws.shared.app.AsyncMessageManager,
 * AsyncPromptManager).
 */
public interface NotifyProcessor {

    void onNotifyMessage(AlertMessage message);

    void onAlertEvent(AlertEvent event);

    void onPrompt(PromptRequest prompt);
}
