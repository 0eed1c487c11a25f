/*
 * Selects keys whose member on one dimension lies in a set of members. The set is kept in a
 * bit-set or roaring-bitmap member collection, chosen by dimension size. Freezing the filter also
 * freezes that collection. A frozen clone shares the same collection, while an unfrozen clone gets
 * a copied one.
 */
package kd.bos.olapServer.query.models

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DimensionFilter private constructor(val dimension: Dimension, val members: MutableCollection<Member>, isFrozen: Boolean) : Filter(isFrozen),ICloneable<DimensionFilter> {


    // Smaller dimensions use a bit set, larger ones a roaring bitmap.
    constructor(dimension: Dimension) : this(dimension, if (dimension.members.count < 4096) BitSetFilterMemberCollection(dimension.members) else RoaringBitmapFilterMemberCollection(dimension.members),false)
    /**
     * This constructor marks the filter frozen and uses the passed collection as given.
     */
    constructor(dimension: Dimension,members: MutableCollection<Member>) : this(dimension,members,true)

    override fun freeze() {
        super.freeze()
        // Only the two known collection types can be frozen; any other type throws
        // NotSupportedException.
        if (members is BitSetFilterMemberCollection)
            members.freeze()
        else if (members is RoaringBitmapFilterMemberCollection)
            members.freeze()
        else
            throw NotSupportedException()
    }

    override fun clone(): DimensionFilter {
        return clone(isFrozen)
    }

    fun cloneWithoutFrozen(): DimensionFilter {
        return clone(false);
    }

    private fun clone(newFilterIsFrozen: Boolean): DimensionFilter {
        return if (newFilterIsFrozen) {
            require(isFrozen);
            // It is a new filter object, but it shares the same members collection.
            DimensionFilter(dimension, members, true);
        }
        else {
            val newMembers = if (members is BitSetFilterMemberCollection) members.cloneWithoutFrozen() else if (members is RoaringBitmapFilterMemberCollection) members.cloneWithoutFrozen() else throw NotSupportedException()
            DimensionFilter(dimension, newMembers, false);
        }
    }

    override val hasChildren: Boolean
            get() = false

    override val children: Iterator<Filter>
            get() = throw NotSupportedException()

    override fun toString(): String
    {
        return "${this.dimension.name} in [${this.toTypedArray().joinToString(transform = { it.name })}]"
    }

    fun toTypedArray(): Array<Member> = members.toTypedArray()

    override fun match(key: IDimensionKeys): Boolean {
        // The key holds this dimension's member index at the dimension's position; it is turned
        // back into a Member and then tested for membership.
        val member = dimension.members[key[dimension.position]]
        return members.contains(member)

    }


    /**
     * Returns the member when the set has exactly one; with zero members or two or more, it
     * returns null.
     */
    fun onlyOneMember(): Member?
    {
        val itr = members.iterator()
        if (itr.hasNext())
        {
            val ret = itr.next()
            if (!itr.hasNext()) return ret
        }
        return null
    }
}
