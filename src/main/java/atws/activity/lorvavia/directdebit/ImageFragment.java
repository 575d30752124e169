/*
 * Keeps an in-memory, least-recently-used cache of at most eight CachedImage entries keyed by a
 * long id, stored in a Fragment. Two maps share the state: itemsById finds an entry by id, and
 * sequenceToId maps each entry's last-access stamp to its id in ascending key order, so index 0 is
 * the oldest access. put and get both give the entry the next accessCounter value and move it to
 * the end of sequenceToId.
 */
package atws.activity.lorvavia.directdebit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.util.SparseLongArray;

import androidx.fragment.app.Fragment;

public class ImageFragment extends Fragment {
    private LongSparseArray<CachedImage> itemsById;
    private SparseLongArray sequenceToId;
    /**
     * Starting at Integer.MIN_VALUE lets stamps rise through the whole int range; each new stamp
     * exceeds every stamp already stored, which is what lets append add at the end.
     */
    private int accessCounter;

    final private int maxEntries = 8;

    public static class CachedImage implements Parcelable {
        public final byte[] imageBytes;
        private final byte[] secondaryBytes;
        /**
         * Not written to the parcel, so an instance rebuilt from a Parcel holds 0 until put stamps
         * it.
         */
        private int sequence;

        public CachedImage(byte[] imageBytes, byte[] secondaryBytes) {
            this.imageBytes = imageBytes;
            this.secondaryBytes = secondaryBytes;
        }

        ////////////////////////////////////////
        // Parcelable
        protected CachedImage(Parcel in) {
            this.imageBytes = in.createByteArray();
            this.secondaryBytes = in.createByteArray();
        }

        public static final Creator<CachedImage> CREATOR = new Creator<CachedImage>() {
            @Override
            public CachedImage createFromParcel(Parcel source) {
                return new CachedImage(source);
            }

            @Override
            public CachedImage[] newArray(int size) {
                return new CachedImage[size];
            }
        };
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByteArray(imageBytes);
            dest.writeByteArray(secondaryBytes);
        }

        private static int getSequence(CachedImage image) {
            return image.sequence;
        }

        private static void setSequence(CachedImage image, int sequence) {
            image.sequence = sequence;
        }

        private Bitmap decodeBitmap(byte[] data) {
            // BitmapFactory returns null for bytes it cannot decode, so toBitmap yields null for
            // both missing and undecodable data.
            return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        }

        public Bitmap toBitmap() {
            return decodeBitmap(imageBytes);
        }
    }

    @Override
    public void onDestroy() {
        itemsById.clear();
        sequenceToId.clear();
        super.onDestroy();
    }

    public ImageFragment() {
        accessCounter = Integer.MIN_VALUE;
        itemsById = new LongSparseArray<>(maxEntries);
        sequenceToId = new SparseLongArray(maxEntries);
    }

    public void put(CachedImage item, long id) {
        CachedImage.setSequence(item, accessCounter++);

        CachedImage oldItem = itemsById.get(id);
        // Re-putting a known id only drops its old stamp, so nothing is evicted. Example: with
        // eight entries, putting id 10 again keeps all eight; putting a new id 99 first removes
        // index 0, the entry touched longest ago.
        if (oldItem != null)
            sequenceToId.delete(CachedImage.getSequence(oldItem));
        else if (sequenceToId.size() >= maxEntries) {
            long oldId = sequenceToId.valueAt(0);
            sequenceToId.removeAt(0);
            itemsById.delete(oldId);
        }
        sequenceToId.append(CachedImage.getSequence(item), id);
        itemsById.put(id, item);
    }

    public CachedImage get(long id) {
        CachedImage item = itemsById.get(id);
        if (item != null) {
            // A hit counts as an access, so this entry becomes the last to be evicted.
            sequenceToId.delete(CachedImage.getSequence(item));
            CachedImage.setSequence(item, accessCounter++);
            sequenceToId.append(CachedImage.getSequence(item), id);
        }
        return item;
    }
}
