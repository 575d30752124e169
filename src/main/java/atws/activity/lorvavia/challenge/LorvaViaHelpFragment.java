/*
 * Shows the help text for the challenge screen. It inflates the help layout and picks one of two
 * help strings depending on AppType.impact(). Token replacements are applied to the chosen string,
 * which is then set as HTML on the text view. LinkMovementMethod is installed so the links in that
 * HTML respond to taps.
 */
package atws.activity.lorvavia.challenge;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

import control.AppType;

import resources.StringResources;

import app.strings.LocalizedStrings;

public class LorvaViaHelpFragment extends LorvaViaBaseFragment {

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lorvavia_help_fragment, container, false);
        TextView contentTextView = (TextView) v.findViewById(R.id.contentTextView);

        final String description = StringResources.getString(AppType.impact() ? R.string.IMPACT_LORVAVIA_HELP_DESCRIPTION : R.string.LORVAVIA_HELP_DESCRIPTION_2);
        setHtmlText(contentTextView, LocalizedStrings.applyTokenReplacements(description));
        // Without this movement method, the links in the HTML text would not respond to taps.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaHelpFragment";
    }

    /**
     * Nothing to set up; all content is built in createContentView.
     */
    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }
}
