/*
 * Web view fragment for opening an account whose back action is StateFlags.FULL.
 */
package atws.activity.portfolio.ia;

import atws.activity.base.StateFlags;
import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment;

public class IAOpenAccountFragment extends Gen2WebViewFragment {
    @Override
    public StateFlags getBackAction() {
        return StateFlags.FULL;
    }
}
