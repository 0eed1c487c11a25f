/*
 * Gives the base optimizer eight rewrite steps over a filter tree, looked up by index from 0 to 7
 * in a fixed order. Any other index throws IndexOutOfBoundsException.
 */
package kd.bos.olapServer.query.models

class ModelOptimizer(filter: Filter?) : AbstractModelOptimizer(filter) {

    /**
     * This count must stay equal to the number of branches in getStep.
     */
    override fun getStepCount(): Int {
        return 8
    }

    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult {
        return when(stepIndex) {
            0 -> ::scissorsTreeStep
            1 -> ::mergeSameDimensionStep
            2 -> ::orDistributionStep
            3 -> ::andOrStep
            4 -> ::dealAllStep
            5 -> ::nullAndDimensionStep
            6 -> ::nullOrDimensionStep
            7 -> ::removeEmptyContainerStep
            else -> throw IndexOutOfBoundsException()
        }
    }
}
