/*
 * Text input field that, unless the auth store allows non-ASCII input, installs a filter that
 * drops characters outside a fixed range and reports each dropped one to an optional listener. The
 * filter object is created even when it is not installed, so setting a listener never fails, but
 * that listener then gets no callbacks.
 */
package atws.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import control.Control;

public class AsciiEditText extends TextInputEditText {
  public AsciiCharFilter filter;

  public AsciiEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFilter();
  }

  private void initFilter() {
    filter = new AsciiCharFilter();
    // The setting is read once, at construction, so a later change does not affect fields already
    // created.
    if (!Control.getInstance().getAuthStore().isNonAsciiInputAllowed()) {
      setFilters(new InputFilter[]{filter});
    }
  }

  public void setInvalidCharacterListener(InvalidCharacterListener listener) {
    filter.setListener(listener);
  }

  public interface InvalidCharacterListener {
    void onInvalidCharacter(char c);
  }

  public static class AsciiCharFilter extends LoginFilter.UsernameFilterGeneric {
    public InvalidCharacterListener listener;

    public void setListener(InvalidCharacterListener listener) {
      this.listener = listener;
    }

    @Override
    public boolean isAllowed(char c) {
      // Only characters from U+001F to U+0080 pass the filter
      return c >= '\u001f' && c <= '\200';
    }

    @Override
    public void onInvalidCharacter(char c) {
      // With no listener set, rejected characters are dropped silently.
      if (listener != null) {
        listener.onInvalidCharacter(c);
      }
    }
  }
}
