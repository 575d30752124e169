/*
 * A clickable text span that opens the FAQ entry tagged "asx_variable_tick" when tapped.
 */
package atws.activity.contractdetails2;

import android.text.style.ClickableSpan;
import android.view.View;

import atws.shared.util.LinksUtils2;

public class AsxShowMoreSpan extends ClickableSpan {
    @Override public void onClick(View view) {
        LinksUtils2.openFaqByTag("asx_variable_tick", 0);
    }
}
