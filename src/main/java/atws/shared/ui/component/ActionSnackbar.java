/*
 * Shows a bottom bar with a message, an icon, an action button and an optional link, built on the
 * Material transient bottom bar. make inflates one of two layouts, picks the action button id,
 * attaches a scale animator and removes the default padding. The setters then fill in text and
 * listeners and return the same bar for chaining. show displays the bar only when a feature flag
 * allows it and, in link mode, only while the link has not been acknowledged. Opening the link
 * acknowledges it, so a bar for the same link does not appear again.
 */
package atws.shared.ui.component;

import app.dialog3.MessageDialog;

import app.logging.StringUtils;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import control.AllowedFeatures;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import atws.shared.app.BaseClient;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

public class ActionSnackbar extends BaseTransientBottomBar<ActionSnackbar>
{
    /**
     * Scales the content vertically from 0 to 1 when shown and from 1 to 0 when hidden, using the
     * delay and duration the base bar passes in.
     */
    public static class SnackbarAnimator implements ContentViewCallback
    {
        public View m_contentView;

        public SnackbarAnimator( View contentView )
        {
            m_contentView = contentView;
        }

        @Override public void animateContentIn( int delay, int duration )
        {
            ViewCompat.setScaleY( m_contentView, 0f );
            // When the grow animation ends, the content view requests a new layout.
            ViewCompat.animate( m_contentView )
                    .scaleY( 1f )
                    .setDuration( duration )
                    .setStartDelay(delay)
                    .withEndAction( this::requestContentLayout );
        }

        @Override public void animateContentOut( int delay, int duration )
        {
            ViewCompat.setScaleY( m_contentView, 1f );
            ViewCompat.animate( m_contentView )
                    .scaleY( 0f )
                    .setDuration( duration )
                    .setStartDelay(delay);
        }

        public final void requestContentLayout()
        {
            m_contentView.requestLayout();
        }
    }

    /**
     * Id of the button that setAction configures; make chooses it from isShortLink.
     */
    public final int m_actionButtonId;
    public boolean s_linkMode;
    public String s_link;

    public static int defaultDuration = 5000;

    public ActionSnackbar( ViewGroup parent, View content, ContentViewCallback contentViewCallback, int actionButtonId )
    {
        super( parent, content, contentViewCallback );
        m_actionButtonId = actionButtonId;
    }

    public static ActionSnackbar make( ViewGroup parent, int duration, boolean hasShortLinkLayout, boolean isShortLink )
    {
        LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
        // The layout and the button id are chosen independently, so a caller can combine either
        // layout with either button id.
        int layout = hasShortLinkLayout ? LayoutIds.action_snackbar_short : LayoutIds.action_snackbar;
        int actionViewButton = isShortLink ? ViewIds.snackbar_short_action : ViewIds.snackbar_action;
        View content = inflater.inflate( layout, parent, false );
        // Only the full layout has its icon tinted to match the message text color.
        if( !hasShortLinkLayout )
        {
            ImageView msgIcon = (ImageView) content.findViewById( ViewIds.snackbar_icon );
            TextView msgText = (TextView) content.findViewById( ViewIds.snackbar_message );
            msgIcon.setImageTintList( msgText.getTextColors() );
        }
        final SnackbarAnimator contentViewCallback = new SnackbarAnimator( content );

        final ActionSnackbar snackbar = new ActionSnackbar( parent, content, contentViewCallback, actionViewButton );
        // remove the default snackbar padding
        snackbar.getView().setPadding( 0, 0, 0, 0 );
        snackbar.setDuration( duration );
        return snackbar;
    }

    public ActionSnackbar setAction( CharSequence text, final View.OnClickListener listener)
    {
        Button actionButton = (Button) getView().findViewById( m_actionButtonId );
        actionButton.setText( text );
        actionButton.setVisibility( View.VISIBLE );
        // The caller's listener runs first and the bar is dismissed afterwards, so every action
        // click closes the bar.
        actionButton.setOnClickListener( view -> {
                listener.onClick( view );
                dismiss();
            }
        );
        return this;
    }

    public ActionSnackbar setCloseAction( final View.OnClickListener listener)
    {
        ImageView closeIcon = (ImageView) getView().findViewById( ViewIds.snackbar_icon  );
        closeIcon.setOnClickListener( view -> invokeAndDismiss( listener, view ));
        return this;
    }

    public final void invokeAndDismiss( final View.OnClickListener listener, View view )
    {
        listener.onClick( view );
        dismiss();
    }

    public ActionSnackbar setMessage( CharSequence text )
    {
        TextView msgText = (TextView) getView().findViewById( ViewIds.snackbar_message  );
        msgText.setText( text );
        return this;
    }

    @Override public void show()
    {
        // The bar is shown when the feature is allowed and at least one of these holds: it is not
        // in link mode, the link is empty, or the link is not yet acknowledged. For example, a
        // link bar whose link was opened earlier through openLinkAndDismiss stays hidden.
        if ( AllowedFeatures.asyncToast.isAllowed( true ) &&
                ( !s_linkMode ||
                  !StringUtils.isNotEmpty( s_link ) ||
                  !MessageDialog.isAcknowledged( s_link ) ) )
            super.show();
    }

    public final void openLinkAndDismiss( String linkTag, View view )
    {
        // The link is acknowledged before the browser opens, so later show calls for the same link
        // do nothing.
        MessageDialog.acknowledge( linkTag );
        BaseClient.getInstance().launchBrowserUrl( linkTag, true );
        dismiss();
    }

    public ActionSnackbar setLink( boolean isLinkMode, String content )
    {
        s_linkMode = isLinkMode;
        s_link = content;

        // Outside link mode the action view is left as it is.
        View actionView = getView().findViewById( ViewIds.snackbar_action );
        if( isLinkMode && actionView != null )
        {
            actionView.setVisibility( View.VISIBLE );
            actionView.setOnClickListener( (v) -> openLinkAndDismiss( content, v ) );
        }
        return this;
    }
}
