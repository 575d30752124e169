/*
 * Wheel dialog that shows a PriceWheelComponent next to an anchor view. While the base
 * constructors run, initWheel creates the component and readIntent sizes it. readIntent derives a
 * row count from the screen width and slot height, stores it as the display mode of the
 * PriceIncrementRule taken from the intent, and applies that rule. This constructor then binds the
 * callbacks, places the window next to the anchor and dismisses on touches of the window's decor
 * view.
 */
package app.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import atws.shared.ui.component.EditablePanel;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.ui.component.PriceWheelComponent;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ScreenMetrics;

import resources.AndroidResources;

import app.resources.DimenRes;
import app.resources.LayoutIds;

/**
 * Default wheel dialog, positioned relative to an anchor view.
 */
public class DefaultWheelDialog extends WheelEditorDialog {
    public interface WheelDialogCallbacks {
        /**
         * Applies the new value.
         */
        void onApply();

        /**
         * Dismisses without applying the new value.
         */
        void onDismiss();
    }

    public DefaultWheelDialog(Activity activity, Intent intent, OnWheelValueListener listener, ViewGroup container, View anchor) {
        super(activity, intent, listener);

        // Needed here: the callbacks field is only initialized after the base constructors return,
        // so the call made from readIntent found it null and bound nothing.
        bindCallbacks();

        final Window wnd = getWindow();
        // position the dialog window relative to the anchor
        final int width = -2;
        BaseUIUtil.positionDialogWindow(wnd, anchor, width, container, rowHeight);
        // Any touch on the decor view dismisses without applying and is consumed.
        wnd.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismiss();
                return true;
            }
        });
    }

    public int computeWidth(Intent intent) {
        Context ownerActivity = getOwnerActivity();
        Context ifNull = getContext();
        // Screen metrics come from the owner activity when there is one, else from the dialog's
        // context.
        Context metricsSource = ownerActivity == null ? ifNull : ownerActivity;
        return ScreenMetrics.getScreenWidth(metricsSource);
    }

    @Override
    public ViewGroup createContentView(Context context) {
        final int layout = LayoutIds.wheel_dialog;
        return (ViewGroup) LayoutInflater.from(context).inflate(layout, null);
    }

    @Override
    public void initWheel(ViewGroup wc) {
        setWheelComponent(new PriceWheelComponent(wc));
    }

    @Override
    public void bindViews(ViewGroup container) {
        // nothing to bind in default implementation
    }

    @Override
    public void initWheelData() {
        // nothing to do here
    }

    @Override
    public void readIntent(Intent intent) {
        final PriceWheelComponent wheelComponent = (PriceWheelComponent) getEditorComponent();
        if (wheelComponent == null) {
            return;
        }

        // Integer division, then one row fewer: a width of 1080 with a slot height of 66 gives 16
        // - 1 = 15 rows.
        double availableWheelRows = computeWidth(intent) / getSlotHeight() - 1;

        // The intent must carry a PriceIncrementRule under this key, as the editor fields put it.
        final PriceIncrementRule wheel = (PriceIncrementRule) intent.getParcelableExtra("atws.activity.wheeleditor.init_info");
        wheel.setDisplayMode((int) availableWheelRows);
        wheelComponent.applyConfig(wheel);

        bindCallbacks();
    }

    public final void bindCallbacks() {
        final EditablePanel child = getEditorComponent();
        if (child != null) {
            final WheelDialogCallbacks wheelDialogCallbacks = this.callbacks;
            if (wheelDialogCallbacks != null) {
                ((PriceWheelComponent) child).setValueListener(wheelDialogCallbacks);
            }
        }
    }

    public int getSlotHeight() {
        // The text size times 1.45, truncated, plus padding above and below: text size 40 and
        // padding 4 give 58 + 8 = 66.
        return (int) (AndroidResources.getDimension(DimenRes.wheel_text_size) * 1.45) + 2 * AndroidResources.getDimension(getPadding());
    }

    public int getPadding() {
        return DimenRes.wheel_padding;
    }

    /**
     * One paint shared by every instance, given the wheel text size once when the class loads.
     */
    public static TextPaint textPaint = new TextPaint();

    static {
        final TextPaint _sizePaint = textPaint;

        _sizePaint.setTextSize(AndroidResources.getDimension(DimenRes.wheel_text_size));
    }

    public static final int rowHeight = AndroidResources.getDimension(DimenRes.wheel_row_height);

    public final WheelDialogCallbacks callbacks = new WheelDialogCallbacks() {
        @Override
        public void onApply() {
            DefaultWheelDialog.this.onApply();
        }

        @Override
        public void onDismiss() {
            DefaultWheelDialog.this.dismiss();
        }
    };
}
