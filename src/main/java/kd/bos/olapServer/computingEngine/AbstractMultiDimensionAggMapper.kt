/*
 * Maps a source cell's row key to the target cells it feeds in a multi-dimensional aggregation.
 * For each axis a MapTable lists, per member position, the target members that member contributes
 * to, each with an operator and a stored flag. A per-thread builder loads those lists into Steps
 * and walks every combination of targets like an odometer, writing the current target positions
 * into the key's own array. A rule mask can cut a dimension down to its stored first row or to
 * nothing.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes

abstract class AbstractMultiDimensionAggMapper(
    unit: MultiDimensionAggComputingUnit,
    private val ruleMasker: AggShieldRuleMasker,
    isDynamicCalc: Boolean
) {
    /**
     * One table per axis, in axis order; step i of every iterator works on table i's dimension.
     */
    private val _mapTables = Array(unit.axes.size) { MapTable(unit.axes[it], isDynamicCalc) }

    /**
     * A builder for one thread: its iterators are reused between calls.
     */
    abstract fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder

    /**
     * Each builder owns a cloned rule masker and reuses its iterators, so an iterator is valid
     * only until that builder's next createIterator call.
     */
    protected fun createMapRowIteratorBuilderCore(): AbstractMultiDimensionAggMapper.IMapRowIteratorBuilder {
        return MapRowIteratorBuilder(ruleMasker.clone())
    }

    private inner class MapRowIteratorBuilder : IMapRowIteratorBuilder {
        private val _seqItr: MapRowIterator
        private val _oneSeqItr: OneMapRowIterator
        private val ruleMasker: AggShieldRuleMasker

        constructor(ruleMasker: AggShieldRuleMasker) {
            this.ruleMasker = ruleMasker
            val length = _mapTables.size
            val steps = Array(length) { Step(_mapTables[it].dimensionPosition) }
            _seqItr = MapRowIterator(steps)
            _oneSeqItr = OneMapRowIterator()
        }

        /**
         * Steps write target positions into rowKey.array itself, so the caller's key is
         * overwritten; the mask is read before that happens. A member with no map rows on an axis
         * throws, naming the key, dimension position and member position.
         */
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            val targetKeyArray = rowKey.array
            val aggRule = ruleMasker.getAggMask(rowKey)
            val length = _mapTables.size
            for (i in 0 until length) {
                val table = _mapTables[i]
                val dimensionPosition = table.dimensionPosition
                val memberPosition = targetKeyArray[dimensionPosition]
                val maps = table.mapToTarget[memberPosition]
                    ?: throw RuntimeException("$rowKey at $dimensionPosition value is $memberPosition .")
                _seqItr.steps[i].reset(maps, targetKeyArray)

                // Where the mask turns aggregation off for this dimension, only a stored first row
                // survives; otherwise the whole key yields nothing.
                if (!aggRule[dimensionPosition]) {
                    if (_seqItr.steps[i].shieldAgg()) {
                        return EmptyMapRowIterator
                    }
                }
            }
            // If every step's first row is stored, the last step is not rewound, so the first
            // next() moves past that all-stored combination and it is never yielded; otherwise
            // rewinding to -1 makes next() yield it.
            val isStored = _seqItr.isStored
            _seqItr.reset(targetKeyArray, !isStored)
            // With one row per step there is at most one combination; reaching OneMapRowIterator
            // means it was not all-stored, since that case wraps every step and next() returns
            // false.
            return if (_seqItr.onlyOneRow) {
                if (_seqItr.next()) {
                    _oneSeqItr.reset(_seqItr.operator, isStored)
                } else {
                    EmptyMapRowIterator
                }
            } else {
                _seqItr
            }
        }
    }

    private class MapRowIterator(val steps: Array<Step>) : IMapRowIterator {
        private var target = intArrayOf()

        // The last step advances first; a step that wraps around carries over to the step before it.
        override fun next(): Boolean {
            // Example with step sizes 2 and 3: index pairs run
            // (0,0),(0,1),(0,2),(1,0),(1,1),(1,2); then both steps wrap to row 0 and next()
            // returns false.
            for (stepIndex in steps.size - 1 downTo 0) {
                if (!steps[stepIndex].addNext(target)) return true
            }
            return false
        }

        override val operator: AggOperators
            get() {
                var result: AggOperators = AggOperators.PLUS
                steps.forEach {
                    result = result.xor(it.currentOperator)
                }
                return result
            }

        /**
         * Checks full row arrays, not the sizes shieldAgg may have shortened.
         */
        val onlyOneRow: Boolean
            get() {
                steps.forEach {
                    if (!it.onlyOneRow) {
                        return false
                    }
                }
                return true
            }

        override val isStored: Boolean
            get() {
                steps.forEach {
                    if (!it.isStored) return false
                }
                return true
            }

        fun reset(targetKeyArray: IntArray, resetLastStep: Boolean) {
            target = targetKeyArray
            if (resetLastStep) {
                steps[steps.size - 1].resetLastStep()
            }
        }
    }

    interface IMapRowIteratorBuilder {
        fun createIterator(rowKey: SimpleRowKey): IMapRowIterator
    }

    object EmptyMapRowIterator : IMapRowIterator {
        /**
         * Callers must read these only after next() returns true, which never happens here.
         */
        override val operator: AggOperators
            get() = throw NotSupportedException()

        override val isStored: Boolean
            get() = throw NotSupportedException()
        override fun next() = false
    }

    interface IMapRowIterator : IIterator {
        val operator: AggOperators
        val isStored: Boolean
    }

    private class OneMapRowIterator : IMapRowIterator {
        override var operator = AggOperators.PLUS
            private set
        override var isStored = false
            private set
        private var _hasValue = false

        override fun next(): Boolean {
            if (_hasValue) {
                _hasValue = false
                return true
            }
            return false
        }

        fun reset(opt: AggOperators, isStored: Boolean): IMapRowIterator {
            _hasValue = true
            operator = opt
            this.isStored = isStored
            return this
        }
    }

    private class Step(val dimensionPosition: Int) {
        private var values = emptyMapRowArray
        private var currentIndex = -1
        private var currentMapRow = emptyMapRow
        private var size = 0

        val currentOperator get() = currentMapRow.operator
        val isStored get() = currentMapRow.isStored
        val onlyOneRow get() = values.size == 1
        /**
         * Writes the first row's member into target at once, so the key holds a valid target
         * before next(); newValues must not be empty.
         */
        fun reset(newValues: Array<MapRow>, target: IntArray) {
            val rowMap = newValues[0]
            currentMapRow = rowMap
            target[dimensionPosition] = rowMap.memberPosition
            values = newValues
            currentIndex = 0
            size = newValues.size
        }

        fun resetLastStep() {
            currentIndex = -1
        }

        /**
         * Shortens only the size addNext walks; values keeps every row.
         */
        fun shieldAgg(): Boolean {
            size = if (values[0].isStored) 1 else 0
            return size == 0
        }

        /**
         * Returns true on wrapping back to row 0, which tells next() to carry into the previous
         * step; the target position is rewritten either way.
         */
        fun addNext(target: IntArray): Boolean {
            currentIndex++
            return if (currentIndex >= size) {
                val rowMap = values[0]
                target[dimensionPosition] = rowMap.memberPosition
                currentMapRow = rowMap
                currentIndex = 0
                true
            } else {
                val rowMap = values[currentIndex]
                target[dimensionPosition] = rowMap.memberPosition
                currentMapRow = rowMap
                false
            }
        }
    }

    private class MapRow(val memberPosition: Int, val operator: AggOperators, val isStored: Boolean)

    private class MapTable(axis: Axis, isDynamicCalc: Boolean) {
        val dimensionPosition = axis.dimension.position
        /**
         * Indexed by member position across the whole dimension; a slot stays null for members
         * that feed nothing on this axis.
         */
        val mapToTarget = arrayOfNulls<Array<MapRow>>(axis.dimension.members.count)
        private val dimension = axis.dimension

        init {
            // Fixed members are added first, so their own stored PLUS row heads their list, the
            // row shieldAgg checks.
            axis.fixedMembers.forEach {
                // With dynamic calculation enabled globally, every fixed member and factor must
                // have Stored storage type, else require throws IllegalArgumentException.
                require(!(dynamicCalcEnabled && it.storageType != MemberStorageTypes.Stored))
                val memberPosition = it.position
                add(mapToTarget, memberPosition, MapRow(memberPosition, AggOperators.PLUS, true));
            }
            axis.units.forEach {
                val targetPosition = it.target.position
                it.factors.forEach { elem ->
                    require(
                        !(dynamicCalcEnabled && elem.factor.storageType !=
                                MemberStorageTypes.Stored)
                    )
                    // A factor feeds its unit's target unstored with its own operator; a member
                    // that is a factor of several units gets one row per unit.
                    val row = MapRow(targetPosition, elem.operator, false)
                    add(mapToTarget, elem.factor.position, row)
                }
                if (isDynamicCalc) // the target also maps to itself as a stored row
                    add(mapToTarget, targetPosition, MapRow(targetPosition, AggOperators.PLUS, true));
            }
        }

        private fun add(target: Array<Array<MapRow>?>, memberPosition: Int, row: MapRow) {
            val list = target[memberPosition]
            target[memberPosition] = if (list == null) arrayOf(row) else list + row
        }

        /**
         * Prints each mapped member as name[position]:{targets}, marking stored targets with a
         * leading * and appending the operator code unless it is PLUS, e.g. Q1[2]:{*Q1[2],
         * Year[0]}.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("${dimension.name}[${dimension.position}]:")
            val members = dimension.members
            mapToTarget.forEachIndexed { index, mapRows ->
                if (mapRows != null) {
                    sb.append(" ${members[index].getMemberName()}:{")
                    sb.append(mapRows.joinToString {
                        "${if (it.isStored) "*" else ""}${members[it.memberPosition].getMemberName()}${if (it.operator == AggOperators.PLUS) "" else it.operator.getCode()}"
                    })
                    sb.append("}")
                }
            }
            return sb.toString()
        }

        private fun Member.getMemberName() = "${this.name}[${this.position}]"
    }

    companion object {
        /**
         * Placeholders a Step holds until its first reset; reset replaces them before any position
         * is written to a key.
         */
        private val emptyMapRow = MapRow(-1, AggOperators.PLUS, false)
        private val emptyMapRowArray = arrayOf<MapRow>()
    }
}
