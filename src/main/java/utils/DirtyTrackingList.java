/*
 * A copy-on-write list that records whether it has changed since the flag was last cleared. Each
 * mutating override calls super first and then markDirty, which sets the atomic flag and calls the
 * one registered ChangeListener on the mutating thread. Several overrides mark dirty only when the
 * list really changed, judged by the boolean result or, for clear, by whether emptiness flipped.
 * setDirty and clearDirty only change the flag and never notify the listener.
 */
package utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DirtyTrackingList<E> extends CopyOnWriteArrayList<E> {
    /**
     * Null means no notification; markDirty reads it once per call.
     */
    public ChangeListener changeListener;
    /**
     * Final and atomic, so the flag can be read and set from any thread without locking; the
     * constructors differ only in its starting value.
     */
    public final AtomicBoolean dirty;

    public interface ChangeListener {
        void onChanged();
    }

    @Override
    public boolean add(E element) {
        // CopyOnWriteArrayList.add always returns true, so marking dirty every time matches a real
        // change.
        boolean add = super.add(element);
        markDirty();
        return add;
    }

    @Override
    public int addAllAbsent(Collection<? extends E> collection) {
        int addAllAbsent = super.addAllAbsent(collection);
        markDirty();
        return addAllAbsent;
    }

    @Override
    public boolean addIfAbsent(E element) {
        boolean addIfAbsent = super.addIfAbsent(element);
        // Only a real insertion marks dirty; a duplicate leaves both the flag and the listener
        // untouched.
        if (addIfAbsent) {
            markDirty();
        }
        return addIfAbsent;
    }

    @Override
    public void clear() {
        // Comparing emptiness before and after means clearing an already empty list neither sets
        // the flag nor calls the listener, while clearing [a, b] does both.
        boolean isEmpty = isEmpty();
        super.clear();
        if (isEmpty != isEmpty()) {
            markDirty();
        }
    }

    /**
     * Linear scan that passes each element as the comparator's first argument and the probe as its
     * second. It returns the first index that compares as 0, or -1 when nothing matches or the
     * list is empty. Equality here is whatever the comparator treats as 0, not equals.
     */
    public int indexOf(Object element, Comparator comparator) {
        for (int i = 0; i < size(); i++) {
            if (comparator.compare(get(i), element) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean remove(Object obj) {
        boolean remove = super.remove(obj);
        if (remove) {
            markDirty();
        }
        return remove;
    }

    /**
     * Copies both the elements and the source's dirty state, so a copy of a changed list also
     * counts as changed.
     */
    public DirtyTrackingList(DirtyTrackingList dirtyTrackingList) {
        super(dirtyTrackingList);
        this.dirty = new AtomicBoolean();
        this.dirty.set(dirtyTrackingList.dirty.get());
    }

    @Override
    public E remove(int index) {
        // super.remove throws for a bad index before markDirty is reached, so the flag is set only
        // after a real removal.
        E remove = super.remove(index);
        markDirty();
        return remove;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        markDirty();
    }

    public DirtyTrackingList() {
        this.dirty = new AtomicBoolean();
    }

    @Override
    public boolean removeAll(Collection collection) {
        boolean removeAll = super.removeAll(collection);
        if (removeAll) {
            markDirty();
        }
        return removeAll;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean addAll = super.addAll(index, collection);
        if (addAll) {
            markDirty();
        }
        return addAll;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean addAll = super.addAll(collection);
        if (addAll) {
            markDirty();
        }
        return addAll;
    }

    /**
     * Starts clean even though it already holds the given elements.
     */
    public DirtyTrackingList(Collection collection) {
        super(collection);
        this.dirty = new AtomicBoolean();
    }

    /**
     * Creates an empty list whose flag starts at the given value.
     */
    public DirtyTrackingList(boolean dirty) {
        this.dirty = new AtomicBoolean();
        this.dirty.set(dirty);
    }

    public void clearDirty() {
        this.dirty.set(false);
    }

    public boolean isDirty() {
        return this.dirty.get();
    }

    /** The listener told of every change from now on (it takes the place of the previous one). */
    public void addChangeListener(ChangeListener listener) {
        setChangeListener(listener);
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    /** The list is marked as changed (to be stored), or as stored. */
    public void setChanged(boolean changed) {
        setDirty(changed);
    }

    public void setDirty(boolean dirty) {
        this.dirty.set(dirty);
    }

    /**
     * Reading the listener into a local once keeps a concurrent setChangeListener(null) from
     * causing a null call between the check and onChanged. The flag is set before the listener
     * runs, so isDirty already returns true inside onChanged.
     */
    public final void markDirty() {
        this.dirty.set(true);
        ChangeListener listener = this.changeListener;
        if (listener != null) {
            listener.onChanged();
        }
    }
}
