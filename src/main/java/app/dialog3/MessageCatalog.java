/*
 * Static table of message entries, each a name with a title and an optional description, filled
 * once from string resources when the class loads. findEntry reads it, and CheckDialog uses that
 * lookup to decide whether an acknowledged key is also persisted.
 */
package app.dialog3;

import app.logging.StringUtils;

import app.resources.StringIds;

import app.settings.MessageFields;

import resources.StringResources;

import atws.contract.info.NamedValue;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageCatalog {

  public static final Map<String, MessageEntry> entries = new HashMap<>();

  static {
    MessageEntry entry;

    entry = new MessageEntry("o10151", StringResources.getString(StringIds.message_o10151_title), StringResources.getString(StringIds.message_o10151_description));
    entries.put(entry.getName(), entry);

    entry = new MessageEntry("o10152", StringResources.getString(StringIds.message_o10152_title), StringResources.getString(StringIds.message_o10152_description));
    entries.put(entry.getName(), entry);

    // The literal text "${companyName}" is passed as the format argument, so the placeholder
    // remains in the title.
    entry = new MessageEntry("o10153", StringResources.getFormattedString(StringIds.message_o10153_title, "${companyName}"), StringResources.getString(StringIds.message_o10153_description));
    entries.put(entry.getName(), entry);

    // These entries have a title but a null message.
    entry = new MessageEntry("a10160", StringResources.getString(StringIds.message_a10160_title), null);
    entries.put(entry.getName(), entry);

    entry = new MessageEntry("a10161", StringResources.getString(StringIds.message_a10161_title), null);
    entries.put(entry.getName(), entry);

    entry = new MessageEntry("a10162", StringResources.getString(StringIds.message_a10162_title), null);
    entries.put(entry.getName(), entry);

    entry = new MessageEntry("a10163", StringResources.getString(StringIds.message_a10163_title), null);
    entries.put(entry.getName(), entry);
    
  }

  public static MessageEntry findEntry(String key) {
    // Returns null when MessageFields.disabled is set, when the key is empty, or when no entry has
    // that name; for example "o10151" finds its entry unless the catalog is disabled, while "x"
    // gives null.
    return !MessageFields.disabled && !StringUtils.isEmpty(key) ? entries.get(key) : null;
  }

  public static class MessageEntry extends NamedValue {

    public final String message;

    public MessageEntry(String name, String title, String message) {
      super(name, title);
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
}
