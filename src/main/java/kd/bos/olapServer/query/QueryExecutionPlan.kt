/*
 * Turns an optional filter tree into an iterator of row indexes over rowCount rows. Each OR, AND
 * or dimension filter maps to a task node. Every node builds an index scanner, which limits the
 * word range walked, and a bitmap, which decides each row. If the resource container reports
 * invalid data rows, a valid-row bitmap is ANDed into the result. build makes a new node tree on
 * each call, while buildForParallel shares one lazily created spliterator and root node.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.NumberSetFilter
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.bitCountToLongCount
import kd.bos.olapServer.query.models.AndFilter
import kd.bos.olapServer.query.models.DimensionFilter
import kd.bos.olapServer.query.models.Filter
import kd.bos.olapServer.query.models.OrFilter
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer
import kd.bos.olapServer.storages.selectors.InvalidDataIndexSelector

class QueryExecutionPlan(private val rowCount: Int, private val filter: Filter?) {
    companion object {
        /**
         * Below this member count, a dimension's bitmap is an OR of per-member bitmaps; at or
         * above it, a position matcher over the dimension list is used.
         */
        private const val minMembersCount = 7
        /**
         * At or above this member count, the dimension scanner stops narrowing and visits every
         * word.
         */
        private const val maxMembersCount = 1024
    }

    /**
     * Filtered iteration walks word indexes 0 until longCount rather than row numbers.
     */
    private val longCount = bitCountToLongCount(rowCount)

    constructor(workspace: AbstractCubeWorkspace, filter: Filter?) : this(workspace.rowCount, filter) {
    }

    /**
     * The lazy spliterator reads this value once, so it must be set before the first
     * buildForParallel call.
     */
    private var _parallelSegmentLength = IntSpliterator.defaultSegmentLength

    var parallelSegmentLength: Int
        get() = this._parallelSegmentLength
        set(value) {
            // Zero or negative segment lengths are rejected.
            if (value <= 0) {
                throw IllegalArgumentException("value error $value")
            } else {
                this._parallelSegmentLength = value
            }
        }

    /**
     * Created once and shared by every buildForParallel call. Without a filter it splits row
     * numbers. With a filter it splits word indexes and, as a side effect, stores the root task
     * node.
     */
    private val _spliterator by lazy {
        if (this.filter == null) {
            IntSpliterator(rowCount, _parallelSegmentLength)
        } else {
            val fn = createTaskNode(this.filter)
            this.__rootNode = fn

            IntSpliterator(longCount, _parallelSegmentLength)
        }
    }

    /**
     * Set only while _spliterator is being initialised. buildForParallel passes _spliterator
     * before this argument, which is what makes its non-null assertion hold.
     */
    private var __rootNode :ITaskNode? = null

    /**
     * Four cases. With no invalid rows and no filter, every row is returned. With no invalid rows
     * and a filter, the filter's bitmap is paired with its scanner. With invalid rows and no
     * filter, the valid-row bitmap's values are returned. With both, the filter bitmap is ANDed
     * with the valid-row bitmap.
     */
    fun build(res: TaskResourceContainer): IRowIndexIterator {
        // An empty workspace returns before any bitmap is requested.
        if (this.rowCount == 0) {
            return IRowIndexIterator.Empty
        } else {
            val validQueryBitmap = this.getValidQueryBitmap(res, rowCount)

            if (validQueryBitmap is AllValidQueryBitmap) {
                if (this.filter == null) {
                    return AllRowIndexIterator(rowCount)
                } else {
                    val rootTaskNode = this.createTaskNode(this.filter)
                    // The scanner restricts the word range 0 until longCount, and
                    // ValidValueIterator tests the rows in those words against the bitmap.
                    val rangeIndexes = IndexIterator(rootTaskNode.createIndexScanner(res), 0, longCount)
                    return RowIndexIterator(ValidValueIterator(rootTaskNode.createBitmap(res), rangeIndexes))
                }
            } else {
                return if (this.filter == null) {
                    RowIndexIterator(validQueryBitmap.getValidValues(0 until longCount))
                } else {
                    val rootTaskNode = this.createTaskNode(this.filter)
                    val rangeIndexes = IndexIterator(rootTaskNode.createIndexScanner(res), 0, longCount)
                    val andBitmap = ImmutableAndBitmap(arrayOf(rootTaskNode.createBitmap(res), validQueryBitmap))
                    RowIndexIterator(ValidValueIterator(andBitmap, rangeIndexes))
                }

            }
        }
    }

    /**
     * Uses the same four cases as build, but the iterators take their segments from the shared
     * spliterator.
     */
    fun buildForParallel(res: TaskResourceContainer): IRowIndexIterator {
        if (this.rowCount == 0) {
            return IRowIndexIterator.Empty
        } else {
            val validQueryBitmap = this.getValidQueryBitmap(res, rowCount)

            return when {
                validQueryBitmap is AllValidQueryBitmap -> when(this.filter) {
                    null -> AllRowParallelIndexIterator(this._spliterator)
                    else -> ParallelRowIndexIterator(res, this._spliterator, this.__rootNode!!)

                }

                else -> when {
                    // No root node is passed here, so only the valid-row bitmap decides which rows
                    // are returned.
                    this.filter == null -> ParallelRowIndexIterator(res, this._spliterator, null, validQueryBitmap)
                    else -> ParallelRowIndexIterator(res, this._spliterator, this.__rootNode!!, validQueryBitmap)
                }

            }
        }
    }

    /**
     * An EmptyQueryBitmap means no row is invalid. In that case the shared all-valid instance is
     * returned, and callers detect it by its type. Any other result is cast to IImmutableBitmap
     * and wrapped with rowCount.
     */
    private fun getValidQueryBitmap(res: TaskResourceContainer, rowCount: Int): IImmutableBitmap {
        val invalidBitMap = (res.getInvalidDataQueryBitmaps(InvalidDataIndexSelector.invalidDataMemberId))
        return if (invalidBitMap is EmptyQueryBitmap) {
            AllValidQueryBitmap.default
        } else {

            ImmutableValidDataBitmap(rowCount, invalidBitMap as IImmutableBitmap)
        }
    }

    /**
     * Only OR, AND and dimension filters are supported, and any other Filter subclass throws. The
     * OR and AND nodes build their children in their init blocks, so the node tree mirrors the
     * filter tree.
     */
    private fun createTaskNode(filter: Filter): ITaskNode {
        return when (filter) {
            is OrFilter -> {
                OrTaskNode(filter)
            }
            is AndFilter -> {
                AndTaskNode(filter)
            }
            is DimensionFilter -> {
                DimensionTaskNode(filter)
            }
            else -> {
                throw NotSupportedException()
            }
        }
    }

    /**
     * Children are created through the outer plan, so a whole subtree exists once its root node is
     * constructed.
     */
    private abstract inner class TaskNode<T : Filter>(val filter: T) : ITaskNode {
        val children = ArrayList<ITaskNode>()
        protected fun add(filter: Filter) {
            children.add(this@QueryExecutionPlan.createTaskNode(filter))
        }
    }

    private inner class DimensionTaskNode(filter: DimensionFilter) : QueryExecutionPlan.TaskNode<DimensionFilter>(filter) {

        /**
         * No members gives an empty scanner, and one member gives that member's scanner. From 2 to
         * 1023 members, the member scanners are ORed. At 1024 or more, the all-valid scanner
         * visits every word and only the bitmap filters rows.
         */
        override fun createIndexScanner(res: TaskResourceContainer): IIndexScanner {
            val members = this.filter.members
            val membersItr = members.iterator()

            when (members.size) {
                0 -> return EmptyQueryBitmap.default.indexScanner
                1 -> return res.getQueryBitmap(this.filter.dimension, membersItr.next()).indexScanner
                else -> return when {
                    members.size < maxMembersCount -> {
                        OrIndexScanner(Array(members.size){
                            res.getQueryBitmap(this.filter.dimension, membersItr.next()).indexScanner
                        })
                    }
                    else -> {
                        return AllValidQueryBitmap.default.indexScanner
                    }
                }
            }

        }

        override fun createBitmap(res: TaskResourceContainer): IImmutableBitmap {
            val members = this.filter.members
            val membersItr = members.iterator()
            return when {
                members.size == 0 -> {
                    EmptyQueryBitmap.default
                }
                members.size == 1 -> {
                    return res.getQueryBitmap(this.filter.dimension, membersItr.next())
                }
                // For example, 5 members give an OR of five bitmaps, while 7 members take the
                // matcher branch below.
                members.size < minMembersCount -> {
                    ImmutableOrBitmap(Array(members.size){
                        res.getQueryBitmap(this.filter.dimension, membersItr.next())
                    })
                }
                else -> {
                    // The argument to NumberSetFilter depends on the member count: 20000 members
                    // give 1 shl 20 = 1048576, and 500 members give 1 shl 14 = 16384.
                    val staticCount = if (members.size > 10000) 1 shl 20 else 1 shl 14
                    val matcher = NumberSetFilter(staticCount).apply{
                        members.forEach{
                            // The matcher is keyed by member position, and its white-list filter
                            // is applied over this dimension's list from res.
                            add(it.position)
                        }
                    }
                    VirtualImmutableListLong(
                        res.getDimensionList(this.filter.dimension),
                        matcher.whiteListFilter)
                }
            }
        }

    }

    private inner class OrTaskNode(filter: OrFilter) : QueryExecutionPlan.TaskNode<OrFilter>(filter) {
        /**
         * Children are created in filter order, and the scanner and bitmap arrays keep that order.
         */
        init {
            val ite = filter.children
            while (ite.hasNext()) {
                add(ite.next())
            }
        }

        override fun createIndexScanner(res: TaskResourceContainer): IIndexScanner {
            return OrIndexScanner(Array(this.children.size){
                this.children[it].createIndexScanner(res)
            })
        }

        override fun createBitmap(res: TaskResourceContainer): IImmutableBitmap {
            return when{
                // Two children are wrapped as a pair; any other count uses the array
                // form.
                this.children.size == 2 -> {
                    ImmutableOrBitmap(arrayOf(this.children[0].createBitmap(res),this.children[1].createBitmap(res)))
                }
                else -> ImmutableOrBitmap(Array(this.children.size){
                    this.children[it].createBitmap(res)
                })
            }

        }

    }

    private inner class AndTaskNode(filter: AndFilter) : QueryExecutionPlan.TaskNode<AndFilter>(filter) {
        init {
            val ite = filter.children
            while (ite.hasNext()) {
                add(ite.next())
            }
        }

        /**
         * Mirrors OrTaskNode, but uses AND combinators for both the scanner and the bitmap.
         */
        override fun createIndexScanner(res: TaskResourceContainer): IIndexScanner {
            return AndIndexScanner(Array(this.children.size){
                this.children[it].createIndexScanner(res)
            })
        }

        override fun createBitmap(res: TaskResourceContainer): IImmutableBitmap {
            return when {
                this.children.size == 2 -> {
                    ImmutableAndBitmap(arrayOf(this.children[0].createBitmap(res),this.children[1].createBitmap(res)))
                }
                else -> ImmutableAndBitmap(Array(this.children.size){
                    this.children[it].createBitmap(res)
                })
            }
        }

    }

    /**
     * Both methods are called with the same TaskResourceContainer on each build. The scanner
     * limits the words visited, and the bitmap decides the rows within them.
     */
    interface ITaskNode {
        fun createIndexScanner(res: TaskResourceContainer): IIndexScanner
        fun createBitmap(res: TaskResourceContainer): IImmutableBitmap

    }
}
