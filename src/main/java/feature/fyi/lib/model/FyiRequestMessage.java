/*
 * Builds outgoing notification requests as JSON-backed messages. Each request writes its subtype
 * into the SUBTYPE field and also keeps it for getSubtype. The nested requests cover configuration
 * lists, meta and user configuration, and starting, stopping and paging subscriptions.
 * SubscriptionRequestData holds the subscription fields that the start and get-more requests read
 * when they are constructed.
 */
package feature.fyi.lib.model;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIPropertyBounds;
import app.fyi.config.FYIPropertyType;
import app.json.BaseMessage;
import app.json.IMessageSubtype;
import app.json.MessageField;
import app.util.EscapeUtils;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.communication.FYIMessageType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class FyiRequestMessage extends BaseMessage {

  public final FYIMessageSubtype.FYIMessageSubtypeEnum m_subtype;

  public FyiRequestMessage(int version, FYIMessageSubtype.FYIMessageSubtypeEnum subType, boolean persistedMessage) {
    this(FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE, version, subType, persistedMessage);
  }

  /**
   * The subtype goes into the message as its JSON value and is kept as the enum, so getSubtype
   * needs no parsing.
   */
  public FyiRequestMessage(FYIMessageType.FYIMessageTypeEnum type, int version, FYIMessageSubtype.FYIMessageSubtypeEnum subType, boolean persistedMessage) {
    super(type, version, persistedMessage);
    putString(FYIFields.SUBTYPE, subType.jsonValue());
    m_subtype = subType;
  }

  @Override
  public IMessageSubtype getSubtype() {
    return m_subtype;
  }

  /**
   * Mutable holder for one subscription's request fields. id and key are fixed at construction;
   * the other fields are filled through setters or the public fields.
   */
  public static class SubscriptionRequestData {

    public final List<String> messageIds = new ArrayList<String>();
    public List<String> extraIds = new ArrayList<String>();
    public String title;
    public String description;
    public String symbol;
    public boolean enabled;
    public String note;
    public final int id;
    public final String key;

    public SubscriptionRequestData(int id) {
      this(id, null);
    }

    public SubscriptionRequestData(int id, String key) {
      this.id = id;
      this.key = key;
    }

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      // A null argument leaves the current title, so copyWithId can pass values that may be null
      // without overwriting the copy's state.
      if (title != null) {
        this.title = title;
      }
    }

    // A blank id keeps this instance; otherwise the data is copied under the given key.
    public SubscriptionRequestData copyWithId(String id) {
      if (EscapeUtils.isBlankOrNull(id)) {
        return this;
      } else {
        // The copy gets id Integer.MAX_VALUE and the given string as key. Title, description,
        // symbol and message ids are carried over, while extra ids, note and enabled keep their
        // defaults of an empty list, null and false. For example, copyWithId("A1") on id 7 returns
        // a new object with id 2147483647 and key A1.
        SubscriptionRequestData data2 = new SubscriptionRequestData(Integer.MAX_VALUE, id);
        data2.setTitle(title);
        data2.setDescription(description);
        data2.setSymbol(symbol);
        data2.getMessageIds().clear();
        // The ids are added into the copy's own list, so later changes to either list do not
        // affect the other.
        data2.getMessageIds().addAll(messageIds);
        return data2;
      }
    }

    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      if (description != null) {
        this.description = description;
      }
    }

    public String getKey() {
      return key;
    }

    /**
     * Returns the live list, so callers add extra ids by changing it directly.
     */
    public List<String> getExtraIds() {
      return extraIds;
    }

    public int getId() {
      return id;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public String getNote() {
      return note;
    }

    public void setNote(String note) {
      this.note = note;
    }

    /**
     * The list reference is final, but callers and copyWithId change its contents.
     */
    public List<String> getMessageIds() {
      return messageIds;
    }

    public String getSymbol() {
      return symbol;
    }

    public void setSymbol(String symbol) {
      this.symbol = symbol;
    }
  }

  /**
   * Request carrying configuration items under CONFIGURATION_LIST, built by create or addItem, or
   * decoded element by element.
   */
  public static class SetConfigurationListMessage extends FyiRequestMessage {

    public final static MessageField[] requiredFields = {FYIFields.CONFIGURATION_LIST};
    public List<SetConfigurationMessage> items;

    public SetConfigurationListMessage() {
      super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION_LIST, false);
    }

    /**
     * Makes one item per toggle, all with the same enabled flag, and with no toggles the list is
     * empty. For example, create(true, a, b) yields two items, each with its CONFIG_TYPE set and
     * CONFIG_ENABLED true.
     */
    public static SetConfigurationListMessage create(boolean enabled, FyiConfigType... toggles) {

      FyiRequestMessage.SetConfigurationListMessage res = new FyiRequestMessage.SetConfigurationListMessage();
      for (FyiConfigType toggle : toggles) {
        FyiRequestMessage.SetConfigurationMessage item = new FyiRequestMessage.SetConfigurationMessage(toggle);
        item.setEnabled(enabled);
        res.addItem(item);
      }

      return res;
    }

    public void addItem(SetConfigurationMessage item) {
      getItems().add(item);
    }

    public List<SetConfigurationMessage> getItems() {
      // The list is created on first use so both the building and decoding paths get one. It can
      // also be replaced through the public field.
      if (items == null) {
        items = new ArrayList<SetConfigurationMessage>();
      }
      return items;
    }

    @Override
    public void onListElement(MessageField.Key field, JSONObject msg) {
      // Each list element handed in is decoded as a version 1 SetConfigurationMessage and appended
      // to the items.
      getItems().add(new SetConfigurationMessage(1, msg));
    }

    @Override
    public JSONObject toJson(IJSONMessage.EncodeTypeValue encodeType) {
      // Items are written into the message only at encoding time, so items added after
      // construction are still sent.
      putMessages(FYIFields.CONFIGURATION_LIST, getItems());
      return super.toJson(encodeType);
    }

    @Override
    public String toString() {
      return getClass().getSimpleName() + " [list size=" + getItems().size() + "]";
    }
  }

  /**
   * One configuration entry. The toggle constructor writes the config type code and encodes the
   * SET_CONFIGURATION subtype. The fuller constructor builds the entry from a FYIConfiguration
   * with a property type and bounds, then sets the enabled flag.
   */
  public static class SetConfigurationMessage extends OtherRibbonElement {

    public SetConfigurationMessage(int version, JSONObject jsonObject) {
      super(version, jsonObject);
    }

    public SetConfigurationMessage(FyiConfigType toggleCode) {
      super(1);
      putString(FYIFields.CONFIG_TYPE, toggleCode.getCode());
      IJSONMessage.EncodeTypeValue.FIX_ECONDING.encode(this, FYIFields.SUBTYPE, FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION);
    }

    public SetConfigurationMessage(FyiConfigType toggleCode, boolean configureLevels, FYIPropertyType config, FYIPropertyBounds overriddenValue, boolean active) {
      // The toggle code and configureLevels go into the FYIConfiguration, with false and null for
      // its remaining arguments.
      super(1, new FYIConfiguration(toggleCode, configureLevels, false, null), config, overriddenValue, IJSONMessage.EncodeTypeValue.FIX_ECONDING);
      setEnabled(active);
    }

    public void setEnabled(boolean enabled) {
      putBoolean(FYIFields.CONFIG_ENABLED, enabled);
    }

  }

  public static class MetaConfigurationMessage extends FyiRequestMessage {

    public MetaConfigurationMessage() {
      super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.META_CONFIGURATION, false);
    }
  }

  public static class UserConfigurationRequestMessage extends FyiRequestMessage {

    public UserConfigurationRequestMessage() {
      super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.USER_CONFIGURATION_REQUEST, false);
    }
  }

  public static class StopSubscriptionMessage extends FyiRequestMessage {

    public StopSubscriptionMessage(String subscriptionId) {
      super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.STOP_SUBSCRIPTION, false);
      // The subscription id is written under the DESCRIPTION field.
      putString(FYIFields.DESCRIPTION, subscriptionId);
    }
  }

  public static class GetMoreNotificationsMessage extends FyiRequestMessage {

    public final static MessageField[] requiredFields = {FYIFields.SUBSCRIPTION_ID, FYIFields.SUBSCRIPTION_KEY};

    /**
     * Identifies the subscription to page by both its id and its key.
     */
    public GetMoreNotificationsMessage(SubscriptionRequestData subscription) {
      super(1, FYIMessageSubtype.FYIMessageSubtypeEnum.GET_MORE_NOTIFICATIONS, false);
      putInt(FYIFields.SUBSCRIPTION_ID, subscription.getId());
      putString(FYIFields.SUBSCRIPTION_KEY, subscription.getKey());
    }
  }

  public static class StartSubscriptionMessage extends FyiRequestMessage {

    /**
     * Lists every field a start request can carry, including the optional extra ids and note.
     */
    public final static MessageField[] requiredFields = {FYIFields.SUBSCRIPTION_ID, FYIFields.SUBSCRIPTION_KEY, FYIFields.TITLE,
        FYIFields.DESCRIPTION, FYIFields.SYMBOL, FYIFields.MESSAGE_IDS, FYIFields.EXTRA_IDS, FYIFields.ENABLED, FYIFields.NOTE};

    public StartSubscriptionMessage(SubscriptionRequestData subscription, FYIMessageSubtype.FYIMessageSubtypeEnum subType, FYIMessageType.FYIMessageTypeEnum type) {
      // Start requests are marked persisted, unlike the other FyiRequestMessage subclasses here,
      // which all pass false.
      super(type, 1, subType, true);
      putInt(FYIFields.SUBSCRIPTION_ID, subscription.getId());
      putString(FYIFields.SUBSCRIPTION_KEY, subscription.getKey());
      putString(FYIFields.TITLE, subscription.getTitle());
      putString(FYIFields.DESCRIPTION, subscription.getDescription());
      putString(FYIFields.SYMBOL, subscription.getSymbol());
      putStrings(FYIFields.MESSAGE_IDS, subscription.getMessageIds());
      // Extra ids and note are optional: EXTRA_IDS is written only for a non-empty list and NOTE
      // only when it is non-null, while the other fields are always put.
      if (!subscription.getExtraIds().isEmpty()) {
        putStrings(FYIFields.EXTRA_IDS, subscription.getExtraIds());
      }
      putBoolean(FYIFields.ENABLED, subscription.isEnabled());
      if (subscription.getNote() != null) {
        putString(FYIFields.NOTE, subscription.getNote());
      }
    }

    public StartSubscriptionMessage(SubscriptionRequestData subscription) {
      // The default start request uses the START_SUBSCRIPTION subtype under the SUBSCRIBE type.
      this(subscription, FYIMessageSubtype.FYIMessageSubtypeEnum.START_SUBSCRIPTION, FYIMessageType.FYIMessageTypeEnum.SUBSCRIBE);
    }
  }
}
