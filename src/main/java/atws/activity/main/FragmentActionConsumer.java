/*
 * Adapts a fragment action to the raw BiConsumer interface. The activity, transaction, flag,
 * logger and bundle are fixed at construction, and each accept call passes them, together with its
 * fragment and FragActions pair, to RootContainerActivity.applyFragmentAction.
 */
package atws.activity.main;

import app.logging.Logger;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.function.BiConsumer;

public final class FragmentActionConsumer implements BiConsumer {
    public final RootContainerActivity activity;
    public final FragmentTransaction transaction;
    public final boolean flag;
    public final Logger listener;
    public final Bundle arguments;

    public FragmentActionConsumer(
            RootContainerActivity activity,
            FragmentTransaction transaction,
            boolean flag,
            Logger listener,
            Bundle arguments) {
        this.activity = activity;
        this.transaction = transaction;
        this.flag = flag;
        this.listener = listener;
        this.arguments = arguments;
    }

    @Override
    public final void accept(Object object, Object object2) {
        // The raw arguments are cast here, so any pair other than a Fragment and a FragActions
        // fails with a ClassCastException.
        RootContainerActivity.applyFragmentAction(activity, transaction, flag, listener, arguments,
                (Fragment) object, (RootContainerActivity.FragActions) object2);
    }
}
