/*
 * Holds one fixed-size block of atomically updated slots within a chain of segments linked through
 * prev, sized by SemaphoreSegments.segmentSize(). Cancelling the waiter in a slot overwrites that
 * slot with the shared cancelled marker and only then tells the base class the slot was cleaned.
 */
package app.sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.internal.Segment;
import kotlinx.coroutines.internal.Symbol;

public final class SemaphoreSegment extends Segment {
    public final AtomicReferenceArray slots;

    @Override
    public int getNumberOfSlots() {
        return SemaphoreSegments.segmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        Symbol cancelled = SemaphoreSegments.cancelledMarker();
        this.getSlots().set(index, cancelled);
        this.onSlotCleaned();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // The length must match getNumberOfSlots(), because both read the same size.
        this.slots = new AtomicReferenceArray(SemaphoreSegments.segmentSize());
    }

    @Override
    public String toString() {
        // Identifies the segment by its id and identity hash code, never by slot contents.
        String result = "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
        return result;
    }
}
