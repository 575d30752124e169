/*
 * Deletes app-private files whose names pass a RowFilter, and opens a file in another app through
 * a FileProvider content URI. deleteNewsTempFiles gives deleteFilesMatching a filter for names
 * that start with "atws_news_", while openFile checks that the file exists, builds the view intent
 * with createViewIntent and reports any failure to the user with a long toast.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import atws.shared.ui.table.RowFilter;

import java.io.File;

import l10n.L10N;

import app.resources.StringIds;

import utils.CommonUtils2;

public abstract class AppFileUtils {

	public static void deleteFilesMatching(Context context, RowFilter filter) {
		// Starts as an empty array, so if fileList() throws the method logs the error and deletes
		// nothing.
		String[] temp = new String[0];
		try {
			temp = context.fileList();
		} catch (Throwable t) {
			CommonUtils2.logErrorWithCause("Failed to delete temp files !", t);
		}
		if (temp != null && temp.length != 0) {
			for (String str : temp) {
				if (filter.accept(str)) {
					// A false return from deleteFile is only logged; the loop goes on with the
					// remaining names.
					if (!context.deleteFile(str)) {
						CommonUtils2.logError("Failed to delete file '" + str + "'");
					}
				}
			}
		}
	}

	public static void deleteNewsTempFiles(Context context) {
		deleteFilesMatching(context, new RowFilter() {
			public boolean isNewsFile(String str) {
				return str.startsWith("atws_news_");
			}

			@Override
			public boolean accept(Object object) {
				// The filter receives plain Objects, so the name is cast back to the String that
				// fileList() produced.
				return isNewsFile((String) object);
			}
		});
	}

	public static void openFile(File f, Context context, String newsBodyType) {
		if (f.exists()) {
			try {
				context.startActivity(createViewIntent(context, f, newsBodyType));
			} catch (Exception e) {
				CommonUtils2.logErrorWithCause("Failed to open file '" + f + "'", e);
				// The failure toast shows the MIME type passed in, not the file name.
				Toast.makeText(context, L10N.getString(StringIds.failed_to_open_file, newsBodyType), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, L10N.getString(StringIds.file_not_found, f.toString()), Toast.LENGTH_LONG).show();
		}
	}


	public static Intent createViewIntent(Context context, File f, String newsBodyType) {
		// getUriForFile throws if the file lies outside the paths configured for the
		// "atws.fileprovider" authority, and openFile's catch turns that into the failure toast.
		Uri path = FileProvider.getUriForFile(context, "atws.fileprovider", f);
		Intent n = new Intent(Intent.ACTION_VIEW, path);
		n.setDataAndType(path, newsBodyType);
		// The receiving app needs read permission on the content URI to open the file; setFlags
		// replaces any flags already on the intent.
		n.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return n;
	}
}
