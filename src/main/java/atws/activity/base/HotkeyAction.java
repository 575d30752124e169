/*
 * Pairs a debug hotkey's display name with its action, a confirmation flag and optional detail
 * text. The shorter constructors all chain to the four-argument one, with confirm defaulting to
 * false and detail to null.
 */
package atws.activity.base;

import android.app.Activity;

import utils.CommonUtils2;

public class HotkeyAction {
    public final String name;
    public final DebugMenuActions.ActivityAction action;
    public final boolean confirm;
    public String detail;

    /**
     * @param name   will be used as hotkey name
     * @param action The action will invoked once user selects this hotkey
     */
    public HotkeyAction(String name, DebugMenuActions.ActivityAction action) {
        this(name, action, null);
    }

    public HotkeyAction(String name, DebugMenuActions.ActivityAction action, String detail) {
        this(name, false, action, detail);
    }

    public HotkeyAction(String name, boolean needConfirm, DebugMenuActions.ActivityAction action) {
        this(name, needConfirm, action, null);
    }

    public HotkeyAction(String name, boolean needConfirm, DebugMenuActions.ActivityAction action, String detail) {
        this.name = name;
        this.action = action;
        this.confirm = needConfirm;
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public String getName() {
        return name;
    }

    /**
     * Every call is logged first, and an exception thrown by the action is logged and not passed
     * on to the caller.
     */
    public void invoke(Activity activity) {
        CommonUtils2.logWithFlag("Private key:" + name + " is invoked", true);
        try {
            action.onInvoke(activity);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("Error executing private hotkey '" + name + "': " + e, e);
        }
    }

    @Override
    public String toString() {
        // The name is also the string form, so code that calls toString gets the hotkey name.
        return getName();
    }
}
