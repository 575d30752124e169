/*
 * Adds to the persistent store the getters for the last activity class, the watchlist store, the
 * time zone id and the read bulletins.
 */
package atws.shared.persistent;

import app.bulletin.ReadBulletinsData;

import watchlist.WatchlistStore;

public interface PersistentSettings extends PersistentStoreBase, persist.SettingsHolder {
    Class getLastActivityClass();
    WatchlistStore getWatchlistStore();
    String getTimeZoneId();
    void setReadBulletins(ReadBulletinsData readBulletinsData);
    ReadBulletinsData getReadBulletins();
}
