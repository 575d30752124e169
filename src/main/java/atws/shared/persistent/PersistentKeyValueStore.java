package atws.shared.persistent;

import android.content.Context;

/**
 * A key-value store of its own name (a user's settings, the app's shared storage).
 */
public class PersistentKeyValueStore extends BaseStorage {

    public PersistentKeyValueStore(String name, Context context) {
        super(name, context);
    }
}
