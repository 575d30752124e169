package app.dialog3;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import control.AllowedFeatures;
import control.Control;

/**
 * Progress dialog showing either a help link or a cancel link.
 */
public class LinkDialog extends ProgressDialog2 {

  /**
   * Passed unchanged to the listener's onLink; this class never opens it itself.
   */
  private static final String HELP_URL = "https://www.help.example/en/index.php?f=2225";

  public interface LinkListener extends DialogInterface.OnCancelListener {

    void onLink(DialogInterface dialog, String url);
  }

  public LinkDialog(Context context, String message, boolean cancelable, boolean canceledOnTouchOutside, int button, final LinkListener linkListener) {
    super(context, message, cancelable, canceledOnTouchOutside, button, linkListener);

    View link = getContentView().findViewById(ViewIds.help_link);
    
    // With the help link feature disabled, the help link is hidden and the cancel link is wired
    // instead. Otherwise the help link opens HELP_URL, except in paper mode, where it is hidden.
    if (!AllowedFeatures.isHelpLinkEnabled()) {
      TextView cancelButton = (TextView)getContentView().findViewById(ViewIds.cancel_link);
      cancelButton.setText(StringIds.cancel_label);
      cancelButton.setOnClickListener(v -> onCancelClick(linkListener, v));
      
      link.setVisibility(View.GONE);
    } else {
      if (!Control.isPaperMode()) {
        link.setOnClickListener(v -> onLinkClick(linkListener, v));
      } else {
        link.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Reports the dialog itself to the listener, the same target the negative button's cancel()
   * reaches.
   */
  public final void onCancelClick(LinkListener linkListener, View v) {
    linkListener.onCancel(this);
  }

  public final void onLinkClick(LinkListener linkListener, View v) {
    linkListener.onLink(this, HELP_URL);
  }

  @Override
  public int getLayoutId() {
    return LayoutIds.link_progress_dialog;
  }
}
