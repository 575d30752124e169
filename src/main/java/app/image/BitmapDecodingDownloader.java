/*
 * Turns a metadata entry into a Bitmap by decoding the image bytes cached under the entry's URL,
 * and if that throws, by decoding an app asset at that same path.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import atws.shared.persistent.SharedPersistentStorage;

import java.io.IOException;
import java.io.InputStream;

import ixrivik.DebitCardEntry;

public abstract class BitmapDecodingDownloader extends CachedImageDownloader {
    public BitmapDecodingDownloader(String name, DownloadAgent agent) {
        super(name, agent);
    }

    @Override
    public Bitmap decodeBitmap(DebitCardEntry entry) {
        byte[] data = null;
        try {
            data = SharedPersistentStorage.getInstance().loadCachedImage(entry.getUrl());
            // If no bytes are cached and data is null, data.length throws, which leads to the
            // asset fallback; bytes BitmapFactory cannot decode give null with no fallback.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            // not in the local cache: fall back to a bundled asset
            Bitmap bitmap = null;
            try(InputStream stream = getContext().getAssets().open(entry.getUrl())) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException ignored) {}
            // Null when the asset is missing or unreadable.
            return bitmap;
        }
    }
}
