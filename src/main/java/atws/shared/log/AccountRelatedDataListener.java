/*
 * Builds the log report dialog from an Uploader, which supplies the title and the screenshot. Send
 * passes the trimmed comment, the screenshot choice, the log type and the Uploader's callbacks to
 * Uploader.startUploadWithCallback. Cancelling runs the dialog's own cancel first and then the
 * Uploader's cancel action.
 */
package atws.shared.log;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;

import dialogs.ViewDialog;

/**
 * The log report dialog: the user describes the problem and chooses whether the screenshot
 * taken when the report was started goes with the log; Send starts the upload.
 */
public class AccountRelatedDataListener extends ViewDialog {

    private final Activity m_activity;
    private final Uploader m_uploader;
    private final EditText m_comment;
    private final CheckBox m_withScreenshot;

    public AccountRelatedDataListener(Activity activity, Uploader uploader) {
        super(activity, R.layout.log_report_dialog);
        m_activity = activity;
        m_uploader = uploader;
        View content = getContentView();
        m_comment = content.findViewById(R.id.report_comment);
        m_withScreenshot = content.findViewById(R.id.report_with_screenshot);
        ImageView preview = content.findViewById(R.id.report_screenshot);
        TextView title = content.findViewById(R.id.report_title);

        String reportTitle = uploader.getReportTitle();
        // A null or empty report title leaves the title from the layout in place.
        if (!TextUtils.isEmpty(reportTitle)) {
            title.setText(reportTitle);
        }
        Bitmap screenshot = uploader.getScreenshot();
        // A recycled bitmap can no longer be drawn, so it counts as no screenshot. The checkbox is
        // then unchecked and disabled, and no screenshot goes with the report.
        boolean hasScreenshot = screenshot != null && !screenshot.isRecycled();
        m_withScreenshot.setChecked(hasScreenshot);
        m_withScreenshot.setEnabled(hasScreenshot);
        if (hasScreenshot) {
            preview.setImageBitmap(screenshot);
        }
        preview.setVisibility(hasScreenshot ? View.VISIBLE : View.GONE);
        // Unchecking dims the preview to 30% opacity instead of hiding it.
        m_withScreenshot.setOnCheckedChangeListener((button, checked) -> preview.setAlpha(checked ? 1f : 0.3f));

        setPositiveButton(R.string.SEND, this::send);
        setNegativeButton(R.string.CANCEL, this::cancel);
    }

    private void send() {
        // A null log type is sent as USER.
        Uploader.startUploadWithCallback(m_activity, true, m_withScreenshot.isChecked(), m_comment.getText().toString().trim(),
            m_uploader.logType == null ? Uploader.LogType.USER : m_uploader.logType, m_uploader.completionCallback, m_uploader.cancelAction);
    }

    @Override
    public void cancel() {
        super.cancel();
        // The cancel action is optional; when it is null, only the dialog is cancelled.
        Runnable cancelAction = m_uploader.cancelAction;
        if (cancelAction != null) {
            cancelAction.run();
        }
    }
}
