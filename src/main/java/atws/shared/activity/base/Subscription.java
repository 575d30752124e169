package atws.shared.activity.base;

import android.app.Activity;

import atws.activity.base.BaseFragmentHost;

import app.logging.Logger;
import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

/**
 * This class represents abstract subscription to some data services.
 */
public abstract class Subscription {

    public abstract void onCreate(Activity activity);

    public abstract void onDetach(Activity activity);

    public abstract void onSubscribe();

    public abstract void onUnsubscribe(Object key);

    public abstract void onAttach(BaseFragmentHost parent);

    public void onUpdate(BaseFragmentHost parent) {
    }

    // 'key' is used as identifier of data-source
    public Object key;
    // 'data' is additional information to the key
    public Object data;

    // if subscription is currently valid/active from user point of view it' status will be 'enable = true'; if it's set to 'false' then current subscription is disabled.
    // If subscript status changes, 'enabled' it also propagates to 'subscribed' property values.
    public boolean enabled;

    // if subscription is currently active flag will be set to 'true', overwise - false.
    public boolean subscribed;

    public void setKeyAndData(Object key_, Object data_) {
        key = key_;
        data = data_;
    }

    /**
     * A null key is ignored, and an already subscribed equal key is a no-op. Otherwise key and
     * data are stored even when disabled, so a later enable() subscribes with them.
     */
    public void subscribe(Object key_, final Object data_) {
        if (key_ == null) {
            return;
        }

        if (StringUtils.isEqual(key_, key) && subscribed) {
            return;
        }

        key = key_;
        data = data_;

        if (enabled) {
            subscribed = true;
            onSubscribe();
        }
    }

    /**
     * Runs during superclass construction, so the getName() override is called before subclass
     * fields are initialised.
     */
    public final Logger logTag = new PrefixedLogger2(getName() + "@" + hashCode());

    public final Logger getLogTag() {
        return logTag;
    }

    public abstract String getName();

    public void enable() {
        enabled = true;
        subscribe(key, data);
    }

    /**
     * Key and data are kept, so enable() restores the same subscription.
     */
    public void disable() {
        enabled = false;
        unsubscribe(key);
    }

    public Object getData() {
        return data;
    }

    /** The subscribed data (for a market data subscription, its record). */
    public Object record() {
        return getData();
    }

    public Object getRecord() {
        return getData();
    }

    /**
     * Returns the current subscription key
     */
    public Object key() {
        return key;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void unsubscribe(Object key_) {
        unsubscribeInternal(key_, false);
    }

    /**
     * Force clears key and data even when not subscribed and skips the key check. Without force, a
     * mismatched key is only logged and onUnsubscribe still gets the caller's key.
     */
    public void unsubscribeInternal(Object key_, boolean force) {
        if (force) {
            key = null;
            data = null;
        }

        if (!subscribed) {
            return;
        }

        if (!force && !StringUtils.isEqual(key_, key)) {
            CommonUtils2.logError("Attempt to unsubscribe with wrong key! Curr:" + key + " uns:" + key_);
        }

        onUnsubscribe(key_);
        // Cleared after onUnsubscribe, so the callback still sees subscribed as true.
        subscribed = false;
    }
}
