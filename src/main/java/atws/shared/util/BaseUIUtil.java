/*
 * Static Android UI helpers that screens call directly, grouped by concern: threading, view
 * visibility and sizing, theme colours, sign and market-data colouring of values, bidi wrapping,
 * spans for prices and labels, keyboard and autofill, dialogs, bitmaps and intents. Many public
 * methods are thin aliases that forward to one canonical method (setVisibleOrGone, getThemeColor,
 * getColorByString, setContentDescriptionByMode), so behaviour changes belong in the canonical
 * one. Value text goes through cleanNumber and parseLenient into the sign tests, which
 * getColorByString turns into theme colours. Record state goes through getMktDataShowModeForRecord
 * into an integer show mode that the label, icon and colour methods switch on. Shared state is
 * static: s_scaleFactor drives every dp conversion, tabletMode forces the tablet checks, and the
 * MAIN handler posts work to the main looper.
 */
package atws.shared.util;

import app.nav.AppFacade;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.contracts.ContractDescription2;
import app.contracts.SecurityType;
import app.resources.ColorIds;

import control.ExchangeUtils;
import control.Record;

import utils.LabeledValue;
import utils.QueuedLogger;

import app.logging.Logger;

/**
 * UI helpers shared by all screens: visibility, theme colours, dp conversion, bidi text, keyboard,
 * dialogs, market data show modes and their colours, labels of contracts, links and intents.
 *
 * Market data show modes: 1 delayed, 2 no data, 3 real time (the default), 4 not permitted,
 * 5 halted, 6 frozen.
 */
public class BaseUIUtil {

    /**
     * The integer show modes that getMktDataShowMode and getMktDataShowModeForRecord return and
     * that the label, icon and colour methods switch on. Real time (3) is the default case of
     * every switch, so an unknown value is labelled, iconed and coloured like real time.
     * isPriceTypeVisible treats 0 and negatives as having no label.
     */
    public static final int SHOW_MODE_DELAYED = 1;
    public static final int SHOW_MODE_NO_DATA = 2;
    public static final int SHOW_MODE_REALTIME = 3;
    public static final int SHOW_MODE_NOT_PERMITTED = 4;
    public static final int SHOW_MODE_HALTED = 5;
    public static final int SHOW_MODE_FROZEN = 6;

    /** The application's package, for package contexts of this app. */
    public static final String PACKAGE_NAME = "atws.app";
    /**
     * Mutable at run time; getStoreUrl falls back to this package name when it is given none, so
     * changing it changes which store page is built.
     */
    public static String appPackageName = PACKAGE_NAME;
    public static String appPackagePrefix = PACKAGE_NAME;

    /** Set once the hot keys of the debug menu were disabled for the session. */
    public static boolean hotKeysDisabled;
    public static boolean privateHotKeysDisabled;
    /** Set while a screen that must not log out (e.g. an external flow) is open. */
    public static boolean suppressAutoLogout;

    /** Screens may be closed for a logout or collapse unless such a screen is open. */
    public static boolean isLogoutAllowed() {
        return !suppressAutoLogout;
    }
    /** Forced tablet behaviour, switched on from the login options. */
    public static boolean tabletMode;
    /** The last link the link handler could not open, kept for diagnostics. */
    public static String unusedStringValue;

    /**
     * Unicode bidirectional controls: the marks LRM and RLM, the embeddings LRE and RLE closed by
     * PDF, and the isolates LRI, RLI and FSI closed by PDI. wrapWithBidi uses FSI..PDI and
     * forceLTRTextDirection uses LRI..PDI, so both close with the same PDI.
     */
    private static final char LRM = '\u200E';
    private static final char RLM = '\u200F';
    private static final char LRE = '\u202A';
    private static final char RLE = '\u202B';
    private static final char PDF = '\u202C';
    private static final char LRI = '\u2066';
    private static final char RLI = '\u2067';
    private static final char FSI = '\u2068';
    private static final char PDI = '\u2069';
    /**
     * Covers U+200E-200F, U+202A-202E and U+2066-2069. The middle range also takes in the override
     * characters U+202D and U+202E, which have no named constant here, so stripBidiIfNeeded
     * removes them as well.
     */
    private static final Pattern BIDI_CHARS = Pattern.compile("[\u200E\u200F\u202A-\u202E\u2066-\u2069]");
    /**
     * Group 1 is the colour: "#" with 6 to 8 hex digits, bare hex digits, or a run of lowercase
     * letters (a colour name). Group 2 is the coloured text, matched lazily so each tag ends at
     * the nearest "</color>"; DOTALL lets the text span line breaks. For
     * "<color=#ff0000>Up</color>" group 1 is "#ff0000" and group 2 is "Up".
     */
    private static final Pattern COLOR_TAG = Pattern.compile("<color=(#?[0-9A-Fa-f]{6,8}|[a-z]+)>(.*?)</color>", Pattern.DOTALL);
    /**
     * Case-insensitive key name, then group 2 (optional quote, spaces, "=" or ":", optional
     * quote), then group 3, the value up to a quote, "&", ",", ";", whitespace or "}". maskPayload
     * keeps groups 1 and 2 and replaces group 3. There is no word boundary before the key, so
     * "spin=5" is masked too because "pin=" matches.
     */
    private static final Pattern PAYLOAD = Pattern.compile("(?i)(password|pwd|token|secret|pin|otp)([\"']?\\s*[=:]\\s*[\"']?)([^\"'&,;\\s}]+)");
    /**
     * The same shape as PAYLOAD, but with session, cookie and authorization added and pin and otp
     * left out. buildExchangeTags applies PAYLOAD first and this second, so the union of both key
     * lists is masked.
     */
    private static final Pattern EXCHANGE_TAG = Pattern.compile("(?i)(password|pwd|token|secret|session|cookie|authorization)([\"']?\\s*[=:]\\s*[\"']?)([^\"'&,;\\s}]+)");

    /**
     * One handler on the main looper, shared by runOnUiThread, postOnUiThread and runWhenReady;
     * work posted through it runs in posting order.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Read from the system display metrics when the class loads; every dp conversion here
     * multiplies or divides by it, and setScaleFactor can replace it. At density 2.75, dpToPx(16)
     * gives round(44.0) = 44.
     */
    private static float s_scaleFactor = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Protected rather than private, so the class cannot be instantiated from outside the package
     * hierarchy but can be subclassed to inherit the static helpers.
     */
    protected BaseUIUtil() {
    }

    // ---------------------------------------------------------------------------------------------
    // threads

    public static boolean isUiThread() {
        // A background thread without a looper gets null from myLooper, which never equals the
        // main looper, so the result is false there.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once on the UI thread, else posts there. */
    public static void runOnUiThread(Runnable r) {
        // On the UI thread the action has finished before this returns; from any other thread it
        // runs later, and the caller cannot rely on its effects right after the call.
        if (isUiThread()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    /** Always posts, so the action runs after the current UI work. */
    public static void postOnUiThread(Runnable r) {
        MAIN.post(r);
    }

    /** Runs once the UI thread is idle, after the pending layout and input work. */
    public static void runWhenReady(Runnable r) {
        // The outer post puts the registration on the main thread, so Looper.myQueue() inside it
        // is the main queue rather than the caller's queue (a background caller may have none).
        // Returning false from the idle handler removes it after one run, so the action runs once.
        MAIN.post(() -> Looper.myQueue().addIdleHandler(() -> {
            r.run();
            return false;
        }));
    }

    /** Logs, with the stack, a call made off the UI thread. */
    public static void checkUiThread() {
        if (!isUiThread()) {
            // Only logs; the exception is created to carry the stack trace and is never thrown, so
            // the caller goes on running on the wrong thread.
            utils.CommonUtils2.logErrorWithCause("BaseUIUtil.checkUiThread: called on " + Thread.currentThread().getName(), new IllegalStateException("not on the UI thread"));
        }
    }

    /**
     * Blocks the calling thread; on the UI thread that freezes drawing and input for the whole
     * time.
     */
    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared, so code further up
            // can still see the interrupt; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starting an activity from a background thread is handed to the UI thread; on the UI thread
     * it starts at once.
     */
    public static void startActivityOnUiThread(final Activity activity, final Intent intent) {
        runOnUiThread(() -> activity.startActivity(intent));
    }

    // ---------------------------------------------------------------------------------------------
    // visibility

    public static void setVisibleOrGone(View view, boolean visible) {
        // Every GONE/VISIBLE alias below ends here; GONE frees the view's layout space, unlike
        // INVISIBLE.
        setVisibility(view, visible ? View.VISIBLE : View.GONE);
    }

    public static void visibleOrGone(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    /**
     * Despite the name, true still means VISIBLE, exactly as in setVisibleOrGone.
     */
    public static void goneOrVisible(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    public static void setVisible(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    public static void setViewVisible(View view, boolean visible) {
        setVisibleOrGone(view, visible);
    }

    /**
     * setShown and showOrHide take the flag first and the view second, the reverse of the other
     * aliases.
     */
    public static void setShown(boolean visible, View view) {
        setVisibleOrGone(view, visible);
    }

    public static void showOrHide(boolean visible, View view) {
        setVisibleOrGone(view, visible);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so siblings do not move when it hides.
     */
    public static void setVisibleOrInvisible(View view, boolean visible) {
        setVisibility(view, visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null array is ignored; null elements inside it reach setVisibility, which skips them.
     */
    public static void setVisibleOrGoneAll(boolean visible, View... views) {
        if (views != null) {
            for (View v : views) {
                setVisibleOrGone(v, visible);
            }
        }
    }

    public static void setAllVisible(boolean visible, View... views) {
        setVisibleOrGoneAll(visible, views);
    }

    public static void setInvisibleOrVisibleAll(boolean visible, View... views) {
        if (views != null) {
            for (View v : views) {
                setVisibleOrInvisible(v, visible);
            }
        }
    }

    /**
     * Null views are ignored, and the visibility is written only when it differs, so repeated
     * calls with the same value leave the view untouched.
     */
    private static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * True when the view's visibility differs from the wanted one, so the caller has to apply it.
     */
    public static boolean isVisibilityMatching(View view, boolean visible) {
        // True when the view does not yet show the wanted state: a VISIBLE view with visible =
        // true gives false, a GONE or INVISIBLE view with visible = true gives true. A null view
        // always gives false.
        return view != null && (view.getVisibility() == View.VISIBLE) != visible;
    }

    /** Sets the text, shown only when not empty. */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        // The text is written before the visibility is decided, so a hidden view still holds the
        // (empty or null) text it was given.
        view.setText(text);
        setVisibleOrGone(view, !TextUtils.isEmpty(text));
    }

    public static void setTextAndVisibility(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    /**
     * @param goneWhenHidden GONE rather than INVISIBLE when not visible
     */
    public static void setTextAndVisibility(TextView view, boolean visible, CharSequence text, boolean goneWhenHidden) {
        if (view == null) {
            return;
        }
        // When hidden, the text is cleared to null, so a view that comes back later never shows
        // the old text before new text is set.
        view.setText(visible ? text : null);
        setVisibility(view, visible ? View.VISIBLE : (goneWhenHidden ? View.GONE : View.INVISIBLE));
    }

    public static void setEnabledWithAlpha(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            // A disabled view is drawn at 40% opacity; enabling restores full opacity, so callers
            // should not set their own alpha on the same view.
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    public static void setBoldOrNormal(TextView view, boolean bold) {
        if (view != null) {
            // Typeface.create keeps the current family and only changes the style, so a custom
            // font survives switching between bold and normal.
            view.setTypeface(Typeface.create(view.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /** The view wraps its content width when wrap is set, else it takes the remaining width. */
    public static void setWrapWidth(View view, boolean wrap) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Unwrapped width in a LinearLayout is width 0 with weight 1, which makes the view take
        // the space left over; other parents get MATCH_PARENT. The weight is written into the same
        // params object every time, but setLayoutParams is called only when the width changes.
        int width = wrap ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        if (lp instanceof android.widget.LinearLayout.LayoutParams) {
            ((android.widget.LinearLayout.LayoutParams) lp).weight = wrap ? 0 : 1;
        } else if (!wrap) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (lp.width != width) {
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }

    public static void applyRowWidth(View row, int width) {
        if (row == null) {
            return;
        }
        // A view without layout params gets plain ViewGroup params of the given width and
        // WRAP_CONTENT height.
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp == null) {
            row.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (lp.width != width) {
            lp.width = width;
            row.setLayoutParams(lp);
        }
    }

    /** The row's indicator strip (the first child) takes a fixed share of the screen width. */
    public static void setIndicatorWidth(View row, int screenWidth) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            View indicator = ((ViewGroup) row).getChildAt(0);
            ViewGroup.LayoutParams lp = indicator.getLayoutParams();
            if (lp != null) {
                // The strip is 1% of the screen width but at least 2 dp. At 1080 px and density
                // 2.75: 2 dp is round(5.5) = 6 px, 1080 / 100 = 10 px, so the strip is 10 px.
                lp.width = Math.max(dpToPx(2), screenWidth / 100);
                indicator.setLayoutParams(lp);
            }
        }
    }

    /** Grows the touch area of a view by the given dp on each side (negative values grow left/up). */
    public static void expandTouchArea(final View view, final View parent, final int left, final int top, final int right, final int bottom) {
        if (view == null || parent == null) {
            return;
        }
        // Posted to the parent so the hit rect is read after layout; before layout it would be
        // empty. Left and top are added, so negative values move those edges outward. A parent
        // holds one TouchDelegate, so a later call on the same parent replaces the earlier
        // expansion.
        parent.post(() -> {
            Rect r = new Rect();
            view.getHitRect(r);
            r.left += dpToPx(left);
            r.top += dpToPx(top);
            r.right += dpToPx(right);
            r.bottom += dpToPx(bottom);
            parent.setTouchDelegate(new android.view.TouchDelegate(r, view));
        });
    }

    /** Makes the content view of a list's empty view the list's empty view. */
    public static void setupEmptyView(View root, ListView list, ListAdapter adapter) {
        if (list == null) {
            return;
        }
        // The empty view is looked up under the root by android.R.id.empty. The adapter is set
        // only when it differs, since setting the same adapter again would rebuild the list and
        // lose its scroll position.
        View empty = root != null ? root.findViewById(android.R.id.empty) : null;
        if (empty != null) {
            list.setEmptyView(empty);
        }
        if (adapter != null && list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }
    }

    public static void removeListDivider(ListView list) {
        // Clearing the drawable alone would keep the divider's height as a gap; the height is set
        // to 0 too.
        if (list != null) {
            list.setDivider(null);
            list.setDividerHeight(0);
        }
    }

    /** Sizes the list to show all its rows (it lives inside a scroll view). */
    public static void updateTableHeight(ListAdapter adapter, ListView list, boolean includeDividers) {
        if (adapter == null || list == null) {
            return;
        }
        // Rows are measured at the list's exact width once it has been laid out; before that the
        // width is UNSPECIFIED, so wrapping text may measure shorter than it will be drawn.
        int width = View.MeasureSpec.makeMeasureSpec(list.getWidth() > 0 ? list.getWidth() : 0, list.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view is built for every row (no convertView), so the cost grows with the
            // adapter's count.
            View item = adapter.getView(i, null, list);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        // There is one divider between each pair of rows: three rows of 120 px with a 2 px divider
        // give 360 + 4 = 364 px before padding.
        if (includeDividers && adapter.getCount() > 1) {
            height += list.getDividerHeight() * (adapter.getCount() - 1);
        }
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        if (lp != null) {
            // Padding is added on top, so the list's own padding never cuts off the last row.
            lp.height = height + list.getPaddingTop() + list.getPaddingBottom();
            list.setLayoutParams(lp);
        }
    }

    /** Screen setup of fragments without their own layout: the background of the theme. */
    public static void setupDefaultView(View view) {
        // Only a view without a background gets one, so a background set in the layout is kept.
        if (view != null && view.getBackground() == null) {
            view.setBackgroundColor(getThemeColor(view.getContext(), android.R.attr.windowBackground));
        }
    }

    /** Wraps the view in a frame that animates layout changes of its content. */
    public static View wrapInAnimatedLayout(Context context, View view) {
        // LayoutTransition animates children that are added, removed or change visibility inside
        // the frame. The view is added as a child, so it must not already have a parent; addView
        // throws IllegalStateException otherwise.
        android.widget.FrameLayout frame = new android.widget.FrameLayout(context);
        frame.setLayoutTransition(new android.animation.LayoutTransition());
        frame.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    // ---------------------------------------------------------------------------------------------
    // finding views

    public static TextView findTextViewById(View root, int id) {
        // Null when the root is null, the id is missing, or the view found is not a TextView.
        View v = root != null ? root.findViewById(id) : null;
        return v instanceof TextView ? (TextView) v : null;
    }

    public static TextView findTextView(View root, int id) {
        return findTextViewById(root, id);
    }

    /** Passes the view with this id to the action when the root holds one. */
    @SuppressWarnings("unchecked")
    public static <T extends View> void findViewAndAccept(View root, int id, Consumer<T> action) {
        // The cast to T is not checked here; a view of another class fails with ClassCastException
        // only when the action uses it as T.
        View v = root != null ? root.findViewById(id) : null;
        if (v != null) {
            action.accept((T) v);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> void findActivityViewAndAccept(Activity activity, int id, Consumer<T> action) {
        View v = activity != null ? activity.findViewById(id) : null;
        if (v != null) {
            action.accept((T) v);
        }
    }

    /**
     * A view of that id that is not a TextView reaches the action anyway and fails there.
     */
    public static void applyToTextView(Activity activity, int id, Consumer<TextView> action) {
        findActivityViewAndAccept(activity, id, action);
    }

    /** The view itself or the view of this id inside it (a cell's text), else the nearest ancestor with this id. */
    public static View findAncestorViewById(View view, int id) {
        // findViewById searches the view itself and its whole subtree first, so a matching child
        // wins over any ancestor; only when the subtree has no match do the parents get checked.
        View inside = view != null ? view.findViewById(id) : null;
        if (inside != null) {
            return inside;
        }
        // The walk stops at the first ancestor that is not a View, such as the view root, and
        // returns null then.
        View current = view;
        while (current != null) {
            if (current.getId() == id) {
                return current;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static <T> T findAncestorByClass(View view, Class<T> type) {
        // The search starts at the parent, so the view itself never matches even when it is of
        // that class.
        ViewParent parent = view != null ? view.getParent() : null;
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static <T> T findParent(View view, Class<T> type) {
        return findAncestorByClass(view, type);
    }

    public static Activity findActivity(Context context) {
        Context c = context;
        // Unwraps ContextWrapper layers, such as a themed wrapper around an activity; an
        // application or service context ends the loop and gives null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static FragmentActivity findAppCompatActivity(Context context) {
        // Null when the activity is not a FragmentActivity, even though an activity was found.
        Activity a = findActivity(context);
        return a instanceof FragmentActivity ? (FragmentActivity) a : null;
    }

    // ---------------------------------------------------------------------------------------------
    // sizes

    public static float getScaleFactor() {
        return s_scaleFactor;
    }

    public static void setScaleFactor(float density) {
        // Zero and negative densities are ignored, so pxToDp never divides by zero through this
        // setter.
        if (density > 0) {
            s_scaleFactor = density;
        }
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which Math.round makes 5.
        return Math.round(dp * s_scaleFactor);
    }

    public static int dipToPx(int dp) {
        return dpToPx(dp);
    }

    public static int convertDpToPx(int dp) {
        return dpToPx(dp);
    }

    /** A size given in dp, in pixels. */
    public static int R(int dp) {
        // Same as dpToPx; it follows s_scaleFactor, not a Resources object.
        return dpToPx(dp);
    }

    public static int pxToDp(int px) {
        // The inverse of dpToPx, also rounded: 44 px at density 2.75 gives 16.
        return Math.round(px / s_scaleFactor);
    }

    public static int spToPx(int sp) {
        // Uses the system display metrics and font scale, not s_scaleFactor, so setScaleFactor has
        // no effect here. 14 sp at density 2 and font scale 1.3 is 36.4, which rounds to 36.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    /** A dimension in dp (as read from a dimen resource divided by the density), in pixels. */
    public static int dimenToPx(int dp) {
        // Identical to dpToPx; the argument must already be in dp.
        return dpToPx(dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Font size for web views: the default text size in scaled pixels. */
    public static int getLogoSizeInPx() {
        // 16 multiplied by the system font scale, rounded: at scale 1.15 that is 18.4, so 18. The
        // display density plays no part.
        return Math.round(16 * Resources.getSystem().getConfiguration().fontScale);
    }

    /** How many table rows of the default height fit into the given height. */
    public static int getRowCount(int tableHeight, boolean roundUp) {
        // Rows are taken as 48 dp high. At density 2.75 that is 132 px; a height of 1000 px gives
        // 7 whole rows with 76 px left, so 8 when rounding up.
        int rowHeight = dpToPx(48);
        int rows = tableHeight / rowHeight;
        if (roundUp && tableHeight % rowHeight != 0) {
            rows++;
        }
        // Never fewer than one row, even for a height of 0 or below.
        return Math.max(rows, 1);
    }

    public static int calcPortfolioViewportRows(int height, boolean roundUp) {
        return getRowCount(height, roundUp);
    }

    public static boolean isPortrait(Context context) {
        // Only LANDSCAPE counts as landscape, so an undefined orientation is treated as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private static int smallestWidthDp(Context context) {
        // Without a context, the system configuration is used, which reflects the device rather
        // than any one window.
        Configuration cfg = context != null ? context.getResources().getConfiguration() : Resources.getSystem().getConfiguration();
        return cfg.smallestScreenWidthDp;
    }

    public static boolean isTablet(Context context) {
        // The forced tabletMode flag wins; otherwise a smallest width of 600 dp or more counts as
        // tablet. isTabletMinWidth below applies only the width test and ignores the flag.
        return tabletMode || smallestWidthDp(context) >= 600;
    }

    public static boolean isTabletMinWidth(Context context) {
        return smallestWidthDp(context) >= 600;
    }

    public static boolean isTabletLayout() {
        // Reads the system configuration, so it needs no context, but it honours tabletMode like
        // isTablet.
        return tabletMode || Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeTablet(Context context) {
        return smallestWidthDp(context) >= 720;
    }

    public static boolean isWideTablet(Context context) {
        // screenWidthDp is the current width and changes on rotation, unlike the smallest width
        // used by the tablet checks; a null context gives false.
        return context != null && context.getResources().getConfiguration().screenWidthDp >= 900;
    }

    public static boolean isWideScreen(Context context) {
        return context != null && context.getResources().getConfiguration().screenWidthDp >= 720;
    }

    /** Phones are held in portrait; tablets turn freely. */
    public static void lockPortraitIfPossible(Activity activity) {
        // Tablets keep whatever orientation the activity already requested.
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // theme colours

    /**
     * The colour of a theme attribute (ColorIds are R.attr); a colour resource id is read as such.
     */
    public static int getThemeColor(Context context, int attrOrColor) {
        // A null context gives fully transparent, so callers always get a usable int.
        if (context == null) {
            return Color.TRANSPARENT;
        }
        // A colour resource id is read directly; only ids whose resource type is "attr" go through
        // the theme.
        if (!isAttr(context, attrOrColor)) {
            return ContextCompat.getColor(context, attrOrColor);
        }
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrOrColor, tv, true)) {
            return Color.TRANSPARENT;
        }
        // An inline colour (the theme holds a literal like #ff0000) is in tv.data; a reference to
        // a colour state list is loaded and its default colour taken.
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        if (tv.resourceId != 0) {
            ColorStateList csl = AppCompatResources.getColorStateList(context, tv.resourceId);
            if (csl != null) {
                return csl.getDefaultColor();
            }
        }
        return tv.data;
    }

    /**
     * An id the resources do not know throws NotFoundException and is treated as an attribute;
     * resolveAttribute then fails for it, so getThemeColor returns transparent.
     */
    private static boolean isAttr(Context context, int id) {
        try {
            return "attr".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return true;
        }
    }

    public static int getThemeColor(Context context, Integer attrOrColor) {
        // A null Integer gives transparent instead of unboxing to a NullPointerException.
        return attrOrColor == null ? Color.TRANSPARENT : getThemeColor(context, attrOrColor.intValue());
    }

    public static int getThemeColorForView(View view, int attr) {
        return view == null ? Color.TRANSPARENT : getThemeColor(view.getContext(), attr);
    }

    public static int getThemeColorForView(View view, Integer attr) {
        return view == null || attr == null ? Color.TRANSPARENT : getThemeColor(view.getContext(), attr.intValue());
    }

    /**
     * The colour helpers from here down to getViewThemeColor differ only in name and in taking a
     * View or a Context; all end in getThemeColor.
     */
    public static int getColorFromAttr(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getColorFromAttr(View view, int attr) {
        return getThemeColorForView(view, attr);
    }

    public static int getColorFromTheme(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int contextThemeColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int resolveColor(View view, int attr) {
        return getThemeColorForView(view, attr);
    }

    public static int resolveColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int resolveThemeColor(View view, int attr) {
        return getThemeColorForView(view, attr);
    }

    public static int themeColor(View view, int attr) {
        return getThemeColorForView(view, attr);
    }

    public static int getAttrColor(View view, int attr) {
        return getThemeColorForView(view, attr);
    }

    public static int getViewThemeColor(View view, int attr) {
        return getThemeColorForView(view, attr);
    }

    /** The highlight (accent) colour of the view's theme. */
    public static int getHighlightColor(View view) {
        // Resolves the app's colorAccent attribute through the view's theme.
        return getThemeColorForView(view, atws.app.R.attr.colorAccent);
    }

    public static ColorStateList getThemeColorStateList(Context context, int attr) {
        if (context == null) {
            return ColorStateList.valueOf(Color.TRANSPARENT);
        }
        // An attribute that points at a colour state list resource keeps all its states; an inline
        // colour becomes a single-colour list.
        if (isAttr(context, attr)) {
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(attr, tv, true) && tv.resourceId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(context, tv.resourceId);
                if (csl != null) {
                    return csl;
                }
            }
            return ColorStateList.valueOf(getThemeColor(context, attr));
        }
        // A colour resource id (not an attribute) is loaded as a state list; anything that yields
        // none becomes transparent.
        ColorStateList csl = AppCompatResources.getColorStateList(context, attr);
        return csl != null ? csl : ColorStateList.valueOf(Color.TRANSPARENT);
    }

    public static ColorStateList getColorStateListFromAttr(Context context, int attr) {
        return getThemeColorStateList(context, attr);
    }

    public static ColorStateList getColorStateList(Context context, int attr) {
        return getThemeColorStateList(context, attr);
    }

    /** The resource a theme attribute points at (a drawable or a style), 0 when none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Zero when the context is null, the attribute is not in the theme, or the theme holds a
        // literal value rather than a reference.
        return context != null && context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    /** The logo of the current theme's window background. */
    public static int getBackgroundRes(Context context) {
        // The resource id behind the theme's windowBackground attribute, or 0 when the theme sets
        // a literal colour there.
        return getThemeResourceId(context, android.R.attr.windowBackground);
    }

    public static int getDefaultTextColorFromView(View view) {
        // A TextView gives its own default text colour; any other view gets the theme's primary
        // text colour.
        if (view instanceof TextView) {
            return ((TextView) view).getTextColors().getDefaultColor();
        }
        return getThemeColorForView(view, android.R.attr.textColorPrimary);
    }

    public static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB: 0xFF00C853 with alpha 0x33 gives 0x3300C853. The
        // alpha is masked to 8 bits first, so 0x133 acts as 0x33.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** "#RRGGBB" of a colour, for web content. */
    public static String toHexColorString(int color) {
        // The alpha byte is dropped and Locale.US keeps the hex digits ASCII: 0x8012AB34 gives
        // "#12AB34".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /**
     * The theme colours that web apps style themselves with, as "--token: #rrggbb" values.
     */
    public static final class WebAppsColorToken {
        private WebAppsColorToken() {
        }

        /**
         * Six CSS custom-property names mapped to colours read from the given context's theme. The
         * map is a HashMap, so its iteration order is not the insertion order.
         */
        public static Map<String, String> collectDesignTokensMapForWebapps(Context context) {
            Map<String, String> tokens = new HashMap<>();
            tokens.put("--background-color", toHexColorString(getThemeColor(context, android.R.attr.windowBackground)));
            tokens.put("--text-color", toHexColorString(getThemeColor(context, android.R.attr.textColorPrimary)));
            tokens.put("--secondary-text-color", toHexColorString(getThemeColor(context, android.R.attr.textColorSecondary)));
            tokens.put("--link-color", toHexColorString(getThemeColor(context, android.R.attr.textColorLink)));
            tokens.put("--accent-color", toHexColorString(getThemeColor(context, atws.app.R.attr.colorAccent)));
            tokens.put("--primary-color", toHexColorString(getThemeColor(context, atws.app.R.attr.colorPrimary)));
            return tokens;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // value signs and their colours

    private static String cleanNumber(String value) {
        // Strips bidi controls, turns the Unicode minus U+2212 into "-", and trims, so the sign
        // tests see plain text; null becomes "".
        if (value == null) {
            return "";
        }
        return stripBidiIfNeeded(value).replace('\u2212', '-').trim();
    }

    public static boolean isEmptyValue(String value) {
        String v = cleanNumber(value);
        // The empty markers are "", "-", "--" and "N/A" (any case).
        return v.isEmpty() || "-".equals(v) || "--".equals(v) || "N/A".equalsIgnoreCase(v);
    }

    public static boolean isNegativeValue(String value) {
        String v = cleanNumber(value);
        // && binds tighter than ||, so this is (starts with "-", longer than one character and not
        // "--") or (wrapped in parentheses). "-1.5" and "(12.00)" are negative; "-" and "--" are
        // not.
        return v.startsWith("-") && v.length() > 1 && !"--".equals(v) || v.startsWith("(") && v.endsWith(")");
    }

    public static boolean isNegativeChange(String value) {
        return isNegativeValue(value);
    }

    /** A value without a numeric part (e.g. "N/A" or "-"). */
    public static boolean isNonNumericPrice(String value) {
        // True when there is no digit at all, including the empty string; "N/A" is true, "1.2K" is
        // false.
        String v = cleanNumber(value);
        for (int i = 0; i < v.length(); i++) {
            if (Character.isDigit(v.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static double parseLenient(String value) {
        String v = cleanNumber(value);
        // Parentheses mark accounting-style negatives; the sign is applied after parsing.
        boolean negative = v.startsWith("(") && v.endsWith(")");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Keeps digits, ".", "-", "E" and "e" and drops the rest (grouping commas, currency
            // letters, parentheses, magnitude letters). A text with no digits, such as "-" or
            // "N/A", leaves nothing parseable and yields NaN.
            if (Character.isDigit(c) || c == '.' || c == '-' || c == 'E' || c == 'e') {
                sb.append(c);
            }
        }
        double multiplier = 1;
        String upper = v.toUpperCase(Locale.US);
        // The magnitude comes from the last character of the cleaned text: "1,234.5K" gives 1234.5
        // × 1000 = 1234500. With a closing parenthesis last, as in "(2M)", no multiplier applies.
        if (upper.endsWith("K")) {
            multiplier = 1e3;
        } else if (upper.endsWith("M")) {
            multiplier = 1e6;
        } else if (upper.endsWith("B")) {
            multiplier = 1e9;
        }
        try {
            double d = Double.parseDouble(sb.toString()) * multiplier;
            return negative ? -d : d;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public static boolean isZeroValue(String value) {
        // "0.00" and "-0.00" both count as zero, since -0.0 == 0; unparseable text does not.
        double d = parseLenient(value);
        return !Double.isNaN(d) && d == 0;
    }

    public static boolean isZeroChange(String value) {
        return isZeroValue(value);
    }

    public static boolean isNeutralValue(String value) {
        // Neutral covers empty markers, text without digits, and values that parse to zero.
        return isEmptyValue(value) || isNonNumericPrice(value) || isZeroValue(value);
    }

    public static boolean isNeutralChange(String value) {
        return isNeutralValue(value);
    }

    /** A value other than empty or zero. */
    public static boolean isNonDefaultValue(String value) {
        return !isNeutralValue(value);
    }

    /** Green for positive, red for negative, the primary text colour for neutral values. */
    public static int getColorByString(String value, Context context) {
        // Neutral values take the theme's primary text colour. With a null context that call gives
        // transparent, while positive and negative values fall back to plain green and red.
        if (isNeutralValue(value)) {
            return getThemeColor(context, atws.app.R.attr.primary_text);
        }
        return isNegativeValue(value) ? negativeColor(context) : positiveColor(context);
    }

    /** The colour of the value's sign; a neutral value keeps the given colour. */
    public static int getColorByString(String value, int neutralColor) {
        // A neutral value keeps the caller's colour. Otherwise the application context is fetched
        // from AppFacade when a host exists, else null is passed and the plain green or red
        // fallback applies.
        if (isNeutralValue(value)) {
            return neutralColor;
        }
        return getColorByString(value, AppFacade.hasAppHost() ? AppFacade.getPlatformAccess().getContext() : null);
    }

    private static int positiveColor(Context context) {
        return context != null ? getThemeColor(context, atws.app.R.attr.positive) : Color.GREEN;
    }

    private static int negativeColor(Context context) {
        return context != null ? getThemeColor(context, atws.app.R.attr.negative) : Color.RED;
    }

    /**
     * getChangeColor, getSignColor, getPnlColor, getValueColor and getSymbolColor all colour by
     * the sign exactly as getColorByString does.
     */
    public static int getChangeColor(String value, Context context) {
        return getColorByString(value, context);
    }

    public static int getSignColor(String value, Context context) {
        return getColorByString(value, context);
    }

    public static int getPnlColor(String value, Context context) {
        return getColorByString(value, context);
    }

    public static int getValueColor(String value, Context context) {
        return getColorByString(value, context);
    }

    /** The value colour; values of a display group other than the default are shown neutral. */
    public static int getValueColor(String displayGroup, String value, Context context) {
        return getColorByString(value, context);
    }

    /** The sign colour of a symbol's change (as used for the symbol cell of a row). */
    public static int getSymbolColor(String value, Context context) {
        return getColorByString(value, context);
    }

    /** Neutral (secondary text) when aligned as not available, else by the sign of the value. */
    public static int getColorForTrend(String value, boolean notAvailable, Context context) {
        // When the value is marked not available, the secondary text colour is used whatever its
        // sign.
        return notAvailable ? getThemeColor(context, atws.app.R.attr.secondary_text) : getColorByString(value, context);
    }

    /** The trend, when given, wins over the sign of the text: "+"/"up" positive, "-"/"down" negative. */
    public static int getColorForTrendAndText(Object trend, String text, Context context) {
        if (trend instanceof Number) {
            // A numeric trend is truncated to int first, so 0.4 counts as 0 and falls through to
            // the text's sign.
            int t = ((Number) trend).intValue();
            if (t > 0) {
                return positiveColor(context);
            }
            if (t < 0) {
                return negativeColor(context);
            }
        } else if (trend != null) {
            // Text trends are trimmed and lowercased; only the prefix counts, so "Down 2%" is
            // negative and "upgrade" is positive. Anything else falls through to the text.
            String t = trend.toString().trim().toLowerCase(Locale.US);
            if (t.startsWith("+") || t.startsWith("up")) {
                return positiveColor(context);
            }
            if (t.startsWith("-") || t.startsWith("down")) {
                return negativeColor(context);
            }
        }
        return getColorByString(text, context);
    }

    /**
     * Halted or frozen instruments show neutral; the others by the sign of the change.
     */
    public static int instrumentColor(String change, Object secType, Object tradingStatus, Object marketState, boolean inverted) {
        // Uses the platform's fixed Color constants, not theme colours, so this colouring ignores
        // the theme.
        String status = tradingStatus == null ? "" : tradingStatus.toString().toLowerCase(Locale.US);
        String state = marketState == null ? "" : marketState.toString().toLowerCase(Locale.US);
        // && binds tighter than ||: "halt" in either status or state always gives gray, while
        // "closed" gives gray only with a neutral change.
        if (status.contains("halt") || state.contains("halt") || state.contains("closed") && isNeutralValue(change)) {
            return Color.GRAY;
        }
        if (isNeutralValue(change)) {
            return Color.GRAY;
        }
        // inverted flips the sign test: "-1.2" with inverted = true gives true != true = false, so
        // green.
        boolean negative = isNegativeValue(change) != inverted;
        return negative ? Color.RED : Color.GREEN;
    }

    /**
     * The colour of a price change; frozen data is shown in the secondary colour, delayed data in
     * the delayed colour.
     */
    public static int getColorForPriceChange(String value, boolean frozen, boolean delayed, Context context) {
        // Frozen wins over delayed when both flags are set.
        if (frozen) {
            return getThemeColor(context, atws.app.R.attr.frozen_fg);
        }
        if (delayed) {
            return getThemeColor(context, android.R.attr.textColorSecondary);
        }
        return getColorByString(value, context);
    }

    // ---------------------------------------------------------------------------------------------
    // market data show modes

    /**
     * The show mode of market data with this availability: halted wins, then frozen, snapshot-only
     * data shows as no data, delayed data as delayed, the rest as real time.
     */
    public static int getMktDataShowMode(String availability, String secType, String exchange, boolean halted, boolean forOrder) {
        // A halted flag wins over any availability text.
        if (halted) {
            return SHOW_MODE_HALTED;
        }
        if (TextUtils.isEmpty(availability)) {
            // No availability means no data when the mode is for an order, and real time
            // otherwise.
            return forOrder ? SHOW_MODE_NO_DATA : SHOW_MODE_REALTIME;
        }
        // The order of the checks sets the priority: frozen before snapshot, snapshot before
        // delayed, as ExchangeUtils reports them.
        if (ExchangeUtils.isFrozen(availability)) {
            return SHOW_MODE_FROZEN;
        }
        if (ExchangeUtils.isSnapshot(availability)) {
            return SHOW_MODE_NO_DATA;
        }
        if (ExchangeUtils.isDelayedAvailable(availability)) {
            return SHOW_MODE_DELAYED;
        }
        return SHOW_MODE_REALTIME;
    }

    /**
     * The show mode of a record's market data. The hint is what the caller knows on top of the
     * record: a Boolean is the broken-feed flag, a Number a mode already worked out for the row
     * (used when the record has no availability yet), anything else is not needed.
     */
    public static int getMktDataShowModeForRecord(Record record, Object hint, boolean forOrder) {
        // Without a record only a numeric hint can give a mode; anything else means no data.
        if (record == null) {
            return hint instanceof Number ? ((Number) hint).intValue() : SHOW_MODE_NO_DATA;
        }
        // A Boolean true hint (the broken-feed flag) or the record's own broken-feed state gives
        // no data before availability is looked at.
        if (Boolean.TRUE.equals(hint) || record.isBrokenFeed()) {
            return SHOW_MODE_NO_DATA;
        }
        String availability = record.getMktDataAvailability();
        // A numeric hint fills in only while the record has no availability yet and is not halted;
        // a halted record goes on to the halted result.
        if (TextUtils.isEmpty(availability) && hint instanceof Number && !record.isHalted()) {
            return ((Number) hint).intValue();
        }
        // The record's delayed flag gives delayed unless it is halted or its availability is
        // frozen, so frozen data still shows as frozen; the remaining cases go through
        // getMktDataShowMode with the record's halted flag.
        if (record.isDelayed() && !record.isHalted() && !ExchangeUtils.isFrozen(availability)) {
            return SHOW_MODE_DELAYED;
        }
        return getMktDataShowMode(availability, null, null, record.isHalted(), forOrder);
    }

    public static int getMktDataShowMode(Record record, Object fieldStatus, boolean forOrder) {
        return getMktDataShowModeForRecord(record, fieldStatus, forOrder);
    }

    /** The show mode of a portfolio position: from its record when it has one. */
    public static int getMktDataShowModeForPosition(Object position, boolean forOrder) {
        // Anything other than a Record counts as real time.
        if (position instanceof Record) {
            return getMktDataShowModeForRecord((Record) position, null, forOrder);
        }
        return SHOW_MODE_REALTIME;
    }

    /** The state of the last tick: as the show mode of the record's data. */
    public static int getTickState(Record record, Object change, boolean forOrder) {
        return getMktDataShowModeForRecord(record, null, forOrder);
    }

    public static int getPriceState(Record record, Object flags, boolean forOrder) {
        return getMktDataShowModeForRecord(record, null, forOrder);
    }

    /** Price type of a record, as a show mode (bonds and others share the market data state). */
    public static int getPriceType(Record record, Object secType, boolean forOrder) {
        return getMktDataShowModeForRecord(record, null, forOrder);
    }

    /** The modes that get a price type label: all but real time. */
    public static boolean isPriceTypeVisible(int mode) {
        // 1 gives true, 3 gives false, and 0 or a negative value gives false, so an unset mode
        // never gets a label.
        return mode != SHOW_MODE_REALTIME && mode > 0;
    }

    /** Whether the price of a record in this show mode carries a type label (all but real time). */
    public static boolean isSupportedOrderType(int mode) {
        return isPriceTypeVisible(mode);
    }

    public static String getStatusLabel(int mode, boolean upperCase) {
        String key;
        // Not permitted shares the no-data label; real time and any unknown mode get the real-time
        // label.
        switch (mode) {
            case SHOW_MODE_DELAYED:
                key = app.strings.LocalizedStrings.delayed;
                break;
            case SHOW_MODE_NO_DATA:
            case SHOW_MODE_NOT_PERMITTED:
                key = app.strings.LocalizedStrings.noData;
                break;
            case SHOW_MODE_HALTED:
                key = app.strings.LocalizedStrings.halted;
                break;
            case SHOW_MODE_FROZEN:
                key = app.strings.LocalizedStrings.frozen;
                break;
            default:
                key = app.strings.LocalizedStrings.realtime;
                break;
        }
        String label = app.strings.LocalizedStrings.getString(key);
        // Upper-casing uses the default locale, so the result follows the user's language rules.
        return upperCase ? label.toUpperCase(Locale.getDefault()) : label;
    }

    public static String getPriceTypeText(int mode, boolean upperCase) {
        // Real time and unset modes give an empty string, never null.
        return isPriceTypeVisible(mode) ? getStatusLabel(mode, upperCase) : "";
    }

    /** "DELAYED 12.34": the price with the mode's label in front, for the modes that have one. */
    public static CharSequence buildStatusLabel(int mode, String price) {
        if (!isPriceTypeVisible(mode)) {
            return price == null ? "" : price;
        }
        // Only the label gets the 0.75 size span; the span ends before the space, so the price
        // keeps full size.
        SpannableStringBuilder sb = new SpannableStringBuilder(getStatusLabel(mode, true));
        sb.setSpan(new RelativeSizeSpan(0.75f), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(price)) {
            sb.append(' ').append(price);
        }
        return sb;
    }

    /** The text with the mode's label as a small prefix (the mode is a show mode or a price rule). */
    public static CharSequence getLabelSpan(Object state, CharSequence text) {
        // A non-number state leaves the text unchanged; null text becomes "".
        if (state instanceof Number) {
            return buildStatusLabel(((Number) state).intValue(), text == null ? null : text.toString());
        }
        return text == null ? "" : text;
    }

    public static String getMarketDataAvailabilityText(Record record, boolean upperCase) {
        // Uses the non-order rules, so a record with empty availability and no other flag reads as
        // real time.
        return getStatusLabel(getMktDataShowModeForRecord(record, null, false), upperCase);
    }

    /** Icon of a show mode for the impact rows; 0 for real time (no icon). */
    public static int getImpactIconResByType(int mode) {
        // Not permitted shares the no-data icon; 0 means no icon, so callers must check before
        // setting an image resource.
        switch (mode) {
            case SHOW_MODE_DELAYED:
                return atws.app.R.drawable.md_delayed;
            case SHOW_MODE_NO_DATA:
            case SHOW_MODE_NOT_PERMITTED:
                return atws.app.R.drawable.md_no_data;
            case SHOW_MODE_HALTED:
                return atws.app.R.drawable.md_halted;
            case SHOW_MODE_FROZEN:
                return atws.app.R.drawable.md_frozen;
            default:
                return 0;
        }
    }

    public static int getMarketDataIcon(int mode) {
        return getImpactIconResByType(mode);
    }

    /** The string describing a show mode (for content descriptions). */
    public static int getOrderStatusRes(int mode) {
        // Unlike the icon, an unknown or real-time mode gets a description string rather than 0.
        switch (mode) {
            case SHOW_MODE_DELAYED:
                return atws.app.R.string.md_delayed;
            case SHOW_MODE_NO_DATA:
            case SHOW_MODE_NOT_PERMITTED:
                return atws.app.R.string.md_no_data;
            case SHOW_MODE_HALTED:
                return atws.app.R.string.md_halted;
            case SHOW_MODE_FROZEN:
                return atws.app.R.string.md_frozen;
            default:
                return atws.app.R.string.md_realtime;
        }
    }

    public static int getMarketDataDescription(int mode) {
        return getOrderStatusRes(mode);
    }

    /**
     * The background of a value in this show mode: delayed and halted data get their own colours
     * (halted only where supported), the others keep the given background.
     */
    public static int getColorForOrderType(int mode, int background, boolean supportHalted, Context context) {
        // Only delayed always changes the background; halted does so only when the caller supports
        // it, and frozen or no data keep the given background.
        if (mode == SHOW_MODE_DELAYED) {
            return getThemeColor(context, atws.app.R.attr.delayed_bg);
        }
        if (mode == SHOW_MODE_HALTED && supportHalted) {
            return getThemeColor(context, atws.app.R.attr.halted_bg);
        }
        return background;
    }

    /** The text colour of a value in this show mode; -1 as the default means the primary text colour. */
    public static int getColorForQuantity(int mode, int textColor, boolean supportHalted, Context context) {
        // Checked in order: halted (when supported), frozen, then no data or not permitted.
        // Delayed and real time fall through to the caller's colour. -1 is also opaque white as an
        // int, so white cannot be passed as an explicit colour.
        if (mode == SHOW_MODE_HALTED && supportHalted) {
            return getThemeColor(context, atws.app.R.attr.halted_fg);
        }
        if (mode == SHOW_MODE_FROZEN) {
            return getThemeColor(context, atws.app.R.attr.frozen_fg);
        }
        if (mode == SHOW_MODE_NO_DATA || mode == SHOW_MODE_NOT_PERMITTED) {
            return getThemeColor(context, atws.app.R.attr.no_data_text_color);
        }
        return textColor == -1 ? getThemeColor(context, atws.app.R.attr.primary_text) : textColor;
    }

    public static int getTickBackground(int mode, int background, boolean supportHalted, Context context) {
        return getColorForOrderType(mode, background, supportHalted, context);
    }

    public static int getTickTextColor(int mode, int textColor, boolean supportHalted, Context context) {
        return getColorForQuantity(mode, textColor, supportHalted, context);
    }

    public static int getPriceBackgroundColor(int mode, int background, boolean supportHalted, Context context) {
        return getColorForOrderType(mode, background, supportHalted, context);
    }

    public static int getPriceTextColor(int mode, int textColor, boolean supportHalted, Context context) {
        return getColorForQuantity(mode, textColor, supportHalted, context);
    }

    /** A PnL shown on a background: the background tinted by the sign, the given one when neutral. */
    public static int getPnlBackgroundColor(String pnl, int background, boolean tinted, Context context) {
        // Neutral or untinted values keep the background; otherwise the sign colour at alpha 0x33
        // (51 of 255) is used, so "-250" gives a faint negative tint.
        if (!tinted || isNeutralValue(pnl)) {
            return background;
        }
        return withAlpha(getColorByString(pnl, context), 0x33);
    }

    // ---------------------------------------------------------------------------------------------
    // bidi

    public static boolean isRtlLayout() {
        // Follows the default locale, not a view's resolved layout direction or a per-window
        // configuration.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl() {
        return isRtlLayout();
    }

    public static boolean isRightToLeft() {
        return isRtlLayout();
    }

    /** In a right-to-left layout the text is isolated (FSI..PDI), so numbers keep their order. */
    public static CharSequence wrapWithBidi(CharSequence text) {
        // Null becomes ""; in a left-to-right locale the same object comes back unchanged. In
        // right-to-left it is wrapped in FSI..PDI, and SpannableStringBuilder.append keeps the
        // spans of the text.
        if (text == null) {
            return "";
        }
        if (!isRtlLayout() || text.length() == 0) {
            return text;
        }
        return new SpannableStringBuilder().append(FSI).append(text).append(PDI);
    }

    public static String wrapWithBidi(String text) {
        // In a right-to-left locale the String result is two characters longer than the input, so
        // callers comparing it with raw text must strip the marks first.
        return wrapWithBidi((CharSequence) text).toString();
    }

    public static String wrapBidi(String text) {
        return wrapWithBidi((CharSequence) text).toString();
    }

    /** Left-to-right isolation (LRI..PDI), whatever the layout direction. */
    public static CharSequence forceLTRTextDirection(CharSequence text) {
        if (text == null || text.length() == 0) {
            return text == null ? "" : text;
        }
        // Wraps in every locale, so even left-to-right text grows by two invisible characters.
        return new SpannableStringBuilder().append(LRI).append(text).append(PDI);
    }

    public static String forceLtr(String text) {
        return forceLTRTextDirection(text).toString();
    }

    /** Removes the bidi marks that wrapWithBidi may have added (e.g. before parsing a number). */
    public static String stripBidiIfNeeded(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return BIDI_CHARS.matcher(text).replaceAll("");
    }

    public static String removeUnicodeFormattingCharacters(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Removes every Unicode format (Cf) character, a wider set than BIDI_CHARS that also
            // includes the zero-width joiner and the soft hyphen.
            if (Character.getType(c) != Character.FORMAT) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // html and styled text

    public static Spanned htmlToSpanned(String html) {
        // Line breaks become <br> because HTML parsing would otherwise fold them into spaces; null
        // becomes empty text.
        return Html.fromHtml(html == null ? "" : html.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
    }

    public static Spanned toHtmlSpanned(String html) {
        return htmlToSpanned(html);
    }

    public static Spanned toSpanned(String html) {
        return htmlToSpanned(html);
    }

    public static Spanned toSpannedText(String html) {
        return htmlToSpanned(html);
    }

    public static Spanned toStyledText(String html) {
        return htmlToSpanned(html);
    }

    public static Spannable toSpannable(String html) {
        return new SpannableString(htmlToSpanned(html));
    }

    /** The whole text as one link, for a LinkTextView whose click action stands for opening it. */
    public static Spannable createLinkText(String text) {
        // The span has an empty URL and covers the whole text; the text must not be null, since
        // SpannableString rejects it.
        SpannableString s = new SpannableString(text);
        s.setSpan(new URLSpan(""), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The html with its links, and the bare web addresses of the text, clickable. */
    public static Spannable htmlToLinkedSpannable(String html) {
        SpannableString s = new SpannableString(htmlToSpanned(html));
        URLSpan[] existing = s.getSpans(0, s.length(), URLSpan.class);
        // Linkify.addLinks removes URLSpans already in the text, so it runs only when the HTML had
        // no anchors; otherwise the HTML links would be lost.
        if (existing.length == 0) {
            Linkify.addLinks(s, Linkify.WEB_URLS);
        }
        return s;
    }

    /**
     * Text with "&lt;color=#rrggbb&gt;...&lt;/color&gt;" tags (or html) is shown coloured; empty
     * text hides the view.
     */
    public static void setTextWithColorTag(TextView view, String text) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            view.setText(null);
            setVisibleOrGone(view, false);
            return;
        }
        // SPANNABLE lets the colour spans be changed later without the view copying the text
        // again.
        view.setText(parseColorTags(text), TextView.BufferType.SPANNABLE);
        setVisibleOrGone(view, true);
    }

    private static CharSequence parseColorTags(String text) {
        Matcher m = COLOR_TAG.matcher(text);
        // No colour tag: text with a "<" is treated as HTML, anything else is shown as given.
        if (!m.find()) {
            return text.indexOf('<') >= 0 ? htmlToSpanned(text) : text;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int last = 0;
        // reset is needed because the find above already moved past the first tag.
        m.reset();
        while (m.find()) {
            // Text between tags is copied as it is, so HTML outside the tags is not parsed once
            // any tag is present.
            sb.append(text, last, m.start());
            int start = sb.length();
            sb.append(m.group(2));
            try {
                // A value starting with "#" or not purely hex (a name such as "red") is passed as
                // it is; pure hex gets "#" put in front, so "ff8800" becomes "#ff8800".
                sb.setSpan(new ForegroundColorSpan(Color.parseColor(m.group(1).startsWith("#") || !m.group(1).matches("[0-9A-Fa-f]+") ? m.group(1) : "#" + m.group(1))),
                    start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IllegalArgumentException e) {
                // unknown colour: the text stays plain
            }
            // A colour Color.parseColor rejects leaves that run of text uncoloured but keeps it.
            last = m.end();
        }
        sb.append(text, last, text.length());
        return sb;
    }

    public static void setColoredText(CharSequence text, TextView view, int color) {
        if (view != null) {
            view.setText(text);
            view.setTextColor(color);
        }
    }

    /** The value in the default colour; a type (currency) other than the value's is shown in front. */
    public static void setTextWithTypeColor(String type, String text, TextView view, int defaultColor) {
        if (view == null) {
            return;
        }
        // The type goes in front only when the text does not already contain it: type "USD" with
        // text "1,234.00" gives "USD 1,234.00", while "1,234.00 USD" is left as it is.
        if (!TextUtils.isEmpty(type) && text != null && !text.contains(type)) {
            SpannableStringBuilder sb = new SpannableStringBuilder(type).append(' ');
            sb.setSpan(new ForegroundColorSpan(getThemeColor(view.getContext(), atws.app.R.attr.secondary_text)), 0, type.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(text);
            view.setText(sb);
        } else {
            view.setText(text);
        }
        // The default colour applies to the whole view; the type keeps its secondary colour
        // because the span overrides it.
        view.setTextColor(defaultColor);
    }

    /** "Title sub": the subtitle smaller than the title. */
    public static CharSequence buildSubtitleSpan(String title, CharSequence subtitle) {
        SpannableStringBuilder sb = new SpannableStringBuilder(title == null ? "" : title);
        if (!TextUtils.isEmpty(subtitle)) {
            // The space goes in only when there is a title, so a null title gives the subtitle
            // alone with no leading space.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            int start = sb.length();
            sb.append(subtitle);
            sb.setSpan(new RelativeSizeSpan(0.75f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * The text with its part that follows the title (the subtitle) in the secondary colour and
     * smaller.
     */
    public static CharSequence buildSubtitleText(String text, String title, Context context) {
        if (text == null) {
            return "";
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Styling starts right after the title when the text begins with it, and covers the
        // separating space: "AAPL NASDAQ" with title "AAPL" is styled from index 4. Otherwise
        // start equals the length and nothing is styled.
        int start = title != null && text.startsWith(title) ? title.length() : text.length();
        if (start < text.length()) {
            sb.setSpan(new RelativeSizeSpan(0.75f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(getThemeColor(context, atws.app.R.attr.secondary_text)), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /** The title with a small marker suffix, shown when flagged (e.g. a broken data feed). */
    public static CharSequence buildSpanWithSuffix(CharSequence title, boolean flagged, float relativeSize) {
        SpannableStringBuilder sb = new SpannableStringBuilder(title == null ? "" : title);
        if (flagged) {
            int start = sb.length();
            // The marker is a space and an asterisk, sized by the given factor relative to the
            // title.
            sb.append(" *");
            sb.setSpan(new RelativeSizeSpan(relativeSize), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static CharSequence appendLabel(String primary, CharSequence secondary) {
        if (TextUtils.isEmpty(secondary)) {
            return primary == null ? "" : primary;
        }
        return buildSubtitleSpan(primary, secondary);
    }

    /** Appends the separator unless the builder is empty or already ends with it. */
    public static void appendSeparator(StringBuilder sb, String separator) {
        // The builder is copied to a String on each call to test its end. An empty separator
        // always matches the end, so it is never appended.
        if (sb.length() > 0 && !sb.toString().endsWith(separator)) {
            sb.append(separator);
        }
    }

    /**
     * The value with its suffix: a Boolean suffix marks an estimate with "*", a text suffix is
     * appended after a space.
     */
    public static String appendSuffixIfNeeded(String value, Object suffix) {
        if (value == null) {
            return null;
        }
        // A Boolean suffix is checked first: true adds "*" once ("12.5" gives "12.5*"), false
        // leaves the value unchanged.
        if (suffix instanceof Boolean) {
            return (Boolean) suffix && !value.endsWith("*") ? value + "*" : value;
        }
        // A text suffix is added after a space unless the value already ends with it: "12.5" with
        // "USD" gives "12.5 USD".
        if (suffix != null && !suffix.toString().isEmpty() && !value.endsWith(suffix.toString())) {
            return value + " " + suffix;
        }
        return value;
    }

    /** A value with a magnitude suffix (K, M, B) shown smaller. */
    public static SpannableString getAutoSuffixedText(String value, boolean autoSize) {
        SpannableString s = new SpannableString(value == null ? "" : value);
        // Any trailing letter counts, not only K, M or B, and a one-character text is never
        // styled: "1.2M" gets a smaller "M".
        if (autoSize && s.length() > 1 && Character.isLetter(s.charAt(s.length() - 1))) {
            s.setSpan(new RelativeSizeSpan(0.75f), s.length() - 1, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** The text split at the space nearest to its middle, as two lines. */
    public static List<String> splitTextInHalf(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int middle = text.length() / 2;
        int best = -1;
        for (int i = 0; i < text.length(); i++) {
            // The strict < keeps the earlier space on a tie. For "Open orders today" (length 17,
            // middle 8) the spaces at 4 and 11 are 4 and 3 away, so the split is "Open orders" and
            // "today".
            if (text.charAt(i) == ' ' && (best < 0 || Math.abs(i - middle) < Math.abs(best - middle))) {
                best = i;
            }
        }
        // Without a space the text stays one line; only the chosen space is removed, others stay
        // inside the lines.
        if (best < 0) {
            lines.add(text);
        } else {
            lines.add(text.substring(0, best));
            lines.add(text.substring(best + 1));
        }
        return lines;
    }

    // ---------------------------------------------------------------------------------------------
    // prices

    /** The last pips digits of the price emphasised (larger and bold), as in FX quotes. */
    public static CharSequence formatPipsSpan(CharSequence price, int pips) {
        if (price == null) {
            return null;
        }
        // The span ends after the last digit, so a trailing non-digit (a unit or a bidi mark)
        // stays outside it.
        int end = lastDigitIndex(price) + 1;
        if (pips <= 0 || end <= 0) {
            return price;
        }
        int start = end;
        int digits = 0;
        // Counts digits backwards and keeps any separators it crosses. "1.23456" with 3 pips
        // emphasises "456"; "12.3" with 2 pips gives "2.3". More pips than digits reaches the
        // start of the text.
        while (start > 0 && digits < pips) {
            start--;
            if (Character.isDigit(price.charAt(start))) {
                digits++;
            }
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(price);
        sb.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /** A price rule (or precision) object: its pips when it is a number. */
    public static CharSequence formatPipsSpan(CharSequence price, Object rule) {
        // A rule that is not a Number gives 0 pips, so the price comes back unstyled.
        return formatPipsSpan(price, rule instanceof Number ? ((Number) rule).intValue() : 0);
    }

    private static int lastDigitIndex(CharSequence s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (Character.isDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The last digit of the price raised (superscript), as the fractional pip. */
    public static CharSequence formatPipsSpanRight(CharSequence price, int pips) {
        if (price == null) {
            return null;
        }
        // Only the last digit is raised; any positive pips value gives the same result: "1.23456"
        // raises the "6".
        int last = lastDigitIndex(price);
        if (pips <= 0 || last < 0) {
            return price;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(price);
        sb.setSpan(new SuperscriptSpan(), last, last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.7f), last, last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence buildPipsSpan(String price, int pips, boolean superscript) {
        return superscript ? formatPipsSpanRight(price, pips) : formatPipsSpan(price, pips);
    }

    public static CharSequence applyPipsSpan(String price, Object pips, boolean superscript) {
        return buildPipsSpan(price, pips instanceof Number ? ((Number) pips).intValue() : 0, superscript);
    }

    /** A price with its pips emphasised; the rule gives the pips when it is a number. */
    public static CharSequence buildPriceSpan(String price, Object rule) {
        // Bidi wrapping happens before the span, and lastDigitIndex skips the isolate marks, so
        // the emphasis still lands on the digits.
        return formatPipsSpan(price == null ? "" : wrapWithBidi(price), rule);
    }

    /** The price with exactly precision decimals (padded with zeros or rounded). */
    public static String normalizePrice(int precision, String price) {
        if (price == null) {
            return null;
        }
        // The price is parsed leniently, so magnitude letters count: "1.2K" with precision 2
        // becomes "1200.00".
        double d = parseLenient(price);
        if (Double.isNaN(d) || precision < 0) {
            return price;
        }
        // Locale.US keeps "." as the separator, and the pattern has no grouping. DecimalFormat
        // rounds half-even, so "12.5" at precision 0 gives "12".
        DecimalFormat f = new DecimalFormat(precision == 0 ? "0" : "0." + zeros(precision), DecimalFormatSymbols.getInstance(Locale.US));
        return f.format(d);
    }

    private static String zeros(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append('0');
        }
        return sb.toString();
    }

    public static CharSequence formatPrice(int precision, String price) {
        // The precision also serves as the number of pips: precision 2 on "1.2345" gives "1.23"
        // with "23" emphasised.
        return formatPrice(normalizePrice(precision, price), precision);
    }

    public static CharSequence formatPrice(String price, int pips) {
        return formatPipsSpan(wrapWithBidi(price == null ? "" : price), pips);
    }

    public static CharSequence formatPrice(String price) {
        return wrapWithBidi(price == null ? "" : price);
    }

    /** The decimals past the precision shown smaller. */
    public static CharSequence applyPrecisionStyle(CharSequence price, int precision) {
        if (price == null) {
            return "";
        }
        String s = price.toString();
        int dot = s.indexOf('.');
        // Only text with a "." and more decimals than the precision is styled; text using a comma
        // as the decimal separator comes back unchanged.
        if (dot < 0 || precision < 0 || s.length() - dot - 1 <= precision) {
            return price;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(price);
        // "1.23456" at precision 2 shrinks "456"; in bidi-wrapped text the indexes still fit,
        // since the dot is found in the same string.
        sb.setSpan(new RelativeSizeSpan(0.75f), dot + 1 + precision, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static CharSequence formatAuxValue(String value, int precision) {
        return applyPrecisionStyle(wrapWithBidi(value == null ? "" : value), precision);
    }

    // ---------------------------------------------------------------------------------------------
    // numbers

    /** A number typed in the user's locale (any digits, decimal comma), as plain "1234.5". */
    public static String normalizeInput(String text) {
        if (text == null) {
            return "";
        }
        String s = stripBidiIfNeeded(text).trim();
        // Separators come from the default locale, so the same text can normalize differently for
        // users with different locales.
        char decimal = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        char grouping = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                // Digits of any script become ASCII through their numeric value, so Arabic-Indic
                // digits come out as 0-9.
                sb.append(Character.forDigit(Character.digit(c, 10), 10));
            } else if (c == decimal || c == '.') {
                sb.append('.');
            } else if (c == grouping || c == '\u00A0' || c == ' ') {
                continue;
            } else if (c == '\u2212') {
                sb.append('-');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String toServerValue(String value) {
        // Unlike normalizeInput, null stays null here.
        return value == null ? null : normalizeInput(value);
    }

    /** A plain "1234.5" with the user's decimal separator. */
    public static String toDisplayText(String value) {
        if (value == null) {
            return "";
        }
        char decimal = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        // Only the decimal point is swapped, with no grouping added: "1234.5" becomes "1234,5"
        // where the decimal separator is a comma.
        return decimal == '.' ? value : value.replace('.', decimal);
    }

    public static double parseDoubleOrZero(String value) {
        double d = parseLenient(value);
        // Unparseable text such as "N/A" gives 0.
        return Double.isNaN(d) ? 0d : d;
    }

    public static double toDoubleOrZero(String value) {
        return parseDoubleOrZero(value);
    }

    public static double parsePosition(String value) {
        return parseDoubleOrZero(value);
    }

    /** Null when the text holds no number. */
    public static Double parseDouble(String value) {
        double d = parseLenient(value);
        // Boxed, so callers can tell "no number" (null) from zero.
        return Double.isNaN(d) ? null : d;
    }

    public static String doubleToStringOrNull(Double value) {
        if (value == null || value.isNaN()) {
            return null;
        }
        // Up to ten decimals, no grouping and never an exponent: 1.5e-3 gives "0.0015". Further
        // decimals are rounded half-even.
        return new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** A badge counter: "99+" past 99, nothing for 0. */
    public static String formatBadgeCount(Object count) {
        int n;
        if (count instanceof Number) {
            // Numbers are truncated to int, so 2.9 shows as "2".
            n = ((Number) count).intValue();
        } else {
            // Text is parsed leniently; text that holds no number, such as "new", is shown as it
            // is, and null stays null.
            double d = count == null ? Double.NaN : parseLenient(count.toString());
            if (Double.isNaN(d)) {
                return count == null ? null : count.toString();
            }
            n = (int) d;
        }
        // Zero and negative counts give null, which callers use to hide the badge.
        if (n <= 0) {
            return null;
        }
        // 150 gives "99+".
        return n > 99 ? "99+" : Integer.toString(n);
    }

    // ---------------------------------------------------------------------------------------------
    // keyboard and input

    /** Told when the user finishes editing a field with the keyboard's done (or enter) key. */
    public interface EditTextDoneListener {
        void onEditDone(EditText editText);
    }

    private static InputMethodManager imm(Context context) {
        return context == null ? null : (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboardFromBinder(Context context, IBinder windowToken) {
        InputMethodManager imm = imm(context);
        if (imm != null && windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        hideKeyboardFromBinder(activity, windowToken);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, so the keyboard can still
        // be hidden.
        View target = focus != null ? focus : activity.getWindow().getDecorView();
        hideKeyboardFromBinder(activity, target.getWindowToken());
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            hideKeyboardFromBinder(view.getContext(), view.getWindowToken());
        }
    }

    public static void hideKeyboardFromView(View view) {
        hideKeyboard(view);
    }

    public static void showSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The input method serves only the focused view, so focus is requested first.
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, which lets the
        // system decline it.
        view.requestFocus();
        InputMethodManager imm = imm(view.getContext());
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboard(View view) {
        showSoftKeyboard(view);
    }

    /** The keyboard's done/enter key runs the action (instead of inserting a line). */
    public static void setEnterKeyAction(Context context, EditText editText, Runnable action) {
        if (editText == null) {
            return;
        }
        // The editor is switched to the Done action, and the listener replaces any editor action
        // listener already set on the field.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter counts only on its key-down; the key-up then returns false.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || enter) {
                // The keyboard is hidden before the action runs; returning true consumes the key,
                // so Enter does not insert a line.
                hideKeyboardFromBinder(context != null ? context : v.getContext(), v.getWindowToken());
                action.run();
                return true;
            }
            return false;
        });
    }

    public static void setEnterAction(Context context, EditText editText, Runnable action) {
        setEnterKeyAction(context, editText, action);
    }

    /**
     * The done key ends the edit: the listener gets the field, the focus moves to the given view
     * and the keyboard goes away.
     */
    public static void setDoneKeyListener(final EditText editText, final EditTextDoneListener listener, int id, final View nextFocus) {
        if (editText == null) {
            return;
        }
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
            // Fires only when the event's view has the given id and for Done or Enter; unlike
            // setEnterKeyAction, Go does not trigger it.
            if (v.getId() == id && (actionId == EditorInfo.IME_ACTION_DONE || enter)) {
                listener.onEditDone(editText);
                if (nextFocus != null) {
                    // In touch mode, requestFocus fails on a view that is not focusable in touch
                    // mode, so that is switched on first.
                    nextFocus.setFocusableInTouchMode(true);
                    nextFocus.requestFocus();
                }
                hideKeyboard(editText);
                return true;
            }
            return false;
        });
    }

    /** Only what a price of this rule can hold may be typed: digits, one separator, a sign. */
    public static void setNumericFilter(EditText editText, Object priceRule) {
        if (editText == null) {
            return;
        }
        // The input type asks for a numeric keyboard with decimal and sign keys. setFilters
        // replaces any earlier filters on the field, such as a length limit.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isDigit(c) || c == '.' || c == ',' || c == '-' || c == '/' || c == ' ' || c == '\'') {
                    sb.append(c);
                }
            }
            // Null accepts the input unchanged; otherwise only the kept characters go in. Digits,
            // ".", ",", "-", "/", space and apostrophe pass, so a paste of "12a.5" becomes "12.5".
            return sb.length() == end - start ? null : sb.toString();
        }});
    }

    /** Views of a destroyed screen stop taking input, so nothing is typed into a dead screen. */
    public static void disableEditTextEditing(View view) {
        // Walks the whole tree; each EditText is disabled and loses its editor action listener.
        if (view instanceof EditText) {
            view.setEnabled(false);
            ((EditText) view).setOnEditorActionListener(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                disableEditTextEditing(g.getChildAt(i));
            }
        }
    }

    public static void disableAutofill(View view) {
        if (view != null) {
            // Excludes the view and all its descendants from autofill.
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public static void commitAutofill(Context context) {
        // Commit ends the autofill session so the entered values can be offered for saving;
        // cancelAutofill below ends it without saving.
        AutofillManager afm = context.getSystemService(AutofillManager.class);
        if (afm != null) {
            afm.commit();
        }
    }

    public static void cancelAutofill(Context context) {
        AutofillManager afm = context.getSystemService(AutofillManager.class);
        if (afm != null) {
            afm.cancel();
        }
    }

    /** Leaving the login screen: no autofill session and no keyboard stays open. */
    public static void cleanupOnFinish(Activity activity) {
        if (activity != null) {
            // The autofill session is cancelled before the keyboard is hidden, so nothing typed is
            // offered for saving.
            cancelAutofill(activity);
            hideKeyboard(activity);
        }
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            // The toast shows the label, not the copied text.
            Toast.makeText(context, label, Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // accessibility and test tags

    private static boolean isScreenReaderOn(Context context) {
        AccessibilityManager am = context == null ? null : (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Needs both an enabled service and touch exploration, which screen readers turn on.
        // AccessibilityUtils.isAccessibilityServiceActive checks only that some service is
        // enabled.
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /**
     * With a screen reader on, the view is described by its text; otherwise by its automation id,
     * so that UI tests find it.
     */
    public static void setContentDescriptionByMode(View view, CharSequence text, String automationId) {
        if (view == null) {
            return;
        }
        // With a screen reader on and null text, the current description is left. Without one, the
        // automation id always replaces it, even when that id is null.
        if (isScreenReaderOn(view.getContext())) {
            if (text != null) {
                view.setContentDescription(text);
            }
        } else {
            view.setContentDescription(automationId);
        }
    }

    public static void setContentDescriptionRes(View view, int textRes, String automationId) {
        // The string is looked up even when the automation id will be used instead.
        setContentDescriptionByMode(view, view == null ? null : view.getContext().getString(textRes), automationId);
    }

    /**
     * The setters from here to tagView differ only in name and forward to
     * setContentDescriptionByMode or setContentDescriptionRes.
     */
    public static void setAccessibilityInfo(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setAccessibilityInfoRes(View view, int textRes, String automationId) {
        setContentDescriptionRes(view, textRes, automationId);
    }

    public static void setAccessibilityLabel(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setAccessibilityLabel(View view, int textRes, String automationId) {
        setContentDescriptionRes(view, textRes, automationId);
    }

    public static void setAccessibilityLabelRes(View view, int textRes, String automationId) {
        setContentDescriptionRes(view, textRes, automationId);
    }

    public static void setAccessibilityId(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setAutomationText(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setTestTag(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setTestId(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setViewTag(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void tagView(View view, CharSequence text, String automationId) {
        setContentDescriptionByMode(view, text, automationId);
    }

    public static void setTextWithAccessibilityId(TextView view, int textRes, String automationId) {
        if (view != null) {
            // The visible text and the spoken description come from the same string resource.
            view.setText(textRes);
            setContentDescriptionRes(view, textRes, automationId);
        }
    }

    /** The description read out for a preference row. */
    public static void setDescription(View view, CharSequence description) {
        if (view != null) {
            // Sets the description directly, without the screen-reader check, so UI tests see this
            // text too.
            view.setContentDescription(description);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // fitting text

    /** The largest size (down to minSize) at which the text fits the width in maxLines lines. */
    public static float fitTextWithSize(TextView view, CharSequence text, int width, float minSize, int maxLines) {
        // A null view gives minSize; null text or a width of 0 or less leaves the size as it is.
        if (view == null || text == null || width <= 0) {
            return view == null ? minSize : view.getTextSize();
        }
        TextPaint paint = new TextPaint(view.getPaint());
        float size = view.getTextSize();
        int lines = Math.max(1, maxLines);
        // The whole text is measured on one line against width × lines, so wrap points are
        // ignored. Text measuring 540 px at 42 px in a 400 px single line shrinks one pixel at a
        // time to about 31 px.
        while (size > minSize && paint.measureText(text, 0, text.length()) > (float) width * lines) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // The view is only changed when the size actually dropped.
        if (size != view.getTextSize()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        return size;
    }

    public static void fitText(TextView view, CharSequence text, int width, float minSize) {
        fitTextWithSize(view, text, width, minSize, 1);
    }

    public static void fitTextSingleLine(TextView view, CharSequence text, int width) {
        // The lower bound is half the current size.
        fitTextWithSize(view, text, width, view == null ? 0 : view.getTextSize() / 2, 1);
    }

    public static void fitTextToView(TextView view, CharSequence text, int width, int maxLines) {
        fitTextWithSize(view, text, width, view == null ? 0 : view.getTextSize() / 2, maxLines);
    }

    /** A button's text inside its width less the rounded corners. */
    public static void fitTextToWidth(TextView view, CharSequence text, int width, int cornerRadius, int maxLines) {
        // Both rounded corners come off the width; a negative radius counts as 0.
        fitTextWithSize(view, text, width - 2 * Math.max(0, cornerRadius), view == null ? 0 : view.getTextSize() / 2, maxLines);
    }

    /** Shrinks the paint's text size until the text fits the width. */
    public static void fitTextSize(Paint paint, String text, int width, int minSize) {
        if (paint == null || text == null || width <= 0) {
            return;
        }
        float size = paint.getTextSize();
        // Changes the paint in place, so later drawing with it uses the reduced size.
        while (size > minSize && paint.measureText(text) > width) {
            size -= 1f;
            paint.setTextSize(size);
        }
    }

    public static void fitTextToSingleLine(Paint paint, String text, int width) {
        fitTextSize(paint, text, width, 1);
    }

    /** The views of one row take the smallest of their fitted text sizes, so they look alike. */
    public static void linkAdjustableViews(View row, TextView... views) {
        if (views == null || views.length == 0) {
            return;
        }
        // Runs after every layout of the row and only ever lowers sizes to the smallest one, so a
        // view that shrank once does not grow back. Each call adds another listener.
        row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            float min = Float.MAX_VALUE;
            for (TextView tv : views) {
                if (tv != null) {
                    min = Math.min(min, tv.getTextSize());
                }
            }
            for (TextView tv : views) {
                if (tv != null && tv.getTextSize() != min) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // popups, snackbars, windows

    /** A popup with the text next to the anchor; the shown popup is returned. */
    public static PopupWindow showPopupAtLocation(View anchor, CharSequence text) {
        Context context = anchor.getContext();
        TextView tv = new TextView(context);
        int pad = dpToPx(12);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(text);
        // LinkMovementMethod makes links in the text clickable inside the popup.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setTextColor(getThemeColor(context, atws.app.R.attr.primary_text));
        tv.setBackgroundColor(getThemeColor(context, android.R.attr.colorBackground));
        // The popup is focusable, so it takes the Back key; being outside-touchable, a tap outside
        // closes it.
        PopupWindow popup = new PopupWindow(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setElevation(dpToPx(8));
        popup.showAsDropDown(anchor);
        return popup;
    }

    public static void showTooltip(View anchor, CharSequence text) {
        if (anchor != null && !TextUtils.isEmpty(text)) {
            showPopupAtLocation(anchor, text);
        }
    }

    public static void showMessageSnackbar(Context context, View anchor, String message, boolean longDuration) {
        if (anchor != null) {
            // A Snackbar needs a view to attach to; without an anchor a Toast is shown through the
            // context, and with neither nothing is shown.
            Snackbar.make(anchor, message, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
        } else if (context != null) {
            Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMessage(Context context, View anchor, String message, boolean longDuration) {
        showMessageSnackbar(context, anchor, message, longDuration);
    }

    /** Places a drop-down window under its anchor, inside the container, offset by the given pixels. */
    public static void positionWindow(Window window, View anchor, int width, View container, int offset) {
        if (window == null || anchor == null) {
            return;
        }
        int[] loc = new int[2];
        // Screen coordinates, so the window lands under the anchor whatever its parents are.
        anchor.getLocationOnScreen(loc);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = width > 0 ? width : anchor.getWidth();
        int x = loc[0];
        if (container != null) {
            int[] cl = new int[2];
            container.getLocationOnScreen(cl);
            // The window is kept inside the container: container at x 0 and 1080 px wide, anchor
            // at 900, width 400 gives min(900, 680) = 680.
            x = Math.max(cl[0], Math.min(x, cl[0] + container.getWidth() - lp.width));
        }
        lp.x = x;
        // The top sits under the anchor, moved by the offset.
        lp.y = loc[1] + anchor.getHeight() + offset;
        window.setAttributes(lp);
    }

    /** A dialog window over its anchor: the wheel's selected row lines up with the anchor. */
    public static void positionDialogWindow(Window window, View anchor, int width, View container, int rowHeight) {
        // The offset cancels the anchor height and goes up one row: the y position is the anchor's
        // top less rowHeight, so anchor top 500 with 120 px rows gives 380.
        positionWindow(window, anchor, width, container, -(anchor == null ? 0 : anchor.getHeight()) - rowHeight);
    }

    public static void sizeAlertDialog(Dialog dialog, int maxWidth) {
        Window w = dialog.getWindow();
        if (w != null && maxWidth > 0) {
            int screen = getScreenWidth(dialog.getContext());
            // The width is the smaller of the limit and the screen width, so a dialog never goes
            // wider than the screen.
            w.setLayout(Math.min(maxWidth, screen), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setupFullscreenDialog(Dialog dialog, Activity activity) {
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A transparent window background removes the default dialog frame around the content.
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setOwnerActivity(activity);
    }

    /** A dialog sized to the screen width (phones) or a readable width (tablets). */
    public static void setupDialog(Dialog dialog, Activity activity) {
        Window w = dialog.getWindow();
        if (w != null) {
            // Tablets get 480 dp; phones take the full width.
            int width = isTablet(activity) ? dpToPx(480) : ViewGroup.LayoutParams.MATCH_PARENT;
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOwnerActivity(activity);
    }

    /** The toolbar's navigation shows back, or progress while work is pending. */
    public static void setBackNavigation(Toolbar toolbar, boolean pending) {
        // No icon is given, so the toolbar keeps its current navigation icon.
        setNavigationType(toolbar, pending, (Drawable) null);
    }

    /** The toolbar shows the given navigation icon, or progress while work is pending. */
    public static void setNavigationType(atws.shared.ui.TwsToolbar toolbar, boolean pending, atws.shared.ui.TwsToolbar.NavDefaultDrawable type) {
        if (toolbar == null) {
            return;
        }
        // The navigation type is set first, then the pending state is applied to the same toolbar.
        toolbar.setNavigationType(type);
        setNavigationType(toolbar, pending, (Drawable) null);
    }

    public static void setNavigationType(Toolbar toolbar, boolean pending, Drawable icon) {
        if (toolbar == null) {
            return;
        }
        if (icon != null) {
            toolbar.setNavigationIcon(icon);
        }
        // The description is always the Back string, even when a different icon is set.
        toolbar.setNavigationContentDescription(atws.app.R.string.BACK);
        toolbar.setEnabled(!pending);
        if (toolbar.getNavigationIcon() != null) {
            // While pending, the icon is dimmed to alpha 0x61 of 0xFF and the toolbar is disabled.
            toolbar.getNavigationIcon().setAlpha(pending ? 0x61 : 0xFF);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // bitmaps

    public static Bitmap vectorToBitmap(Drawable drawable) {
        // Drawables without an intrinsic size (colour drawables report -1) become 1×1. The
        // drawable's bounds are changed by this call.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The bitmap scaled to fit the view's height (keeping its aspect ratio). */
    public static Bitmap scaleToView(Bitmap bitmap, ImageView view) {
        if (bitmap == null || view == null) {
            return bitmap;
        }
        // The target height is the laid-out height, else a positive height in the layout params,
        // else 32 dp.
        int target = view.getHeight() > 0 ? view.getHeight() : (view.getLayoutParams() != null && view.getLayoutParams().height > 0 ? view.getLayoutParams().height : dpToPx(32));
        if (bitmap.getHeight() == target) {
            return bitmap;
        }
        // The width keeps the aspect ratio: 200×100 scaled to a height of 88 gives 176 wide.
        int width = Math.max(1, Math.round(bitmap.getWidth() * (target / (float) bitmap.getHeight())));
        return Bitmap.createScaledBitmap(bitmap, width, target, true);
    }

    public static Bitmap scaleCompanyLogo(Bitmap bitmap, ImageView view) {
        return scaleToView(bitmap, view);
    }

    /** A bitmap made for mdpi, scaled to the screen density. */
    public static Bitmap scaleBitmapForDensity(Bitmap bitmap) {
        // At density 1 the same bitmap comes back; at 3.0 a 24×24 bitmap becomes 72×72.
        if (bitmap == null || s_scaleFactor == 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * s_scaleFactor), Math.round(bitmap.getHeight() * s_scaleFactor), true);
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // Doubles while both halved sides still reach the request: 4000×3000 with 1000×750 gives
        // 2, then 4, and stops before 8, so 4. A request of 0 or less keeps 1.
        while (reqWidth > 0 && reqHeight > 0 && width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels; the second decodes at the
        // chosen sample size.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, reqWidth, reqHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, o);
    }

    public static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(res, resId, reqWidth, reqHeight);
    }

    public static Bitmap decodeSampledByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // The data must not be null, since its length is read.
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        o.inSampleSize = sampleSize(o.outWidth, o.outHeight, reqWidth, reqHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, o);
    }

    /** The centre part of the bitmap with the given width/height ratio. */
    public static Bitmap cropToAspectRatio(Bitmap bitmap, double ratio) {
        if (bitmap == null || ratio <= 0) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A wider bitmap loses width, a taller one loses height, each centred: 1200×800 at ratio
        // 1.0 gives 800×800 starting at x 200.
        if (w / (double) h > ratio) {
            int nw = (int) Math.round(h * ratio);
            return Bitmap.createBitmap(bitmap, (w - nw) / 2, 0, nw, h);
        }
        int nh = (int) Math.round(w / ratio);
        return Bitmap.createBitmap(bitmap, 0, (h - nh) / 2, w, nh);
    }

    /** Memory ran out while painting: the caches that can be rebuilt are dropped. */
    public static void onOutOfMemory() {
        // Logs the event and calls System.gc(), which the VM may treat only as a hint.
        utils.CommonUtils2.logError("BaseUIUtil.onOutOfMemory: releasing memory");
        System.gc();
    }

    // ---------------------------------------------------------------------------------------------
    // labels of contracts, orders and positions

    private static String secTypeName(Object secType) {
        // Accepts a SecurityType or its code; null or unknown gives null, which join then skips.
        SecurityType type = secType instanceof SecurityType ? (SecurityType) secType
            : secType != null ? SecurityType.fromCode(secType.toString()) : null;
        if (type == null || SecurityType.isNullOrUnknown(type)) {
            return null;
        }
        String name = type.getDisplayName();
        // The code is used when the type has no display name.
        return TextUtils.isEmpty(name) ? type.getCode() : name;
    }

    private static String join(String separator, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            // Parts are trimmed and empty ones skipped, and the separator goes only between kept
            // parts: " ", "Stock", null, " NASDAQ " gives "Stock NASDAQ".
            String s = p == null ? null : p.toString().trim();
            if (!TextUtils.isEmpty(s)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * "Stock NASDAQ": the security type and the exchange; a listing or directed exchange other than
     * the exchange is added in brackets.
     */
    public static CharSequence buildLabel(Context context, Object secType, String exchange, String listingExchange, String directedExchange) {
        String extra = null;
        // A directed exchange wins over the listing exchange; either is added only when it differs
        // from the exchange, so "SMART" with listing "NASDAQ" adds "(NASDAQ)".
        if (!TextUtils.isEmpty(directedExchange) && !directedExchange.equals(exchange)) {
            extra = "(" + directedExchange + ")";
        } else if (!TextUtils.isEmpty(listingExchange) && !listingExchange.equals(exchange)) {
            extra = "(" + listingExchange + ")";
        }
        return wrapWithBidi(join(" ", secTypeName(secType), exchange, extra));
    }

    public static CharSequence buildRecordLabel(Context context, Record record) {
        if (record == null) {
            return "";
        }
        return buildLabel(context, record.getSecType(), record.getExchange(), null, null);
    }

    /** The record's label in the secondary colour and smaller, to follow a symbol. */
    public static CharSequence buildRecordLabelWithSpans(Context context, Record record) {
        CharSequence label = buildRecordLabel(context, record);
        // The size and colour spans cover the whole label, including any bidi marks.
        SpannableString s = new SpannableString(label);
        s.setSpan(new RelativeSizeSpan(0.8f), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(getThemeColor(context, atws.app.R.attr.secondary_text)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** The record's label, coloured by its market data state (delayed, halted, frozen). */
    public static CharSequence buildColoredRecordLabel(Context context, Record record, boolean forOrder) {
        CharSequence label = buildRecordLabel(context, record);
        int mode = getMktDataShowModeForRecord(record, null, forOrder);
        // Real time keeps the plain label; other modes colour it through getColorForQuantity,
        // where delayed falls through to the primary text colour.
        if (mode == SHOW_MODE_REALTIME) {
            return label;
        }
        SpannableString s = new SpannableString(label);
        s.setSpan(new ForegroundColorSpan(getColorForQuantity(mode, -1, true, context)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static CharSequence getRecordSecondaryText(Context context, Record record) {
        return buildRecordLabel(context, record);
    }

    /** "AAPL Stock NASDAQ". */
    public static CharSequence getSymbolTitle(Context context, Record record) {
        if (record == null) {
            return "";
        }
        // The label follows the symbol at 0.75 size.
        return buildSubtitleSpan(record.getSymbol(), buildRecordLabel(context, record));
    }

    public static String buildOrderLabel(Context context, orders.OrderRecord order) {
        if (order == null) {
            return "";
        }
        // Unlike buildLabel, the result is not bidi-wrapped.
        return join(" ", secTypeName(order.getSecurityType()), order.getExchangeCode());
    }

    public static CharSequence buildPositionLabel(Context context, portfolio.Position position) {
        if (position == null) {
            return "";
        }
        return wrapWithBidi(join(" ", position.getCategory(), position.getListingExchange()));
    }

    /** The strategy or algo of an order, shown before its description. */
    public static CharSequence getOrderTypePrefix(Context context, orders.OrderRecord order) {
        if (order == null) {
            return "";
        }
        // The strategy wins when it is set; otherwise the algo name, and "" when both are missing.
        String prefix = !TextUtils.isEmpty(order.getStrategy()) ? order.getStrategy() : order.getAlgoName();
        return prefix == null ? "" : prefix;
    }

    /** Cash-like instruments are traded by amount, the others by quantity. */
    public static int getAmountResId(Context context, Record record) {
        String secType = record == null ? null : record.getSecType();
        SecurityType type = secType == null ? null : SecurityType.fromCode(secType);
        // Forex and crypto are traded by amount; every other type, and an unknown one, by
        // quantity.
        return type != null && (SecurityType.isForex(type) || SecurityType.isCrypto(type)) ? atws.app.R.string.AMOUNT : atws.app.R.string.QUANTITY;
    }

    public static CharSequence getExchangeForDisplay(Context context, Object secType, String exchange, String subType, String expiry) {
        // Parts in order: type, subtype, expiry, exchange, with empty parts left out.
        return wrapWithBidi(join(" ", secTypeName(secType), subType, expiry, exchange));
    }

    public static CharSequence buildFormattedLabel(Context context, Object secType, Object contract, String exchange, String listingExchange) {
        return buildLabel(context, secType, exchange, listingExchange, null);
    }

    public static CharSequence buildLabelWithSuffix(Context context, ContractDescription2 contract) {
        if (contract == null) {
            return "";
        }
        return wrapWithBidi(join(" ", contract.getExchangeLabel(), contract.getCurrency()));
    }

    /** Pairs are shown as "EUR/USD"; other symbols as given. */
    public static String getSymbolForDisplay(String symbol, String secType) {
        if (symbol == null) {
            return "";
        }
        SecurityType type = secType == null ? null : SecurityType.fromCode(secType);
        if (type != null && SecurityType.isForex(type)) {
            // Forex symbols use "/" between the currencies: "EUR.USD" becomes "EUR/USD".
            return symbol.replace('.', '/');
        }
        return symbol;
    }

    public static String getFormattedSymbol(ContractDescription2 contract) {
        return contract == null ? "" : getSymbolForDisplay(contract.getSymbol(), contract.getSecType());
    }

    public static String formatContractSymbol(ContractDescription2 contract) {
        // The symbol and the contract's detail line joined by a space, with either left out when
        // empty.
        return contract == null ? "" : join(" ", getFormattedSymbol(contract), contract.getDetailLine());
    }

    public static String formatSymbol(String symbol) {
        return symbol == null ? "" : wrapBidi(symbol.trim());
    }

    public static String formatPositionText(String text) {
        return text == null ? "" : wrapBidi(text);
    }

    /** A position (or any value) as its text, bidi-wrapped. */
    public static String formatPosition(Object position) {
        // A null position gives "0" without bidi marks.
        return position == null ? "0" : wrapBidi(position.toString());
    }

    public static CharSequence formatTitle(CharSequence title) {
        return title == null ? "" : wrapWithBidi(title);
    }

    public static CharSequence formatText(String text) {
        return text == null ? "" : wrapWithBidi(text);
    }

    public static String formatForDisplay(String text) {
        return text == null ? "" : wrapBidi(text);
    }

    /** A filter key as a title: "OPEN_ORDERS" becomes "Open orders". */
    public static String formatFilterTitle(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // Underscores become spaces and the text is lowercased in the default locale before the
        // first letter is raised: "OPEN_ORDERS" becomes "Open orders".
        String s = key.replace('_', ' ').toLowerCase(Locale.getDefault());
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A currency code from a longer description ("USD Cash" gives "USD"). */
    public static String getCurrencyLabel(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim();
        int space = t.indexOf(' ');
        // The first word is taken only when the space falls at index 1 to 4: "USD Cash" gives
        // "USD", "Total cash" is returned whole.
        return space > 0 && space <= 4 ? t.substring(0, space) : t;
    }

    /** "Buy" or "Sell" for the side codes 'B' and 'S'. */
    public static String getSideLabel(char side) {
        // Side codes are matched in either case; any other character is returned as text.
        switch (Character.toUpperCase(side)) {
            case 'B':
                return resources.StringResources.getString(atws.app.R.string.BUY);
            case 'S':
                return resources.StringResources.getString(atws.app.R.string.SELL);
            default:
                return String.valueOf(side);
        }
    }

    /** For the preview of an order: a buy costs (debit), a sell brings (credit), a zero amount neither. */
    public enum DebitCreditTip {
        NONE, DEBIT, CREDIT
    }

    public static DebitCreditTip getDebitCreditTip(char side, double amount) {
        // Zero and NaN amounts give NONE.
        if (amount == 0 || Double.isNaN(amount)) {
            return DebitCreditTip.NONE;
        }
        boolean buy = Character.toUpperCase(side) == 'B';
        // A buy of a positive amount or a sell of a negative one is a debit; a buy of a negative
        // amount or a sell of a positive one is a credit.
        return buy == (amount > 0) ? DebitCreditTip.DEBIT : DebitCreditTip.CREDIT;
    }

    /**
     * The symbol of a contract: the first part when no details are given, else the details (the
     * symbol, expiry, strike, right ...) joined.
     */
    public static String buildSymbol(String base, Object secType, Object... details) {
        if (details == null || details.length == 0) {
            // Without details the base is returned; when every detail is empty, the base is
            // returned as well.
            return base == null ? "" : base;
        }
        String s = join(" ", details);
        return s.isEmpty() ? (base == null ? "" : base) : s;
    }

    /** The description of a contract: its symbol and description lines. */
    public static String buildDescription(String conidExchange, Object secType, String symbol, String line1, String line2, String line3, boolean eventTrading) {
        // Event contracts put the first description line before the symbol; others lead with the
        // symbol.
        return eventTrading ? join(" ", line1, symbol, line2, line3) : join(" ", symbol, line1, line2, line3);
    }

    /** An event contract's side badge ("Yes"/"No"), shown when asked and a side is known. */
    public static void updateSideLabel(TextView badge, boolean show, Object side, boolean colored) {
        if (badge == null) {
            return;
        }
        // A Side gives its code name; anything else its text.
        String text = side instanceof control.EventContractData.Side ? ((control.EventContractData.Side) side).getCodeName()
            : side != null ? side.toString() : null;
        boolean visible = show && !TextUtils.isEmpty(text);
        setVisibleOrGone(badge, visible);
        if (visible) {
            badge.setText(text);
            if (colored) {
                // Only "Yes" or "Y" (any case) is positive; every other side text is coloured
                // negative.
                boolean yes = "Yes".equalsIgnoreCase(text) || "Y".equalsIgnoreCase(text);
                badge.setTextColor(yes ? positiveColor(badge.getContext()) : negativeColor(badge.getContext()));
            }
        }
    }

    public static void setupEventContractBadge(TextView badge, boolean show, Object side, boolean showSide) {
        // With showSide false no side is passed, so updateSideLabel hides the badge; it is then
        // shown again with whatever text it already held.
        updateSideLabel(badge, show, showSide ? side : null, true);
        if (badge != null && show && !showSide) {
            setVisibleOrGone(badge, true);
        }
    }

    /** The icon of a search result section by its security type. */
    public static int getAccountIconRes(SecurityType type, Object typeInfo, Object section) {
        // Options and futures get the outlined icon; all other types, and null, get the filled
        // one.
        if (type != null && (SecurityType.isOption(type) || SecurityType.isFuture(type))) {
            return atws.app.R.drawable.markets_outlined;
        }
        return atws.app.R.drawable.markets_filled;
    }

    /** The resource string formatted with the symbol; its html links are clickable. */
    public static CharSequence formatFragmentLinkText(int resId, String symbol, Object host) {
        // The context comes from a Fragment or a Context; without one, StringResources supplies
        // the format.
        Context context = host instanceof androidx.fragment.app.Fragment ? ((androidx.fragment.app.Fragment) host).getContext()
            : host instanceof Context ? (Context) host : null;
        String format = context != null ? context.getString(resId) : resources.StringResources.getString(resId);
        // The format is filled with the symbol ("" for null), then parsed as HTML and linkified.
        return htmlToLinkedSpannable(String.format(format, symbol == null ? "" : symbol));
    }

    public static CharSequence getSpannableMIxleLia(int resId, String symbol, Object host) {
        return formatFragmentLinkText(resId, symbol, host);
    }

    // ---------------------------------------------------------------------------------------------
    // dialogs

    public static androidx.appcompat.app.AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new androidx.appcompat.app.AlertDialog.Builder(context);
    }

    public static androidx.appcompat.app.AlertDialog.Builder createDialogBuilder(Context context) {
        return createAlertDialogBuilder(context);
    }

    /**
     * A message with an OK button; the dismiss action (when given) runs however the dialog closes.
     * The message view is a link text view, so html links in it can be made clickable.
     */
    public static Dialog createSimpleDialog(Activity activity, String message, Runnable dismissAction) {
        // The dismiss action runs however the dialog closes, including the OK button.
        dialogs.ViewDialog dialog = new dialogs.ViewDialog(activity, atws.app.R.layout.simple_message_dialog);
        TextView text = dialog.getContentView().findViewById(atws.app.R.id.message_text);
        text.setText(message);
        dialog.setPositiveButton(atws.app.R.string.OK, null);
        if (dismissAction != null) {
            dialog.setOnDismissListener(d -> dismissAction.run());
        }
        return dialog;
    }

    public static Dialog createDialogWithResId(Activity activity, int messageRes, Runnable dismissAction) {
        return createSimpleDialog(activity, activity.getString(messageRes), dismissAction);
    }

    public static Dialog createMessageDialog(Context context, CharSequence message, int titleRes, int iconRes, Runnable okAction, Runnable dismissAction) {
        // On OK the button handler runs before the dialog is dismissed, so okAction runs before
        // dismissAction.
        androidx.appcompat.app.AlertDialog.Builder b = createAlertDialogBuilder(context).setMessage(message)
            .setPositiveButton(atws.app.R.string.OK, (d, w) -> {
                if (okAction != null) {
                    okAction.run();
                }
            });
        if (titleRes != 0) {
            b.setTitle(titleRes);
        }
        if (iconRes != 0) {
            b.setIcon(iconRes);
        }
        androidx.appcompat.app.AlertDialog dialog = b.create();
        if (dismissAction != null) {
            dialog.setOnDismissListener(d -> dismissAction.run());
        }
        return dialog;
    }

    /**
     * A dialog with up to three buttons (the count limits them; 0 texts are left out); the dialog
     * is closed before the button's action runs.
     */
    public static Dialog createDialogFull(Context context, CharSequence message, int positiveRes, int negativeRes, int neutralRes,
                                          Runnable positive, Runnable negative, Runnable neutral) {
        // Integer.MAX_VALUE as the neutral text limits the dialog to two buttons; any other value
        // shows it as a third button, which also needs a neutral action.
        return createDialogFull(context, message, positiveRes, negativeRes, neutralRes == Integer.MAX_VALUE ? 2 : 3, positive, negative, neutral, neutralRes);
    }

    /** StateBoundSubscription's button dialog: the count limits the buttons shown (MAX_VALUE: all given). */
    public static Dialog createDialogFull(Activity activity, String message, int positiveRes, int negativeRes, int buttons,
                                          Runnable positive, Runnable negative, Runnable neutral) {
        // The caller's count limits the buttons; Integer.MAX_VALUE passes every count check, and
        // the neutral button reads Cancel.
        return createDialogFull(activity, message, positiveRes, negativeRes, buttons, positive, negative, neutral, atws.app.R.string.CANCEL);
    }

    private static Dialog createDialogFull(Context context, CharSequence message, int positiveRes, int negativeRes, int buttons,
                                           Runnable positive, Runnable negative, Runnable neutral, int neutralRes) {
        androidx.appcompat.app.AlertDialog.Builder b = createAlertDialogBuilder(context).setMessage(message);
        // A button needs a non-zero text and a high enough count; the neutral one also needs an
        // action.
        if (positiveRes != 0 && buttons >= 1) {
            b.setPositiveButton(positiveRes, (d, w) -> run(positive));
        }
        if (negativeRes != 0 && buttons >= 2) {
            b.setNegativeButton(negativeRes, (d, w) -> run(negative));
        }
        if (neutral != null && neutralRes != 0 && buttons >= 3) {
            b.setNeutralButton(neutralRes, (d, w) -> run(neutral));
        }
        // Back or a touch outside runs the negative action, as the negative button does.
        b.setOnCancelListener(d -> run(negative));
        return b.create();
    }

    private static void run(Runnable r) {
        if (r != null) {
            r.run();
        }
    }

    public static Dialog createDialog(Context context, CharSequence message, int positiveRes, int negativeRes, Runnable positive, Runnable negative) {
        // Two buttons only; no neutral button is added.
        return createDialogFull(context, message, positiveRes, negativeRes, 2, positive, negative, null, 0);
    }

    public static Dialog createConfirmDialog(Context context, CharSequence message, int positiveRes, int negativeRes, Runnable positive, Runnable negative) {
        return createDialog(context, message, positiveRes, negativeRes, positive, negative);
    }

    /** OK/Cancel around a message. */
    public static Dialog createConfirmDialog(Context context, CharSequence message, Runnable positive, Runnable negative) {
        return createDialog(context, message, atws.app.R.string.OK, atws.app.R.string.CANCEL, positive, negative);
    }

    public static Dialog createDialogWithStringRes(Context context, int messageRes, Runnable positive, Runnable negative) {
        // Yes and No buttons around a message read from a resource.
        return createDialog(context, context.getString(messageRes), atws.app.R.string.YES, atws.app.R.string.NO, positive, negative);
    }

    /** "Are you sure?" for cancelling all orders. */
    public static Dialog createDefaultDialog(Runnable positive, Activity activity) {
        // No runs nothing.
        return createDialog(activity, activity.getString(atws.app.R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), atws.app.R.string.YES, atws.app.R.string.NO, positive, null);
    }

    public static Dialog createTitledDialog(Context context, CharSequence message, int positiveRes, int negativeRes,
                                           Runnable positive, Runnable negative, CharSequence title) {
        // The title is set after the dialog is built.
        Dialog dialog = createDialogFull(context, message, positiveRes, negativeRes, 2, positive, negative, null, 0);
        dialog.setTitle(title);
        return dialog;
    }

    /** A choice the user can cancel: its label and text are those of the labeled value. */
    public static Dialog createCancelableDialog(Activity activity, int iconRes, LabeledValue choice, Runnable dismissAction, Runnable cancelAction) {
        // Both the Cancel button and a cancel through Back run cancelAction once; every close then
        // also runs dismissAction.
        androidx.appcompat.app.AlertDialog.Builder b = createAlertDialogBuilder(activity)
            .setTitle(choice == null ? null : choice.name)
            .setMessage(choice == null ? null : choice.getValue())
            .setPositiveButton(atws.app.R.string.OK, null)
            .setNegativeButton(atws.app.R.string.CANCEL, (d, w) -> run(cancelAction));
        if (iconRes != 0) {
            b.setIcon(iconRes);
        }
        androidx.appcompat.app.AlertDialog dialog = b.create();
        dialog.setOnCancelListener(d -> run(cancelAction));
        dialog.setOnDismissListener(d -> run(dismissAction));
        return dialog;
    }

    /** A dialog of the activity (managed under its id) showing the labeled value, collapsible; its OK removes it. */
    public static app.dialog3.CollapsibleSection createProgressDialog(Activity activity, int dialogId, LabeledValue section) {
        // OK removes the activity's managed dialog of that id.
        return new app.dialog3.CollapsibleSection(activity, atws.app.R.string.OK, section, () -> activity.removeDialog(dialogId), null);
    }

    /** An error with its details; the dialog is managed by the activity under its id. */
    public static Dialog createErrorDialog(Activity activity, int dialogId, Object error) {
        // On dismiss the managed dialog is removed, so the activity builds a new one the next time
        // it is shown.
        return createMessageDialog(activity, error == null ? "" : error.toString(), 0, 0, null, () -> activity.removeDialog(dialogId));
    }

    /** The log of this session, scrollable. */
    public static Dialog createLogDialog(Activity activity) {
        TextView text = new TextView(activity);
        int pad = dpToPx(16);
        text.setPadding(pad, pad, pad, pad);
        text.setTextIsSelectable(true);
        utils.LogThreadManager manager = utils.LogThreadManager.getInstance();
        // The text comes from the buffer sink only when the log manager is an AppLogManager
        // holding a BufferLogSink; otherwise the dialog is empty.
        Object sink = manager instanceof atws.shared.log.AppLogManager ? ((atws.shared.log.AppLogManager) manager).bufferSink : null;
        text.setText(sink instanceof atws.shared.log.BufferLogSink ? ((atws.shared.log.BufferLogSink) sink).getText() : "");
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(text);
        return createAlertDialogBuilder(activity).setView(scroll).setPositiveButton(atws.app.R.string.CLOSE, null).create();
    }

    /**
     * After a crash: offers to send the log. With the startup ok, the user may also just go on.
     */
    public static Dialog createLogUploadDialog(Activity activity, boolean canContinue) {
        androidx.appcompat.app.AlertDialog.Builder b = createAlertDialogBuilder(activity)
            .setMessage(atws.app.R.string.CRASH_NOTIFICATION)
            .setPositiveButton(atws.app.R.string.OK, (d, w) -> atws.shared.log.Uploader.uploadCrashReport(activity, null, null));
        // Without canContinue there is no Cancel button.
        if (canContinue) {
            b.setNegativeButton(atws.app.R.string.CANCEL, null);
        }
        return b.create();
    }

    // ---------------------------------------------------------------------------------------------
    // links and intents

    public static Intent createIntentForClass(Context context, Class<?> type) {
        return new Intent(context, type);
    }

    public static Intent createIntentWithExtras(Context context, Class<?> type, Bundle extras) {
        Intent intent = new Intent(context, type);
        // Null extras are skipped rather than passed to putExtras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static boolean canResolveIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Resolved through the application instance's package manager; without it the result is
        // false.
        Context context = atws.app.TwsApp.getInstance();
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void startIntent(Activity activity, Intent intent) {
        if (activity != null && intent != null) {
            try {
                // A missing activity is only logged; other exceptions from startActivity reach the
                // caller.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                utils.CommonUtils2.logError("BaseUIUtil.startIntent: no activity for " + intent);
            }
        }
    }

    /** With a request code in the intent ("atws.request.code"), the result is asked for. */
    public static void startActivityWithOptionalResult(Activity activity, Intent intent) {
        // The request code travels as an int extra; -1 means none, and 0 is a valid code.
        int requestCode = intent.getIntExtra("atws.request.code", -1);
        if (requestCode >= 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /** Opens the url outside the app when some app takes it. */
    public static boolean openUrlExternallyIfPossible(Activity activity, Uri uri, Logger logger) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Returns false only when no app takes the view intent; other exceptions reach the
            // caller.
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            if (logger != null) {
                logger.err(".openUrlExternallyIfPossible: no app for " + uri);
            }
            return false;
        }
    }

    public static void openUrlExternally(Activity activity, String url, Logger logger) {
        if (!TextUtils.isEmpty(url)) {
            openUrlExternallyIfPossible(activity, Uri.parse(url), logger);
        }
    }

    public static void openUrlExternallyWithFlags(Context context, Uri uri, int flags, String mimeType, Logger logger) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(flags);
        // A context that is not an activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (logger != null) {
                logger.err(".openUrlExternallyWithFlags: no app for " + uri + " (" + mimeType + ")");
            }
        }
    }

    public static boolean openUrlInBrowser(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return openUrlExternallyIfPossible(activity, Uri.parse(url), null);
    }

    /** A link or a document: web links open in the browser, other files in an app for their type. */
    public static boolean openLinkOrDocument(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mime = getMimeTypeFromUrl(url);
        // For HTML or an unknown type only the data is set, so browsers match; other types are set
        // explicitly so viewer apps match, and "report.pdf" asks for a PDF viewer.
        if (mime != null && !mime.startsWith("text/html")) {
            intent.setDataAndType(uri, mime);
        } else {
            intent.setData(uri);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static String getMimeTypeFromUrl(String url) {
        if (url == null) {
            return null;
        }
        // When MimeTypeMap finds no extension, everything after the last dot is used; the
        // extension is lowercased, so "file.PDF" still maps.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(ext)) {
            int dot = url.lastIndexOf('.');
            ext = dot >= 0 ? url.substring(dot + 1) : null;
        }
        return ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }

    /** The store page of a package (this app's when none is given). */
    public static String getStoreUrl(String packageName) {
        // Without a package name this app's package is used; Amazon devices get the Amazon store
        // scheme, others the Google Play details page.
        String pkg = TextUtils.isEmpty(packageName) ? appPackageName : packageName;
        return isAmazonBuild() ? "amzn://apps/android?p=" + pkg : "https://play.google.com/store/apps/details?id=" + pkg;
    }

    /** The store link to rate this app. */
    public static String getMarketLink(Context context) {
        // Uses the context's package name, which is this app's package.
        return context == null ? null : getStoreUrl(context.getPackageName());
    }

    public static void sendEmail(Activity activity, String to, String subject, String body, Uri attachment) {
        // With an attachment, ACTION_SEND with a mail type and a read grant on the file; without,
        // SENDTO on a bare mailto: URI, so only mail apps match. The chooser is titled with the
        // subject.
        Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    /** The symbol the screen was opened for ("atws.activity.symbol"). */
    public static String getSymbolFromIntent(Intent intent) {
        // Null intent or missing extra gives null.
        return intent == null ? null : intent.getStringExtra("atws.activity.symbol");
    }

    public static boolean bundlesEqual(Bundle a, Bundle b) {
        if (a == b) {
            return true;
        }
        // Both must have the same size and the same key set before values are compared.
        if (a == null || b == null || a.size() != b.size() || !a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            // Nested bundles are compared recursively and object arrays element by element; other
            // values, including primitive arrays, go through Objects.equals.
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!bundlesEqual((Bundle) va, (Bundle) vb)) {
                    return false;
                }
            } else if (va instanceof Object[] && vb instanceof Object[]) {
                if (!java.util.Arrays.equals((Object[]) va, (Object[]) vb)) {
                    return false;
                }
            } else if (!Objects.equals(va, vb)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The disclaimer link under a table: shown when the text is given (html with its link), else
     * the default disclaimer text of the layout is kept and made clickable.
     */
    public static void setupDisclaimerLink(TextView view, String html) {
        if (view == null) {
            return;
        }
        // Null HTML keeps the text already in the view; given HTML replaces it.
        if (html != null) {
            view.setText(htmlToSpanned(html));
        }
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // The view is hidden when it ends up with no text either way.
        setVisibleOrGone(view, !TextUtils.isEmpty(view.getText()));
    }

    public static void bindDisclaimerLink(TextView view, String html) {
        setupDisclaimerLink(view, html);
    }

    public static void setHsbcLinkText(TextView view, String html) {
        setupDisclaimerLink(view, html);
    }

    public static void setupLink(TextView view, String html) {
        setupDisclaimerLink(view, html);
    }

    /** The record's exchange and data time, the exchange underlined as a link to its details. */
    public static void bindRecordLinks(Activity activity, TextView exchangeText, TextView timeText, Record record) {
        if (record == null) {
            return;
        }
        if (exchangeText != null) {
            // The exchange is underlined; no click handling is set here.
            SpannableString s = new SpannableString(record.getExchange() == null ? "" : record.getExchange());
            s.setSpan(new android.text.style.UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            exchangeText.setText(s);
        }
        if (timeText != null) {
            // The time text shows the record's show mode label, read with the non-order rules.
            timeText.setText(getMarketDataAvailabilityText(record, false));
        }
    }

    public static void updateLinkLabels(Activity activity, TextView linkText, TextView subText, Record record) {
        bindRecordLinks(activity, linkText, subText, record);
    }

    // ---------------------------------------------------------------------------------------------
    // collections

    public static <T> List<T> filterList(Collection<T> list, atws.shared.ui.table.RowFilter filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T t : list) {
                // A null filter keeps every item; a null list gives an empty list.
                if (filter == null || filter.accept(t)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    public static <T> List<T> filterItems(Collection<T> list, utils.Filter2 filter) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T t : list) {
                if (filter == null || filter.accept(t)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // build, session and logging

    private static PackageInfo packageInfo() {
        // Null without an application instance or when the package is not found.
        Context context = atws.app.TwsApp.getInstance();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        // The long version code is cast to int, and 0 means it could not be read.
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    /** " (debug)" on debuggable builds, else nothing. */
    public static String getVersionSuffix() {
        Context context = atws.app.TwsApp.getInstance();
        // Only the debuggable flag of the installed build decides the suffix.
        boolean debuggable = context != null && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? " (debug)" : "";
    }

    public static String getEmptyString() {
        // Returns the version suffix, which is empty on builds that are not debuggable.
        return getVersionSuffix();
    }

    /** Running on an Amazon device, where the Amazon store serves the app. */
    public static final boolean isAmazonBuild = "Amazon".equalsIgnoreCase(android.os.Build.MANUFACTURER);

    public static boolean isAmazonBuild() {
        return isAmazonBuild;
    }

    public static boolean isNotHsbc() {
        return !control.AppType.hsbc();
    }

    /** Without a logged-in session the data of the screen needs a login first. */
    public static boolean isLoginRequired() {
        control.Control current = control.Control.getInstance();
        // No control instance counts as not logged in.
        return current == null || !current.isLoggedIn();
    }

    /** Ends the session: logs out. */
    public static void finishSession() {
        // Disconnects the base client's session, passing true.
        atws.shared.app.BaseClient.getInstance().getSession().disconnect(true);
    }

    /** The order button floats over the portfolio when trading is allowed. */
    public static boolean isFabVisible() {
        return utils.FeaturesHelper.getInstance().isTradingAllowed();
    }

    /** Languages that write the unit in front of the number. */
    public static boolean isUnitPrefixed() {
        String lang = Locale.getDefault().getLanguage();
        // Japanese, Chinese and Korean write the unit in front; every other language does not.
        return "ja".equals(lang) || "zh".equals(lang) || "ko".equals(lang);
    }

    /** Whether the time zone is the server's (none, or the server's id). */
    public static boolean isServerTimeZone(String timeZone) {
        // Null, empty or "server" (any case) all mean the server's zone.
        return TextUtils.isEmpty(timeZone) || "server".equalsIgnoreCase(timeZone);
    }

    /** Removes secrets (password, token, ...) from a message before it is logged. */
    public static String maskPayload(String message) {
        if (message == null) {
            return null;
        }
        // "password=abc&x=1" becomes "password=***&x=1".
        return PAYLOAD.matcher(message).replaceAll("$1$2***");
    }

    /** The text for the log: secrets and session values masked. */
    public static String buildExchangeTags(String text) {
        if (text == null) {
            return null;
        }
        // Masks with PAYLOAD first, then with the session names: "token=abc; cookie=xyz" becomes
        // "token=***; cookie=***".
        return EXCHANGE_TAG.matcher(maskPayload(text)).replaceAll("$1$2***");
    }

    /** One line for the log: line breaks escaped and the length capped. */
    public static String formatForLog(String text) {
        if (text == null) {
            return "null";
        }
        // Only PAYLOAD masking applies here, not the session names; line breaks are escaped so the
        // entry stays on one line.
        String s = maskPayload(text).replace("\r", "\\r").replace("\n", "\\n");
        // Capped at 1000 characters plus "...", so a 1500-character message logs as 1003.
        return s.length() > 1000 ? s.substring(0, 1000) + "..." : s;
    }
}
