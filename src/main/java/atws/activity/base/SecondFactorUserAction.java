/*
 * First dialog of the second-factor reset: the confirmed user name opens a SecondFactorQueryAction
 * picker over SsoTokenClient.tokenTypes.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.Context;

import app.lorvavia2.SsoTokenClient;

public class SecondFactorUserAction
        extends DebugMenuActions.InputDialog
{
    public final SecondFactorMenuItem menuItem;
    public final Activity activity;

    public SecondFactorUserAction(SecondFactorMenuItem clickListener, Context title, String inputText, Activity activity)
    {
        super(title, inputText);
        menuItem = clickListener;
        this.activity = activity;
    }

    @Override
    public void onInputConfirmed(String selectedItem)
    {
        // The user name goes in the last constructor argument, which SecondFactorQueryAction
        // stores as its user field.
        new SecondFactorQueryAction(SecondFactorUserAction.this, activity, "Second Factor", SsoTokenClient.tokenTypes, selectedItem);
    }
}
