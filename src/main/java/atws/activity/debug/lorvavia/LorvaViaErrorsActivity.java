/*
 * Debug activity that shows the callback-error screen by supplying a LorvaViaErrorsHostFragment to
 * its base class.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import app.lorvavia2.LorvaViaBaseActivity;

import app.strings.LocalizedStrings;

public class LorvaViaErrorsActivity extends LorvaViaBaseActivity {

    @Override
    public LorvaViaErrorsHostFragment createHostFragment() {
        return new LorvaViaErrorsHostFragment();
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // Runs the current title through replaceTokens with "${keyApp}" before the base class
        // builds the content.
        setTitle(LocalizedStrings.replaceTokens(getTitle().toString(), "${keyApp}"));
        super.onCreateContent(savedInstanceState);
    }

    @Override
    public String getLogTag() {
        return "LorvaViaErrorsActivity";
    }
}
