package fyi;

import app.callbacks.DataCallback;
import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIConfigurationCallback;
import app.fyi.config.FYIConfigurationListener;
import app.fyi.config.FYIPropertyBounds;
import app.fyi.config.FYIPropertyType;
import app.fyi.counter.FyiCounter;
import app.json.BaseMessage;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.Control;

import feature.fyi.lib.communication.FYIFields;
import feature.fyi.lib.communication.FYIMessageSubtype;
import feature.fyi.lib.model.FyiConfigType;
import feature.fyi.lib.model.FyiRequestMessage;
import feature.fyi.lib.model.IJSONMessage;
import feature.listeners.MessageListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.PrefixedLogger2;

/**
 * The client of the FYI (notifications) service, settings side: it reads the kinds of
 * notifications the server offers (all configurations) and the user's settings of them (active
 * configurations), saves changed settings and the push registration, and tells the followers of a
 * kind of notification whenever its setting is read or saved.
 *
 * <p>Each request is an FYI JSON message (FyiRequestMessage) sent in the jsonData field of a
 * message of type MESSAGE_TYPE; the reply carries JSON the same way: "code" and, on failure,
 * "error"; configurations under "configurations", each with config_type, name, description,
 * title, editable, config_enabled and its "properties" (property_type, name, property_bounds).
 */
public abstract class AFyiCounter implements FyiCounter {

    public static final String MESSAGE_TYPE = "FY";
    public static final String REPLY_CODE = "code";
    public static final String REPLY_ERROR = "error";
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_EDITABLE = "editable";
    public static final String CONFIG_PROPERTIES = "properties";

    public final PrefixedLogger2 logger = new PrefixedLogger2("FyiCounter:");

    /**
     * The user's settings as last read or saved, by type code.
     */
    public final Map<String, FYIConfiguration> activeConfigs = new ConcurrentHashMap<>();

    /**
     * The followers of a kind of notification, by type code.
     */
    public final Map<String, List<FeatureListener>> featureListeners = new ConcurrentHashMap<>();

    /**
     * The configuration of the given type code in the list, null when there is none.
     */
    public static FYIConfiguration getConfigByTypeCode(List<FYIConfiguration> configs, String typeCode) {
        if (configs != null) {
            for (FYIConfiguration config : configs) {
                if (StringUtils.areEqual(config.getType().getCode(), typeCode)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Adds to target the configurations of source whose type it does not hold yet.
     */
    public static void mergeConfigs(List target, List source) {
        if (target == null || source == null) {
            return;
        }
        for (Object o : new ArrayList<Object>(source)) {
            FYIConfiguration config = (FYIConfiguration) o;
            if (getConfigByTypeCode((List<FYIConfiguration>) target, config.getType().getCode()) == null) {
                target.add(config);
            }
        }
    }

    // ---- configurations

    public void requestAllConfiguration(final FYIConfigurationCallback callback) {
        send(new FyiRequestMessage.MetaConfigurationMessage(), new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                List<FYIConfiguration> configs = parseConfigurations(json);
                for (FYIConfiguration config : configs) {
                    notifyConfigType(config.getType());
                }
                callback.onConfigurations(code, configs);
            }

            @Override
            public void onFailure(String error) {
                callback.onMessage(error);
            }
        });
    }

    public void requestActiveConfiguration(final FYIConfigurationListener listener) {
        send(new FyiRequestMessage.UserConfigurationRequestMessage(), new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                List<FYIConfiguration> configs = parseConfigurations(json);
                onActiveConfigurations(configs);
                listener.onConfigurations(code, configs);
            }

            @Override
            public void onFailure(String error) {
                listener.onMessage(error);
            }
        });
    }

    @Override
    public void requestConfiguration(FYIConfigurationListener listener) {
        requestActiveConfiguration(listener);
    }

    /**
     * Saves the settings; each property with bounds goes as its own item. The listener gets the
     * reply code, or the error text.
     */
    public void saveConfigurations(final List<FYIConfiguration> configs, final MessageListener listener) {
        FyiRequestMessage.SetConfigurationListMessage message = new FyiRequestMessage.SetConfigurationListMessage();
        for (FYIConfiguration config : configs) {
            if (config.getProperties().isEmpty()) {
                FyiRequestMessage.SetConfigurationMessage item = new FyiRequestMessage.SetConfigurationMessage(config.getType());
                item.setEnabled(config.isEnabled());
                message.addItem(item);
            } else {
                for (Map.Entry<FYIPropertyType, FYIPropertyBounds> property : config.getProperties().entrySet()) {
                    message.addItem(new FyiRequestMessage.SetConfigurationMessage(config.getType(), true, property.getKey(), property.getValue(), config.isEnabled()));
                }
            }
        }
        send(message, new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                onActiveConfigurations(configs);
                listener.onCode(code);
            }

            @Override
            public void onFailure(String error) {
                listener.onMessage(error);
            }
        });
    }

    /**
     * Tells the service where push notifications go (the registration id of the device) and
     * whether they are on.
     */
    public void savePushSettings(String registrationId, boolean enabled, final MessageListener listener) {
        FyiRequestMessage message = new FyiRequestMessage(1, FYIMessageSubtype.FYIMessageSubtypeEnum.PUSH_SETTINGS, false) {
        };
        message.putString(FYIFields.PUSH_REGISTRATION_ID, registrationId);
        message.putBoolean(FYIFields.PUSH_ENABLED, enabled);
        send(message, new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                listener.onCode(code);
            }

            @Override
            public void onFailure(String error) {
                listener.onMessage(error);
            }
        });
    }

    /**
     * Reads the user's setting of the given type; the consumer gets null when the user has none
     * or the request failed.
     */
    public void loadConfig(final String typeCode, final Consumer<FYIConfiguration> consumer) {
        requestActiveConfiguration(new FYIConfigurationListener() {
            @Override
            public void onConfigurations(int code, List configurations) {
                consumer.accept(getConfigByTypeCode(configurations, typeCode));
            }

            @Override
            public void onMessage(String message) {
                logger.warning(".loadConfig(" + typeCode + ") failed: " + message);
                consumer.accept(null);
            }

            @Override
            public void onCode(int code) {
            }
        });
    }

    // ---- followers

    @Override
    public void registerListener(String typeCode, FeatureListener listener) {
        featureListeners.computeIfAbsent(typeCode, k -> new CopyOnWriteArrayList<>()).add(listener);
        FYIConfiguration known = activeConfigs.get(typeCode);
        if (known != null) {
            listener.accept(known);
        }
    }

    public void onActiveConfigurations(List<FYIConfiguration> configs) {
        for (FYIConfiguration config : configs) {
            String typeCode = config.getType().getCode();
            activeConfigs.put(typeCode, config);
            List<FeatureListener> listeners = featureListeners.get(typeCode);
            if (listeners != null) {
                for (FeatureListener listener : listeners) {
                    listener.accept(config);
                }
            }
        }
    }

    public void notifyConfigType(FyiConfigType type) {
        List<FeatureListener> listeners = featureListeners.get(type.getCode());
        if (listeners != null) {
            for (FeatureListener listener : listeners) {
                listener.onConfigTypeChanged(type);
            }
        }
    }

    // ---- transport

    /**
     * The configurations of a reply.
     */
    public static List<FYIConfiguration> parseConfigurations(JSONObject json) {
        List<FYIConfiguration> configs = new ArrayList<>();
        JSONArray list = json.optJSONArray(FYIFields.CONFIGURATION_LIST.key());
        if (list == null) {
            return configs;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String code = item.optString(FYIFields.CONFIG_TYPE.key());
            FyiConfigType type = new FyiConfigType(code, item.optString(CONFIG_NAME, code), item.optString(FYIFields.DESCRIPTION.key(), null));
            FYIConfiguration config = new FYIConfiguration(type, item.optBoolean(FYIFields.CONFIG_ENABLED.key()),
                    item.optBoolean(CONFIG_EDITABLE, true), item.optString(FYIFields.TITLE.key(), null));
            JSONArray properties = item.optJSONArray(CONFIG_PROPERTIES);
            if (properties != null) {
                for (int j = 0; j < properties.length(); j++) {
                    JSONObject property = properties.optJSONObject(j);
                    if (property != null) {
                        String propertyCode = property.optString(FYIFields.PROPERTY_TYPE.key());
                        config.getProperties().put(new FYIPropertyType(propertyCode, property.optString(CONFIG_NAME, propertyCode)),
                                new FYIPropertyBounds(property.optString(FYIFields.PROPERTY_BOUNDS.key())));
                    }
                }
            }
            configs.add(config);
        }
        return configs;
    }

    /**
     * The answer to one request: its code and JSON, or why it failed.
     */
    public interface Reply {
        void onReply(int code, JSONObject json);

        void onFailure(String error);
    }

    public void send(BaseMessage request, final Reply reply) {
        FixMessage message = new FixMessage(MESSAGE_TYPE);
        message.addNewId();
        message.addField(AlertFieldIds.jsonData.of(request.toJson(IJSONMessage.EncodeTypeValue.JSON_ENCODING).toString()));
        Control control = Control.getInstance();
        String id = control != null ? control.sendMessage(message, new DataCallback() {
            @Override
            public void handle(AlertMessage answer) {
                String text = answer.getField(AlertFieldIds.jsonData.id());
                JSONObject json;
                try {
                    json = StringUtils.isNotEmpty(text) ? new JSONObject(text) : new JSONObject();
                } catch (JSONException e) {
                    reply.onFailure("bad FYI reply: " + e.getMessage());
                    return;
                }
                String error = json.optString(REPLY_ERROR, null);
                if (StringUtils.isNotEmpty(error)) {
                    reply.onFailure(error);
                } else {
                    reply.onReply(json.optInt(REPLY_CODE), json);
                }
            }

            @Override
            public void onError(String error) {
                reply.onFailure(error);
            }
        }) : null;
        if (id == null) {
            logger.warning(".send " + request + ": not connected");
            reply.onFailure("not connected");
        }
    }
}
