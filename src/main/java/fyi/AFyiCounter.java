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
import feature.fyi.lib.model.DeliveryPrefs;
import feature.fyi.lib.model.FYINotification;
import feature.fyi.lib.model.FyiConfigType;
import feature.fyi.lib.model.FyiRequestMessage;
import feature.fyi.lib.model.IJSONMessage;
import feature.listeners.MessageListener;
import feature.listeners.ModelListener;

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
    /**
     * Reply keys read by send: a non-empty "error" makes the call a failure even when "code" is
     * present, and a missing "code" reads as 0.
     */
    public static final String REPLY_CODE = "code";
    public static final String REPLY_ERROR = "error";
    /**
     * Keys read by parseConfigurations beside the FYIFields keys: "name" is used for both a
     * configuration and a property and falls back to their code, and "editable" defaults to true
     * when absent.
     */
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
        // A null list gives null; otherwise the first configuration whose type code matches wins,
        // so a list with two entries of one code yields the earlier one.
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
        // Either list null leaves target untouched.
        if (target == null || source == null) {
            return;
        }
        // Iterating a copy of source lets target and source be the same list: then every
        // configuration is already present, nothing is added, and the list being walked is not
        // modified.
        for (Object o : new ArrayList<Object>(source)) {
            FYIConfiguration config = (FYIConfiguration) o;
            // Example: target holds TP, source holds TP and XY; only XY is appended, and the TP of
            // target is kept even if the one in source differs.
            if (getConfigByTypeCode((List<FYIConfiguration>) target, config.getType().getCode()) == null) {
                target.add(config);
            }
        }
    }

    // ---- configurations

    public void requestAllConfiguration(final FYIConfigurationCallback callback) {
        // The reply to this request does not touch activeConfigs; it only announces each type to
        // its followers.
        send(new FyiRequestMessage.MetaConfigurationMessage(), new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                List<FYIConfiguration> configs = parseConfigurations(json);
                for (FYIConfiguration config : configs) {
                    // Followers get onConfigTypeChanged for each type before the callback receives
                    // the list.
                    notifyConfigType(config.getType());
                }
                callback.onConfigurations(code, configs);
            }

            @Override
            public void onFailure(String error) {
                // An "error" text in the reply, an answer that is not JSON and a send with no
                // connection all arrive here as one message string.
                callback.onMessage(error);
            }
        });
    }

    public void requestActiveConfiguration(final FYIConfigurationListener listener) {
        send(new FyiRequestMessage.UserConfigurationRequestMessage(), new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                List<FYIConfiguration> configs = parseConfigurations(json);
                // activeConfigs and the followers are updated before the listener is called, so a
                // listener reading activeConfigs sees this reply.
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
        // The interface's request without a type code is the read of the user's settings.
        requestActiveConfiguration(listener);
    }

    /**
     * The configuration of the notifications of one type code (for example "TP"); the callback is
     * not called when the server has none of that type or answers with an error.
     */
    public void requestConfiguration(final String typeCode, final java.util.function.Consumer<FYIConfiguration> callback) {
        // Goes through requestActiveConfiguration, so the reply also updates activeConfigs and
        // tells every follower before the scan below.
        requestActiveConfiguration(new FYIConfigurationListener() {
            @Override
            public void onConfigurations(int code, List configurations) {
                for (Object o : configurations) {
                    FYIConfiguration config = (FYIConfiguration) o;
                    // Configurations without a type are skipped; the first match is delivered and
                    // the scan stops, so later entries of the same code are ignored.
                    if (config.getType() != null && StringUtils.areEqual(config.getType().getCode(), typeCode)) {
                        callback.accept(config);
                        return;
                    }
                }
            }

            // Failures and plain codes are dropped, which is why the callback may not run at all.
            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onCode(int code) {
            }
        });
    }

    /**
     * Saves the settings; each property with bounds goes as its own item. The listener gets the
     * reply code, or the error text.
     */
    public void saveConfigurations(final List<FYIConfiguration> configs, final MessageListener listener) {
        FyiRequestMessage.SetConfigurationListMessage message = new FyiRequestMessage.SetConfigurationListMessage();
        for (FYIConfiguration config : configs) {
            // A configuration with no properties becomes a single on/off item; one with properties
            // becomes one item per property, each carrying the configuration's enabled flag.
            // Example: a configuration with two bounded properties adds two items and no plain
            // on/off item.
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
                // On success the configurations as sent, not anything read from the reply, become
                // the known settings and reach their followers; on failure activeConfigs is left
                // as it was.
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
        // A FyiRequestMessage of the push settings subtype with the registration id and the on/off
        // flag added; only the reply's code is passed on.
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
        // Unlike requestConfiguration with a type code, this answers on both paths: the matching
        // configuration, or null when the user has none of that type or the request failed.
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
        // Each type code gets a copy-on-write list, so followers added during a notification do
        // not disturb the loop; adding the same follower twice makes it called twice.
        featureListeners.computeIfAbsent(typeCode, k -> new CopyOnWriteArrayList<>()).add(listener);
        // A setting already read or saved is delivered at once, so registering before or after the
        // read gives the follower the same setting.
        FYIConfiguration known = activeConfigs.get(typeCode);
        if (known != null) {
            listener.accept(known);
        }
    }

    /**
     * Called for each read of the user's settings and after each successful save.
     */
    public void onActiveConfigurations(List<FYIConfiguration> configs) {
        for (FYIConfiguration config : configs) {
            String typeCode = config.getType().getCode();
            // Stored before notifying, so a follower that looks up activeConfigs from its callback
            // sees the new value.
            activeConfigs.put(typeCode, config);
            List<FeatureListener> listeners = featureListeners.get(typeCode);
            if (listeners != null) {
                for (FeatureListener listener : listeners) {
                    listener.accept(config);
                }
            }
        }
    }

    /**
     * Only followers of that type's code are told; a type with no followers is ignored.
     */
    public void notifyConfigType(FyiConfigType type) {
        List<FeatureListener> listeners = featureListeners.get(type.getCode());
        if (listeners != null) {
            for (FeatureListener listener : listeners) {
                listener.onConfigTypeChanged(type);
            }
        }
    }

    // ---- notifications

    public static final String REPLY_NOTIFICATIONS = "notifications";
    public static final String REPLY_MORE = "more";
    public static final String NOTIFICATION_ID = "id";
    public static final String NOTIFICATION_READ = "read";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_CONTENT = "content";
    public static final String NOTIFICATION_DATE = "date";
    public static final String NOTIFICATION_HTML = "html";

    /**
     * The notifications received so far, newest first.
     */
    public final List<FYINotification> notifications = new CopyOnWriteArrayList<>();

    /**
     * Told each time the notifications change.
     */
    public final List<Runnable> notificationListeners = new CopyOnWriteArrayList<>();

    /**
     * One subscription descriptor shared by the start and load-more requests; its id is what the
     * stop request sends.
     */
    public final FyiRequestMessage.SubscriptionRequestData subscriptionData = new FyiRequestMessage.SubscriptionRequestData(1);
    /**
     * moreAvailable changes only when a reply carries "more"; loadingMore is set by loadMore and
     * cleared by any notifications reply or failure; subscribed marks a subscription that is open
     * or being opened.
     */
    public volatile boolean moreAvailable;
    public volatile boolean loadingMore;
    public volatile boolean subscribed;

    /**
     * The first follower starts the notifications subscription; later ones get what is known.
     */
    public void addNotificationListener(Runnable listener) {
        notificationListeners.add(listener);
        if (!subscribed) {
            // Set before the request goes out, so a second follower added while it is pending does
            // not start another subscription; that follower runs at once instead, possibly before
            // any notification has arrived.
            subscribed = true;
            final Reply reply = notificationsReply();
            send(new FyiRequestMessage.StartSubscriptionMessage(subscriptionData), new Reply() {
                @Override
                public void onReply(int code, JSONObject json) {
                    reply.onReply(code, json);
                }

                @Override
                public void onFailure(String error) {
                    // A failed start clears the flag, so the next follower added tries to
                    // subscribe again.
                    subscribed = false;
                    reply.onFailure(error);
                }
            });
        } else {
            listener.run();
        }
    }

    /**
     * The last follower leaving stops the subscription.
     */
    public void removeNotificationListener(Runnable listener) {
        notificationListeners.remove(listener);
        // Only the removal that empties the list while subscribed sends the stop; removing a
        // listener that was never added sends nothing.
        if (notificationListeners.isEmpty() && subscribed) {
            subscribed = false;
            // The stop reply goes through notificationsReply, so any notifications it carries are
            // still merged.
            send(new FyiRequestMessage.StopSubscriptionMessage(String.valueOf(subscriptionData.getId())), notificationsReply());
        }
    }

    public boolean canLoadMore() {
        // False until a reply has reported "more" as true, and false while a load-more request is
        // pending.
        return moreAvailable && !loadingMore;
    }

    /**
     * Asks the server for the next, older notifications.
     */
    public void loadMore() {
        // Set before sending so canLoadMore returns false until the reply or failure clears it.
        loadingMore = true;
        send(new FyiRequestMessage.GetMoreNotificationsMessage(subscriptionData), notificationsReply());
    }

    /**
     * Opening a notification: the server sends its whole text and counts it read.
     */
    public void subscribe(FYINotification notification) {
        // The request uses copyWithId of the shared descriptor rather than the shared one, and
        // names this notification among its message ids.
        FyiRequestMessage.SubscriptionRequestData data = subscriptionData.copyWithId(notification.getId());
        data.getMessageIds().add(notification.getId());
        // Marked read locally before the server answers, so getUnreadCount drops at once; the
        // reply then replaces the notification by id.
        notification.setRead(true);
        send(new FyiRequestMessage.StartSubscriptionMessage(data), notificationsReply());
    }

    public int getUnreadCount() {
        int count = 0;
        // Counts over the copy-on-write list's current contents; with no notifications the count
        // is 0.
        for (FYINotification notification : notifications) {
            if (!notification.isRead()) {
                count++;
            }
        }
        return count;
    }

    public Reply notificationsReply() {
        return new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                // Cleared on every reply, whichever request it answers.
                loadingMore = false;
                // A reply without "more" keeps the previous value, so the reply to opening a
                // notification does not end paging.
                if (json.has(REPLY_MORE)) {
                    moreAvailable = json.optBoolean(REPLY_MORE);
                }
                mergeNotifications(json.optJSONArray(REPLY_NOTIFICATIONS));
            }

            @Override
            public void onFailure(String error) {
                loadingMore = false;
                logger.warning(".notifications: " + error);
            }
        };
    }

    /**
     * A known notification is replaced by the one received; the list is kept newest first.
     */
    public synchronized void mergeNotifications(JSONArray list) {
        // A reply without a notifications array merges nothing and tells no listener; an empty
        // array still re-sorts and tells every listener.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Missing fields read as empty text, false or 0, so notifications without an id all
            // share the empty id and replace one another.
            FYINotification notification = new FYINotification(item.optString(NOTIFICATION_ID), item.optBoolean(NOTIFICATION_READ),
                    item.optString(NOTIFICATION_TITLE), item.optString(NOTIFICATION_CONTENT), item.optLong(NOTIFICATION_DATE), item.optBoolean(NOTIFICATION_HTML));
            // Linear search by id; the first match is replaced in place, otherwise the
            // notification is appended.
            int index = -1;
            for (int j = 0; j < notifications.size(); j++) {
                if (notifications.get(j).getId().equals(notification.getId())) {
                    index = j;
                    break;
                }
            }
            if (index >= 0) {
                notifications.set(index, notification);
            } else {
                notifications.add(notification);
            }
        }
        // Newest first by date. Example: known A (date 5) and B (date 3); received B2 (date 3)
        // with B's id and C (date 9): B becomes B2, C is appended, and the sort gives C, A, B2.
        notifications.sort((a, b) -> Long.compare(b.getDate(), a.getDate()));
        // Listeners run inside this synchronized method, on the thread that called
        // mergeNotifications.
        for (Runnable listener : notificationListeners) {
            listener.run();
        }
    }

    // ---- delivery preferences

    public static final String DELIVERY_PREFS = "delivery_prefs";
    public static final String DELIVERY_DEVICE_NAME = "device_name";
    public static final String DELIVERY_ENABLED = "enabled";
    public static final String DELIVERY_REGISTRATION_ID = "registration_id";
    public static final String DELIVERY_REPLACE_ALL = "replace_all";

    /**
     * Reads where the user's notifications are delivered: one preference per device.
     */
    public void requestDeliveryPrefs(final ModelListener listener) {
        send(new FyiRequestMessage(1, FYIMessageSubtype.FYIMessageSubtypeEnum.DELIVERY_PREFS, false) {
        }, new Reply() {
            @Override
            public void onReply(int code, JSONObject json) {
                List<DeliveryPrefs.DeliveryMobilePreference> prefs = new ArrayList<>();
                JSONArray list = json.optJSONArray(DELIVERY_PREFS);
                // A missing array gives an empty model, not a failure; items that are not objects
                // are skipped.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null) {
                        prefs.add(new DeliveryPrefs.DeliveryMobilePreference(item.optString(DELIVERY_DEVICE_NAME),
                                item.optBoolean(DELIVERY_ENABLED), item.optString(DELIVERY_REGISTRATION_ID)));
                    }
                }
                // The model is delivered before the code.
                listener.onModel(new DeliveryPrefs.Model(prefs));
                listener.onCode(code);
            }

            @Override
            public void onFailure(String error) {
                listener.onMessage(error);
            }
        });
    }

    /**
     * Saves the given preferences (a device switched on or off).
     */
    public void updateDeliveryPrefs(List<? extends DeliveryPrefs.DeliveryPref> prefs, MessageListener listener) {
        // Sent with replace_all false.
        sendDeliveryPrefs(prefs, false, listener);
    }

    /**
     * The given preferences become the whole list: the devices not in it are removed.
     */
    public void removeDeliveryPrefs(List<? extends DeliveryPrefs.DeliveryPref> remaining, MessageListener listener) {
        // Sent with replace_all true; an empty list therefore asks for every device to be removed.
        sendDeliveryPrefs(remaining, true, listener);
    }

    public void sendDeliveryPrefs(List<? extends DeliveryPrefs.DeliveryPref> prefs, final boolean replaceAll, final MessageListener listener) {
        // Built once here, before sending; toJson below adds this same array each time the message
        // is encoded.
        final JSONArray list = new JSONArray();
        for (DeliveryPrefs.DeliveryPref pref : prefs) {
            JSONObject item = new JSONObject();
            try {
                item.put(DELIVERY_DEVICE_NAME, pref.deviceName());
                item.put(DELIVERY_ENABLED, pref.isEnabled());
                // Only mobile preferences carry a registration id; other kinds go with device name
                // and enabled alone.
                if (pref instanceof DeliveryPrefs.DeliveryMobilePreference) {
                    item.put(DELIVERY_REGISTRATION_ID, ((DeliveryPrefs.DeliveryMobilePreference) pref).registrationId());
                }
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked, so sendDeliveryPrefs throws
                // instead of calling the listener.
                throw new IllegalStateException(e);
            }
            list.put(item);
        }
        FyiRequestMessage message = new FyiRequestMessage(1, FYIMessageSubtype.FYIMessageSubtypeEnum.SET_DELIVERY_PREFS, false) {
            @Override
            public JSONObject toJson(IJSONMessage.EncodeTypeValue encodeType) {
                // The base fields of the request come first; the prefs array and replace_all are
                // added to the same object.
                JSONObject json = super.toJson(encodeType);
                try {
                    json.put(DELIVERY_PREFS, list);
                    json.put(DELIVERY_REPLACE_ALL, replaceAll);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return json;
            }
        };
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

    // ---- transport

    /**
     * The configurations of a reply.
     */
    public static List<FYIConfiguration> parseConfigurations(JSONObject json) {
        // Never null: a reply without the configuration list gives an empty list.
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
            // The name falls back to the type code, and the description to null when absent.
            FyiConfigType type = new FyiConfigType(code, item.optString(CONFIG_NAME, code), item.optString(FYIFields.DESCRIPTION.key(), null));
            // Enabled defaults to false, editable to true and the title to null.
            FYIConfiguration config = new FYIConfiguration(type, item.optBoolean(FYIFields.CONFIG_ENABLED.key()),
                    item.optBoolean(CONFIG_EDITABLE, true), item.optString(FYIFields.TITLE.key(), null));
            JSONArray properties = item.optJSONArray(CONFIG_PROPERTIES);
            if (properties != null) {
                for (int j = 0; j < properties.length(); j++) {
                    JSONObject property = properties.optJSONObject(j);
                    if (property != null) {
                        String propertyCode = property.optString(FYIFields.PROPERTY_TYPE.key());
                        // Each property is keyed by its type, named by "name" or else its code;
                        // missing bounds read as empty text.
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
        // Each request gets a fresh id from addNewId before its JSON is put in jsonData.
        message.addNewId();
        message.addField(AlertFieldIds.jsonData.of(request.toJson(IJSONMessage.EncodeTypeValue.JSON_ENCODING).toString()));
        Control control = Control.getInstance();
        // With no Control instance the id stays null and the request is handled like one that
        // could not be sent.
        String id = control != null ? control.sendMessage(message, new DataCallback() {
            @Override
            public void handle(AlertMessage answer) {
                String text = answer.getField(AlertFieldIds.jsonData.id());
                JSONObject json;
                try {
                    // An empty or missing jsonData reads as an empty object, which then passes as
                    // a reply with code 0.
                    json = StringUtils.isNotEmpty(text) ? new JSONObject(text) : new JSONObject();
                } catch (JSONException e) {
                    reply.onFailure("bad FYI reply: " + e.getMessage());
                    return;
                }
                // An "error" text wins over "code": the reply {"code":0,"error":"x"} calls
                // onFailure with x.
                String error = json.optString(REPLY_ERROR, null);
                if (StringUtils.isNotEmpty(error)) {
                    reply.onFailure(error);
                } else {
                    reply.onReply(json.optInt(REPLY_CODE), json);
                }
            }

            @Override
            public void onError(String error) {
                // Transport errors reach the same onFailure as error replies.
                reply.onFailure(error);
            }
        }) : null;
        // A null id means the message was not sent; onFailure then runs at once on the caller's
        // thread, before send returns.
        if (id == null) {
            logger.warning(".send " + request + ": not connected");
            reply.onFailure("not connected");
        }
    }
}
