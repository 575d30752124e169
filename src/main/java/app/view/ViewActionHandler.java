/*
 * Binds a view to actions, a token and status, cancel and action callbacks; unbind releases the
 * binding.
 */
package app.view;

import android.view.View;

import java.util.List;

import kotlin.jvm.functions.Function1;

public interface ViewActionHandler {
    void unbind();

    void bindView(View view, List action, String token, Function1 statusListener, Function1 cancelListener, Function1 actionListener);
}
