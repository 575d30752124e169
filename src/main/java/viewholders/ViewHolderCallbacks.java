package viewholders;

import android.os.Bundle;

/**
 * What a page's view holder does for the screen that shows it: save its state, scroll to the top
 * and let go of what it holds when the page goes away.
 */
public interface ViewHolderCallbacks {

    void saveState(Bundle outState);

    void scrollToTop(boolean smooth);

    void release();
}
