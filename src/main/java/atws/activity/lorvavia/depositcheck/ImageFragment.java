/*
 * Keeps a picture's encoded bytes and its thumbnail's bytes, and decodes bitmaps from them on
 * demand at sizes derived from the screen width captured in onAttach. Each getter caches its
 * decoded bitmap in a field, so later calls reuse it until the source bytes or the width change,
 * at which point the cached bitmaps are dropped. While the fragment is detached the width is -1,
 * and every getter then returns null instead of decoding.
 */
package atws.activity.lorvavia.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

import atws.shared.util.BaseUIUtil;

public class ImageFragment extends Fragment {
    public byte[] imageBytes;
    public Bitmap fullBitmap;
    public Bitmap halfBitmap;

    public byte[] thumbnailBytes;
    public Bitmap fullThumbnailBitmap;
    public Bitmap thumbnailBitmap;

    /**
     * -1 marks an unknown width; a real display width never equals it, so the first attach clears
     * the bitmaps and records the width.
     */
    public int widthPixels = -1;

    public ImageFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A changed width (for example after rotation) invalidates bitmaps decoded for the old
        // size; an unchanged width keeps them.
        if (metrics.widthPixels != widthPixels) {
            clearBitmaps();
            widthPixels = metrics.widthPixels;
        }
    }

    @Override
    public void onDestroy() {
        imageBytes = null;
        thumbnailBytes = null;

        clearBitmaps();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        widthPixels = -1;
        super.onDetach();
    }

    public final void clearBitmaps() {
        fullBitmap = null;
        fullThumbnailBitmap = null;
        halfBitmap = null;
        thumbnailBitmap = null;
    }

    public byte[] getThumbnailBytes() {
        return thumbnailBytes;
    }

    public Bitmap getThumbnailBitmap() {
        // Half width: 1080 pixels gives a 540 limit; with width -1 the integer division gives 0,
        // so decodeBitmap returns null.
        thumbnailBitmap = decodeBitmap(thumbnailBytes, thumbnailBitmap, widthPixels / 2);
        return thumbnailBitmap;
    }

    // Decodes lazily; yields no bitmap while the screen width is unknown (fragment detached).
    public final Bitmap decodeBitmap(byte[] bytes, Bitmap bitmap, int maximumSize) {
        Bitmap result = null;
        if (maximumSize > 0) {
            result = bitmap;
            if (bitmap == null && bytes != null) {
                result = BaseUIUtil.decodeSampledByteArray(bytes, maximumSize, 0);
            }
        }
        return result;
    }


    public byte[] getImageBytes() {
        return imageBytes;
    }

    public Bitmap getFullBitmap() {
        fullBitmap = decodeBitmap(imageBytes, fullBitmap, widthPixels);
        return fullBitmap;
    }

    public Bitmap getHalfBitmap() {
        halfBitmap = decodeBitmap(imageBytes, halfBitmap, widthPixels / 2);
        return halfBitmap;
    }

    public void setThumbnailBytes(byte[] thumbnailBytes) {
        this.thumbnailBytes = thumbnailBytes;
        fullThumbnailBitmap = null;
        thumbnailBitmap = null;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
        fullBitmap = null;
        halfBitmap = null;
    }

}
