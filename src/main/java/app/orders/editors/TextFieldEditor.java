/*
 * Field holder that mirrors its text into an optional TextView found by view id. An anchor click
 * or a dialog-open request submits the field's editor type to the host instead of showing a
 * dialog, and Enter submits the order. The anchor click listener is bound at init and later bound
 * or detached by setFieldActive and updateState.
 */
package app.orders.editors;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import atws.shared.activity.orders.DialogAnchorController;
import atws.shared.activity.orders.OrderFieldViews;
import atws.shared.activity.orders.OrderEditorParams;
import atws.shared.activity.orders.oe2.Oe2EditorType;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;
import app.orders.ui.OrderEntryFieldBinder;
import app.orders.ui.OrderFieldHolder;

/**
 * Text editor that forwards anchor clicks and the enter key to the order host.
 */
public class TextFieldEditor extends OrderFieldHolder {

    public final TextView textView;

    public TextFieldEditor( Oe2EditorType editorType, OrderEntryFieldBinder owner, OrderEditorParams params ) {
        super( editorType, owner, params );
        // An invalid view id leaves textView null, so every later use checks for null.
        textView = !StringUtils.isInvalidId( params.getViewId() )
                ? (TextView)getHostView().findViewById( params.getViewId() )
                : null;
        // When privacy is enabled for the field, a privacy-capable view is forced into NORMAL
        // mode.
        if( params.isPrivacyEnabled() && textView instanceof PrivacyModeTextView ) {
            ((PrivacyModeTextView)textView).setMode( PrivacyDisplayMode.NORMAL );
        }
    }

    public static void submitFromListener( TextFieldEditor holder ) {
        holder.submitValue();
    }

    private boolean onKeyPressed( View view, int keyCode, KeyEvent event ) {
        // Only the key-up of Enter is consumed; other keys return false.
        if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER ) {
            getHost().submitOrder();
            return true;
        }
        return false;
    }

    @Override
    public void setFieldActive( boolean visible ) {
        super.setFieldActive( visible );
        // An active field binds the anchor listener and shows its container; an inactive field
        // detaches it and hides the container.
        setKeyboardShown( visible );
        BaseUIUtil.setVisibleOrGone( getContainerView(), visible );
    }

    /**
     * Allows to set text to label top text and main textView if exists
     */
    @Override
    public void setText( String text ) {
        super.setText( text );
        if( textView != null ) {
            textView.setText( text );
        }
    }

    public final void setKeyboardShown( boolean visible ) {
        if( visible ) {
            getAnchorController().bindClickListener( getHostView() );
        } else {
            getAnchorController().detachClickListener( getHostView() );
        }
    }

    @Override
    public DialogAnchorController createAnchorController() {
        final OrderFieldViews.FieldDialogHost holder = new OrderFieldViews.FieldDialogHost( getBinding() );

        // Both callbacks submit the editor type to the host instead of opening a dialog.
        return new DialogAnchorController( holder ) {
            @Override
            public void onDialogButtonClicked( int stub ) {
                submitFromListener( TextFieldEditor.this );
            }

            @Override
            public void openDialog( Activity activity, View focused ) {
                TextFieldEditor.submitFromListener( TextFieldEditor.this );
            }
        };
    }

    public final void submitValue() {
        getHost().onEditorSubmit( getEditorType() );
    }

    @Override
    public void initHelper() {
        super.initHelper();
        // The anchor listener is bound at init, before any state change.
        getAnchorController().bindClickListener( getHostView() );
        View focusView = getFocusView();
        if( focusView != null ) {
            // The Enter handler is attached only when a focus view exists.
            focusView.setOnKeyListener( this::onKeyPressed );
        }
    }

    @Override
    public void updateState( boolean isEditable, boolean isVisible ) {
        super.updateState( isEditable, isVisible );
        if( textView != null ) {
            // The text view is shown only when the field is not editable, and the anchor listener
            // is bound in the same case. For example, updateState(true, true) hides the text view
            // and detaches the listener.
            BaseUIUtil.setVisibleOrGone( textView, !isEditable );
        }
        setKeyboardShown( !isEditable );
    }
}
