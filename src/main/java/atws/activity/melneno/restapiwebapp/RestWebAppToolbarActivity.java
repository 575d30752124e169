/*
 * Base for web app screens with a toolbar. It reads its start params from the intent extras once,
 * and each time its fragments change it sets the HTML title when one is given and refreshes the
 * navigation icon on every toolbar. The navigation type follows hasPendingWork, which is false
 * here, and getNavIcon, which is BACK unless overridden.
 */
package atws.activity.melneno.restapiwebapp;

import app.logging.StringUtils;

import android.text.Html;
import android.widget.TextView;

import atws.activity.melneno.WebDrivenActivity;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebAppParams;

import java.util.List;

public abstract class RestWebAppToolbarActivity extends WebDrivenActivity {
    public WebAppParams initData;

    @Override
    public boolean hasPendingWork() {
        return false;
    }

    @Override
    public void onFragmentsChanged() {
        loadInitData();
        if( StringUtils.isNotEmpty( initData != null ? initData.getTitle() : null ) )
            setTitleHtml( initData.getTitle() );
        for( TwsToolbar tb : getToolbars() )
            BaseUIUtil.setNavigationType( tb, hasPendingWork(), getNavIcon() );
    }

    public void setTitleHtml( String title ) {
        ( (TextView) getToolbar().getTitleView() ).setText( Html.fromHtml( title ) );
    }

    public TwsToolbar.NavDefaultDrawable getNavIcon() {
        return TwsToolbar.NavDefaultDrawable.BACK;
    }

    /** Closes the web app screen. */
    public void closeActivity() {
        finish();
    }

    public WebAppParams loadInitData() {
        // Once the params are read they are kept; if the extras give null, they are read again on
        // the next call.
        if( initData == null ) {
            initData = WebHtmlUtil.getWebAppUrlData( getIntent().getExtras() );
        }
        return initData;
    }
}
