/*
 * AppCallback implementation that declares no methods of its own and only keeps the debug menu
 * reference.
 */
package atws.activity.base;

import atws.shared.app.AppCallback;

public class EmptyCallback implements AppCallback
{
    public final DebugMenuActions outer;

    public EmptyCallback(final DebugMenuActions outer)
    {
        this.outer = outer;
    }
}
