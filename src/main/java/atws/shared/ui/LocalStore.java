/*
 * Builds the Html.TagHandler that Html.fromHtml is given for the local texts. On an opening ol tag
 * it records where the list starts in the output; on the closing tag it swaps the bullet spans
 * inside that range for numbered margin spans. The starts are kept on a stack, so a nested list
 * closes first and its bullets are already replaced when the outer list numbers the ones that
 * remain.
 */
package atws.shared.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * HTML helpers for the local texts: ordered lists. Html.fromHtml turns every list item into a
 * bullet; inside an ordered list the handler made here replaces those bullets by numbers.
 */
public class LocalStore {

    private static final int NUMBER_MARGIN_DP = 24;

    public static Html.TagHandler createTagHandler(Context context) {
        // Margin in pixels: 24 dp scaled by screen density, so 48 px at density 2.0.
        final int margin = Math.round(NUMBER_MARGIN_DP * context.getResources().getDisplayMetrics().density);
        return new Html.TagHandler() {
            private final Deque<Integer> m_listStarts = new ArrayDeque<>();

            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if (!"ol".equalsIgnoreCase(tag)) {
                    return;
                }
                if (opening) {
                    // The text length at the opening tag is the offset where this list's items
                    // begin.
                    m_listStarts.push(output.length());
                } else if (!m_listStarts.isEmpty()) {
                    // A closing tag with no recorded opening is ignored.
                    numberItems(output, m_listStarts.pop(), output.length(), margin);
                }
            }
        };
    }

    private static void numberItems(Editable output, int start, int end, int margin) {
        BulletSpan[] bullets = output.getSpans(start, end, BulletSpan.class);
        // Sorting by start offset numbers the items in text order, 1, 2, 3 from the top.
        Arrays.sort(bullets, (a, b) -> Integer.compare(output.getSpanStart(a), output.getSpanStart(b)));
        int number = 0;
        for (BulletSpan bullet : bullets) {
            int from = output.getSpanStart(bullet);
            int to = output.getSpanEnd(bullet);
            output.removeSpan(bullet);
            NumberedLeadingMarginSpan span = new NumberedLeadingMarginSpan(margin);
            span.setLabel(++number);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the numbered span from growing over text inserted at
            // its edges.
            output.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
