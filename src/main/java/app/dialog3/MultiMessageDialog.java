/*
 * Stacks several messages in one dialog, inflating one message_item row per key with an optional
 * accept link and detail text. All keys share one selection: saveSelection writes the value under
 * every key with the timeout, and getSelection returns the first non-empty stored one. isReady
 * holds only when every key has a non-empty selection, which lets AppDialog skip showing.
 */
package app.dialog3;

import app.logging.StringUtils;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import resources.StringResources;

import android.app.Activity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import java.util.List;

import orders.OrderData2;

import utils.CommonUtils2;

/**
 * Shows multiple message dialogs on one screen.
 *
 */
public class MultiMessageDialog extends ButtonMessageDialog {

  public final List<String> keys;
  public final Long timeoutMillis;

  public MultiMessageDialog(Activity activity, int priority, List<String> keys, boolean cancelable, boolean dismissible, int duration, List<String> messages, List<String> urlsToAccept,
      List<String> detailsText, List<String> optionNames, Long timeoutMillis, String icon, String subtitle, String footer) {
    // The message id is the keys joined with OrderData2.FIELD_SEPARATOR, e.g. keys a and b give "a",
    // SEPARATOR, "b".
    super(activity, MessageBuilder
        .create()
        .setPriority(priority)
        .setMessageId(CommonUtils2.join(keys, OrderData2.FIELD_SEPARATOR))
        .setCancelable(cancelable)
        .setDismissible(dismissible)
        .setDuration(duration)
        .setOptions(optionNames)
        .setTimeoutMillis(timeoutMillis)
        .setShowOnce(false)
        .setIcon(icon)
        .setSubtitle(subtitle)
        .setFooter(footer)
        .setUrlsToAccept(urlsToAccept)
    );
    this.keys = keys;
    this.timeoutMillis = timeoutMillis;

    // Rows from the layout are cleared so the container holds exactly one row per key.
    ViewGroup container = (ViewGroup) getContentView().findViewById(ViewIds.messages_container);
    container.removeAllViews();

    LayoutInflater inflater = getLayoutInflater();

    // The lists are indexed by key position: messages needs at least keys.size() items, while
    // urlsToAccept and detailsText may be shorter or empty, and rows past their ends get no link
    // or detail.
    for (int i = 0; i < keys.size(); i++) {
      View messageView = inflater.inflate(LayoutIds.message_item, null);
      container.addView(messageView);

      LinkTextView message = (LinkTextView) messageView.findViewById(ViewIds.message);
      String messageText = messages.get(i);
      // A row with empty message text gets neither a link nor a detail, even when they are given.
      if (!StringUtils.isEmpty(messageText)) {
        message.setText(BaseUIUtil.htmlToSpanned(messageText), TextView.BufferType.SPANNABLE);

        String url = null;
        // URLs are used only when there are no option names; with options, the rows show no accept
        // link.
        if (!CommonUtils2.isCollectionEmpty(urlsToAccept) && !utils.StringUtils.hasEntries(optionNames)) {
          if (i < urlsToAccept.size()) {
            url = urlsToAccept.get(i);
          }
        }

        if (StringUtils.isNotEmpty(StringUtils.nullToEmpty(url).trim())) {
          // A blank or whitespace url is skipped above. For example, url "u" passes "<a
          // href=\"u\">" and "</a>" into accept_link_format, and the result is converted to spans.
          Spanned options = BaseUIUtil.htmlToSpanned(StringResources.getStringWithArgs(StringIds.accept_link_format, "<a href=\"" + url + "\">", "</a>"));
          final TextView view = (TextView) messageView.findViewById(ViewIds.link_text);
          view.setText(options, TextView.BufferType.SPANNABLE);
          view.setVisibility(View.VISIBLE);
        }

        String details = null;
        if (!CommonUtils2.isCollectionEmpty(detailsText) && i < detailsText.size()) {
          details = detailsText.get(i);
        }

        if (StringUtils.isNotEmpty(StringUtils.nullToEmpty(details).trim())) {
          final TextView view = (TextView) messageView.findViewById(ViewIds.detail_text);
          view.setText(details);
          view.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @Override
  public String getSelection() {
    // For example, keys [a, b] with a empty and b set to "x" give "x"; if none is set, the last
    // key's result is returned, and empty keys give null.
    String str = null;
    for (String key : keys) {
      str = resolveSelection(key);
      if (!StringUtils.isEmpty(str)) break;
    }
    return str;
  }

  @Override
  public void saveSelection(String str) {
    for (String key : keys) {
      saveSelectionValue(key, str, timeoutMillis);
    }
  }

  @Override
  public boolean isReady() {
    // With an empty key list the loop never runs and the dialog counts as ready.
    boolean isReady = true;
    for (String key : keys) {
      String res = resolveSelection(key);
      if (res == null || StringUtils.isEmpty(res.toString())) {
        isReady = false;
        break;
      }
    }
    return isReady;
  }
}
