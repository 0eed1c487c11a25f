/*
 * Lazily creates a single temporary dynamic-calc cube from the temp storage and keeps it for
 * reuse, bound to the measure it was first created for. Closing the container closes that cube
 * when it is Closeable.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.tempStorages.TempCubeStorage

class DynamicCalcResourceContainer(private val tempStorage: TempCubeStorage) : Closeable {
    /**
     * The first call creates and remembers the cube. Later calls return the same cube, ignore
     * comparer, and fail through require unless the measure equals the first one.
     */
    fun getTempCube(measure: Measure, comparer: IEqualityComparer<IDimensionKeys>): IMutableDictionary<IDimensionKeys, Any?> {
        val result = _tempCube
        return if (result === null) {
            tempStorage.createDynamicCalcCube(measure, comparer).also {
                _tempCube = it
                _tempCubeMeasure = measure
            }
        } else {
            require(_tempCubeMeasure == measure)
            result
        }
    }

    /**
     * Returns null until the overload that takes a measure has run.
     */
    fun getTempCube(): IMutableDictionary<IDimensionKeys, Any?>? {
        return _tempCube
    }

    private var _tempCube: IMutableDictionary<IDimensionKeys, Any?>? = null
    private var _tempCubeMeasure: Measure? = null

    override fun close() {
        (_tempCube as? Closeable)?.close()
    }
}
