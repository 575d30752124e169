package atws.activity.base;

import atws.shared.app.AppCallback;

public class EmptyCallback implements AppCallback
{
    public final SimpleMenuListAdapterVerbose outer;

    public EmptyCallback(final SimpleMenuListAdapterVerbose outer)
    {
        this.outer = outer;
    }
}
