/*
 * A measure row that holds one value: the main index returns that value, and any other index
 * returns undefined.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues

internal class SingleMeasureValues(
    override val count: Int,
    val mainMeasureIndex: Int,
    var mainMeasureValue: Any? = undefined
) : IMeasureValues {

    override operator fun get(measureIndex: Int): Any? {
        return if (measureIndex == mainMeasureIndex) mainMeasureValue else undefined
    }
}
