/*
 * Holds per-worker resources for a computing run. It creates a temporary cube lazily on first
 * request and binds it to one measure, and it lazily creates a ComputingScope over the context's
 * cube and main dimension. close releases only the temporary cube.
 */
package kd.bos.olapServer.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.computingEngine.batchTasks.ComputingScope
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.tempStorages.TempCubeStorage

class ComputingResourceContainer(
        private val ctx: ComputingContext,
        private val tempStorage: TempCubeStorage) : Closeable {

    private var _tempCube: IMutableDictionary<IDimensionKeys, ComputingResult>? = null
    private var _tempCubeMeasure: Measure? = null

    /**
     * The first call fixes the measure. A later call with a different measure fails the require,
     * so one container serves a single measure.
     */
    fun getTempCube(measure: Measure): IMutableDictionary<IDimensionKeys, ComputingResult> {
        var cube = _tempCube
        if (cube == null) {
            cube = tempStorage.createCube(measure, ctx.targetKeyComparer)
            _tempCube = cube
            _tempCubeMeasure = measure
        } else {
            val m = _tempCubeMeasure
            require(m == measure)
        }
        return cube
    }

    /**
     * Returns null until the measure-taking overload has run.
     */
    fun getTempCube() = _tempCube

    private var _scope: ComputingScope? = null

    fun getScope() = _scope ?: ComputingScope(ctx.cube, ctx.mainDimension).apply {
        _scope = this
    }

    override fun close() {
        (_tempCube as? Closeable)?.close()
    }
}
