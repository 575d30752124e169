/*
 * Debug dialog whose confirmation sends a synthetic exception event to Analytics, with the typed
 * text as its context.
 */
package atws.activity.base;

import android.content.Context;

import atws.shared.app.Analytics;

import java.util.HashMap;
import java.util.Map;

public class ExceptionTestAction extends DebugMenuActions.InputDialog
{
    public final DebugMenuActions outer;

    public ExceptionTestAction(final DebugMenuActions outer, final Context context, final String title,
            final String message)
    {
        super(context, title, message);
        this.outer = outer;
    }

    @Override
    public void onInputConfirmed(final String input)
    {
        // Reports a test exception with mixed-type parameters
        final Map<Object, Object> data = new HashMap<>();
        // Integer key 1 and String key "2" are different keys, so the map holds two entries, one
        // with a String value and one with an Integer value.
        data.put(1, "param_1_value");
        data.put("2", 21);
        final String context = input;
        // The exception is created here and never thrown.
        Analytics.logEvent(Analytics.Event.EXCEPTION, new Exception("test exception"),
                context, data);
    }
}
