/*
 * Builds Spannables that draw each URL link in bold in the theme's link color and follow it with a
 * link icon. getInstance keeps one factory per band of text sizes, each holding an icon sized from
 * its text size. newSpannable wraps the text in IconLinkSpannable, whose constructor rewrites the
 * links already present through withLinkIcons and whose setSpan override colors links set later.
 * ColoredUrlSpan carries the color into drawing.
 */
package atws.shared.util;

import app.resources.ColorIds;
import app.resources.ResourceIds;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.LayoutDirection;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.HashMap;

/**
 * Spannable factory that adds link ImageSpan at the end of the link (URLSpan)
 */
public class IconSpannableFactory extends Spannable.Factory {

    public final int color;
    public final Drawable icon;

    public static HashMap cache = new HashMap();

    public IconSpannableFactory(Context context, float textSize) {
        // The icon is 80% of the text size and the cast truncates, so 20 gives 16 by 16 bounds.
        int drawableSize = (int) (textSize * 0.8);
        icon = AppCompatResources.getDrawable(context, ResourceIds.link_icon);
        //noinspection ConstantConditions
        icon.setAutoMirrored(true);
        // Auto-mirroring together with the layout direction lets the icon flip in right-to-left
        // layouts.
        icon.setLayoutDirection(BaseUIUtil.isRtlLayout() ? LayoutDirection.RTL : LayoutDirection.LTR);
        icon.setBounds(0, 0, drawableSize, drawableSize);
        color = BaseUIUtil.getThemeColor(context, ColorIds.link_color);
    }

    public synchronized static IconSpannableFactory getInstance(Context context, float textSize) {
        // Sizes share one entry per band of five: 12 and 14 both give key 2, so the second caller
        // gets the icon sized for the first.
        int key = ((int)textSize)/5; // Hard coded key, so we have smaller number of entries in the cache
        if (!cache.containsKey(key)) {
            cache.put(key, new IconSpannableFactory(context, textSize));
        }
        return (IconSpannableFactory) cache.get(key);
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        return new IconLinkSpannable(source, color, icon);
    }

    public static class IconLinkSpannable extends SpannableString {

        public final int color;

        public IconLinkSpannable(CharSequence source, int color, Drawable drawable) {
            super(withLinkIcons(source, color, drawable));
            this.color = color;
        }

        public static CharSequence withLinkIcons(CharSequence source, int color, Drawable drawable) {
            if (source instanceof Spannable) {
                SpannableStringBuilder s = new SpannableStringBuilder(source);

                // Span positions are read afresh on each pass, since each inserted space shifts
                // the spans after it by one.
                for (URLSpan url : s.getSpans(0, source.length(), URLSpan.class)) {
                    int start = s.getSpanStart(url);
                    int end = s.getSpanEnd(url);
                    s.removeSpan(url);
                    s.setSpan(new ColoredUrlSpan(url.getURL(), color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The inserted space carries the icon and stays outside the link, because the
                    // link span excludes its end.
                    s.insert(end, " ");
                    s.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), end, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                return s;
            }

            // Text without spans can hold no URLSpan, so it passes through unchanged.
            return source;
        }

        @Override
        public void setSpan(Object what, int start, int end, int flags) {
            // URLSpans set after construction are swapped for the colored type too.
            if (what instanceof URLSpan) {
                what = new ColoredUrlSpan(((URLSpan) what).getURL(), color);
            }

            super.setSpan(what, start, end, flags);
        }
    }

    public static class ColoredUrlSpan extends URLSpan {
        public final int color;

        public ColoredUrlSpan(String url, int color) {
            super(url);

            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            // After the default link style, bold text and the stored color override the paint.
            ds.setTypeface(Typeface.DEFAULT_BOLD);
            ds.setColor(color);
        }
    }
}
