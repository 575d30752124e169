package feature.fyi.lib.model;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIPropertyBounds;
import app.fyi.config.FYIPropertyType;
import app.json.MessageField;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;

import org.json.JSONObject;

/**
 * One element of an FYI configuration list: the kind of notification, whether it is on and, when
 * one property is set, that property's bounds ("min|max|step").
 */
public class OtherRibbonElement extends FyiFieldsMessage {

    public static final MessageField[] requiredFields = {FYIFields.SUBTYPE, FYIFields.CONFIG_TYPE, FYIFields.CONFIG_ENABLED,
            FYIFields.PROPERTY_TYPE, FYIFields.PROPERTY_BOUNDS};

    public OtherRibbonElement(int version) {
        super(version);
    }

    public OtherRibbonElement(int version, JSONObject jsonObject) {
        super(version, jsonObject);
    }

    /**
     * The element for the configuration's kind and on state, overriding one property with the
     * given bounds; the subtype is written in the given encoding.
     */
    public OtherRibbonElement(int version, FYIConfiguration configuration, FYIPropertyType property, FYIPropertyBounds bounds,
                              IJSONMessage.EncodeTypeValue encodeType) {
        super(version);
        encodeType.encode(this, FYIFields.SUBTYPE, FYIMessageSubtype.FYIMessageSubtypeEnum.SET_CONFIGURATION);
        putString(FYIFields.CONFIG_TYPE, configuration.getType().getCode());
        putBoolean(FYIFields.CONFIG_ENABLED, configuration.isEnabled());
        if (property != null && bounds != null) {
            putString(FYIFields.PROPERTY_TYPE, property.getCode());
            putString(FYIFields.PROPERTY_BOUNDS, bounds.getEncoded());
        }
    }

    @Override
    public MessageField[] getRequiredFields() {
        return requiredFields;
    }
}
