/*
 * Queues asynchronous alert events and shows them one dialog at a time on the host activity.
 * addMessage checks each event with canShow and the shownTimes bookkeeping, queues it under the
 * pendingMessages lock and posts a refresh. showPending then takes the newest queued event and
 * does one of three things: it appends stackable events to the open dialog, attaches a CQE request
 * result to an action dialog, or replaces the dialog. Closing a dialog removes its events from the
 * queue, records or forgets their shown times and posts another refresh, so the next queued event
 * comes up. Within this class the maps are changed only by code holding the pendingMessages lock.
 */
package atws.shared.app;

import notify.AlertEvent;
import atws.contract.info.NamedValue;
import resources.StringResources;

import app.logging.StringUtils;
import app.cqe.CqeRequestCallback;
import app.http2.CqeManager;
import app.dialog3.CheckDialog;
import app.dialog3.MessageCatalog;
import app.dialog3.MessageDialog;
import handlers.AsyncMessageHandler;
import app.resources.StringIds;

import atws.activity.base.RequestCodeHost;
import atws.shared.util.BaseUIUtil;

import control.Control;

import utils.HtmlToText;
import utils.Logger;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance is bound to one AppActivityHost and registers its dialog under dialog id 39, the
 * same id hideDialog removes.
 */
public class AsyncMessageManager implements AsyncMessageHandler {

    /**
     * Passed as the flag to every Logger.logWithFlag call here and in the dialog, switching the
     * received, shown, not shown and closed trace lines.
     */
    public static boolean debugLogging = true;

    public final AppActivityHost uiHost;
    /**
     * Queued events in arrival order, with the last element treated as the head by showPending;
     * the list also serves as the lock for the three maps below.
     */
    public final List pendingMessages = new ArrayList();
    /**
     * Message id to Long: -1 while a non-replaceable event is queued, or a close timestamp for
     * persistent non-replaceable events once dismissed.
     */
    public final Map shownTimes = new HashMap();
    /**
     * Latest replaceable event per id, so a newer one with the same id can evict its predecessor
     * from pendingMessages; clear() leaves this map as it is.
     */
    public final Map persistentMessages = new HashMap();
    /**
     * CQE callback per message id, so showPending issues the request for an action event only once
     * while it stays queued; entries go when the event is closed or replaced.
     */
    public final Map callbacksById = new HashMap();

    @SuppressWarnings("unchecked")
    public class AsyncMessageDialog extends CheckDialog {
        public final List messages = new ArrayList();

        public AsyncMessageDialog(final Activity activity, AlertEvent message) {
            // The third and fourth arguments come from the event: its persistence, and a checked
            // flag that is true only for persistent events whose getCheckedByDefault is explicitly
            // true, with null counting as false.
            super(activity, 39, message.isPersistent(), message.isPersistent() && message.getCheckedByDefault() != null && message.getCheckedByDefault().booleanValue(), message.getTitle());
            Runnable closeAction;
            messages.add(message);
            String messageId = message.getId();
            // Catalog text wins over the event's own text when the id is non-empty and has a
            // catalog entry; text starting with an html tag is then flattened to plain text.
            NamedValue entry = StringUtils.isNotEmpty(messageId) ? MessageCatalog.findEntry(messageId) : null;
            String text = entry != null ? entry.getValue() : message.getText();
            if (text.startsWith("<html>")) {
                text = HtmlToText.htmlToText(text);
            }
            setMessageText(text);
            // Shared by the positive button and the link: drops every event of this dialog from
            // the queue and callbacks, then hides the dialog and posts a refresh so the next
            // queued event is shown.
            closeAction = new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis();

                    synchronized (getPendingMessages(AsyncMessageManager.this)) {
                        for (AlertEvent item : (List<AlertEvent>) messages) {
                            String id = item.getId();

                            getPendingMessages(AsyncMessageManager.this).remove(item);
                            getCallbacksById(AsyncMessageManager.this).remove(id);
                            // Persistent non-replaceable ids keep a close timestamp instead of -1,
                            // which canShow accepts again; all other ids are forgotten entirely.
                            if (item.isPersistent() && !item.isReplaceable()) {
                                getShownTimes(AsyncMessageManager.this).put(id, now);
                            } else {
                                getShownTimes(AsyncMessageManager.this).remove(id);
                            }
                        }
                    }
                    Iterator<AlertEvent> it = messages.iterator();
                    while (it.hasNext()) {
                        Logger.logWithFlag("AsyncMsg closed, id=" + it.next().getId(), AsyncMessageManager.isDebugLogging());
                    }
                    // Cleared only after both loops, from then on firstIsStackable,
                    // firstRequiresAction and getKey see an empty dialog.
                    messages.clear();
                    AsyncMessageManager.this.hideDialog(activity);
                    // The refresh goes through BaseTwsPlatform.post and then scheduleRefresh,
                    // which posts again to uiHost, so showPendingIfReady runs later rather than
                    // inside this click handler.
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            requestRefresh(AsyncMessageManager.this);
                        }
                    });
                }
            };
            String buttonText = message.getButtonText();
            // Falls back to the literal "Ok" when the event has no button text.
            setPositiveButton(!StringUtils.isNotEmpty(buttonText) ? "Ok" : buttonText, closeAction);
            if (StringUtils.isNotEmpty(message.getLink())) {
                // The event's link is wrapped in an anchor inside the moreInfoLink string;
                // activating it runs the same close action as the button.
                setLinkTextAction(BaseUIUtil.htmlToSpanned(StringResources.format(StringIds.moreInfoLink, "<a href=\"" + message.getLink() + "\">", "</a>")), closeAction);
            }
            if (message.requiresAction()) {
                showPendingIfReady();
            }
        }

        @Override
        public void acknowledgeIfNeeded(String messageId) {
            if (!"NO_ID".equals(messageId)) {
                CheckDialog.saveAcknowledged(messageId);
                MessageDialog.acknowledge(messageId);
            }
        }

        @Override
        public void saveIfChecked() {
            // Only a dialog holding exactly one persistent event saves its check box state.
            if (isSingleNonDismissable()) {
                super.saveIfChecked();
            }
        }

        /**
         * Does nothing unless the first event is stackable. Adds stackable events not yet present,
         * rebuilds the whole text from each event's getText joined by blank lines, so texts "A"
         * and "B" give "A\n\nB", and resizes the dialog. The rebuilt text uses raw getText, not
         * the catalog lookup or HTML conversion done in the constructor.
         */
        public void appendMessages(List list) {
            if (firstIsStackable()) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    AlertEvent message = (AlertEvent) iterator.next();
                    if (message.isStackable() && !messages.contains(message)) {
                        messages.add(message);
                    }
                }
                if (!messages.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder(((AlertEvent) messages.get(0)).getText());
                    for (int index = 1; index < messages.size(); index++) {
                        stringBuilder.append("\n\n");
                        stringBuilder.append(((AlertEvent) messages.get(index)).getText());
                    }
                    setMessageText(stringBuilder.toString());
                    adjustWidthToText();
                }
            }
        }

        public boolean firstRequiresAction() {
            return !messages.isEmpty() && ((AlertEvent) messages.get(0)).requiresAction();
        }

        public boolean firstIsStackable() {
            return !messages.isEmpty() && ((AlertEvent) messages.get(0)).isStackable();
        }

        public boolean isSingleNonDismissable() {
            return messages.size() == 1 && ((AlertEvent) messages.get(0)).isPersistent();
        }

        /**
         * Measures each text line with the view's paint and sizes the dialog to the widest; lines
         * of 120 and 300 pixels give 300.
         */
        public void adjustWidthToText() {
            TextView textView = getMessageView();
            int maxWidth = 0;
            for (String line : textView.getText().toString().split("\n")) {
                maxWidth = Math.max((int) textView.getPaint().measureText(line), maxWidth);
            }
            BaseUIUtil.sizeAlertDialog(this, maxWidth);
        }

        @Override
        public boolean isReady() {
            return isSingleNonDismissable() && super.isReady();
        }

        @Override
        public String getKey() {
            return isSingleNonDismissable() ? ((AlertEvent) messages.get(0)).getId() : "NO_ID";
        }
    }

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    /**
     * Static accessors through which the dialog's close action reaches the manager's collections
     * and refresh.
     */
    public static List getPendingMessages(final AsyncMessageManager asyncMessageManager) {
        return asyncMessageManager.pendingMessages;
    }

    public static Map getCallbacksById(final AsyncMessageManager asyncMessageManager) {
        return asyncMessageManager.callbacksById;
    }

    public static Map getShownTimes(final AsyncMessageManager asyncMessageManager) {
        return asyncMessageManager.shownTimes;
    }

    public static void requestRefresh(final AsyncMessageManager asyncMessageManager) {
        asyncMessageManager.scheduleRefresh();
    }
    /**
     * Posts showPendingIfReady to the UI host; addMessage, clear and the CQE callbacks all refresh
     * through here.
     */
    public final void scheduleRefresh() {
        @SuppressWarnings("AnonymousInnerClass")
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                showPendingIfReady();
            }
        };
        uiHost.postToUi(runnable);
    }
    public AsyncMessageDialog currentDialog;

    /**
     * Skips the refresh when the host has no activity or the auth provider is not active; queued
     * events stay queued for a later refresh.
     */
    public final void showPendingIfReady() {
        if (uiHost.getActivity() != null && Control.getInstance().getAuthProviderValue().isActive()) {
            showPending(uiHost.getActivity());
        }
    }

    /**
     * Persistent ids already acknowledged are rejected. Otherwise an id with no shown time passes,
     * and a persistent id passes unless its time is -1. Example: a non-persistent id holding -1 or
     * any time is rejected, while a persistent id closed 2 seconds ago holds a timestamp and
     * passes.
     */
    public final boolean canShow(AlertEvent headDialog) {
        String messageId = headDialog.getId();
        boolean persistent = headDialog.isPersistent();
        boolean show = false;
        if (!persistent || !MessageDialog.isAcknowledged(messageId)) {
            Long shownAt = (Long) shownTimes.get(messageId);
            if (shownAt == null || persistent && shownAt.longValue() != -1) {
                show = true;
            }
        }
        return show;
    }

    // Forgets shown times older than 5 seconds; -1 marks messages that stay blocked
    public final void purgeExpiredShown() {
        Set<String> ids = shownTimes.keySet();
        // Expired ids are collected first and removed afterwards, since removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException. Example: shown at
        // 1000 ms and now 7000 ms, the difference of 6000 exceeds 5000 and the id is removed.
        ArrayList arrayList = new ArrayList();
        long now = System.currentTimeMillis();
        for (String str : ids) {
            Long shownAt = (Long) shownTimes.get(str);
            if (shownAt != null && shownAt.longValue() != -1 && now - shownAt > 5000) {
                arrayList.add(str);
            }
        }
        Iterator it = arrayList.iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            } else {
                shownTimes.remove((String) it.next());
            }
        }
    }

    @Override
    public void addMessage(AlertEvent message) {
        boolean shown;
        String messageId = message.getId();
        Logger.logWithFlag("AsyncMsg received, id=" + messageId, debugLogging);
        synchronized (pendingMessages) {
            purgeExpiredShown();
            shown = canShow(message);
            if (shown) {
                pendingMessages.add(message);
                // Non-replaceable events block later events with the same id through -1 until
                // closed. Replaceable events evict the queued event stored for their id, together
                // with its CQE callback, and become the stored one.
                if (!message.isReplaceable()) {
                    shownTimes.put(messageId, -1L);
                } else {
                    AlertEvent oldMessage = (AlertEvent) persistentMessages.get(messageId);
                    if (oldMessage != null) {
                        pendingMessages.remove(oldMessage);
                        callbacksById.remove(messageId);
                    }
                    persistentMessages.put(messageId, message);
                }
            }
        }
        // The refresh is posted outside the synchronized block.
        if (shown) {
            scheduleRefresh();
            Logger.logWithFlag("AsyncMsg shown, id=" + messageId, debugLogging);
        } else {
            Logger.logWithFlag("AsyncMsg not shown, id=" + messageId, debugLogging);
        }
    }

    @Override
    public void clear() {
        synchronized (pendingMessages) {
            pendingMessages.clear();
            shownTimes.clear();
            callbacksById.clear();
        }
        scheduleRefresh();
    }

    @Override
    public void showPending(final android.app.Activity activity) {
        AlertEvent head = null;
        CqeRequestCallback callback = null;
        final List batchTail = new ArrayList();

        // Runs only for activities that are RequestCodeHost and report themselves refreshable.
        if (!(activity instanceof RequestCodeHost) || !((RequestCodeHost) activity).isRefreshable()) {
            return;
        }
        synchronized (pendingMessages) {
            int size = pendingMessages.size();
            if (size > 0) {
                // The most recently added event is the head.
                head = (AlertEvent) pendingMessages.get(size - 1);
            }
            // When stacking applies, every stackable queued event, the head included, is collected
            // in queue order for appendMessages.
            if ((currentDialog != null && currentDialog.firstIsStackable()) || (head != null && head.isStackable())) {
                for (AlertEvent item : (List<AlertEvent>) pendingMessages) {
                    if (item.isStackable()) {
                        batchTail.add(item);
                    }
                }
            }
            // An action event gets one CQE request per id. The callback schedules a refresh when
            // it fires, and later refreshes reuse the stored callback instead of requesting again.
            if (head != null && head.requiresAction()) {
                callback = (CqeRequestCallback) callbacksById.get(head.getId());
                if (callback == null) {
                    final AsyncMessageManager asyncMessageManager = this;
                    callback = new CqeRequestCallback(new Runnable() {
                        @Override
                        public void run() {
                            asyncMessageManager.scheduleRefresh();
                        }
                    });
                    callbacksById.put(head.getId(), callback);
                    CqeManager.getCqeManager().request(activity, head.getCqeId(), null, null, head.getCqeParams(), callback);
                }
            }
        }
        // A stackable head meeting a stackable dialog is appended, and an action head meeting an
        // action dialog gets the CQE state. Otherwise the dialog is replaced unless it already
        // holds the head, so a plain head already in the open dialog leaves it untouched.
        if (head != null) {
            if (currentDialog != null && currentDialog.firstIsStackable() && head.isStackable()) {
                currentDialog.appendMessages(batchTail);
            } else if (currentDialog != null && currentDialog.firstRequiresAction() && head.requiresAction()) {
                applyDialogState(callback);
            } else if (currentDialog == null || !currentDialog.messages.contains(head)) {
                hideDialog(activity);
                showDialog(activity, head);
                if (head.requiresAction()) {
                    applyDialogState(callback);
                } else {
                    // After a replacement, a non-action head still receives the stackable batch;
                    // appendMessages ignores it when the new dialog's first event is not
                    // stackable.
                    currentDialog.appendMessages(batchTail);
                }
            }
        } else if (currentDialog != null) {
            hideDialog(activity);
        }
    }

    @Override
    public void hideDialog(Activity activity) {
        activity.removeDialog(39);
        currentDialog = null;
    }

    public final void showDialog(Activity activity, AlertEvent message) {
        // Overwrites currentDialog without hiding the previous one; showPending calls hideDialog
        // before this.
        currentDialog = new AsyncMessageDialog(activity, message);
        currentDialog.show();
        currentDialog.adjustWidthToText();
    }

    @Override
    public AsyncMessageDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * A failed CQE request makes the dialog schedule its own refresh; otherwise the dialog follows
     * the callback's response through setProgressListener. currentDialog must be non-null here.
     */
    public final void applyDialogState(CqeRequestCallback callback) {
        if (callback.hasError()) {
            currentDialog.scheduleRefresh();
        } else {
            currentDialog.setProgressListener(callback.getResponse());
        }
    }

    /**
     * The host supplies the activity and the UI posting used by scheduleRefresh and
     * showPendingIfReady.
     */
    public AsyncMessageManager(AppActivityHost uiHost) {
        this.uiHost = uiHost;
    }
}
