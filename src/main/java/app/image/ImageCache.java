/*
 * Holds downscaled bitmaps in an LRU memory cache, bounded in bytes and keyed by symbol. Misses
 * are fetched through a CachedImageDownloader under the key keyPrefix + symbol. fetchBitmap
 * answers at once for an empty symbol, a missing prefix or a memory hit. Otherwise it registers
 * the callback under symbol and size and reports an incomplete result. It starts a download unless
 * one is already marked loading for that key, and onBitmapDownloaded later scales that download,
 * caches it and hands it to every waiting callback. Refreshes asked for before the prefix is set
 * wait in pendingKeys until flushPending. clear drops all state and flags reinitIfNeeded to call
 * initialize again.
 */
package app.image;

import app.logging.Logger;
import app.logging.StringUtils;
import app.service.request.ImageScaler;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.graphics.BitmapCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ixrivik.BaseRemoteFileDownloader;

import utils.PrefixedLogger2;
import utils.ViewUtilsKt;

/**
 * Memory cache for images loaded through a CachedImageDownloader
 */
public abstract class ImageCache {
    public interface ImageCallback {
        void onBitmap(@Nullable Bitmap bm);
    }

    public interface ResultCallback extends ImageCallback {
        /**
         * With onBitmap given a default, onResult is the only abstract method, so a lambda can
         * serve as a ResultCallback, as loadImageWithCallback does.
         */
        @Override
        default void onBitmap(@Nullable Bitmap bm) {
        }

        void onResult(CacheResult result);
    }

    public static class CacheResult {
        public final Bitmap bitmap;
        /**
         * False means a download is pending and a later complete result will follow for the same
         * callback.
         */
        public final boolean complete;

        public CacheResult(Bitmap bitmap, boolean complete) {
            this.bitmap = bitmap;
            this.complete = complete;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    public AtomicBoolean reinitRequired = new AtomicBoolean(false);
    public String keyPrefix;
    /**
     * Maps symbol to size to callback, so each symbol has at most one waiting callback per size.
     */
    public final ConcurrentHashMap<String, ConcurrentHashMap<String, ResultCallback>> callbacks = new ConcurrentHashMap<>();
    public final Logger store = new PrefixedLogger2(getCacheDirName());
    public final List<String> pendingKeys = new ArrayList<>();
    public final LruCache<String, Bitmap> memoryCache;

    public abstract void initialize();

    public abstract CachedImageDownloader getDownloader();

    public void reinitIfNeeded() {
        // getAndSet is tested last, so the flag is used up only when initialize actually runs; it
        // then runs once after each clear.
        if (keyPrefix == null && isReady() && reinitRequired.getAndSet(false)) {
            initialize();
        }
    }

    public abstract String getCacheDirName();

    public void registerCallback(BaseRemoteFileDownloader.DownloadListener2 callback) {
        getDownloader().addListener(callback);
    }

    public void removeCallback(BaseRemoteFileDownloader.DownloadListener2 callback) {
        getDownloader().removeListener(callback);
    }

    public void addListener(BaseRemoteFileDownloader.DownloadListener2 listener) {
        registerCallback(listener);
    }

    public void removeListener(BaseRemoteFileDownloader.DownloadListener2 listener) {
        removeCallback(listener);
    }

    public ImageCache() {
        // 4194304 bytes is 4 MiB. sizeOf counts each bitmap's allocated bytes, so the limit is in
        // bytes and not in entries.
        this.memoryCache = new LruCache<String, Bitmap>(4194304) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return BitmapCompat.getAllocationByteCount(value);
            }
        };
        initialize();
    }

    public boolean isReady() {
        return true;
    }

    public String buildKey(String key) {
        // A null prefix would give "null" + key through string concatenation, so callers check
        // keyPrefix before building a key.
        return keyPrefix + key;
    }

    public final void removePendingFor(final String size) {
        // Keys are collected first and removed after the walk over callbacks has finished.
        List<String> toRemove = new ArrayList<>();
        callbacks.forEach((key, ssMap) -> addKeyIfPresent(size, toRemove, key, ssMap));
        // A new request for a size drops the callbacks still waiting under that size for every
        // symbol, so only the latest request for a size is answered.
        toRemove.forEach(key -> removeFromCallbacks(size, key));
    }

    public void clear() {
        keyPrefix = null;
        synchronized (pendingKeys) {
            pendingKeys.clear();
        }
        memoryCache.evictAll();
        callbacks.clear();
        // The flag lets reinitIfNeeded call initialize again once, while keyPrefix is still null.
        reinitRequired.set(true);
    }

    public void setPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void enqueueRefresh(String symbol) {
        synchronized (pendingKeys) {
            // without a prefix the key can't be built yet, so keep it for flushPending
            if (isReady() && keyPrefix == null) {
                pendingKeys.add(symbol);
                return;
            }
        }
        // With a prefix set, the refresh goes straight to the downloader under the prefixed key.
        getDownloader().removeFileByUrl(buildKey(symbol));
    }

    public Logger logger() {
        return store;
    }

    /**
     * The links (the key prefix) are known: the refreshes that waited for them run now.
     */
    public void loadLinks() {
        flushPending();
    }

    public void flushPending() {
        synchronized (pendingKeys) {
            if (keyPrefix != null) {
                for (String key : pendingKeys) {
                    // The monitor on pendingKeys is reentrant, and keyPrefix is non-null here, so
                    // enqueueRefresh never adds to the list being iterated.
                    enqueueRefresh(key);
                }
                pendingKeys.clear();
            }
        }
    }

    public void loadImageBySize(String symbol, int imageSize, ImageCallback callback) {
        loadImageWithCallback(symbol, String.valueOf(imageSize), callback);
    }

    /** Loads the image for the requester of that id, who gets the bitmap through the callback. */
    public void loadImage(String symbol, int requestId, ImageCallback callback) {
        // requestId serves as the size key, so two requests with the same id replace each other's
        // pending callbacks.
        loadImageBySize(symbol, requestId, callback);
    }

    public void fetchBitmap(String symbol, final String imageSize, ResultCallback callback) {
        // Runs before the early returns, so even an immediately answered request cancels the older
        // callback for this size.
        removePendingFor(imageSize);

        if (StringUtils.isEmpty(symbol)) {
            callback.onResult(new CacheResult(null, true));
            return;
        }

        if (isReady() && keyPrefix == null) {
            callback.onResult(new CacheResult(null, true));
            return;
        }

        // The memory cache is keyed by the bare symbol; only the downloader uses the prefixed key.
        Bitmap memCached = memoryCache.get(symbol);
        if (memCached != null) {
            callback.onResult(new CacheResult(memCached, true));
            return;
        }

        CachedImageDownloader downloader = getDownloader();
        String key = buildKey(symbol);

        ViewUtilsKt.putNestedConcurrent(
                callbacks,
                symbol,
                imageSize,
                callback
        );

        // The incomplete result is sent before the download starts, so the caller sees it before
        // the final result.
        callback.onResult(new CacheResult(null, false));

        if (!downloader.isLoading(key)) {
            downloader.loadBitmap(
                    key,
                    bm -> onBitmapDownloaded(symbol, bm)
            );
        }
    }

    /** Starts the download of the image into the cache, for a later load to find it there. */
    public void preload(String symbol) {
        // Skips the download on the same conditions under which fetchBitmap answers without one;
        // no callback is registered.
        if (StringUtils.isEmpty(symbol) || (isReady() && keyPrefix == null) || memoryCache.get(symbol) != null) {
            return;
        }
        CachedImageDownloader downloader = getDownloader();
        String key = buildKey(symbol);
        if (!downloader.isLoading(key)) {
            downloader.loadBitmap(key, bm -> onBitmapDownloaded(symbol, bm));
        }
    }

    public final void removeFromCallbacks(String size, String key) {
        ViewUtilsKt.removeNestedEntry(
                callbacks,
                key,
                size
        );
    }

    public void loadImageWithCallback(String symbol, String imageSize, ImageCallback callback) {
        fetchBitmap(symbol, imageSize,  res -> deliverResult(callback, res));
    }

    public static void deliverResult(ImageCallback callback, CacheResult result) {
        callback.onBitmap(result.getBitmap());
    }

    public final void onBitmapDownloaded(String key, Bitmap bm) {
        Bitmap resized = null;
        if (bm != null) {
            // The scale is parsed from the symbol itself, and the scaled bitmap, not the original,
            // is cached.
            resized = ImageScaler.scaleBitmap(bm, ImageScaler.parseScaleQuery(key));
            memoryCache.put(key, resized);
        }
        ConcurrentHashMap<String, ResultCallback> map = callbacks.get(key);
        if (map != null) {
            final Bitmap result = resized;
            // A failed download still completes every waiting callback, but with a null bitmap.
            map.values().forEach(c -> deliverBitmap(result, c));
        }
        // Removes the symbol's callbacks after delivery, so each one is answered once.
        callbacks.remove(key);
    }

    public static void deliverBitmap(Bitmap bm, ResultCallback callback) {
        callback.onResult(new CacheResult(bm, true));
    }

    public static void addKeyIfPresent(String key, List<String> toRemove, String symbol, ConcurrentHashMap<String, ResultCallback> ssMap) {
        if (ssMap.containsKey(key)) {
            toRemove.add(symbol);
        }
    }

    public Bitmap getCachedBitmap(String key) {
        return StringUtils.isNotEmpty(key) ? memoryCache.get(key) : null;
    }

    public Logger getStore() {
        return store;
    }

}
