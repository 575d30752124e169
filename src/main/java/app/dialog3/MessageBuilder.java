package app.dialog3;

import java.util.Collections;
import java.util.List;

/**
 * The settings of a ButtonMessageDialog: its priority, the message id its chosen option is stored
 * under, the layout (duration), the option buttons, whether the choice can be remembered
 * (cancelable) and is remembered at first (dismissible), and the prospectus texts and links the
 * user has to open before accepting.
 */
public class MessageBuilder {

  public int priority;
  public String messageId;
  public boolean cancelable;
  public boolean dismissible;
  public int duration;
  public List<String> options = Collections.emptyList();
  public Long timeoutMillis;
  public boolean showOnce;
  public String icon;
  public String subtitle;
  public String footer;
  public List<String> urlsToAccept = Collections.emptyList();

  public static MessageBuilder create() {
    return new MessageBuilder();
  }

  public MessageBuilder setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public MessageBuilder setMessageId(String messageId) {
    this.messageId = messageId;
    return this;
  }

  public MessageBuilder setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
    return this;
  }

  public MessageBuilder setDismissible(boolean dismissible) {
    this.dismissible = dismissible;
    return this;
  }

  /**
   * The layout of the dialog.
   */
  public MessageBuilder setDuration(int duration) {
    this.duration = duration;
    return this;
  }

  public MessageBuilder setOptions(List<String> options) {
    this.options = options != null ? options : Collections.<String>emptyList();
    return this;
  }

  /**
   * The time stored with a remembered choice.
   */
  public MessageBuilder setTimeoutMillis(Long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
    return this;
  }

  public MessageBuilder setShowOnce(boolean showOnce) {
    this.showOnce = showOnce;
    return this;
  }

  /**
   * The text of the prospectus checkbox.
   */
  public MessageBuilder setIcon(String icon) {
    this.icon = icon;
    return this;
  }

  /**
   * The warning shown when the prospectus links were not all opened.
   */
  public MessageBuilder setSubtitle(String subtitle) {
    this.subtitle = subtitle;
    return this;
  }

  /**
   * The warning shown when a prospectus link failed to load.
   */
  public MessageBuilder setFooter(String footer) {
    this.footer = footer;
    return this;
  }

  public MessageBuilder setUrlsToAccept(List<String> urlsToAccept) {
    this.urlsToAccept = urlsToAccept != null ? urlsToAccept : Collections.<String>emptyList();
    return this;
  }
}
