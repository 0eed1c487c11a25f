/*
 * Gives the base optimizer four rewrite steps by index: two passes removing full and empty
 * filters, then dropping empty containers, then merging filters on the same dimension. Any other
 * index throws.
 */
package kd.bos.olapServer.query.match

import kd.bos.olapServer.query.models.AbstractModelOptimizer
import kd.bos.olapServer.query.models.Filter

class MatchModelOptimizer : AbstractModelOptimizer {
    constructor(filter: Filter?) : super(filter) {
    }

    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult {
        return when (stepIndex) {
            0 -> this::removeFullEmptyFilterStep
            1 -> this::removeFullEmptyFilter2Step
            2 -> this::removeEmptyContainerStep
            3 -> this::mergeSameDimensionStep
            else -> throw IndexOutOfBoundsException()
        }
    }

    override fun getStepCount(): Int {
        return 4
    }
}
