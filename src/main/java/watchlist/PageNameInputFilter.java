package watchlist;

import android.content.Context;
import android.widget.Toast;

import atws.app.R;
import atws.ui.AsciiEditText;

import control.Control;

import resources.StringResources;

/**
 * Filter of a watchlist (page) name as it is typed: a name is one line, so control characters are
 * dropped, and where the auth store disallows non-ASCII input the characters that AsciiEditText
 * refuses are dropped too. A dropped character is told with the invalid-character warning.
 */
public class PageNameInputFilter extends AsciiEditText.AsciiCharFilter {

    public final boolean nonAsciiAllowed;

    public PageNameInputFilter(boolean nonAsciiAllowed) {
        this.nonAsciiAllowed = nonAsciiAllowed;
    }

    public static PageNameInputFilter create(final Context context) {
        PageNameInputFilter filter = new PageNameInputFilter(Control.getInstance().getAuthStore().isNonAsciiInputAllowed());
        filter.setListener(c -> Toast.makeText(context, StringResources.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_SHORT).show());
        return filter;
    }

    @Override
    public boolean isAllowed(char c) {
        if (Character.isISOControl(c)) {
            return false;
        }
        return nonAsciiAllowed || super.isAllowed(c);
    }
}
