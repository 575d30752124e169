package p7;

import kotlinx.coroutines.internal.Segment;

/**
 * A segment of the coroutine library's concurrent linked list of slot blocks (its Segment, which
 * does the linking, pointer counting and removal); subclasses give the slot count as slotCount.
 */
public abstract class SegmentBase<S extends SegmentBase<S>> extends Segment<S> {

    public SegmentBase(long id, S prev, int pointers) {
        super(id, prev, pointers);
    }

    public abstract int slotCount();

    @Override
    public int getNumberOfSlots() {
        return slotCount();
    }
}
