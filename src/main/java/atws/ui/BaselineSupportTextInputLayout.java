/*
 * Text input layout whose reported baseline is that of its edit text, so baseline-aligned
 * neighbours line up with the typed text.
 */
package atws.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

/**
 * {@link TextInputLayout} that reports the baseline of its edit text.
 */
public class BaselineSupportTextInputLayout extends TextInputLayout {
  public BaselineSupportTextInputLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public int getBaseline() {
    final View editText = getEditText();

    if (editText != null) {
      // The edit text's top offset plus its own baseline gives the text baseline; with no edit
      // text the default applies.
      return editText.getTop() + editText.getBaseline();
    }

    return super.getBaseline();
  }
}
