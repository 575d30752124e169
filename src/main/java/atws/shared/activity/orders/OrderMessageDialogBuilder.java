/*
 * Collects what a message dialog shows: per-message titles, subtitles and acknowledgement states,
 * plus button labels, hints, links and footer fields. The constructors fill these lists once.
 * createDialogInternal then builds either a multi-message dialog or a single-message dialog from
 * them and wires buttons to the listener from the subclass's createButtonListener. isConfirmable
 * combines the dialog's showing and checkbox state with whether every message is already
 * acknowledged.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import resources.StringResources;

import app.contracts.PromptRequest;

import app.dialog3.ButtonMessageDialog;
import app.dialog3.MessageBuilder;
import app.dialog3.MessageCatalog;
import app.dialog3.MessageDialog;
import app.dialog3.MultiMessageDialog;

import app.resources.LayoutIds;
import app.resources.StringIds;

import android.app.Activity;
import android.content.res.Configuration;

import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import orders.OrderData2;

import utils.CommonUtils2;
import atws.shared.util.ListUtils;

public abstract class OrderMessageDialogBuilder {
    public final List symbols = new ArrayList();
    public final List titles = new ArrayList();
    public final List subtitles = new ArrayList();
    public final List checkStates = new ArrayList();
    public final List labels;
    public final ArrayList hints;
    public boolean checkable;
    public String title;
    public boolean compact;
    public final String subjectLine;
    public List links;
    public final Long timestamp;
    public final String actionText;
    public final String actionUrl;

    public OrderMessageDialogBuilder(PromptRequest r) {
        // Maps the request onto the 9-argument form: messages go in as symbols, details as
        // messages, the request id as the title, hasOptions as checkable and answers as links.
        // Hints and details are null.
        this(r.getOptions(), null, r.getMessages(), r.getDetails(), null, r.getRequestId(), r.hasOptions(), r.isAdvancedPrompt(),
                r.getAnswers());
    }

    public OrderMessageDialogBuilder(String[] options, String[] hints, final List symbols, final List messages,
            final List details, String title, boolean checkable, boolean compact, final List links) {
        // Uses a zero timestamp, and hasSymbols false, so fallback subtitles are never taken from
        // details here.
        this(options, hints, symbols, messages, details, title, checkable, compact, links, 0L, false, null, null, null);
    }

    public OrderMessageDialogBuilder(String[] options, String[] hints, final List symbols, final List messages,
            final List details, String title, boolean checkable, boolean compact, final List links, final Long timestamp,
            boolean hasSymbols, String subjectLine, String actionText, String actionUrl) {
        labels = new ArrayList();
        // The options array must not be null, since every element is added from it.
        Collections.addAll(labels, options);
        if (hints != null) {
            this.hints = new ArrayList();
            Collections.addAll(this.hints, hints);
        } else {
            this.hints = null;
        }
        checkStates.clear();
        this.symbols.addAll(symbols);
        // With no symbols but some messages, the messages become the titles and the dialog is
        // forced non-checkable. No check states are recorded, so isConfirmable reports that flag
        // as false unless the dialog's checkbox is ticked.
        if (CommonUtils2.isCollectionEmpty(this.symbols) && !CommonUtils2.isCollectionEmpty(messages)) {
            checkable = false;
            titles.addAll(messages);
            if (!CommonUtils2.isCollectionEmpty(details)) {
                subtitles.addAll(details);
            }
        } else {
            for (int i = 0, size = this.symbols.size(); i < size; i++) {
                String symbol = (String) this.symbols.get(i);
                // A catalog entry for the symbol supplies both title and subtitle. Otherwise the
                // message at the same index is used, or null when the list is shorter. The detail
                // is used only when hasSymbols is set.
                MessageCatalog.MessageEntry messageEntry = MessageCatalog.findEntry(symbol);
                if (messageEntry != null) {
                    titles.add(messageEntry.getValue());
                    subtitles.add(messageEntry.getMessage());
                } else {
                    titles.add(i < messages.size() ? messages.get(i) : null);
                    subtitles.add(hasSymbols && i < details.size() ? details.get(i) : null);
                }
                checkStates.add(MessageDialog.isAcknowledged(symbol));
            }
        }
        this.checkable = checkable;
        this.title = title;
        this.compact = compact;
        this.links = links;
        this.timestamp = timestamp;
        this.subjectLine = subjectLine;
        this.actionText = actionText;
        this.actionUrl = actionUrl;
    }

    public List getCheckStates() {
        return checkStates;
    }

    public int isConfirmable(MessageDialog msgDialog) {
        // Starts false for an empty list, so no check states means not confirmed. For example,
        // [true, true] gives true and [true, false] gives false.
        boolean result = !CommonUtils2.isCollectionEmpty(getCheckStates());
        for (Boolean b : (List<Boolean>) getCheckStates()) {
            result = result && b;
        }
        // The second flag is true when either the dialog's checkbox is checked or every message
        // was acknowledged.
        return OrderData2.encodeFlags(msgDialog.isShowing(), msgDialog.isCheckedBox() || result);
    }

    public ButtonMessageDialog createDialog(final Activity activity, int duration, boolean suppressDismissButton) {
        return createDialogInternal(activity, duration, suppressDismissButton, false);
    }

    public ButtonMessageDialog createDialogInternal(final Activity activity, int duration, boolean suppressDismissButton, boolean isFix) {
        boolean simpleMessage = true;
        // The compact landscape layout is used for a fix dialog, a compact builder or landscape
        // orientation. Only portrait with neither flag gets the portrait layout.
        int layoutId = isFix || compact || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                LayoutIds.messageDialogLandscape : LayoutIds.messageDialogPortrait;
        ButtonMessageDialog dialog;
        if (symbols.size() > 1) {
            dialog = new MultiMessageDialog(activity, duration, symbols, checkable, suppressDismissButton, layoutId, titles, links,
                    subtitles, labels, timestamp, subjectLine, actionText, actionUrl);
            // A multi-message dialog loses the generic title as soon as any subtitle is non-empty.
            for (Object detail : subtitles) {
                if (!StringUtils.isEmpty((String) detail)) {
                    simpleMessage = false;
                    break;
                }
            }
            //build dialog for one message (one message to the customer)
        } else {
            // A single message uses the first symbol as its id, or an empty id when there are no
            // symbols.
            dialog = new ButtonMessageDialog(activity, MessageBuilder.create().setPriority(duration)
                    .setMessageId(symbols.isEmpty() ? "" : (String) symbols.get(0))
                    .setCancelable(checkable)
                    .setDismissible(suppressDismissButton)
                    .setDuration(layoutId)
                    .setOptions(labels)
                    .setTimeoutMillis(timestamp)
                    .setShowOnce(false)
                    .setIcon(subjectLine)
                    .setSubtitle(actionText)
                    .setFooter(actionUrl)
                    .setUrlsToAccept(links));
            // Requires at least one title; titles.get(0) throws on an empty list.
            dialog.setMessageSpanned(BaseUIUtil.htmlToSpanned((String) titles.get(0)));
            // show the first link as an html anchor
            if (!CommonUtils2.isCollectionEmpty(links) && !ListUtils.hasEntries(labels)) {
                dialog.setLinkText(BaseUIUtil.htmlToSpanned(
                        StringResources.formatString(StringIds.linkMessage, "<a href=\"" + links.get(0) + "\">", "</a>")), true);
            }
            String messageBody;
            if (CommonUtils2.isCollectionEmpty(subtitles) || StringUtils.isEmpty((CharSequence) subtitles.get(0))) {
                messageBody = null;
            } else {
                messageBody = (String) subtitles.get(0);
            }
            if (!StringUtils.isEmpty(messageBody)) {
                dialog.setDetailText(messageBody);
                simpleMessage = false;
            }
        }
        // The generic message title is used only when no detail text was shown.
        if (simpleMessage) {
            dialog.setTitle(StringResources.getString(StringIds.messageTitle));
        }
        dialog.populateButtons(labels, this.hints, null, createButtonListener(dialog));
        return dialog;
    }

    public abstract ButtonMessageDialog.SelectionListener createButtonListener(ButtonMessageDialog buttonMessageDialog);

    public String getTitle() {
        return title;
    }
}
