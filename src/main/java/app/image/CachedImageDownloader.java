/*
 * Downloads images and keeps their bytes in shared persistent storage, with one metadata entry per
 * URL in ImageMetaDataStore. loadBitmap marks the URL pending and looks up its metadata on the
 * store's worker thread. The subclass's decodeBitmap decodes it on that same thread, then
 * finishLoad is posted through BaseTwsPlatform to clear the mark and call back. storeFile posts
 * cacheImage, which writes the bytes, then saves metadata and only after that runs onDone.
 * Construction queues a sweep that deletes images whose metadata is older than thirty days.
 */
package app.image;

import android.graphics.Bitmap;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.SharedPersistentStorage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ixrivik.BaseRemoteFileDownloader;
import ixrivik.DebitCardEntry;
import ixrivik.ListResultCallback;

import utils.CommonUtils2;

public abstract class CachedImageDownloader extends BaseRemoteFileDownloader {
    public final ImageMetaDataStore metaDataStore = new ImageMetaDataStore();
    /**
     * Concurrent set: URLs are added on the caller's thread and removed in the posted finishLoad.
     */
    public final Set<String> pendingUrls = ConcurrentHashMap.newKeySet();

    public CachedImageDownloader(String name, DownloadAgent agent) {
        super(name, 2, agent);
        // Starts the expired-image sweep once for each instance created.
        startCleanup();
    }

    // ===== METADATA =====

    @Override
    public void onPreCheck(DebitCardEntry entry) {
        // Stamping the date with now keeps a checked entry out of the thirty-day sweep, which
        // filters on date.
        entry.setDate(System.currentTimeMillis());
        metaDataStore.saveMetaData(entry, null);
    }

    public void removeFileByUrl(String url) {
        super.download(url, getFileName(url));
    }

    public final String getFileName(String url) {
        // "a/b/c.png" gives "c.png"; a URL without "/" gives lastIndexOf -1, so the whole URL is
        // returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    // ===== PUBLIC API =====

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public void loadBitmap(String url, BitmapCallback callback) {
        // Marked before the lookup, so isLoading is true at once and ImageCache does not start a
        // second load for the same key.
        pendingUrls.add(url); //optimistic marking
        requestRemoteList(url, null, result -> onMetaDataLoaded(url, callback, result));
    }

    public boolean isLoading(String url) {
        return pendingUrls.contains(url);
    }

    // ===== FLOW =====

    public final void cacheImage(String url, byte[] data, String name, String fileName, Runnable onDone) {
        try {
            SharedPersistentStorage.getInstance().saveCachedImage(url, data);
            DebitCardEntry entry = new DebitCardEntry(name, fileName, url, System.currentTimeMillis(), System.currentTimeMillis());
            // The metadata is saved only after the bytes are stored. If storing throws, no entry
            // is written and onDone never runs.
            metaDataStore.saveMetaData(entry, result -> runCallback(onDone, result));
        } catch (Exception e) {
            CommonUtils2.logError(e.getMessage());
            CommonUtils2.logError("Couldn't cache image: " + url);
        }
    }

    public final void finishLoad(String url, BitmapCallback callback, Bitmap bitmap) {
        pendingUrls.remove(url);
        callback.onBitmapLoaded(bitmap);
    }

    public static void runCallback(Runnable runnable, List<DebitCardEntry> list) {
        // Only runs onDone; saveMetaDataNow passes a null list here.
        runnable.run();
    }

    public final void onMetaDataLoaded(String url, BitmapCallback callback, List<DebitCardEntry> list) {
        // A null or empty result means no metadata, so the bitmap is null and storage is not
        // touched.
        DebitCardEntry meta = CommonUtils2.isCollectionEmpty(list) ? null : list.get(0);
        Bitmap bitmap = meta != null ? decodeBitmap(meta) : null;
        // finishLoad is posted even for a null bitmap, so the pending mark is cleared and the
        // caller still hears back.
        BaseTwsPlatform.post(() -> finishLoad(url, callback, bitmap));
    }

    // ===== UTIL =====

    public final void startCleanup() {
        metaDataStore.queryExpiredAsync(list -> deleteFilesLater(list));
    }

    public abstract Bitmap decodeBitmap(DebitCardEntry entry);

    public void clearAll() {
        // Deletes the files of every stored entry, then clears the queries.
        metaDataStore.queryAllAsync(list -> deleteFilesAsync(list));
        clearQueries();
    }

    // ===== OVERRIDES =====

    @Override
    public void storeFile(String name, String url, String fileName, byte[] data, Runnable onDone) {
        BaseTwsPlatform.post(() -> cacheImage(url, data, name, fileName, onDone));
    }

    @Override
    public boolean isLocalUsable(DebitCardEntry entry) {
        // True only when the agent supports ETags and the entry's timestamp is more than 24 hours
        // old. A timestamp from 25 hours ago passes; one from 2 hours ago does not.
        return getAgent().isEtagSupported() && (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) > entry.getTimestamp();
    }

    @Override
    public void requestRemoteList(String url, String senderId, ListResultCallback callback) {
        metaDataStore.queryByUrlAsync(url, callback);
    }

    public static void deleteFilesLater(List<DebitCardEntry> list) {
        BaseTwsPlatform.post(() -> deleteFiles(list));
    }

    public static void deleteFilesAsync(List<DebitCardEntry> list) {
        BaseTwsPlatform.post(() -> deleteFilesNow(list));
    }

    public static void deleteFilesNow(List<DebitCardEntry> list) {
        for(DebitCardEntry entry : list) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedImage(entry.getUrl());
            } catch (Exception e) {
                CommonUtils2.logError("Couldn't delete file: " + entry.getName());
            }
        }
    }

    public static void deleteFiles(List<DebitCardEntry> list) {
        for(DebitCardEntry entry : list) {
            try {
                SharedPersistentStorage.getInstance().deleteCachedImage(entry.getUrl());
            } catch (Exception e) {
                CommonUtils2.logError("Couldn't delete file: " + entry.getName());
            }
        }
    }
}
