/*
 * Ties a host's native EditText to the order ticket's value. Taps on the primary or secondary edit
 * view, through a TouchRepeater or an accessibility click action, all reach onRepeat, which pushes
 * the current text to the host and passes along which view was used. Losing focus saves the text,
 * ends editing and may hide the keyboard; gaining focus loads the host's current text and selects
 * it. installListeners wires all of this and must run once the host views exist, and dismissDialog
 * stops both repeaters. The focusHandlingEnabled flag lets a caller skip keyboard hiding for
 * exactly one focus loss.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import atws.shared.ui.component.EnhancedEditText;
import atws.shared.util.BaseUIUtil;

//
// Centralized management of native EditText control behavior on the Order Ticket
//
public abstract class EditTextFocusBase
  extends DialogAnchorController
  implements TouchRepeater.Listener
{
  public final EditTextHost host4;
  public final TouchRepeater primaryTouchListener = new TouchRepeater(false, this);
  public final TouchRepeater secondaryTouchListener = new TouchRepeater(true, this);
  public final TextFocusListener focusListener = new TextFocusListener();
  /**
   * Cleared by disableFocusHandling and set back to true after each focus loss.
   */
  public boolean focusHandlingEnabled = true;

  public EditTextFocusBase(EditTextHost hostValue)
  {
    super(hostValue);
    host4 = hostValue;
  }

  public abstract void onEditTextReady(Activity activity, View directAnchor);

  @Override
  public void onDialogButtonClicked(int id)
  {
    // not supported
  }

  @Override
  public void onRepeat(boolean secondary)
  {
    EditText ed = host4.getEditText();
    focusListener.notifyText(ed);
    // The flag is true for the secondary view and false for the primary one, as the accessibility
    // commands show.
    host4.setFocusFlag(secondary);
  }

  @Override
  public void openDialog(Activity activity, View directAnchor)
  {
    EditText ed = host4.getEditText();
    if (ed != null)
    {
      focusListener.notifyText(ed);
    }
    // A dialog that is already open is not rebuilt; only the text push above runs.
    if (getDialog() == null)
    {
      onEditTextReady(activity, directAnchor);
    }
  }

  @Override
  public void dismissDialog()
  {
    super.dismissDialog();
    // Both repeaters are stopped along with the dialog.
    primaryTouchListener.stop();
    secondaryTouchListener.stop();
  }

  public class TextFocusListener
    implements BaseUIUtil.EditTextDoneListener, View.OnFocusChangeListener
  {
    /**
     * No-argument Handler, so its runnables go to the looper of the thread that builds this
     * controller.
     */
    public final Handler handler = new Handler();

    @Override
    public void onEditDone(final EditText editText)
    {
      host4.saveText(editText.getText().toString());
    }

    public void notifyText(final EditText editText)
    {
      pushText(editText);
    }

    public final void pushText(EditText editText)
    {
      host4.updateValue(editText.getText().toString());
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus)
    {
      final EditText editText = (EditText) v;
      if (!hasFocus)
      {
        if (isFocusHandlingEnabled(EditTextFocusBase.this))
        {
          // Posting defers the check until the focus change finishes, so getCurrentFocus can
          // report the view that took focus; the keyboard stays up when that view is an
          // EnhancedEditText.
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              final Activity activity = host4.getActivity10();
              if (activity != null && !(activity.getCurrentFocus() instanceof EnhancedEditText))
              {
                BaseUIUtil.hideKeyboardFromBinder(host4.getSelectableView().getContext(), editText.getWindowToken());
              }
            }
          });
        }

        // Re-enabling here means disableFocusHandling suppresses keyboard hiding for only this one
        // focus loss.
        setFocusHandlingEnabled(EditTextFocusBase.this, true);
        // The text is saved before the host hears that editing finished.
        onEditDone(editText);
        host4.onEditFinished();
      } else
      {
        // On focus gain the field is reloaded from the host's current value and fully selected, so
        // typing replaces it.
        host4.setOrderText(host4.getCurrentText());
        editText.selectAll();
      }
    }
  }

  /**
   * Ends editing: the typed text is saved and the host is told that editing finished.
   */
  public void onEditDone(boolean dismissByBackButton)
  {
    EditText ed = host4.getEditText();
    // Without an edit text nothing is saved, but the host is still told that editing finished.
    if (ed != null)
    {
      focusListener.onEditDone(ed);
    }
    host4.onEditFinished();
  }

  public void disableFocusHandling()
  {
    focusHandlingEnabled = false;
  }

  public void installListeners()
  {
    TextFocusListener listener = focusListener;
    View v = host4.getPrimaryEditView();
    if (v != null)
    {
      v.setOnTouchListener(primaryTouchListener);
      // A null label keeps the default action text; an accessibility click here counts as a
      // primary-view tap.
      ViewCompat.replaceAccessibilityAction(v, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onClickCommand);

    }

    v = host4.getSecondaryEditView();
    if (v != null)
    {
      v.setOnTouchListener(secondaryTouchListener);
      // An accessibility click here counts as a secondary-view tap.
      ViewCompat.replaceAccessibilityAction(v, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, this::onLongClickCommand);
    }

    EditText ed = host4.getEditText();
    if (ed != null)
    {
      ed.setSelectAllOnFocus(true);
      BaseUIUtil.setDoneKeyListener(ed, listener, ed.getId(), host4.getSecondaryView());
      ed.setOnFocusChangeListener(listener);
    }
  }

  public final boolean onLongClickCommand(View v, AccessibilityViewCommand.CommandArguments arguments)
  {
    onRepeat(true);
    return true;
  }

  public final boolean onClickCommand(View v, AccessibilityViewCommand.CommandArguments arguments)
  {
    onRepeat(false);
    return true;
  }

  public static EditTextHost getHost(EditTextFocusBase instance)
  {
    return instance.host4;
  }

  public static boolean isFocusHandlingEnabled(EditTextFocusBase instance)
  {
    return instance.focusHandlingEnabled;
  }

  public static void setFocusHandlingEnabled(EditTextFocusBase instance, boolean focusHandlingEnabled)
  {
    instance.focusHandlingEnabled = focusHandlingEnabled;
  }

  public interface EditTextHost
    extends DialogHost
  {
    View getPrimaryEditView();

    View getSecondaryEditView();

    /**
     * @return base view for selectable controls.
     */
    View getSecondaryView();
    /**
     * Saves edit text value.
     */
    void saveText(String text);
    /**
     * Updates view presentation of order value (e.g. quantity or price).
     */
    void updateValue(String text);
    /**
     * Sets edit text.
     */
    void setOrderText(String text);

    /**
     * Receives true after a secondary-view tap and false after a primary one.
     */
    void setFocusFlag(boolean value);
    /**
     * Called when the edit text loses focus.
     */
    void onEditFinished();
    /**
     * @return edit text view.
     */
    EditText getEditText();
    /**
     * @return current order value as text.
     */
    String getCurrentText();
    /**
     * @return order value formatted for display.
     */
    String getFormattedValue();
  }
}
