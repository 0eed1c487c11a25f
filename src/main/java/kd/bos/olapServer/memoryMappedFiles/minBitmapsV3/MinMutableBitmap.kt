/*
 * Writes a member's bitmap one segment of 256 slots at a time, keeping the segment in progress in
 * one of two working slots at byte offsets 0 and 2048 of a buffer. When an update moves to a
 * higher segment, the current segment may be converted to another form, its bytes are copied into
 * member data, and the new segment starts in the other slot, so writing one segment and copying
 * the previous one alternate between the slots. Index entries are written at each switch: a marker
 * position while a segment sits in a working slot, then the copy destination once waitCopySegment
 * completes the copy. Reads of the segment in progress come from memory, and force flushes the
 * segment, copy, data and index in that order.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinInvArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.RoaringArraySegment

class MinMutableBitmap(
    memberId: Int,
    data: MinBitmapData,
    indexes: MinMutableListSegmentFacade
) : AbstractMinImmutableBitmap<MinMutableListSegmentFacade>(memberId, data, indexes),
    IMinMutableBitmap, IDataContainer {

    private var _dirty: Boolean = false
    private val _tempSegmentEntry: MinBitmapSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    /**
     * Reads of the segment under update go to the in-memory object, because its index entry may
     * still be stale. In that case the returned entry is a reused temp object.
     */
    protected override fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        return _updatingSegment.let {
            if (segmentIndex == _updatingSegmentIndex && it != null) {
                it.fillSegmentEntry(_tempSegmentEntry)
                _tempSegmentEntry
            } else {
                super.getSegmentEntry(segmentIndex)
            }
        }
    }

    protected override fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        return _updatingSegment.let {
            if (segmentIndex == _updatingSegmentIndex && it != null) {
                it
            } else {
                super.getSegment(segmentIndex)
            }
        }
    }

    init {

        require(memberId >= 0)
    }

    /**
     * A value of 0 is rejected. An update may stay in the current segment or move above it;
     * getOrCreateSegment throws for a lower one. The segment's update may return a different
     * object, which then replaces the field.
     */
    override fun update(index: Int, value: Long) {

        require(value != 0.toLong())

        val segmentIndex = index / 256

        var updatingSegment = _updatingSegment
        if (
            segmentIndex != _updatingSegmentIndex
            || updatingSegment == null
        ) {
            // Persists the outgoing segment's entry first, or loads the last stored segment when
            // nothing is in memory, so getOrCreateSegment compares against the real current
            // segment.
            forceCurrentSegment()
            updatingSegment = getOrCreateSegment(segmentIndex)
            _updatingSegment = updatingSegment
            _updatingSegmentIndex = segmentIndex
        }

        _updatingSegment = updatingSegment.update(index % 256, value)

        _dirty = true
    }

    /**
     * Writes the entry of the segment in progress into the index, with its slot replaced by a
     * marker, and forces the segment. With no segment in memory it reloads the last one instead.
     */
    private fun forceCurrentSegment() {

        _updatingSegment?.let {
            it.fillSegmentEntry(_updatingSegmentEntry)

            // The working slot (0 or 2048) is stored in the index as a marker position
            val position = when (_updatingSegmentEntry.position) {
                0L -> 2147483646L
                2048L -> 2147483647L
                else -> {

                    throw RuntimeException("error position(${_updatingSegmentEntry.position})")
                }
            }

            // The entry is cloned so the live entry keeps its slot offset, which
            // getOrCreateSegment uses to choose the next slot.
            _updatingSegmentEntry
                .clone_2().apply { this.position = position }
                .let { p -> indexes.update(_updatingSegmentIndex, p) }
            it.force()
        } ?: reloadUpdatingSegment()

    }

    /**
     * Returns the current segment for the same index. For a higher index it first tries converting
     * the current segment, hands it to the copier, and opens an empty array segment in the other
     * working slot.
     */
    private fun getOrCreateSegment(segmentIndex: Int): IMinBitmapSegment {
        return if (segmentIndex == _updatingSegmentIndex) {
            _updatingSegment!!
        } else if (segmentIndex > _updatingSegmentIndex) {

            val updatingSegment = _updatingSegment
            if (updatingSegment is MinBitmapSegment) {
                var minInvArraySegments = MinInvArraySegment.trySwitchInvArraySegment(
                    _lastDataBuffer,
                    _updatingSegmentEntry
                )

                if (minInvArraySegments != null) {
                    _updatingSegment = minInvArraySegments
                    indexes.update(_updatingSegmentIndex, _updatingSegmentEntry)
                } else {
                    var roaringArraySegment = RoaringArraySegment.trySwitchRoaringArrayFromMinBitmap(
                        _lastDataBuffer,
                        _updatingSegmentEntry)
                    if (roaringArraySegment != null) {
                        _updatingSegment = roaringArraySegment
                        indexes.update(_updatingSegmentIndex, _updatingSegmentEntry)
                    }
                }
            } else if (updatingSegment is MinArraySegment) {//升级成为RoaringArraySegment
                val roaringArraySegments = RoaringArraySegment.trySwitchRoaringArrayFromMinArray(
                    _lastDataBuffer,
                    _updatingSegmentEntry
                )
                if (roaringArraySegments != null) {
                    _updatingSegment = roaringArraySegments
                }
            }

            // Finishes the previous copy and clears its slot before starting to copy the current
            // segment, so at most one copy is pending.
            waitCopySegment()
            startCopySegment()

            val secondSegmentPositionAtLastData = 2048L
            // Slots alternate: a current segment at 0 gives 2048, one at 2048 gives 0, and no
            // segment gives 0; any other position is unsupported. The chosen slot is the one the
            // previous copy came from.
            val nextSegmentOffset: Long =
                if (_updatingSegment == null) {
                    0
                } else {
                    if (_updatingSegmentEntry.position == 0L) {
                        secondSegmentPositionAtLastData
                    } else {

                        if (_updatingSegmentEntry.position != secondSegmentPositionAtLastData) {
                            throw NotSupportedException()
                        }
                        0
                    }
                }

            MinArraySegment(_lastDataBuffer, nextSegmentOffset, 0)
        } else {
            throw NotSupportedException()
        }
    }

    /**
     * Publishes the finished copy's entry, which points at its destination in data, then clears
     * the working slot it came from, identified by whether that slot was at offset 0.
     */
    private fun waitCopySegment() {
        val copyingSegmentEntry = _copyingSegmentEntry
        if (_copyingSegmentIndex >= 0 && copyingSegmentEntry != null) {
            indexes.update(_copyingSegmentIndex, copyingSegmentEntry)
            data.clearSegment(memberId, _copyingIsFirstSegment)
            _copyingSegmentIndex = -1
        }
    }

    /**
     * The byte count is the segment's end offset minus its slot start; for example, slot 2048
     * ending at 2300 copies 252 bytes. The copy's entry gets the destination position returned by
     * data, while the live entry keeps the slot.
     */
    private fun startCopySegment() {
        val startCopySegment = _updatingSegment ?: return
        val copyingSegmentEntry = _updatingSegmentEntry.clone_2()
        _copyingSegmentIndex = _updatingSegmentIndex
        _copyingSegmentEntry = copyingSegmentEntry
        val byteCount = startCopySegment.nextSegmentOffset - copyingSegmentEntry.position
        val isFirstSegment = copyingSegmentEntry.position == 0L
        _copyingIsFirstSegment = isFirstSegment
        copyingSegmentEntry.position =
            data.startCopySegment(memberId, isFirstSegment, byteCount)
        clearCache()
    }

    /**
     * Restores the last indexed segment as the updating one, so a fresh instance continues that
     * segment. Does nothing when the index is empty.
     */
    private fun reloadUpdatingSegment() {

        val updatingSegment = _updatingSegment
        if (updatingSegment == null) {
            val (_segmentIndex, _segmentEntry) = indexes.getLastSegmentEntry()
            if (_segmentIndex >= 0) {
                _updatingSegmentIndex = _segmentIndex
                _updatingSegmentEntry = _segmentEntry
                _updatingSegment = buildSegment(_segmentEntry)
            }
        }

    }

    /**
     * An index of -1 with a null segment means nothing is being written yet.
     */
    private var _updatingSegmentIndex: Int = -1
    private var _updatingSegment: IMinBitmapSegment? = null

    private var _updatingSegmentEntry: MinBitmapSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    /**
     * Pending copy state; a _copyingSegmentIndex of -1 means no copy is pending.
     */
    private var _copyingSegmentEntry: MinBitmapSegmentEntry? = null
    private var _copyingIsFirstSegment: Boolean = false
    private var _copyingSegmentIndex: Int = -1

    /**
     * No-op when nothing has been updated since the last force.
     */
    override fun force() {
        if (_dirty) {
            forceCurrentSegment()
            waitCopySegment()
            data.force()
            indexes.force()
            _dirty = false
        }
    }


}
