package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.common.getUndefined
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Holds one measure value; any other index reads as undefined.
 */
internal class SingleMeasureValues(
    override val Count: Int,
    val mainMeasureIndex: Int,
    var mainMeasureValue: Any? = getUndefined()
) : IMeasureValues {

    /**
     * Count is reported as given, even though only mainMeasureIndex carries a value.
     */
    override operator fun get(measureIndex: Int): Any? {
        return if (measureIndex == mainMeasureIndex) mainMeasureValue else getUndefined()
    }
}
