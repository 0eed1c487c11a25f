/*
 * Stores a set of members of one member collection as bits in a BitSetEx, where bit i stands for
 * members[i]. Set operations against another instance of this class run as bitwise or, and, andNot
 * and subset checks, while other collections are handled member by member. Once freeze is called,
 * every mutating call fails, and no call here unfreezes. A frozen instance is cloned by returning
 * itself, while cloneWithoutFrozen copies the bits into a new mutable instance. Iteration walks
 * set bits in ascending order and does not support removal.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.collections.BitSetEx
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection

class BitSetFilterMemberCollection private constructor(private val _bitSet: BitSetEx, private val members: MemberCollection, private var _isFrozen: Boolean) : MutableCollection<Member>, ICloneable<BitSetFilterMemberCollection> {

    constructor(members: MemberCollection) : this(BitSetEx(), members, false)


    override val size: Int get() = _bitSet.cardinality

    /**
     * The bit index is the member's position, and both Itr and retainAll map it back through
     * members[i].
     */
    private fun memberToIndex(element: Member) = element.position


    override fun contains(element: Member) = _bitSet.get(memberToIndex(element))


    override fun containsAll(elements: Collection<Member>): Boolean {
        // When both sides are bit sets, the subset test runs on the bits directly.
        if (elements is BitSetFilterMemberCollection)
            return _bitSet.containsAll(elements._bitSet)

        for (other in elements)
            if (!_bitSet.get(memberToIndex(other))) return false
        return true
    }

    override fun isEmpty(): Boolean = _bitSet.isEmpty


    override fun add(element: Member): Boolean {
        checkIsFrozen();
        _bitSet.set(memberToIndex(element));
        return true;
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is BitSetFilterMemberCollection)
            _bitSet.or(elements._bitSet);
        else
            for (other in elements)
                _bitSet.set(memberToIndex(other));

        return true;
    }

    override fun clear() {
        checkIsFrozen();
        _bitSet.clear();
    }

    override fun iterator(): MutableIterator<Member> =Itr(_bitSet, members)


    override fun remove(element: Member): Boolean {
        checkIsFrozen();
        _bitSet.clear(memberToIndex(element));
        return true;
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen();
        if (elements is BitSetFilterMemberCollection)
            _bitSet.andNot(elements._bitSet)
        else
            for (other in elements)
                _bitSet.clear(memberToIndex(other));
        return true;
    }


    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen();
        if (elements is BitSetFilterMemberCollection)
            _bitSet.and(elements._bitSet)
        else {
            // Walks only the set bits; clearing bit i is fine here because the next search starts
            // at i + 1.
            var i=_bitSet.nextSetBit(0)
            while(i>=0){
                if(!elements.contains(members[i]))
                    _bitSet.clear(i)
                i=_bitSet.nextSetBit(++i)
            }
        }
        return true;
    }


    fun freeze() {
        if (!_isFrozen)_isFrozen=true
    }

    fun isFrozen(): Boolean {
        return _isFrozen;
    }

    // A frozen collection may no longer be modified.
    private fun checkIsFrozen() {
        // require throws IllegalArgumentException, so any change to a frozen collection fails with
        // that exception.
        require(!isFrozen()) { "$this is isFrozen." };
    }


    override fun clone(): BitSetFilterMemberCollection {
        return clone(isFrozen());
    }

    fun cloneWithoutFrozen(): BitSetFilterMemberCollection {
        return clone(false);
    }

    private class Itr(private val bitSet: BitSetEx, private val members: MemberCollection) : MutableIterator<Member> {
        /**
         * Holds the index to search from next; hasNext does not move it, and next leaves it just
         * past the returned bit.
         */
        private var i: Int = 0

        override fun hasNext(): Boolean {
            return 0 <= bitSet.nextSetBit(i)
        }

        override fun next(): Member {
            i = bitSet.nextSetBit(i)
            // Past the last set bit, nextSetBit returns -1, so this fails with
            // IllegalArgumentException.
            require(i>=0)
            return members[i++]
        }

        override fun remove() {
            throw NotSupportedException()
        }

    }


    private fun clone(newFilterIsFrozen: Boolean): BitSetFilterMemberCollection {
        return if (newFilterIsFrozen) {
            // Both callers keep this true: clone passes the current frozen flag, and
            // cloneWithoutFrozen takes the other branch.
            require(isFrozen())
            this
        }
        else {
            val newBitSet =_bitSet.clone();
            BitSetFilterMemberCollection(newBitSet, members, false);
        }
    }

    override fun toString(): String {
        val b=StringBuilder(_bitSet.cardinality +2)
        b.append('{');
        for (member in this){
            // A length above 1 means a member follows the brace, so a comma goes before every
            // member except the first.
            if (b.length>1) b.append(",")
            b.append(member.name)
        }
        b.append('}');
        return b.toString()
    }


}
