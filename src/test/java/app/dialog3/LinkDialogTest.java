/*
 * Turns the help link feature on, builds a LinkDialog on a real activity and clicks its help link,
 * capturing the address the dialog hands to the listener.
 */
package app.dialog3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources.ViewIds;
import control.AllowedFeatures;
import control.Control;

/**
 * With the help link feature on, the dialog's help link is shown and opens the help page.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkDialogTest {

    @Test
    public void helpLinkShownWhenTheFeatureIsOn() {
        // The feature is set on the process-wide auth store before the dialog is built, so the
        // dialog's check of it sees the feature on.
        Control.getInstance().getAuthStore().setFeature(AllowedFeatures.featureHelpLinkEnabled);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // A one-element array lets the anonymous listener store the address, since a local it
        // captures must be effectively final.
        String[] opened = new String[1];
        LinkDialog dialog = new LinkDialog(activity, "msg", true, false, android.R.string.cancel, new LinkDialog.LinkListener() {
            @Override
            public void onLink(DialogInterface d, String url) {
                opened[0] = url;
            }

            @Override
            public void onCancel(DialogInterface d) {
            }
        });
        View link = dialog.getContentView().findViewById(ViewIds.help_link);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // The click must hand the full help page address, query included, to onLink.
        assertEquals("https://www.help.example/en/index.php?f=2225", opened[0]);
    }
}
