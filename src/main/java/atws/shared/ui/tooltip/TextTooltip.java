/*
 * Builds a plain-text tooltip on top of the anchored popup base class: the constructors fill a
 * title, a message and an optional button and icon in an inflated layout, and pick a circular,
 * rectangular or no highlight drawable. The shorter constructors chain down to the full one,
 * filling in the default layout, the theme tooltip colour and null for the missing parts.
 * getHighlightRect supplies the base class with the rect it uses to place the body and the arrow,
 * squared for circular mode and stretched by the arrow size on the side the body sits. Builder
 * gathers the same arguments in fields and resolves the default arrow colour only when build() is
 * called.
 */
package atws.shared.ui.tooltip;

import resutils.ResUtils;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.logging.StringUtils;

import control.AllowedFeatures;

import android.content.Context;
import android.graphics.Rect;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import atws.shared.util.BaseUIUtil;

/**
 *         Show plain text tooltip
 */
public class TextTooltip extends Tooltip {

    /**
     * Read by getHighlightRect on every layout or scroll update, so it decides whether the
     * highlight rect is squared; it is set after the super constructor has already run.
     */
    public final HighlightMode m_highlightMode;

    /**
     * Display highlight over view
     */
    public enum HighlightMode {
        CIRCULAR, RECTANGULAR, NONE
    }

    /**
     * Same as the seven-argument constructor, then shows the icon; the chosen layout must contain
     * a view with ViewIds.icon, otherwise iconView is null here.
     */
    public TextTooltip(Context context, int icon, String text, String message, int gravity, HighlightMode highlightMode, TooltipType type, boolean consumeTouch) {
        this(context, text, message, gravity, highlightMode, type, consumeTouch);
        ImageView iconView = getContentView().findViewById(ViewIds.icon);
        iconView.setImageResource(icon);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the default text_tooltip layout, the theme's tooltip background as arrow colour, and no
     * spanned message and no stroke colour.
     */
    public TextTooltip(Context context, String text, String message, int gravity, HighlightMode highlightMode, TooltipType type, boolean consumeTouch) {
        this(context, text, message, null, gravity, highlightMode, type, LayoutIds.text_tooltip, BaseUIUtil.getThemeColor(context, ColorIds.tooltip_background), null, consumeTouch);
    }

    /**
     * Passes null as button text, so the button keeps whatever text the layout gives it.
     */
    public TextTooltip(Context context, String titleTxt, String msgTxt, Spanned strMsg, int gravity, HighlightMode highlightMode, TooltipType type, int layoutId, int arrowColor, Integer strokeColor, boolean consumeTouch) {
        this(context, titleTxt, msgTxt, strMsg, null, gravity, highlightMode, type, layoutId, arrowColor, strokeColor, consumeTouch);
    }

    public TextTooltip(Context context,
                        final String text,
                        final String msgTxt,
                        Spanned strMsg,
                        String buttonText,
                        int gravity,
                        HighlightMode highlightMode,
                        TooltipType type,
                        int layoutId,
                        int arrowColor,
                        Integer strokeColor, boolean consumeTouch) {
        // NONE yields a null drawable and the highlight image stays empty; CIRCULAR and
        // RECTANGULAR each load their own drawable, and false is passed as fullHeight, so the body
        // always wraps its content height.
        super(context, layoutId, highlightMode == HighlightMode.NONE ? null : AppCompatResources.getDrawable(context, highlightMode == HighlightMode.CIRCULAR ? ResourceIds.highlight_circular
                : ResourceIds.highlight_rectangular), arrowColor, gravity, false, type,
                consumeTouch, strokeColor); // note we pass NULL for Drawable if HighlightMode is NONE so we don't show highlight rect at all
        m_highlightMode = highlightMode;
        // Title, message and button are each looked up and filled only if the layout has them, so
        // custom layouts may leave any of them out.
        TextView titleView = (TextView) getContentView().findViewById(ViewIds.title);
        if (titleView != null) {
            titleView.setText(text);
        }
        TextView msgView = (TextView) getContentView().findViewById(ViewIds.message);
        if (msgView != null) {
            // Message precedence: the simulateLongTooltips feature, when allowed, replaces
            // everything with 400 generated words; otherwise a non-null Spanned wins over the
            // plain msgTxt.
            if (AllowedFeatures.simulateLongTooltips.isAllowed(true)) {
                msgView.setText(TextGenerator.generate("long ", 400));
            } else if (strMsg != null) {
                msgView.setText(strMsg);
            } else {
                msgView.setText(msgTxt);
            }
        }
        final View btn = getContentView().findViewById(ViewIds.button);
        if (btn != null) {
            // Any button in the layout closes the tooltip through dismiss(), which also marks the
            // tooltip type as shown.
            btn.setOnClickListener(v -> onButtonClick(v));
            // Empty or null button text leaves the layout's own label, and a button view that is
            // not a TextView cannot take text.
            if (StringUtils.isNotEmpty(buttonText) && btn instanceof TextView) {
                ((TextView) btn).setText(buttonText);
            }
        }
    }

    /**
     * Final, so subclasses cannot change what the button does; dismiss() removes the popup and
     * then runs the dismiss listener.
     */
    public final void onButtonClick(View v) {
        dismiss();
    }

    @Override
    public Rect getHighlightRect(View highlighted) {
        // Starts from the view's visible part in screen coordinates, so a partly scrolled-off view
        // gives a smaller rect.
        Rect highlightRect = new Rect();
        highlighted.getGlobalVisibleRect(highlightRect);
        // Circular mode trims the longer side evenly so the circle fits: a 100x60 rect has dif 40
        // and loses 20 on the left and 20 on the right, giving 60x60; an odd dif such as 41 trims
        // 20 per side and leaves the rect one pixel off square.
        if (m_highlightMode == HighlightMode.CIRCULAR) {
            if (highlightRect.height() > highlightRect.width()) {
                int dif = highlightRect.height() - highlightRect.width();
                highlightRect.top += dif / 2;
                highlightRect.bottom -= dif / 2;
            } else if (highlightRect.width() > highlightRect.height()) {
                int dif = highlightRect.width() - highlightRect.height();
                highlightRect.left += dif / 2;
                highlightRect.right -= dif / 2;
            }
        }
        // Keeps only the gravity bits selected by 112; for 48 the rect grows downward and for 80
        // upward by twice arrowSize, e.g. 20 pixels when arrowSize is 10, and any other value
        // leaves the rect unchanged.
        switch (getGravity() & 112) {
            case 48: {
                // tooltip below the view: make room for the arrow
                highlightRect.bottom += (2 * Tooltip.arrowSize);
                break;
            }
            case 80: {
                // tooltip above the view: make room for the arrow
                highlightRect.top -= (2 * Tooltip.arrowSize);
                break;
            }
        }
        return highlightRect;
    }

    @Override
    public View createContentView(Context context, int layoutId) {
        // Runs from inside the super constructor, before m_highlightMode is assigned, so it must
        // not read fields of this class.
        View view = super.createContentView(context, layoutId);
        view.setElevation(ResUtils.getDimensionPixelSize(DimenRes.tooltip_elevation));
        return view;
    }

    public static class Builder {

        /**
         * Defaults match the short constructors: empty title, message and button text, no
         * highlight, no type, the default layout and no touch consumption; the fields are public
         * and can be set directly as well as through the setters.
         */
        public String m_text = "";
        public String m_message = "";
        public Spanned m_spanned = null;
        public String m_buttonText = "";
        public final int m_gravity;

        public HighlightMode m_highlightMode = HighlightMode.NONE;
        public TooltipType m_type = null;
        public final Context m_context;
        public int m_layoutId = LayoutIds.text_tooltip;
        public Integer m_color = null;

        public Integer m_strokeColor = null;
        public boolean m_consumeTouch = false;

        public Builder(Context context, int gravity) {
            m_context = context;
            m_gravity = gravity;
        }

        public Builder setButtonText(String buttonText) {
            m_buttonText = buttonText;
            return this;
        }

        public TextTooltip build() {
            // A null m_color is resolved to the theme's tooltip background when build() runs,
            // using the builder's context.
            int color = m_color != null ? m_color : BaseUIUtil.getThemeColor(m_context, ColorIds.tooltip_background);
            return new TextTooltip(m_context, m_text, m_message, m_spanned, m_buttonText, m_gravity, m_highlightMode, m_type, m_layoutId, color, m_strokeColor, m_consumeTouch);
        }

        public Builder setConsumeTouch(boolean consume) {
            m_consumeTouch = consume;
            return this;
        }

        public Builder setHighlightMode(HighlightMode highlightMode) {
            m_highlightMode = highlightMode;
            return this;
        }

        public Builder setMessage(String msg) {
            m_message = msg;
            return this;
        }

        public Builder setLayoutRes(int layoutId) {
            m_layoutId = layoutId;
            return this;
        }

        public Builder setType(TooltipType type) {
            m_type = type;
            return this;
        }
    }
}
