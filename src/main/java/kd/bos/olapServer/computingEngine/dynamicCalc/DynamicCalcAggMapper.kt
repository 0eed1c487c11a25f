/*
 * Gives the aggregation mapper a row iterator builder that checks each row key against a cloned
 * stored filter and against the caller's filter combined with the cube's valid-data filter. Rows
 * come from the builder of the base class. The builder is itself the iterator: createIterator
 * resets its state and returns the same object, so only one iteration per builder is live at a
 * time. A key that passes the stored filter is first reported as a stored row when it matches the
 * merged filter. Then the core sequence follows, keeping only the steps where the current row key
 * matches the merged filter.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AbstractMultiDimensionAggMapper
import kd.bos.olapServer.computingEngine.AggShieldRuleMasker
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.StoredFilter
import kd.bos.olapServer.computingEngine.and
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal class DynamicCalcAggMapper(
        unit: MultiDimensionAggComputingUnit,
        private val cube: Cube,
        private val storedFilter: StoredFilter,
        private val filter: IDimensionKeysFilter,
        ruleMasker: AggShieldRuleMasker,
        private val isSimpleFilter: Boolean
) : AbstractMultiDimensionAggMapper(unit, ruleMasker, true) {

    override fun createMapRowIteratorBuilder(): IMapRowIteratorBuilder {
        // Each builder gets its own clone of the stored filter.
        return MapRowIteratorBuilder(cube, storedFilter.clone(), filter, createMapRowIteratorBuilderCore(), isSimpleFilter)
    }

    private class MapRowIteratorBuilder(
            cube: Cube,
            private val storedFilter: IDimensionKeysFilter,
            filter: IDimensionKeysFilter,
            private val coreBuilder: IMapRowIteratorBuilder,
            private val isSampleFilter: Boolean
    ) : IMapRowIteratorBuilder, IMapRowIterator {

        private val validFilter = cube.validDataRules.validFilter
        /**
         * A row passes only when both the caller's filter and the valid-data filter match.
         */
        private val mergeFilter = filter.and(validFilter)
        private var _currentItr: IMapRowIterator = EmptyMapRowIterator
        // 0: finished, 1: iterating the core sequence, 2: the stored row itself was returned, 3: not started
        private var _state = 3
        private var _currentRowKey = SimpleRowKey(cube)

        /**
         * Resetting to state 3 makes the next call to next re-evaluate the new key. Any iteration
         * still running on this builder is abandoned, since the same object is returned.
         */
        override fun createIterator(rowKey: SimpleRowKey): IMapRowIterator {
            _currentRowKey = rowKey
            _state = 3
            return this
        }

        override fun next(): Boolean {
            return when (_state) {
                3 -> {
                    // A key rejected by the stored filter yields nothing, not even the core
                    // sequence.
                    if (!storedFilter.match(_currentRowKey)) {
                        _state = 0
                        false
                    } else if (mergeFilter.match(_currentRowKey)) {
                        // In state 2, isStored is true until the following call to next moves on
                        // to the core sequence.
                        _state = 2
                        true
                    } else {
                        // The key passes the stored filter but not the merged one, so it is not
                        // reported itself and only the core sequence is tried.
                        buildSequenceAndNext()
                    }
                }
                2 -> {
                    buildSequenceAndNext()
                }
                1 -> {
                    coreNext()
                }
                0 -> {
                    false
                }
                else -> {
                    throw NotSupportedException()
                }
            }
        }

        /**
         * Delegates to whichever core iterator was last built by buildSequenceAndNext.
         */
        override val operator: AggOperators
            get() = _currentItr.operator

        override val isStored: Boolean
            get() = _state == 2

        private fun buildSequenceAndNext(): Boolean {
            _currentItr = coreBuilder.createIterator(_currentRowKey)
            _state = 1
            return coreNext()
        }

        private fun coreNext(): Boolean {
            while (_currentItr.next()) {
                // When the simple-filter flag is set and the valid filter is the always-true
                // singleton (checked by identity), every core step is accepted without calling
                // match.
                if ((isSampleFilter and (validFilter === AlwaysTrueDimensionKeysFilter)) || mergeFilter.match(_currentRowKey))
                    return true
            }

            // After exhaustion, state 0 makes every further call to next return false without
            // touching the core iterator.
            _state = 0
            return false
        }
    }
}
