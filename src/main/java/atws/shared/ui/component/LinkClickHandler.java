/*
 * Makes URL spans in a TextView clickable by mapping touches to character offsets, then decides
 * how each tapped URL is handled. A tap passes first through an optional interceptor and an
 * optional pre-click action. Both share one overrideDefault flag, so whichever setter ran last
 * decides whether either of them stops the default open. URLs that continue are sorted by scheme:
 * app URLs, data-usage URLs, and all others. Those then go to UrlOpener or to the system
 * data-usage settings.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;
import atws.shared.util.SystemLinkUtils;
import utils.UrlSchemeChecks;

public class LinkClickHandler {
    public final TextView textView;
    public LinkInterceptor linkInterceptor;
    public boolean rememberLastUrl;
    /**
     * Shared by both setters below; each call overwrites the value the other one stored.
     */
    public boolean overrideDefault;
    public Runnable preClickAction = null;

    public LinkClickHandler(TextView textView) {
        this.linkInterceptor = null;
        this.textView = textView;
        textView.setOnTouchListener(this::onTouch);
    }

    public void setRememberLastUrl(boolean enabled) {
        rememberLastUrl = enabled;
    }

    public final void openUrl(Context context, String url) {
        if (linkInterceptor != null) {
            // An interceptor that matches stops the open only while overrideDefault is set;
            // otherwise handling continues below.
            if (linkInterceptor.shouldIntercept(url)) {
                if (overrideDefault) {
                    return;
                }
            }
        }
        if (preClickAction != null) {
            preClickAction.run();
            if (overrideDefault) {
                return;
            }
        }

        Uri parsedUri = Uri.parse(url);
        String scheme = parsedUri.getScheme();
        // An app URL opens only when MobileTool resolves a tool for it; otherwise the URL error is
        // shown.
        if (UrlSchemeChecks.isAppUrl(scheme)) {
            if (MobileTool.getMobileToolByURI(parsedUri) != null) {
                 openLink(context, url);
            } else {
                UrlOpener.showUrlError(context, url);
            }
        }
        else if (UrlSchemeChecks.isDataUsageUrl(scheme)) {
            SystemLinkUtils.openDataUsageSettings(context);
        }
        else {
            openLink(context, url);
        }
    }

    /**
     * Returns true for both DOWN and UP when the touch lands on a URL span, so the view keeps the
     * gesture. Only UP opens the link.
     */
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean retValue = false;

        CharSequence sequence = textView.getText();
        if (sequence instanceof Spanned) {
            Spanned spanned = (Spanned) sequence;
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                // Converts view coordinates to text-layout coordinates by removing padding and
                // adding the scroll offset. Without this, hits would be off on padded or scrolled
                // text.
                x -= textView.getTotalPaddingLeft();
                y -= textView.getTotalPaddingTop();
                x += textView.getScrollX();
                y += textView.getScrollY();
                Layout layout = textView.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                // A zero-length range returns the spans that cover that offset; when several
                // overlap, only the first is used.
                URLSpan[] urlSpans = spanned.getSpans(offset, offset, URLSpan.class);
                if (urlSpans.length != 0) {
                    retValue = true;
                    if (action == MotionEvent.ACTION_UP) {
                        onLinkSpanClicked(textView.getContext(), urlSpans[0]);
                    }
                }
            }

        }
        return retValue;
    }

    public void setLinkInterceptorWithFlag(LinkInterceptor interceptor, boolean overrideDefault) {
        this.linkInterceptor = interceptor;
        this.overrideDefault = overrideDefault;
    }

    public void setPreClickActionWithFlag(Runnable action, boolean overrideDefault) {
        this.preClickAction = action;
        this.overrideDefault = overrideDefault;
    }

    public final void openLink(Context context, String url) {
        if (this.rememberLastUrl) {
            BaseUIUtil.unusedStringValue = url;
        }
        UrlOpener.openUrl(context, url);
    }

    public void onLinkSpanClicked(Context context, URLSpan span) {
        // Activity is checked first because it is also a ContextWrapper. Other wrappers are
        // unwrapped by one level, and any other context does nothing.
        if (context instanceof Activity) {
            openUrl((Activity) context, span.getURL());
        } else if (context instanceof ContextWrapper) {
            openUrl(((ContextWrapper) context).getBaseContext(), span.getURL());
        }
    }

    /**
     * Rebuilds the text, replacing every URLSpan with a NoUnderlineUrlSpan over the same range and
     * URL, so links keep working but show no underline.
     */
    public void underlineLinks() {
        SpannableString spannableString = new SpannableString(textView.getText());
        URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
        for (URLSpan oldSpan : spans) {
            int start = spannableString.getSpanStart(oldSpan);
            int end = spannableString.getSpanEnd(oldSpan);
            spannableString.removeSpan(oldSpan);
            spannableString.setSpan(new NoUnderlineUrlSpan(oldSpan.getURL()), start, end, 0);
        }

        textView.setText(spannableString);
    }

    public interface LinkInterceptor {
        boolean shouldIntercept(String str);
    }

    public static class NoUnderlineUrlSpan
        extends URLSpan {

        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setUnderlineText(false);
        }
    }
}
