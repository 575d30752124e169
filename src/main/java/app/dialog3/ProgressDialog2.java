/*
 * Alert dialog that shows a message above an inflated layout with a progress bar, plus one
 * negative button whose click cancels the dialog and so calls the given cancel listener.
 * Subclasses such as LinkDialog swap the layout by overriding getLayoutId, which runs inside the
 * constructor.
 */
package app.dialog3;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import resources.StringResources;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import atws.shared.app.BaseAlertDialog;

/**
 * Dialog with a progress bar and a cancel button.
 */
public class ProgressDialog2 extends BaseAlertDialog {
  
  public final View contentView;
  public ProgressBar progressBar;

  public ProgressDialog2(Context context, String title, boolean cancelable, boolean preventCloseOnClickOutside, int cancelMessageId, final DialogInterface.OnCancelListener listener) {
    super(context);
    contentView = inflateContent();
    setView(contentView);
    setMessage(title);
    setCancelable(cancelable);
    // Android makes the dialog cancelable when this is set to true, so preventCloseOnClickOutside
    // false overrides cancelable false.
    setCanceledOnTouchOutside(!preventCloseOnClickOutside);
    setOnCancelListener(listener);
    setButton(BUTTON_NEGATIVE,
              StringResources.getString(cancelMessageId),
              new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
                }
              });
  }

  public final View inflateContent() {
    View contentView = getLayoutInflater().inflate(getLayoutId(), null);
    // progressBar is assigned here, so setProgress needs the layout to contain progress_bar.
    progressBar = (ProgressBar) contentView.findViewById(ViewIds.progress_bar);
    return contentView;
  }

  public int getLayoutId() {
    return LayoutIds.progress_dialog;
  }

  public void setProgress(int progress) {
    progressBar.setProgress(progress);
  }
}
