/*
 * Coordinates downloads of remote files keyed by URL, dropping duplicate requests and notifying
 * weakly held listeners. startDownload claims a URL in queryStatuses, then either fetches at once
 * or asks the subclass for the local entry list through requestRemoteList, whose callback leads to
 * downloadFile. downloadFile chooses between a full fetch, an etag check on the executor, or an
 * immediate up-to-date notice. The DownloadAgent performs the network calls, and FileLoadCallback
 * or onEtagChecked finish the query. Each finished path removes the URL from queryStatuses, except
 * a 404, which stays recorded.
 */
package ixrivik;

import app.callback.CallbackHolder;

import app.logging.StringUtils;

import app.nav.AppFacade;

import app.thread.DumpableThread;

import android.content.Context;

import atws.shared.app.BaseTwsPlatform;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import utils.CommonUtils2;

public abstract class BaseRemoteFileDownloader {
    /**
     * Holds WeakReference entries, so a registered listener must be kept alive elsewhere;
     * copy-on-write lets the notify loops iterate while listeners are added or removed.
     */
    public final List listeners = new CopyOnWriteArrayList();
    /**
     * Maps URL to RunningQueryStatus; an entry means a query for that URL is running or last ended
     * in a 404.
     */
    public final ConcurrentHashMap queryStatuses = new ConcurrentHashMap();
    public final Context context;
    public final ExecutorService executor;
    public final DownloadAgent agent;

    /**
     * Builds a fixed pool of executorNumThreads worker threads, each a DumpableThread named
     * threadName, used for etag checks and fetches; the context is the application context, so
     * holding it does not pin an activity.
     */
    public BaseRemoteFileDownloader(String threadName, int executorNumThreads, DownloadAgent agent) {
        this.context = AppFacade.getInstance().getContext().getApplicationContext();
        /* Create a custom ThreadFactory to create named threads.        */
        ExecutorService executor = Executors.newFixedThreadPool(executorNumThreads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new DumpableThread(r, threadName);
            }
        });

        this.executor = executor;
        this.agent = agent;
    }

    /**
     * Hook called from downloadFile with the tag when no matching local entry exists; does nothing
     * by default.
     */
    public void onMissingLocal(String url) {
    }

    public Context getContext() {
        return context;
    }

    public DownloadAgent getAgent() {
        return agent;
    }

    /**
     * As called from FileLoadCallback, dest receives the query URL and url receives the tag;
     * runOnErrorOnUI posts notifyFailed to the UI thread.
     */
    public abstract void storeFile(String dest, String url, String etag, byte[] fileBuffer, Runnable runOnErrorOnUI);

    public void download(String url, String etag) {
        startDownload(url, etag, false);
    }

    public void startDownload(String url, String etag, boolean overwrite) {
        // putIfAbsent makes the claim atomic: null means this call owns the URL, while a non-null
        // result means another query exists, so an IN_PROGRESS duplicate is simply dropped.
        RunningQueryStatus status = (RunningQueryStatus) queryStatuses.putIfAbsent(url, RunningQueryStatus.IN_PROGRESS);
        if (status == null) {
            // overwrite skips the local lookup; downloadFile with a null local goes straight to a
            // fetch.
            if (overwrite) {
                downloadFile(null, url, etag);
            } else {
                requestRemoteList(url, etag, new ListResultCallback() {
                    @Override
                    public void onListReceived(List data) {
                        onRemoteList(url, etag, data);
                    }
                });
            }
        } else if (RunningQueryStatus.ERROR_404 == status) {
            // A URL that last got a 404 is not fetched again; listeners are just told it loaded,
            // on the UI thread, and the ERROR_404 entry stays until removeQuery or clearQueries.
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    retryDownload(url, etag);
                }
            });
        }
    }

    public final void onRemoteList(String url, String etag, List data) {
        // Only the first entry of the list is used; a null or empty list behaves as no local copy.
        downloadFile(CommonUtils2.isCollectionEmpty(data) ? null : (DebitCardEntry) data.get(0), url, etag);
    }

    public final void retryDownload(String url, String etag) {
        // Passes the URL as dest and the etag as url to the listeners.
        notifyLoaded(url, etag);
    }

    public abstract void requestRemoteList(String url, String etag, ListResultCallback listCallback);

    /**
     * A local entry recorded for a different URL is dropped with a warning and counts as missing.
     * Without an etag the file is fetched; with one, a usable entry gets an etag check, and an
     * unusable one is reported up to date at once and its query released.
     */
    public final void downloadFile(DebitCardEntry local, String url, String tag) {
        String originalUrl = null;
        if (local != null) {
            originalUrl = local.getUrl();
            if (!StringUtils.isEqual(originalUrl, url)) {
                CommonUtils2.logWarning(String.format("IxriVik.downloadFile: local %s refers to another URL=%s", local, url));
                local = null;
            }
        }

        if (local == null) {
            onMissingLocal(tag);
        }

        String etag = local != null ? local.getEtag() : null;

        if (etag == null) {
            fetchRemote(url, tag);
        } else {
            if (isLocalUsable(local)) {
                submitCheck(local);
            } else {
                notifyUpToDate(url, tag);
                removeQuery(url);
            }
        }
    }

    public abstract boolean isLocalUsable(DebitCardEntry local);

    /**
     * Copies the entry into a final local for the runnable and runs the check on the executor, off
     * the calling thread.
     */
    public void submitCheck(DebitCardEntry local) {
        final DebitCardEntry curLocal = local;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runEtagCheck(curLocal);
            }
        });
    }

    /**
     * Queues loadFile on the executor; the query stays claimed until FileLoadCallback removes it.
     */
    public void fetchRemote(final String url, final String tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadFile(tag, url);
            }
        });
    }

    public final void loadFile(String tag, String url) {
        CommonUtils2.logWithFlag("Loading file " + tag, true);
        // FileLoadCallback receives the URL as the query key and the tag as its path.
        agent.downloadImage(url, new FileLoadCallback(this, url, tag));
    }

    public final void runEtagCheck(final DebitCardEntry local) {
        // onPreCheck runs on the executor thread before the request is sent.
        onPreCheck(local);
        agent.sendEtagRequest2(local.getUrl(), local.getEtag(),
                (data, type, newEtag) -> onEtagChecked(local, data, type, newEtag));
    }

    public abstract void onPreCheck(DebitCardEntry local);

    /**
     * Reached from the agent's etag reply. Any difference, including a null newEtag, triggers a
     * full fetch that keeps the query claimed; a match reports up to date and releases the query.
     * On the path from downloadFile the local etag is non-null, so equals cannot throw there.
     */
    public final void onEtagChecked(final DebitCardEntry local, byte[] data, String type, final String newEtag) {
        CommonUtils2.logWithFlag(String.format("IxriVik.checkEtag: %s(%s) local etag=%s remote etag=%s", local.getName(), local.getUrl(), local.getEtag(), newEtag), true);
        if (!local.getEtag().equals(newEtag)) {
            fetchRemote(local.getUrl(), local.getName());
        } else {
            notifyUpToDate(local.getUrl(), local.getName());
            removeQuery(local.getUrl());
        }
    }

    /**
     * Registration is by identity, so a listener already present is not added twice. Each call
     * also prunes references whose listener has been collected, walking from the end so index
     * removals do not skip entries.
     */
    public void addListener(DownloadListener2 listener) {
        boolean found = false;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            if (listener == ((WeakReference) iterator.next()).get()) {
                found = true;
                break;
            }
        }

        if (!found) {
            listeners.add(new WeakReference(listener));
        }

        // remove dead references
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference weakRef = (WeakReference) listeners.get(i);
            if (weakRef.get() == null) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Removes the first weak reference whose referent is this listener; objWRef is reset each
     * pass, so it is non-null after the loop only on a match.
     */
    public void removeListener(DownloadListener2 listener) {
        WeakReference objWRef = null;

        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
            objWRef = (WeakReference) iterator.next();
            if (listener == objWRef.get()) {
                break;
            }
            objWRef = null;
        }

        if (objWRef != null) {
            listeners.remove(objWRef);
        }
    }

    /**
     * Releasing a URL lets the next startDownload for it claim a fresh query.
     */
    public void removeQuery(String url) {
        queryStatuses.remove(url);
    }

    public void putQueryStatus(String url, RunningQueryStatus status) {
        queryStatuses.put(url, status);
    }

    /**
     * Also clears ERROR_404 marks, so files that were missing are fetched again on the next
     * request.
     */
    public void clearQueries() {
        queryStatuses.clear();
    }

    /**
     * Skips references whose listener has been collected; runs on the caller's thread, which from
     * FileLoadCallback and startDownload is the UI thread.
     */
    public final void notifyLoaded(String dest, String url) {
        for (WeakReference curWRef : (List<WeakReference>) getListeners()) {
            DownloadListener2 curListener = (DownloadListener2) curWRef.get();
            if (curListener != null)
                curListener.onFileLoaded(dest, url);
        }
    }

    public final void notifyFailed(String dest, String url) {
        for (WeakReference curWRef : (List<WeakReference>) getListeners()) {
            DownloadListener2 curListener = (DownloadListener2) curWRef.get();
            if (curListener != null)
                curListener.onFileFailed(dest, url);
        }
    }

    /**
     * Called from downloadFile on the caller's thread or from onEtagChecked on the reply thread;
     * nothing here posts it to the UI thread.
     */
    public final void notifyUpToDate(String dest, String url) {
        for (WeakReference curWRef : (List<WeakReference>) getListeners()) {
            DownloadListener2 curListener = (DownloadListener2) curWRef.get();
            if (curListener != null)
                curListener.onFileUpToDate(dest, url);
        }
    }

    public final List getListeners() {
        return listeners;
    }

    /**
     * Network side of the downloader; downloadImage reports through a callback such as
     * FileLoadCallback, and the etag reply is routed to onEtagChecked.
     */
    public interface DownloadAgent {
        boolean isEtagSupported();

        void sendEtagRequest2(String url, String etag, CallbackHolder.Callback callback);

        void downloadImage(String url, CallbackHolder.Callback callback);
    }

    /**
     * IN_PROGRESS marks a running query; ERROR_404 persists after a 404 reply so later requests
     * skip the fetch.
     */
    public enum RunningQueryStatus {
        IN_PROGRESS, ERROR_404;
    }

    /**
     * Only onFileFailed must be implemented; the loaded and up-to-date events default to no-ops.
     */
    public interface DownloadListener2 {
        void onFileFailed(String dest, String url);

        default void onFileLoaded(String dest, String url) {
        }

        default void onFileUpToDate(String dest, String url) {
        }
    }
}
