package app.options;

import core.ObservableString;

/**
 * ConfigBuilder uses the builder pattern to allow fluent API for config specification
 */
public class ConfigBuilder {

  /**
   * Flags default to false and timeout to 0 until a setter runs.
   */
  public boolean cachedState;
  public boolean cancellable;
  public boolean retry;
  public boolean visible;
  public long timeout;
  public final ObservableString text = new ObservableString();
  public final ObservableString label = new ObservableString();
  public final ObservableString hint = new ObservableString();
  /**
   * Shared instance with null text; its setters mutate it for every holder.
   */
  public static final ConfigBuilder EMPTY = new ConfigBuilder(null);

  public ConfigBuilder(String msgText) {
    text.set(msgText);
  }

  /**
   * Setters return this so calls can be chained fluently.
   */
  public ConfigBuilder setCloseable(boolean value) {
    // The closeable flag is stored in cancellable.
    cancellable = value;
    return this;
  }

  public boolean isCloseable() {
    return cancellable;
  }

  public String getText() {
    return text.get();
  }

  public ConfigBuilder setRetry(boolean value) {
    retry = value;
    return this;
  }

  public boolean isRetry() {
    return retry;
  }

  public boolean hasText() {
    return text.hasValue();
  }

  public ConfigBuilder setShow(boolean b) {
    // The show flag is stored in visible.
    visible = b;
    return this;
  }

  public boolean isShow() {
    return visible;
  }

  public ConfigBuilder setCache(boolean b) {
    this.cachedState = b;
    return this;
  }

  public boolean getCache() {
    return cachedState;
  }

  public long getTimeout() {
    return timeout;
  }

  public ConfigBuilder setTimeout(long timeout) {
    this.timeout = timeout;
    return this;
  }

  public String getHint() {
    return hint.get();
  }

  public ConfigBuilder setHint(String hint) {
    this.hint.set(hint);
    return this;
  }

  public String getLabel() {
    return label.get();
  }

  public ConfigBuilder setLabel(String label) {
    this.label.set(label);
    return this;
  }

  // The second-factor challenge: the challenge is the text, the seamless arrival time the timeout,
  // and a cached challenge is one that came without a push.

  public String seamlessUrl;
  public String verifier;
  public boolean readOnly;
  public boolean multipleSecondFactor;
  public boolean contactUsPin;
  public boolean challengeDisabled;

  public ConfigBuilder setSeamlessUrl(String url) {
    seamlessUrl = url;
    return this;
  }

  public String getSeamlessAuthUrl() {
    return seamlessUrl;
  }

  public long getSeamlessArrivalTime() {
    return timeout;
  }

  public ConfigBuilder setVerifier(String verifier) {
    this.verifier = verifier;
    return this;
  }

  /**
   * The server the challenge came from: its verifier.
   */
  public String getServer() {
    return verifier;
  }

  /**
   * The challenge; empty when there is none.
   */
  public String getChallenge() {
    String challenge = text.get();
    return challenge != null ? challenge : "";
  }

  public ConfigBuilder setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public ConfigBuilder setMultipleSecondFactor(boolean multiple) {
    multipleSecondFactor = multiple;
    return this;
  }

  public boolean isMultipleSecondFactor() {
    return multipleSecondFactor;
  }

  /**
   * Whether the challenge is not to be answered with the PIN alone; nothing sets it, so it is not.
   */
  public boolean isChallengeDisabled() {
    return challengeDisabled;
  }

  public ConfigBuilder setCached(boolean cached) {
    cachedState = cached;
    return this;
  }

  public boolean isPushless() {
    return cachedState;
  }

  public ConfigBuilder setContactUsPin(boolean contactUsPin) {
    this.contactUsPin = contactUsPin;
    return this;
  }

  public boolean isContactUs() {
    return contactUsPin;
  }
}
