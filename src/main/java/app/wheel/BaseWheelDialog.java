/*
 * Base of the wheel dialogs. The constructor picks the dark or light wheel theme and builds and
 * sets the content through createContentView. It then lets initContent find the wheel container
 * and call initWheel, calls bindViews, and centres the window at its content's width. These hooks
 * run inside this constructor, so subclass field initializers have not run yet when they are
 * called. Closing through closeClickListener submits the editor's text and then calls onApply.
 */
package app.wheel;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import atws.shared.app.BaseAlertDialog;
import atws.shared.ui.component.EditablePanel;
import atws.shared.util.ThemeUtils;

import app.resources.ThemeStyleIds;
import app.resources.ViewIds;

public abstract class BaseWheelDialog extends BaseAlertDialog {

    /** The activity the dialog shows over: its owner, else the activity its context wraps. */
    public android.app.Activity getActivity() {
        android.app.Activity owner = getOwnerActivity();
        Context context = getContext();
        // Walks the chain of base contexts until it meets an activity; a context that is not a
        // ContextWrapper ends the walk and leaves null.
        while (owner == null && context instanceof android.content.ContextWrapper) {
            if (context instanceof android.app.Activity) {
                owner = (android.app.Activity) context;
            } else {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
        }
        return owner;
    }
    public BaseWheelDialog(Context context, Intent intent) {
        super(context, ThemeUtils.isDarkTheme(context) ? ThemeStyleIds.wheel_dialog_dark : ThemeStyleIds.wheel_dialog_light);
        setCanceledOnTouchOutside(true);
        // Assigned before the hooks below, so getIntent already works inside them.
        this.initIntent = intent;

        ViewGroup content = createContentView(getContext());
        // The view is set before initContent, which looks the wheel container up in the content
        // view.
        setView(content);
        initContent();
        bindViews(content);

        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.gravity = Gravity.CENTER;
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public abstract EditablePanel getEditorComponent();

    public abstract ViewGroup createContentView(Context context);

    public void initContent() {
        ViewGroup _wc = (ViewGroup) getContentView().findViewById(ViewIds.wheel_container);

        initWheel(_wc);
    }

    public abstract void initWheel(ViewGroup _wc);

    public abstract void bindViews(ViewGroup container);

    public abstract void onApply();

    public final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleClose(BaseWheelDialog.this);
        }
    };

    /**
     * The typed text is submitted first so onApply reads the edited value; dismissing is left to
     * onApply and the listeners it reaches.
     */
    private void applyAndClose() {
        getEditorComponent().submitText();
        onApply();
    }

    public Intent getIntent() {
        return initIntent;
    }

    public final Intent initIntent;

    @Override
    public void show() {
        super.show();

        // The height is switched to wrap content only if the dialog actually became visible.
        if (isShowing()) {
            ViewGroup.LayoutParams _lp = getContentView().getLayoutParams();
            _lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    public static void handleClose(BaseWheelDialog dialog) {
        dialog.applyAndClose();
    }
}
