/*
 * A TextView whose link taps are handled by its own LinkClickHandler. The setters forward to that
 * handler, which owns the touch listener and the URL routing. When the app-type check holds, an
 * icon spannable factory sized to the text is installed, and removeLinkUnderlines does nothing.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import atws.shared.util.IconSpannableFactory;
import control.AppType;

public class LinkTextView
    extends AppCompatTextView {

    public final LinkClickHandler linkHandler;

    public LinkTextView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, android.R.attr.textViewStyle);
    }

    public LinkTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        // The handler sets itself as this view's touch listener, so it must be created here,
        // before any setters are used.
        linkHandler = new LinkClickHandler(this);
        if (AppType.hsbc()) {
            setSpannableFactory(IconSpannableFactory.getInstance(ctx, getTextSize()));
        }
    }

    public void setLinkTouchEnabled(boolean enabled) {
        // This only toggles remembering the last opened URL; link touches are handled either way.
        linkHandler.setRememberLastUrl(enabled);
    }

    public void setPreClickAction(Runnable action, boolean overrideDefault) {
        linkHandler.setPreClickActionWithFlag(action, overrideDefault);
    }

    /**
     * Does the same as setPreClickAction.
     */
    public void setLinkClickListener(Runnable action, boolean overrideDefault) {
        setPreClickAction(action, overrideDefault);
    }

    public void setLinkInterceptor(LinkClickHandler.LinkInterceptor interceptor, boolean overrideDefault) {
        linkHandler.setLinkInterceptorWithFlag(interceptor, overrideDefault);
    }

    public void removeLinkUnderlines() {
        if (!AppType.hsbc()) {
            linkHandler.underlineLinks();
        }
    }
}
