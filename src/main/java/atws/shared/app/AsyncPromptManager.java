/*
 * Queues prompt requests and shows the newest one in a button dialog registered under id 145,
 * sending the user's choice back through Control. addPrompt filters a prompt, queues it with a
 * fresh check state and empty Bundle, then posts a refresh. showPending replaces the open dialog
 * whenever the newest queued prompt differs from it. hideDialog stores the open dialog's check box
 * and saved state by message id so a prompt shown again restores them, and closing a prompt hides
 * it before removing it from the queue. Prompts carrying option values use a dialog variant that
 * can reveal an order-time editor before submitting.
 */
package atws.shared.app;

import app.contracts.PromptRequest;
import app.dialog3.ButtonMessageDialog;
import app.dialog3.MessageDialog;
import app.logging.StringUtils;
import app.orders.entry.CalendarOrderEntry;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.xml.tags.AlertFieldIds;
import handlers.AsyncPromptHandler;

import atws.activity.base.RequestCodeHost;
import atws.shared.activity.orders.OrderEntryFlags;
import atws.shared.activity.orders.OrderMessageDialogBuilder;
import atws.shared.activity.orders.OrderParamItem;

import account.Account;
import control.Control;
import utils.Logger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows asynchronously received prompts one at a time and keeps their dialog state.
 */
public class AsyncPromptManager implements AsyncPromptHandler {

    /**
     * Passed to each Logger.logWithFlag call for the received, shown, not shown and closed trace
     * lines.
     */
    public static boolean debugLogging = true;
    public final AppActivityHost uiHost;

    /**
     * Queue in arrival order whose last element is shown; it is also the lock for checkStates and
     * savedStates.
     */
    public final List pendingPrompts = new ArrayList();
    /**
     * Check box state per message id, reset to false when a prompt is queued and updated by
     * hideDialog.
     */
    public final Map checkStates = new HashMap();

    /**
     * Saved dialog state per prompt, so that edited prompt fields are restored
     * when the prompt is shown again.
     */
    public final Map savedStates = new HashMap();
    /**
     * Dialog currently shown under id 145, or null; isSamePrompt compares queued prompts against
     * it.
     */
    public ButtonMessageDialog currentDialog;

    public static boolean isDebugLogging() {
        return debugLogging;
    }

    public static void requestRefresh(final AsyncPromptManager asyncPromptManager) {
        asyncPromptManager.scheduleRefresh();
    }

    /**
     * Static entry the inner dialog classes use to drop a closed prompt.
     */
    public static void removePromptFor(final AsyncPromptManager asyncPromptManager, final String messageId) {
        asyncPromptManager.removePrompt(messageId);
    }

    @Override
    public void addPrompt(PromptRequest prompt) {
        boolean shown;
        String messageId = prompt.getMessageId();
        Logger.logWithFlag("Async prompt received, id=" + messageId, debugLogging);
        synchronized (pendingPrompts) {
            shown = canShow(prompt);
            if (shown) {
                pendingPrompts.add(prompt);
                // Queuing resets any stored check and field state for the id, even if an earlier
                // prompt with the same id left some behind.
                checkStates.put(prompt.getMessageId(), Boolean.FALSE);
                savedStates.put(prompt.getMessageId(), new Bundle());
            }
        }
        if (shown) {
            scheduleRefresh();
            Logger.logWithFlag("Async prompt shown, id=" + messageId, debugLogging);
        } else {
            Logger.logWithFlag("Async prompt not shown, id=" + messageId, debugLogging);
        }
    }

    @Override
    public void hideDialog(Activity activity) {
        // State is saved before currentDialog is cleared, so showPrompt can restore it;
        // onPromptClosed removes it right after for prompts that are finished.
        activity.removeDialog(145);
        synchronized (pendingPrompts) {
            if (currentDialog != null) {
                checkStates.put(currentDialog.getMessageId(), currentDialog.isCheckedBox());
                savedStates.put(currentDialog.getMessageId(), currentDialog.onSaveInstanceState());
            }
        }
        currentDialog = null;
    }

    /**
     * True only when both sides are present with non-empty, equal message ids; a null dialog or
     * prompt, or an empty id, never matches.
     */
    public static boolean isSamePrompt(ButtonMessageDialog dialog, PromptRequest prompt) {
        String dialogMessageId = null;
        String requestMessageId = dialog != null ? dialog.getMessageId() : null;

        if (prompt != null) {
            dialogMessageId = prompt.getMessageId();
        }
        return StringUtils.isNotEmpty(requestMessageId) && StringUtils.isNotEmpty(dialogMessageId) && StringUtils.areEqual(requestMessageId, dialogMessageId);
    }

    public final boolean canShow(PromptRequest prompt) {
        String messageId = prompt.getMessageId();
        // Prompts with options are refused once MessageDialog has flagged their id, and any prompt
        // matching the open dialog's id is refused so it is not queued a second time.
        return (!prompt.hasOptions() || !MessageDialog.isFlagged(messageId)) && !isSamePrompt(currentDialog, prompt);
    }

    @Override
    public void clear() {
        // Empties the queue and both state maps; the refresh then hides any open dialog.
        synchronized (pendingPrompts) {
            pendingPrompts.clear();
            checkStates.clear();
            savedStates.clear();
        }
        scheduleRefresh();
    }

    public final void removePrompt(String messageId) {
        // Removes only the first queued prompt with this id, together with its stored states; a
        // null id is ignored.
        if (messageId != null) {
            synchronized (pendingPrompts) {
                Iterator iterator = pendingPrompts.iterator();
                while (iterator.hasNext()) {
                    if (StringUtils.areEqual(((PromptRequest) iterator.next()).getMessageId(), messageId)) {
                        checkStates.remove(messageId);
                        savedStates.remove(messageId);
                        iterator.remove();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void showPending(final android.app.Activity activity) {
        PromptRequest head = null;
        Boolean check = null;
        // Runs only for RequestCodeHost activities that report themselves refreshable.
        if (!(activity instanceof RequestCodeHost) || !((RequestCodeHost) activity).isRefreshable()) {
            return;
        }
        synchronized (pendingPrompts) {
            int size = pendingPrompts.size();
            if (size > 0) {
                // The most recently queued prompt is shown, with the check state stored for its
                // id.
                head = (PromptRequest) pendingPrompts.get(size - 1);
                if (head != null) {
                    check = (Boolean) checkStates.get(head.getMessageId());
                }
            }
        }
        if (head != null) {
            // An open dialog for the same id is left alone, keeping what the user has entered;
            // otherwise hiding first saves the old dialog's state.
            if (!isSamePrompt(currentDialog, head)) {
                hideDialog(activity);
                showPrompt(activity, head, check != null && check.booleanValue());
            }
        } else if (currentDialog != null) {
            hideDialog(activity);
        }
    }

    /**
     * Posts refreshUi to the UI host; used after queuing, clearing and closing.
     */
    public final void scheduleRefresh() {
        @SuppressWarnings({"AnonymousInnerClass"})
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refreshUi();
            }
        };
        uiHost.postToUi(runnable);
    }

    @SuppressWarnings("AnonymousInnerClass")
    public class AdditionalOptionPromptDialog extends AsyncPromptDialog {
        public final OrderEntryFlags orderCallbacks;
        public CalendarOrderEntry timeEditor;
        public String selectedOption;
        public String manualOrderTime;

        public AdditionalOptionPromptDialog(final Activity activity, PromptRequest prompt, Bundle bundle) {
            super(activity, prompt);
            // Flags handed to the time editor, always reporting read-only and pending changes.
            orderCallbacks = new OrderEntryFlags() {
                @Override
                public boolean isReadOnly() {
                    return true;
                }
                @Override
                public boolean hasPendingChanges() {
                    return true;
                }
            };
            // Restores the selected option and typed time text written by the save-state listener;
            // both stay null for a prompt without saved state.
            if (!StringUtils.isEmpty(bundle)) {
                selectedOption = bundle.getString("SELECTED_OPTION");
                manualOrderTime = bundle.getString("MANUAL_ORDER_TIME");
            }
        }

        @Override
        public ButtonMessageDialog createDialog(Activity activity, int id, boolean checkboxChecked) {
            ButtonMessageDialog dialog = super.createDialogInternal(activity, id, checkboxChecked, true);

            // Keeps the dialog open after a button press so sendResponse can reveal the extra
            // fields.
            dialog.setDismissOnSelect(false);
            dialog.setSaveStateListener(new ButtonMessageDialog.SaveStateListener() {
                @Override
                public void onSaveState(Bundle bundle) {
                    // State is written only once the time editor exists, that is after an option
                    // has revealed the panel.
                    if (timeEditor != null) {
                        bundle.putString("SELECTED_OPTION", selectedOption);
                        bundle.putString("MANUAL_ORDER_TIME", timeEditor.getDisplayText());
                    }
                }
            });
            // A restored selection reopens the panel at once.
            if (StringUtils.isNotEmpty(selectedOption)) {
                showOptionButtons(dialog, selectedOption);
            }
            return dialog;
        }

        @Override
        public void sendResponse(ButtonMessageDialog dialog, String optionValue) {
            // Options with a prompt value reveal the panel, and pressing the already selected one
            // again does nothing; other options answer right away through the base class.
            if (prompt.hasValueFor(optionValue)) {
                if (!StringUtils.areEqual(selectedOption, optionValue)) {
                    showOptionButtons(dialog, optionValue);
                }
            } else {
                super.sendResponse(dialog, optionValue);
            }
        }

        public final int getFixtagId() {
            // The selected option's value is comma separated with the fixtag first, so "1234,x"
            // yields 1234; split with -1 keeps empty fields and index 0 always exists. A
            // non-numeric first field is logged and gives 0.
            String[] parts = prompt.findOptionValue(selectedOption).split(",", -1);
            int fixtag = 0;
            try {
                fixtag = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                Logger.logErrorWithCause("Additional option field fixtag failed to parse: " + parts[0], e);
            }
            return fixtag;
        }

        public final void submitOption(ButtonMessageDialog dialog) {
            // The answer carries the selected option, the editor's time in the field picked by the
            // fixtag, and a manual-time flag set to true; an unknown fixtag is logged and leaves
            // the time field out.
            final PromptRequest request = new PromptRequest(getTitle(), prompt.getTitle(), prompt.getTimeout(), selectedOption, isConfirmable(dialog));
            Long millis = timeEditor.getTimeMillisValue();
            int fixtag = getFixtagId();
            if (AlertFieldIds.ORDER_TIME.getId() == fixtag) {
                request.addField(AlertFieldIds.ORDER_TIME.withValue(millis));
            } else if (AlertFieldIds.OTHER_ORDER_TIME.getId() == fixtag) {
                request.addField(AlertFieldIds.OTHER_ORDER_TIME.withValue(millis));
            } else {
                Logger.logError("Unknown fixtagId at additional option field data: " + fixtag);
            }
            request.addField(AlertFieldIds.MANUAL_TIME_FLAG.withValue(true));
            // Sending runs on the worker subsystem; if there is none nothing is sent, yet the
            // prompt is still closed below.
            WorkerSubsystem workerSubsystem = WorkerSubsystem.getInstance();
            if (workerSubsystem != null) {
                @SuppressWarnings("AnonymousInnerClass")
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final Control control = Control.getInstance();
                        {
                            control.sendMessage(request, null);
                        }
                    }
                };
                workerSubsystem.post(runnable);
            }
            onPromptClosed(dialog);
        }

        public final void showOptionButtons(final ButtonMessageDialog dialog, String option) {
            // Records the option, reveals the extra panel and submit bar, and builds the time
            // editor once per dialog: from the saved text when restored, otherwise from the
            // account matching the prompt's account type.
            selectedOption = option;
            View additionalFields = dialog.findViewById(ViewIds.additionalOptionPanel);
            additionalFields.setVisibility(View.VISIBLE);
            View buttonBar = dialog.findViewById(ViewIds.additionalOptionSubmit);
            buttonBar.setVisibility(View.VISIBLE);
            TextView fieldName = (TextView) dialog.findViewById(ViewIds.additionalOptionLabel);
            View orderTime = dialog.findViewById(ViewIds.orderTime);
            if (timeEditor == null) {
                timeEditor = new CalendarOrderEntry(orderCallbacks, activity, orderTime, OrderParamItem.OrderParamListener.NO_OP);
                if (manualOrderTime == null) {
                    timeEditor.applyAccount(Account.find(prompt.getAccountType()));
                } else {
                    timeEditor.setFromString(manualOrderTime);
                }
            }
            // The editor label follows the fixtag; unknown values are only logged.
            int fixtag = getFixtagId();
            if (AlertFieldIds.ORDER_TIME.getId() == fixtag) {
                fieldName.setText(StringIds.orderTimeLabel);
            } else if (AlertFieldIds.OTHER_ORDER_TIME.getId() == fixtag) {
                fieldName.setText(StringIds.otherOrderTimeLabel);
            } else {
                Logger.logError("Unknown fixtagId at additional option field data: " + fixtag);
            }
            // Each call installs a new click listener in place of the previous one.
            buttonBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdditionalOptionPromptDialog.this.submitOption(dialog);
                }
            });
            // Dim the button of the selected option
            ViewGroup buttons = dialog.getButtonContainer();
            int buttonCount = buttons.getChildCount();
            // Buttons are matched by visible text against the option; all others return to alpha
            // 1, which undoes the dimming of an earlier selection.
            for (int i = 0; i < buttonCount; i++) {
                Button button = (Button) buttons.getChildAt(i);
                float alpha = 1f;
                if (option.equals(button.getText().toString())) {
                    alpha = .6f;
                }
                button.setAlpha(alpha);
            }
        }
    }

    /**
     * Builder for a plain prompt dialog; it keeps the activity and prompt so the response and
     * closing steps can reach them.
     */
    public class AsyncPromptDialog extends OrderMessageDialogBuilder {
        public final Activity activity;
        public final PromptRequest prompt;

        public AsyncPromptDialog(Activity activity, PromptRequest prompt) {
            super(prompt);
            this.activity = activity;
            this.prompt = prompt;
        }

        @Override
        public ButtonMessageDialog.SelectionListener createButtonListener(final ButtonMessageDialog dialog) {
            return new ButtonMessageDialog.SelectionListener() {
                @Override
                public void onSelected(String optionValue) {
                    sendResponse(dialog, optionValue);
                }
            };
        }

        /**
         * Builds the answer from the title, prompt title, timeout, chosen value and confirmable
         * state on a worker thread and sends it through Control; without a worker subsystem
         * nothing is sent, and the dialog closes either way without waiting.
         */
        public void sendResponse(ButtonMessageDialog dialog, String optionValue) {
            WorkerSubsystem workerSubsystem = WorkerSubsystem.getInstance();
            if (workerSubsystem != null) {
                @SuppressWarnings("AnonymousInnerClass")
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        final Control control = Control.getInstance();
                        final PromptRequest request = new PromptRequest(getTitle(), prompt.getTitle(), prompt.getTimeout(), optionValue, isConfirmable(dialog));

                        {
                            control.sendMessage(request, null);
                        }
                    }
                };
                workerSubsystem.post(runnable);
            }
            onPromptClosed(dialog);
        }

        public void onPromptClosed(ButtonMessageDialog dialog) {
            // Order matters: hideDialog first stores the dialog's states, and removePrompt then
            // deletes them with the queued prompt; reversed, a finished prompt's states would be
            // written back. The refresh shows the next queued prompt.
            AsyncPromptManager.this.hideDialog(activity);
            removePromptFor(AsyncPromptManager.this, dialog.getMessageId());
            Logger.logWithFlag("Async prompt closed, id=" + dialog.getMessageId(), isDebugLogging());
            requestRefresh(AsyncPromptManager.this);
        }
    }

    public final AsyncPromptDialog createPromptDialog(Activity activity, PromptRequest prompt) {
        return new AsyncPromptDialog(activity, prompt);
    }

    public final AdditionalOptionPromptDialog createOptionDialog(Activity activity, PromptRequest prompt) {
        AdditionalOptionPromptDialog dialog;
        // The Bundle is read under the lock because addPrompt, hideDialog and removePrompt write
        // savedStates under it.
        synchronized (pendingPrompts) {
            dialog = new AdditionalOptionPromptDialog(activity, prompt, (Bundle) savedStates.get(prompt.getMessageId()));
        }
        return dialog;
    }

    /**
     * Does nothing without an activity or an active auth provider; prompts remain queued.
     */
    public final void refreshUi() {
        if (uiHost.getActivity() != null && Control.getInstance().getAuthProviderValue().isActive()) {
            showPending(uiHost.getActivity());
        }
    }

    public final void showPrompt(Activity activity, PromptRequest prompt, boolean checked) {
        AsyncPromptDialog dialog;
        ButtonMessageDialog buttonDialog;

        // Prompts with empty option values get the plain builder and others the option variant;
        // the dialog is built with id 145 and the stored check state, and becomes currentDialog
        // before being shown.
        dialog = StringUtils.isEmpty(prompt.getOptionValues()) ? createPromptDialog(activity, prompt) : createOptionDialog(activity, prompt);
        buttonDialog = dialog.createDialog(activity, 145, checked);
        currentDialog = buttonDialog;
        buttonDialog.show();
    }

    @Override
    public ButtonMessageDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * The host supplies the activity and the UI posting used by scheduleRefresh and refreshUi.
     */
    public AsyncPromptManager(AppActivityHost uiHost) {
        this.uiHost = uiHost;
    }
}
