/*
 * Gives the JSON keys of FYI messages as shared MessageField constants, so the code that builds
 * and reads these messages uses one spelling per key. The configuration group is what
 * OtherRibbonElement writes and requires: subtype, config type and enabled state always, and the
 * property type and bounds pair only when both a property and bounds are given.
 */
package feature.fyi.lib.communication;

import app.json.MessageField;

/**
 * The fields of the FYI (notifications) messages.
 */
public final class FYIFields {

    /**
     * Holds constants only, so the private constructor keeps it from being created.
     */
    private FYIFields() {
    }

    /**
     * Carries the request kind; OtherRibbonElement writes SET_CONFIGURATION here in the chosen
     * encoding, either as a JSON name or as a FIX number.
     */
    public static final MessageField SUBTYPE = new MessageField("subtype");

    /**
     * Unlike every other constant here, this is a MessageField.Key rather than a plain
     * MessageField.
     */
    public static final MessageField.Key CONFIGURATION_LIST = new MessageField.Key("configurations");
    public static final MessageField CONFIG_TYPE = new MessageField("config_type");
    public static final MessageField CONFIG_ENABLED = new MessageField("config_enabled");
    public static final MessageField PROPERTY_TYPE = new MessageField("property_type");
    public static final MessageField PROPERTY_BOUNDS = new MessageField("property_bounds");

    public static final MessageField SUBSCRIPTION_ID = new MessageField("subscription_id");
    public static final MessageField SUBSCRIPTION_KEY = new MessageField("subscription_key");
    public static final MessageField TITLE = new MessageField("title");
    public static final MessageField DESCRIPTION = new MessageField("description");
    public static final MessageField SYMBOL = new MessageField("symbol");
    public static final MessageField MESSAGE_IDS = new MessageField("message_ids");
    public static final MessageField EXTRA_IDS = new MessageField("extra_ids");
    public static final MessageField ENABLED = new MessageField("enabled");
    public static final MessageField NOTE = new MessageField("note");

    public static final MessageField PUSH_REGISTRATION_ID = new MessageField("push_registration_id");
    public static final MessageField PUSH_ENABLED = new MessageField("push_enabled");
}
