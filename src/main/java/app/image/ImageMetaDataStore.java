/*
 * Saves and queries image metadata entries through RemoteFileMetaDataDatabaseHelper. Each async
 * method queues its work on one single-thread executor, so database work runs one task at a time
 * in the order submitted. Callbacks run on that worker thread. Saves report back with a null list;
 * queries report back with the rows they found.
 */
package app.image;

import app.thread.DumpableThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ixrivik.DebitCardEntry;
import ixrivik.ListResultCallback;
import ixrivik.RemoteFileMetaDataDatabaseHelper;

/*
    Stores DebitCardEntry each of which represents a single image file
 */
public class ImageMetaDataStore  {

    public final RemoteFileMetaDataDatabaseHelper database = new RemoteFileMetaDataDatabaseHelper();

    public final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> createThread(r)
    );

    public static Thread createThread(Runnable runnable) {
        // The name marks this worker thread in thread dumps.
        return new DumpableThread(runnable, "Image_meta_data_loader_thread");
    }

    public void saveMetaData(DebitCardEntry entry, final ListResultCallback resultCallback) {
        executor.execute(() -> saveMetaDataNow(entry, resultCallback));
    }

    public final void saveMetaDataNow(DebitCardEntry entry, ListResultCallback resultCallback) {
        // Every entry is saved as the ImageFile data type, the same type the queries below read.
        database.saveEntry(entry, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
        if (resultCallback != null) {
            // Only completion is signalled; the list is always null.
            resultCallback.onListReceived(null);
        }
    }

    public final void queryAll(ListResultCallback resultCallback) {
        List<DebitCardEntry> list = database.queryEntries(
                RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS,
                null,
                null
        );
        // No selection or arguments are passed, so no filter is applied.
        resultCallback.onListReceived(list);
    }

    public final void queryExpired(ListResultCallback resultCallback) {
        final Calendar cal = Calendar.getInstance();
        // 720 hours is thirty days. An entry dated exactly thirty days ago matches "date <= ?" and
        // counts as expired.
        cal.add(Calendar.HOUR, -720);
        List<DebitCardEntry> expiredMetaDataArray = database.queryEntries(
                RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile.tableName(),
                RemoteFileMetaDataDatabaseHelper.COLUMNS,
                "date <= ?",
                new String[]{Long.toString(cal.getTimeInMillis())}
        );
        resultCallback.onListReceived(expiredMetaDataArray);
    }

    public final void queryByUrl(String url, ListResultCallback resultCallback) {
        DebitCardEntry entry = database.findEntry(url, RemoteFileMetaDataDatabaseHelper.FileDataType.ImageFile);
        // A missing entry yields an empty list rather than null, which the downloader reads as "no
        // metadata".
        List<DebitCardEntry> list = new ArrayList<>();
        if (entry != null) {
            list.add(entry);
        }
        resultCallback.onListReceived(list);
    }

    /*
        asynchronous versions
     */
    public void queryAllAsync(ListResultCallback resultCallback) {
        executor.execute(() -> queryAll(resultCallback));
    }

    public void queryExpiredAsync(ListResultCallback resultCallback) {
        executor.execute(() -> queryExpired(resultCallback));
    }

    public void queryByUrlAsync(String url, ListResultCallback resultCallback) {
        executor.execute(() -> queryByUrl(url, resultCallback));
    }
}
