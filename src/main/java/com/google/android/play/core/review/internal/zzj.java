/*
 * Runnable base that runs the subclass's zza and routes any exception it throws into an optional
 * TaskCompletionSource, so a failure turns into a failed Task instead of escaping run. Subclasses
 * reach the same source through zzb, for example to complete it on success.
 */
package com.google.android.play.core.review.internal;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class zzj implements Runnable {
    private final TaskCompletionSource zza;

    public zzj() {
        // With no source, exceptions from zza are caught by run and then dropped.
        this.zza = null;
    }

    public abstract void zza();

    @Override // java.lang.Runnable
    public final void run() {
        try {
            zza();
        } catch (Exception e) {
            zzc(e);
        }
    }

    public final void zzc(Exception exc) {
        TaskCompletionSource taskCompletionSource = this.zza;
        if (taskCompletionSource != null) {
            // trySetException returns false instead of throwing when the task is already complete,
            // so a late failure after success is ignored.
            taskCompletionSource.trySetException(exc);
        }
    }

    public final TaskCompletionSource zzb() {
        return this.zza;
    }

    public zzj(TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }
}
