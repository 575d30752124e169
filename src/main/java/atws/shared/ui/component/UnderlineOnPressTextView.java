/*
 * Text view that underlines itself while pressed and, on release, opens the URL set through setUrl
 * if one is set.
 */
package atws.shared.ui.component;

import app.logging.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class UnderlineOnPressTextView extends AppCompatTextView implements View.OnTouchListener
{

  /**
   * Null until setUrl is called; release opens nothing while it is null or empty.
   */
  private String m_url;

  public UnderlineOnPressTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initTouch();
  }

  private void initTouch()
  {
    setOnTouchListener(this);
  }

  private void setUnderline(boolean value)
  {
    getPaint().setUnderlineText(value);
    invalidate();
  }

  @Override public boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setUnderline(true);
        // Returning true on down claims the gesture, so the later up or cancel events come here.
        return true;

      case MotionEvent.ACTION_MOVE:
        break;

      case MotionEvent.ACTION_CANCEL:
        // A cancelled gesture removes the underline without opening the URL.
        setUnderline(false);
        break;

      case MotionEvent.ACTION_UP:
        setUnderline(false);
        if (StringUtils.isNotEmpty(m_url)) {
          UrlOpener.openUrl(view.getContext(), m_url);
        }
        return true;
      default:
        break;
    }
    // Move and other actions fall through to false, leaving them to the view's normal handling.
    return false;
  }

  public void setUrl(String url)
  {
    m_url = url;
  }
}
