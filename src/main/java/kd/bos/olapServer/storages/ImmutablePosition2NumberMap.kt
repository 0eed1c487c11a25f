/*
 * Keeps a two-way mapping between fixed numbers and member positions, where a fixed number is the
 * order in which a UUID from the sequence was registered after a leading slot for the null member.
 * The constructor fills both arrays through add, either from scratch or by continuing from arrays
 * taken from an earlier instance. Lookups run in either direction, and clone produces a map for a
 * grown sequence that reuses the registered entries. close passes through to the sequence.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.UUID

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

internal class ImmutablePosition2NumberMap : Closeable, ICloneable<ImmutablePosition2NumberMap>, IImmutableFixedNumberMap
{
    private val uuidSeq: IImmutableList<UUID>
    // Indexed by fixed number and holds a member position, or -1 when the UUID has no member.
    private val number2PosMap: IntArray
    // Indexed by member position and holds a fixed number, or -1 when the position has not been
    // registered.
    private val pos2NumberMap: IntArray
    // The next fixed number to hand out, which is also how many slots of number2PosMap are filled.
    private var fixedNumber: Int
    private val members: MemberCollection

    constructor(
        uuidSeq: IImmutableList<UUID>,
        members: MemberCollection,
        oldNumber2PosMap: IntArray? = null,
        oldPos2NumberMap: IntArray? = null)
    {
        this.uuidSeq = uuidSeq
        this.members = members
        var startIndex = 0
        if (oldNumber2PosMap != null)
        {
            // copyOf pads the new slots with zeros. For example, an old array of size 4 (null slot
            // plus three ids) and a sequence of 5 give size 6, startIndex 3 and fixedNumber 4, so
            // ids 3 and 4 get numbers 4 and 5.
            this.number2PosMap = oldNumber2PosMap.copyOf(uuidSeq.count + 1)
            startIndex = oldNumber2PosMap.size - 1
            this.fixedNumber = oldNumber2PosMap.size
            // The reverse array is shared with the source instance rather than copied, so the adds
            // below also write into the source's array.
            this.pos2NumberMap = oldPos2NumberMap!!
        }
        else
        {
            this.fixedNumber = 0
            this.number2PosMap = IntArray(uuidSeq.count + 1){ -1 }
            this.pos2NumberMap = IntArray(this.members.count){ -1 }
            this.add(Member.`null_ID`) //InvalidKeyFixedNumber(-1)
            startIndex = 0
        }
        for (i in startIndex until uuidSeq.count)
        {
            val id = uuidSeq[i]
            if (Member.`null_ID` != id) //null的不放入字典中
                this.add(id)
        }
    }

    // A UUID with no member still uses up a fixed number that maps to -1. A member registered
    // twice throws, which keeps the reverse array one-to-one.
    private fun add(id: UUID)
    {
        val member = this.members.tryGet(id)
        if (member != null)
        {
            if (this.pos2NumberMap[member.position] != -1)
            {
                throw Res.getRuntimeException(Res.Position2NumberMapException_1, id)
            }
            this.pos2NumberMap[member.position] = this.fixedNumber
        }
        this.number2PosMap[this.fixedNumber++] = member?.position ?: -1
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int
    {
        try
        {
            return this.number2PosMap[fixedNumber]
        }
        catch (e: IndexOutOfBoundsException)
        {
            throw IndexOutOfBoundsException("fixedNumber=$fixedNumber,number2PosMap.size=${this.number2PosMap.size}")
        }
    }

    override fun tryGetFixedNumberByPosition(position: Int): Int
    {
        // Positions outside the array, such as members added after it was sized, report -1 instead
        // of throwing.
        return if (0<=position && position< this.pos2NumberMap.size)
            this.pos2NumberMap[position]
        else
            -1
    }

    override fun close()
    {
        (this.uuidSeq as? Closeable)?.close()
    }

    override fun clone(): ImmutablePosition2NumberMap
    {
        val oldCount = this.uuidSeq.count
        val cloneable = this.uuidSeq as? ICloneable<*>
            ?: throw NotSupportedException("${this.uuidSeq} not support ICloneable.")
        val newUUIDSeq = cloneable.clone() as? IImmutableList<UUID>
            ?: throw NotSupportedException("${this.uuidSeq} clone() not override.")
        // If the sequence clones to itself, it must not have grown, so this map stays valid and is
        // returned as is.
        return if(newUUIDSeq===this.uuidSeq)
        {
            require(newUUIDSeq.count==oldCount)
            this
        }
        else
            ImmutablePosition2NumberMap(newUUIDSeq, this.members, this.number2PosMap, this.pos2NumberMap)
    }
}
