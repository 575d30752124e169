/*
 * Connects an anchor view supplied by a DialogHost to a dialog that a subclass builds in
 * openDialog. A click on the anchor opens the dialog only when none is held, then asks the host to
 * close. showDialog records the dialog, marks the host's selectable view as selected and hands the
 * dialog to the host; its dismiss listener undoes all three. The anchor's tap area can be enlarged
 * through a touch delegate on its parent, sized from the host's touch bounds.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.ExpandedTouchDelegate;
import atws.shared.util.Notifier;

public abstract class DialogAnchorController {
  public final DialogInterface.OnClickListener dismissListener;
  /**
   * Opening runs before the close request, so the subclass handles the click first.
   */
  public final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View ref) {
      onAnchorClicked(ref);
      host.onCloseRequested();
    }
  };

  public Dialog dialog;
  public final DialogHost host;
  public ExpandedTouchDelegate touchDelegate = null;

  public interface DialogHost {
    Activity getActivity10();
    Rect getTouchBounds();
    public ViewGroup getContainer();
    public View getSelectableView();
    public boolean isVisible();

    void attachDialog(Dialog dialog);
    void onCloseRequested();
    void clearSelection();
    View getAnchor();
  }

  public DialogAnchorController(final DialogHost listener) {
    host = listener;

    attachClickListener();

    // Button handling dismisses first, so onDialogButtonClicked runs with no dialog held.
    dismissListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismissDialog();
        onDialogButtonClicked(which);
      }
    };
  }

  public void setClickEnabled(boolean enable) {
    if (getAnchorView() != null) {
      getAnchorView().setOnClickListener(enable ? clickListener : null);
    }
  }

  public ExpandedTouchDelegate updateTouchDelegate() {
    // The anchor's touch area is extended through a touch delegate installed on its parent.
    final View anchorView = getAnchorView();
    // Nothing is done when there is no anchor, or when the host is hidden and its selectable view
    // is not visible.
    if (anchorView == null || (!host.isVisible() && host.getSelectableView().getVisibility() != View.VISIBLE)) {
      return null;
    }
    View parent = (View) anchorView.getParent();
    // An existing delegate is reused after clearing its old areas; a new one is made only if the
    // anchor has a parent, and otherwise null is returned.
    if (touchDelegate != null) {
      touchDelegate.clearDelegates();
    } else if (parent != null) {
      touchDelegate = new ExpandedTouchDelegate(parent);
      parent.setTouchDelegate(touchDelegate);
    }
    final Rect touchBound = host.getTouchBounds();
    if (touchBound != null && touchDelegate != null) {
      touchDelegate.expandTouchArea(anchorView, touchBound);
    }
    return touchDelegate;
  }


  public void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    dialog = null;
  }

  public abstract void onDialogButtonClicked(int which);

  public Dialog getDialog() {
    return dialog;
  }

  public void setDialog(Dialog dialog) {
    this.dialog = dialog;
  }


  public View getAnchorView() {
    return host.getAnchor();
  }

  public void onAnchorClicked(View ref) {
    // A click while a dialog is already held is ignored.
    if (dialog != null) {
      return;
    }
    openDialog(host.getActivity10(), ref);
  }

  public abstract void openDialog(Activity activity, View ref);

  public void attachClickListener() {
    if (getAnchorView() != null) {
      getAnchorView().setOnClickListener(clickListener);
    }
  }

  /**
   * Also makes the anchor non-clickable, whereas setClickEnabled(false) only removes the listener.
   */
  public void detachClickListener(View anchor) {
    if (anchor != null) {
      anchor.setOnClickListener(null);
      anchor.setClickable(false);
    }
  }

  /**
   * Binds the click listener to the anchor. The constructor runs before a field has found its
   * views, so a field binds again once they are there.
   */
  public void bindViews() {
    attachClickListener();
  }

  public void prepare() {
    bindViews();
  }

  public void bindClickListener(View view) {
    view.setOnClickListener(clickListener);
  }

  public void showDialog(final Dialog result) {
    dialog = result;
    result.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface inter) {
        // A dialog implementing Notifier reports its change before the selection state is cleared.
        if (inter instanceof Notifier) {
          ((Notifier) inter).notifyChanged();
        }
        dialog = null;
        host.getSelectableView().setSelected(false);
        host.clearSelection();
      }
    });
    host.getSelectableView().setSelected(true);
    host.attachDialog(dialog);
  }

}
