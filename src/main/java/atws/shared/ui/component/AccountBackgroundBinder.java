/*
 * Binds an account's name, highlight background and status line onto a row view. One binder can
 * serve many views: it keeps a single highlight drawable and the background of the first view that
 * showed a highlighted account. Each bind call swaps between these two backgrounds.
 */
package atws.shared.ui.component;

import account.Account;

import resources.StringResources;
import resources.AttrIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.logging.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

public class AccountBackgroundBinder
{
    public final Drawable m_highlightedBackground;
    public Drawable m_originalBackground;
    /**
     * Stays true until the first bind of a highlighted account. Until then bind leaves backgrounds
     * untouched and hides the status line.
     */
    public boolean m_firstBind = true;

    public AccountBackgroundBinder( Context ctx )
    {
        m_highlightedBackground = new PaintDrawable( BaseUIUtil.getThemeColor( ctx, AttrIds.highlighted_account_background ) );
    }

    public void bind( View v, Account acc )
    {
        TextView accountNameTextView = v.findViewById( ViewIds.account_name );
        TextView exeStatusTextView = v.findViewById( ViewIds.account_status );

        String accountName = acc != null ? acc.getAccountName() : null;
        // With a null account or an empty name, the name view's text is left as it was before this
        // call.
        if( StringUtils.isNotEmpty( accountName ) )
        {
            accountNameTextView.setText( acc.isNameHidden() ? StringResources.getString( StringIds.hidden_account_name ) : accountName );
            if( accountNameTextView instanceof PrivacyModeTextView )
            {
                PrivacyModeTextView.updateFromAccountState( (PrivacyModeTextView) accountNameTextView, acc );
            }
        }

        boolean isAccountHighlighted = acc != null && acc.isHighlighted();
        // Capture happens once. The background restored for non-highlighted accounts is therefore
        // the one the first highlighted view had, whichever view is bound later.
        if( m_firstBind && isAccountHighlighted )
        {
            m_originalBackground = v.getBackground();
            m_firstBind = false;
        }

        if( !m_firstBind )
        {
            v.setBackgroundDrawable( isAccountHighlighted ? m_highlightedBackground : m_originalBackground );
            if( isAccountHighlighted )
            {
                exeStatusTextView.setVisibility( View.VISIBLE );
                exeStatusTextView.setText( StringIds.highlighted_account_status );
            } else
            {
                exeStatusTextView.setVisibility( View.GONE );
            }
        } else
        {
            exeStatusTextView.setVisibility( View.GONE );
        }
    }
}
