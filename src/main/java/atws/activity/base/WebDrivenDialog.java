/*
 * Lets the user type a URL and passes it to the processor of the given fragment, which must be a
 * WebDrivenFragment for the cast on confirmation to succeed.
 */
package atws.activity.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import atws.activity.melneno.WebDrivenFragment;

public class WebDrivenDialog extends DebugMenuActions.InputDialog {
    public final Fragment fragment;

    public WebDrivenDialog(DebugMenuActions debugMenuActions, Context context, String title, Fragment fragment) {
        super(context, title);
        this.debugMenuActions = debugMenuActions;
        this.fragment = fragment;
    }

    public final DebugMenuActions debugMenuActions;

    @Override
    public void onInputConfirmed(String url) {
        ((WebDrivenFragment) fragment).getProcessor().processInput(url);
    }
}
