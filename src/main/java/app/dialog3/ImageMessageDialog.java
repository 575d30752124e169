/*
 * Full-screen dialog with a transparent, undimmed window showing an image, title, message, OK
 * button and close button. The constructor sets the content view first because every setter looks
 * its view up in it; the title, message and OK setters skip views the layout lacks. Both buttons
 * run their callback on the owner activity's UI thread, falling back to cancelAction, which
 * cancels the dialog, when the callback is null.
 */
package app.dialog3;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.app.AppUtils;

public class ImageMessageDialog extends AppUtils {
  public final ImageView m_imageView;

  public ImageMessageDialog(Context context, String message, String title, String ok,
                            Drawable img, Runnable okCallback, Runnable cancelCallback)
  {
    super(context);

    // Must come before setContentView, as Android requires window features to be requested before
    // content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(getLayoutResId());

    Window window = getWindow();
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    // Removes the dimming of the activity behind, and the transparent background leaves only the
    // layout's own drawing visible.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    m_imageView = (ImageView) findViewById(ViewIds.image);

    setMessage(message);
    setTitle(title);
    setOkText(ok);
    setOkAction(okCallback);
    setCloseAction(cancelCallback);
    setImage(img);
  }

  public int getLayoutResId() {
    return LayoutIds.imageMessageDialog;
  }

  public ImageView getImageView() {
    return m_imageView;
  }

  /**
   * The animation starts when the dialog is shown rather than at once, since the image is not on
   * screen before that.
   */
  public void startImageAnimation(final Animation anim) {
    setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        getImageView().startAnimation(anim);
      }
    });
  }

  public void setCloseAction(final Runnable canceCallback) {
    // Unlike the other setters, this one expects the layout to contain the close button.
    View closeButton = findViewById(ViewIds.closeButton);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getOwnerActivity().runOnUiThread(
            canceCallback == null ? cancelAction : canceCallback);
      }
    });
  }

  public void setImage(Drawable image) {
    // A null image leaves whatever drawable the layout set.
    if (image != null) {
      if (m_imageView != null) {
        m_imageView.setImageDrawable(image);
      }
    }
  }

  public void setTitle(String title) {
    TextView titleTextView = (TextView) findViewById(ViewIds.title);
    if (titleTextView == null) {
      return;
    }
    titleTextView.setText(title);
  }

  public void setOkAction(final Runnable okCallback) {
    Button okButton = (Button)findViewById(ViewIds.okButton);
    if (okButton == null) {
      return;
    }
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getOwnerActivity().runOnUiThread(
            okCallback == null ? cancelAction : okCallback);
      }
    });
  }

  public void setOkText(String text) {
    TextView okButton = (Button)findViewById(ViewIds.okButton);
    if (okButton == null) {
      return;
    }
    okButton.setText(text);
  }

  public void setMessage(String text) {
    TextView textView = (TextView) findViewById(ViewIds.message);
    if (textView == null) {
      return;
    }
    textView.setText(text);
  }

  /**
   * Field initializers run before the constructor body, so this is set before any button listener
   * can refer to it.
   */
  public final Runnable cancelAction = new Runnable() {
    @Override public void run() {
      cancel();
    }
  };
}
