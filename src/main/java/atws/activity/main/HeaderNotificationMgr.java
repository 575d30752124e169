/*
 * Routes a header click, according to its source, either to the page menu or to the bulletin, FYI
 * or push screens of the FYI manager.
 */
package atws.activity.main;

import app.nav.AppFacade;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;

public abstract class HeaderNotificationMgr {
    public enum ClickSource {PageMenu, Bulletin, Fyi, TwsPush}

    public static boolean handleClick (Activity act, ClickSource source) {
        // With no activity or window nothing is shown, yet the click is still reported as handled.
        if (act == null || act.getWindow() == null) {
            return true;
        }

        View decor2 = act.getWindow().getDecorView();
        View  tmenu = decor2.findViewById( R.id.vertical_ellipsis_icon_id );
        View fyiIcon = decor2.findViewById(R.id.fyi_icon);

        switch (source) {
        case PageMenu:
            return showPageMenu(act, tmenu);
        case Bulletin:
            AppFacade.getFyiManager().openBulletins(act, -1);
            return true;
        case Fyi:
            AppFacade.getFyiManager().openFyi(act, true);
            return true;
        case TwsPush:
            AppFacade.getFyiManager().openTwsPush(act, true);
            return true;
        default:
            return false;
        }
    }

    /**
     * The menu opens only for BaseActivity hosts; for any other host, false tells the caller that
     * the click was not handled.
     */
    public static boolean showPageMenu(Activity act, View tmenu) {
        if(act instanceof BaseActivity) {
            ((BaseActivity)act).onPageConfigMenuClick(tmenu);
            return true;
        } else {
            return false;
        }
    }

}
