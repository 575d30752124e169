/*
 * Builds the debit card images from drawable resources and keeps them for card screens. onCreate
 * makes a copy of the card artwork with rounded corners, and getLockedBitmap lazily derives from
 * it a tinted copy with a centered lock. scaleCornerRadius keeps the corner curve proportional to
 * the decoded image width. onDestroy recycles the held bitmaps, so they must not be drawn after
 * the fragment is destroyed.
 */
package atws.activity.lorvavia.debitcard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.shared.util.ThemeUtils;

/**
 * A simple fragment to create and hold card bitmaps.
 */
public class BitmapFragment extends Fragment {
    public Bitmap roundedCardBitmap;
    public Bitmap lockedCardBitmap;
    public Bitmap overlayBitmap;
    public Bitmap spareBitmap;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.debitcard_lorvavia, options);

        // ARGB_8888 keeps an alpha channel, so the area outside the rounded rectangle stays
        // transparent.
        roundedCardBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedCardBitmap);
        Paint paint = new Paint();
        // Only the alpha of this fill matters; the later SRC_IN draw replaces its color with the
        // card pixels.
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);

        // Make polygon for a blank, rounded rectangle.
        RectF rect = new RectF(0, 0, roundedCardBitmap.getWidth(), roundedCardBitmap.getHeight());
        final float radius = scaleCornerRadius(bitmap.getWidth());
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Draw the card bitmap clipped to the rounded rectangle.
        paint.setAntiAlias(false);
        // SRC_IN keeps card pixels only where the rounded rectangle was drawn, so the image's
        // square corners are cut off.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The decoded source is no longer needed once it has been drawn into roundedCardBitmap.
        bitmap.recycle();
    }

    @Override
    public void onDestroy() {
        roundedCardBitmap.recycle();

        // overlayBitmap and spareBitmap are recycled only when lockedCardBitmap was created.
        if (lockedCardBitmap != null) {
            lockedCardBitmap.recycle();
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
            }
            if (spareBitmap != null) {
                spareBitmap.recycle();
            }
        }
        super.onDestroy();
    }

    public final Bitmap applyLockOverlay(final Bitmap bitmap) {
        if (bitmap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap lockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.debitcard_lock, options);

            // Draws on a mutable copy, which Canvas requires, so the input, roundedCardBitmap when
            // called from getLockedBitmap, stays unchanged.
            Bitmap lockedBitmap = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(lockedBitmap);
            Paint paint = new Paint();

            // Lighten the card in the light theme; darken it and whiten the lock in the dark theme.
            if (!ThemeUtils.isDarkTheme(getContext())) {
                // SRC_ATOP tints only pixels the card already covers, so the transparent rounded
                // corners stay clear.
                canvas.drawColor(Color.argb(135, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
            } else {
                canvas.drawColor(Color.argb(140, 36, 36, 36), PorterDuff.Mode.SRC_ATOP);
                paint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            }

            // Position, size, transparency.
            paint.setAlpha(105);
            // Example: a 600x380 card and a 100x100 lock give x = 250 and y = 140, centering the
            // lock.
            float x = (lockedBitmap.getWidth() - lockBitmap.getWidth()) / 2f;
            float y = (lockedBitmap.getHeight() - lockBitmap.getHeight()) / 2f;

            // Paint the lock centered on the card.
            canvas.drawBitmap(lockBitmap, x, y, paint);

            lockBitmap.recycle();
            return lockedBitmap;
        }
        return null;
    }

    public Bitmap getLockedBitmap() {
        // Built on the first request and cached, so later calls return the same bitmap.
        if (lockedCardBitmap == null) {
            lockedCardBitmap = applyLockOverlay(roundedCardBitmap);
        }
        return lockedCardBitmap;
    }

    public Bitmap getCardBitmap() {
        return roundedCardBitmap;
    }

    public final float scaleCornerRadius(final float width) {
        Resources res = getResources();
        float cardWidth = res.getDimension(R.dimen.lorvavia_card_width);
        float cornerRadius = res.getDimension(R.dimen.lorvavia_card_radius);
        // Scales the resource radius by the ratio of actual to designed width, e.g. a radius of 16
        // for a 320-wide design on a 640-wide image gives 32.
        return cornerRadius / cardWidth * width;
    }
}
