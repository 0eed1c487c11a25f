/*
 * Assigns each member a fixed number in order of first use and keeps lookups both ways: pos2FixMap
 * goes from member position to number, and number2PosMap goes from number to member. The persisted
 * uuidSeq records member UUIDs in assignment order, and the init block replays it, so the arrays
 * are rebuilt from it at construction. Number 0 is always taken by Member.null_ID.
 * getOrCreateFixedNumber issues new numbers, appending the UUID to uuidSeq before recording the
 * member.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.UUID

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

class Position2NumberMap(private val uuidSeq: IMutableList<UUID>, private val members: MemberCollection):
        IMutableFixedNumberMap, IDataContainer {

    private var number2PosMap = arrayOfNulls<Member>(0)
    private var fix2PosMapSize: Int = 0
    /**
     * -1 marks a position with no fixed number yet; the array is sized to the member count, so
     * positions outside that range have no entry.
     */
    private val pos2FixMap = IntArray(members.count).apply { fill(-1) }

    private fun add(memberUUID: UUID) {
        val member = members.tryGet(memberUUID)
        // A UUID not found among the members still takes a number, stored as a null member, so
        // later numbers keep their place and such a number resolves to position -1.
        if (member != null) {
            if (pos2FixMap[member.position] == -1) {
                pos2FixMap[member.position] = fix2PosMapSize
            }
            else {
                // A member that already has a number means its UUID appears twice in the sequence,
                // and this is raised as an error.
                throw Res.getRuntimeException(Res.Position2NumberMapException_1, memberUUID)
            }
        }
        if (fix2PosMapSize >= number2PosMap.size) {
            // Grows in steps of 16 slots, for example from 5 to 21 slots when number 5 is about to
            // be assigned.
            number2PosMap = number2PosMap.copyOf(fix2PosMapSize + 16)
        }
        number2PosMap[fix2PosMapSize++] = member
    }

    private fun getMemberByFixedNumber(fixedNumber: Int): Member? {
        // Numbers outside 0 until the assigned count fail with IllegalArgumentException.
        require(fixedNumber in 0 until fix2PosMapSize) {
            "fixedNumber=${fixedNumber},number2PosMap.size=$fix2PosMapSize"
        }
        return number2PosMap[fixedNumber]
    }

    init {
        // One extra slot holds the null_ID entry that is added first.
        number2PosMap = arrayOfNulls(uuidSeq.count + 1)

        add(Member.null_ID)

        for (i in 0 until uuidSeq.count) {
            val id = uuidSeq[i]
            // null_ID is skipped here because it already holds number 0.
            if (Member.null_ID != id) {
                add(id)
            }
        }
    }

    public override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        return getMemberByFixedNumber(fixedNumber)?.position ?: -1
    }

    public override fun getOrCreateFixedNumber(position: Int): Int {
        // position must lie inside the member range, or the array access throws. For example, with
        // numbers 0 to 2 in use, an unnumbered position 7 gets number 3, and its UUID is appended
        // to uuidSeq.
        var fixedNumber = pos2FixMap[position]
        if (fixedNumber < 0) {
            val m = members[position]
            uuidSeq.add(m.ID)
            add(m.ID)
            fixedNumber = pos2FixMap[position]
        }
        return fixedNumber
    }

    public override fun tryGetFixedNumberByPosition(position: Int): Int {
        // Unlike getOrCreateFixedNumber, returns -1 for out-of-range or unnumbered positions
        // instead of failing or creating a number.
        return if (position < 0 || position >= pos2FixMap.size) {
            -1
        }
        else {
            pos2FixMap[position]
        }
    }

    /**
     * Only uuidSeq is flushed, since the in-memory arrays are rebuilt from it by the init block.
     */
    override fun force() {
        (uuidSeq as? IDataContainer)?.force()
    }

    override fun close() {
        (uuidSeq as? Closeable)?.close()
    }
}
