/*
 * Text view that redraws its text, color and typeface according to a privacy display mode. A host
 * found by unwrapping the view's context decides whether privacy is on. The refresh step sets the
 * active mode from that host and the configured mode, then reapplies the stored text, color and
 * style. A local broadcast triggers refresh in every registered view. Static helpers choose
 * between NORMAL and the view's default mode from account data.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;
import app.resources.ColorIds;
import app.resources.StyleableAttrs;
import account.Account;
import control.AllowedFeatures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.shared.util.BaseUIUtil;

import kotlin.Unit;

import utils.PrivacyModeBroadcastReceiver;

/**
 * In addition to a normal text display this view can show its text in a hidden form,
 * as formatted by the current {@link PrivacyDisplayMode}.
 */
public class PrivacyModeTextView extends AppCompatTextView {

    /**
     * Action shared by the sender and the intent filter; both must match for views to hear the
     * broadcast.
     */
    private static final String privacyModeActionUrn = "atws.PRIVACY_MODE_ACTION";

    public static void forcePrivate(PrivacyModeTextView view) {
        // Passes true, which always lands on NORMAL.
        applyMode(view, view.getMode(), true);
    }

    /**
     * Private input selects NORMAL and anything else restores the default mode; setMode runs only
     * when the passed mode differs. For example, a null current mode with isPrivate true calls
     * setMode(NORMAL).
     */
    public static void applyMode(PrivacyModeTextView view, PrivacyDisplayMode mode, boolean isPrivate) {
        if (isPrivate) {
            if (mode != PrivacyDisplayMode.NORMAL) {
                view.setMode(PrivacyDisplayMode.NORMAL);
            }
        } else {
            if (mode != view.getDefaultMode()) view.setMode(view.getDefaultMode());
        }
    }

    public static void updateFromAccount(PrivacyModeTextView view, final Account account) {
        // Any one of three conditions makes it private: alias equal to account id, a
        // privacy-exempt account, or the account-gate feature. A null account counts as not
        // private.
        boolean isPrivate = account != null && (StringUtils.areEqual(account.getAlias(), account.getAccountId()) || account.isPrivacyExempt() || control.Control.getInstance().allowedFeatures().isAccountGate());
        applyMode(view, view.getMode(), isPrivate);
    }

    public static void bindAccount(PrivacyModeTextView view, final Account account) {
        updateFromAccount(view, account);
    }

    public static void updateFromAccountState(PrivacyModeTextView view, final Account account) {
        // Unlike updateFromAccount, only the privacy-exempt flag counts here.
        boolean isPrivate = account != null && account.isPrivacyExempt();
        applyMode(view, view.getMode(), isPrivate);
    }

    public static void updateFromAccountId(PrivacyModeTextView view, final String accountId) {
        applyMode(view, view.getMode(), Account.isPrivacyExemptAccount(accountId));
    }

    public PrivacyDisplayMode defaultMode;
    /**
     * displayMode is the mode requested through setMode, while currentMode is what refresh
     * actually applies. currentMode is null whenever the host reports privacy off.
     */
    public PrivacyDisplayMode displayMode;
    public PrivacyDisplayMode currentMode =  null;

    public int originalColor;
    public int originalStyle;
    public int dimmedColor;
    public boolean keepTextColor;
    public boolean upperCase = false;
    public boolean fixedWidth = false;
    /**
     * Last unformatted text, kept so that refresh can reformat it when the mode changes.
     */
    private CharSequence text;

    public LocalBroadcastManager localBroadcastManager;
    public PrivacyModeBroadcastReceiver receiver;

    public PrivacyModeTextView(Context context) {
        // This path reads no attributes and skips initColors, so defaultMode stays null and the
        // color fields stay zero.
        super(context);
    }

    public PrivacyModeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initColors();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray values = getContext().obtainStyledAttributes(attrs, StyleableAttrs.PrivacyModeTextView);
        try {
            upperCase = values.getBoolean(StyleableAttrs.PrivacyModeTextView_upperCase, upperCase);
            keepTextColor = values.getBoolean(StyleableAttrs.PrivacyModeTextView_keepTextColor, false);
            // Integer.MAX_VALUE marks an unset attribute and gives a null default mode. Any other
            // value is used as an ordinal into PrivacyDisplayMode.
            int mode = values.getInt(StyleableAttrs.PrivacyModeTextView_defaultMode, Integer.MAX_VALUE);
            defaultMode = mode != Integer.MAX_VALUE ? PrivacyDisplayMode.values()[mode] : null;
            fixedWidth = values.getBoolean(StyleableAttrs.PrivacyModeTextView_fixedWidth, fixedWidth);
        } finally {
            // Recycling happens in finally, so the TypedArray is released even if reading fails.
            values.recycle();
        }
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter(privacyModeActionUrn);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        // The refresh right after registering makes the view show the current mode at once,
        // without waiting for the next broadcast.
        refresh();
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    public static void sendPrivacyBroadcast(Context context) {
        Intent intent = new Intent(privacyModeActionUrn);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Tells every privacy-mode text view to show the current mode. */
    public static void refreshPrivacyMode(Context context) {
        sendPrivacyBroadcast(context);
    }

    public static void updateAll(Context context) {
        // This sends the same broadcast as refreshPrivacyMode.
        sendPrivacyBroadcast(context);
    }

    public void setUpperCase(boolean shouldSetUpperCase) {
        upperCase = shouldSetUpperCase;
    }

    public final ErrorLogger findPrivacyHost(Context context) {
        // Walks the getBaseContext chain of ContextWrappers until it finds an ErrorLogger. It
        // returns null once it reaches a context that is not a wrapper.
        if (context instanceof ErrorLogger) return (ErrorLogger) context;
        else if (context instanceof ContextWrapper) {
            return findPrivacyHost(((ContextWrapper) context).getBaseContext());
        } else return null;
    }

    public CharSequence maskText(CharSequence inputText) {
        CharSequence text = inputText != null ? inputText : "";
        int invalidCharsCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') invalidCharsCount++;
            // More than two '*' characters make the text come back unchanged and leave the stored
            // text as it was. For example, "1**2*" returns as soon as the third '*' is seen.
            if (invalidCharsCount > 2) return text;
        }
        this.text = text;
        PrivacyDisplayMode mode = getMode();
        return mode != null ? mode.getFormattedText(text) : text;
    }

    public final void registerListener(Context context) {
        // A non-null receiver means the view has already set itself up, so each view gets one
        // receiver. If the view is not attached yet, onAttachedToWindow registers it later.
        if (receiver == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            receiver = new PrivacyModeBroadcastReceiver(this::onPrivacyChanged);
            if (isAttachedToWindow()) registerReceiver(receiver);
        }
    }

    public final void initColors() {
        // This captures the dimmed theme color and the current color and style as the originals
        // that refresh restores.
        dimmedColor = BaseUIUtil.getThemeColor(getContext(), ColorIds.privacyDimmedText);
        originalColor = getTextColors().getDefaultColor();
        Typeface typeface = getTypeface();
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        originalStyle = typeface.getStyle();
        // Applying defaultMode may register the view for broadcasts and refresh it.
        setMode(defaultMode);
    }

    public void setMode(PrivacyDisplayMode mode) {
        // With the feature disabled, the call returns before displayMode is stored, so the request
        // is dropped.
        if (!AllowedFeatures.privacyMode.isEnabled(true)) return;
        this.displayMode = mode;
        // Without a mode or a host, the mode is only recorded. Nothing is registered or redrawn.
        if (mode != null && findPrivacyHost(getContext()) != null) {
            registerListener(getContext());
            refresh();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (receiver != null) {
            registerReceiver(receiver);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The receiver is kept after unregistering, so a later attach registers it again.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    public void setPrivacyDisplayMode(PrivacyDisplayMode mode) {
        setMode(mode);
    }

    public void setPrivacyMode(PrivacyDisplayMode mode) {
        setMode(mode);
    }

    /**
     * A visible value is shown as it is (NORMAL); otherwise the view goes back to its default
     * mode.
     */
    public void setValueVisible(boolean visible) {
        applyMode(this, getMode(), visible);
    }

    public PrivacyDisplayMode getDefaultMode() {
        return defaultMode;
    }

    public boolean isPrivate() {
        // A null mode or NORMAL counts as not private.
        return currentMode != null && currentMode != PrivacyDisplayMode.NORMAL;
    }

    public final Unit onPrivacyChanged(Boolean isPrivateMode) {
        // The Boolean is ignored because refresh asks the host again. Unit is returned to satisfy
        // the Kotlin function type.
        refresh();
        return Unit.INSTANCE;
    }

    public PrivacyDisplayMode getMode() {
        return currentMode;
    }

    @Override
    public void setText(CharSequence origText, TextView.BufferType type) {
        CharSequence maskedText = maskText(origText);
        // In upper-case mode the masked text is upper-cased and wrapped by BaseUIUtil.wrapWithBidi
        // before display.
        super.setText(upperCase ? BaseUIUtil.wrapWithBidi(maskedText.toString().toUpperCase()) : maskedText, type);
        if (fixedWidth) {
            int width = getWidth();
            // With fixedWidth the minimum width only grows, so the view never narrows as text
            // changes. For example, a width of 120 over a minimum of 0 sets the minimum to 120.
            if (getMinWidth() < width) {
                setMinWidth(width);
            }
        }
    }

    @Override
    public void setTextColor(int color) {
        this.originalColor = color;
        // While private, the dimmed color is drawn unless keepTextColor is set. The caller's color
        // is still recorded so it can be restored later.
        Integer newColor = isPrivate() && !keepTextColor ? dimmedColor : color;
        super.setTextColor(newColor);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // A NORMAL style is never recorded. Private mode forces NORMAL, and this keeps it from
        // wiping out a remembered style such as BOLD.
        if (style != Typeface.NORMAL) {
            this.originalStyle = style;
        }

        Integer newStyle = isPrivate() ? Typeface.NORMAL : style;
        super.setTypeface(tf, newStyle);
    }

    public void refresh() {
        ErrorLogger privacyHost = findPrivacyHost(getContext());
        if (privacyHost != null) {
            // currentMode must be set before the calls below, because their isPrivate checks read
            // it.
            this.currentMode = privacyHost.isPrivacyModeOn() ? displayMode : null;
            setTextColor(originalColor);
            setTypeface(getTypeface(), originalStyle);
            // The stored raw text is passed back through setText, so maskText formats it with the
            // new mode.
            setText(text);
        }
    }
}
