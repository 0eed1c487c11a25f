/*
 * Models the set of cell positions that a filter matches. A set is either a BitSet of chosen
 * positions or one of the singleton empty and full sets. and/or combine two sets and return a
 * result object without changing either operand. The singletons act as shortcuts: EmptyBitmap is
 * the identity for or and absorbs and, and FullBitmap does the reverse, so combining with them
 * never copies a BitSet. Callers walk a result with nextSetBit, which follows BitSet's convention
 * of -1 when no further bit exists, or test single positions with isMark.
 */
package kd.bos.olapServer.query.match

import java.util.BitSet

import kd.bos.olapServer.common.NotSupportedException

internal abstract class AbstractMatchBitmap {

    abstract fun and(other: AbstractMatchBitmap): AbstractMatchBitmap

    abstract fun or(other: AbstractMatchBitmap): AbstractMatchBitmap

    abstract fun nextSetBit(fromIndex: Int): Int

    abstract fun isMark(index: Int): Boolean

    class MatchBitmap(private val bitMap: BitSet) : AbstractMatchBitmap() {

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap -> EmptyBitmap
                // Both full variants leave the intersection unchanged, so the same instance is
                // returned without copying.
                FullBitmap, StoredFullBitmap -> this
                is MatchBitmap -> {
                    // The receiver's BitSet is cloned before the in-place BitSet.and, so neither
                    // operand changes. An empty intersection comes back as EmptyBitmap, so later
                    // combining can take the shortcut branches.
                    val result = bitMap.clone() as BitSet
                    result.and(other.bitMap)
                    if (result.isEmpty) EmptyBitmap else MatchBitmap(result)
                }
                else -> throw NotSupportedException()
            }
        }

        /**
         * Unlike and, the union is not checked for emptiness, and a union with StoredFullBitmap
         * raises NotSupportedException.
         */
        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap -> this
                FullBitmap -> FullBitmap
                is MatchBitmap -> {
                    val result = bitMap.clone() as BitSet
                    result.or(other.bitMap)
                    MatchBitmap(result)
                }
                StoredFullBitmap -> throw NotSupportedException()
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return bitMap.nextSetBit(fromIndex)
        }

        override fun isMark(index: Int): Boolean {
            return bitMap[index]
        }

    }

    class StoredFullUnionMatchBitmap(private val bitMap: BitSet) : AbstractMatchBitmap() {

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            TODO("Not yet implemented")
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            TODO("Not yet implemented")
        }

        override fun nextSetBit(fromIndex: Int): Int {
            TODO("Not yet implemented")
        }

        override fun isMark(index: Int): Boolean {
            TODO("Not yet implemented")
        }

    }

    /**
     * Answers and, nextSetBit and isMark like a full set. However, and with FullBitmap keeps this
     * object, and or accepts only the singleton kinds, returning this even when given FullBitmap.
     */
    object StoredFullBitmap : AbstractMatchBitmap() {

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                EmptyBitmap -> EmptyBitmap
                FullBitmap, StoredFullBitmap -> this
                is MatchBitmap -> other
                else -> throw NotSupportedException()
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                is MatchBitmap -> throw NotSupportedException()
                EmptyBitmap, FullBitmap, StoredFullBitmap -> this
                else -> throw NotSupportedException()
            }
        }

        override fun nextSetBit(fromIndex: Int): Int {
            // Every index is marked, so the next set bit from any start is the start itself.
            return fromIndex
        }

        override fun isMark(index: Int): Boolean {
            return true
        }

    }

    object FullBitmap : AbstractMatchBitmap() {

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return other
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return this
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return fromIndex
        }

        override fun isMark(index: Int): Boolean {
            return true
        }

    }

    object EmptyBitmap : AbstractMatchBitmap() {

        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return this
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return other
        }

        override fun nextSetBit(fromIndex: Int): Int {
            // -1 follows BitSet's convention that no set bit remains.
            return -1
        }

        override fun isMark(index: Int): Boolean {
            return false
        }

    }

    companion object {

        /**
         * 创建MatchBitmap
         */
        fun create(bitMap: BitSet): AbstractMatchBitmap {
            return MatchBitmap(bitMap)
        }

    }

}
