/*
 * Holds a mutable set of Member values as a RoaringBitmap of member positions, and turns positions
 * back into members through the given MemberCollection when iterated. Every mutator checks the
 * frozen flag first. Once freeze has been called, they throw, and clone returns the same instance.
 * cloneWithoutFrozen copies the bitmap into a new unfrozen collection. When the argument is also
 * this type, bulk operations combine bitmaps directly; otherwise they visit elements one at a
 * time.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import org.roaringbitmap.PeekableIntIterator
import org.roaringbitmap.RoaringBitmap

class RoaringBitmapFilterMemberCollection private constructor(
        private val _bitSet: RoaringBitmap,
        private val members: MemberCollection,
        isFrozen: Boolean,
) : MutableCollection<Member>, ICloneable<RoaringBitmapFilterMemberCollection> {

    /**
     * Starts empty and unfrozen; members must be able to resolve every position stored here,
     * because iteration looks members up by position.
     */
    constructor(members: MemberCollection) : this(RoaringBitmap(), members, false) {
    }

    override val size: Int
        get() = _bitSet.cardinality

    /**
     * The position is the bit index, so two members with equal positions count as the same
     * element.
     */
    private fun memberToIndex(element: Member): Int {
        return element.position
    }

    override fun contains(element: Member): Boolean {
        return _bitSet.contains(memberToIndex(element))
    }

    override fun containsAll(elements: Collection<Member>): Boolean {
        if (elements is RoaringBitmapFilterMemberCollection) {
            // Bitmap containment is true when every bit set in the argument is also set here.
            return _bitSet.contains(elements._bitSet)
        } else {
            for (e in elements) {
                if (!_bitSet.contains(memberToIndex(e))) {
                    return false
                }
            }
            return true
        }
    }

    override fun isEmpty(): Boolean {
        return _bitSet.isEmpty
    }

    override fun add(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.add(memberToIndex(element))
        // Returns true even if the bit was already set.
        return true
    }

    override fun addAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            _bitSet.or(elements._bitSet)
        } else {
            for (e in elements) {
                _bitSet.add(memberToIndex(e))
            }
        }
        return true
    }

    override fun clear() {
        checkIsFrozen()
        _bitSet.clear()
    }

    public fun freeze() {
        // No method clears the flag, so freezing is permanent for this instance.
        if (!_isFrozen) {
            _isFrozen = true
        }
    }

    fun isFrozen(): Boolean {
        return _isFrozen
    }

    private var _isFrozen = isFrozen

    private fun checkIsFrozen() {
        // require throws IllegalArgumentException, and its message includes toString, which lists
        // member names.
        require(!(isFrozen())) { "$this is isFrozen." }
    }

    override fun clone(): RoaringBitmapFilterMemberCollection {
        return clone(isFrozen());
    }

    fun cloneWithoutFrozen(): RoaringBitmapFilterMemberCollection {
        return clone(false)
    }

    private fun clone(newFilterIsFrozen: Boolean): RoaringBitmapFilterMemberCollection {
        if (newFilterIsFrozen) {
            require(isFrozen())
            // A frozen instance cannot change, so sharing it is equivalent to a copy.
            return this
        }
        // clone bitset
        return RoaringBitmapFilterMemberCollection(_bitSet.clone(), members, false)
    }

    override fun iterator(): MutableIterator<Member> {
        return Itr(_bitSet, members)
    }

    private class Itr(bitSet: RoaringBitmap, members: MemberCollection) : MutableIterator<Member> {

        /**
         * Yields positions in ascending order, so members come out sorted by position.
         */
        private val proxy: PeekableIntIterator = bitSet.intIterator
        private val members = members

        override fun hasNext(): Boolean {
            return proxy.hasNext()
        }

        override fun next(): Member {
            val position = proxy.next()
            val m = members.get(position)
            return m
        }

        override fun remove() {
            throw NotSupportedException()
        }
    }

    override fun remove(element: Member): Boolean {
        checkIsFrozen()
        _bitSet.remove(memberToIndex(element))
        return true
    }

    override fun removeAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            // andNot clears every bit that is set in the argument.
            _bitSet.andNot(elements._bitSet)
        } else {
            for (e in elements) {
                _bitSet.remove(memberToIndex(e))
            }
        }
        return true
    }

    override fun retainAll(elements: Collection<Member>): Boolean {
        checkIsFrozen()
        if (elements is RoaringBitmapFilterMemberCollection) {
            _bitSet.and(elements._bitSet)
        } else {
            // Builds a bitmap of the argument's positions so that one intersection suffices, for
            // example {1,3,5} retained against positions {3,4} leaves {3}.
            val other = RoaringBitmap()
            for (e in elements) {
                other.add(memberToIndex(e))
            }
            _bitSet.and(other)
        }
        return true
    }

    override fun toString(): String {
        val b = StringBuilder(_bitSet.cardinality + 2)
        b.append('{')
        val iter = iterator()
        while (iter.hasNext()) {
            val m = iter.next()
            // Once anything follows the opening brace, a comma precedes the next name, giving
            // output such as {a,b}.
            if (b.length > 1) b.append(",")
            b.append(m.name)
        }
        b.append('}')
        return b.toString()
    }
}
