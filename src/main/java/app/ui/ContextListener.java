/*
 * Callback that receives an Android Context through onContext.
 */
package app.ui;

import android.content.Context;

public interface ContextListener {

    void onContext(Context context);
}
