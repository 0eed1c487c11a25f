/*
 * Provides the dynamic-calculation computing workspace: each per-thread resource is a
 * DynamicCalcResourceContainer built over the base class's temp cube storage, backed by the given
 * buffer pool.
 */
package kd.bos.olapServer.computingEngine.dynamicCalc

import kd.bos.olapServer.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube

class DynamicCalcWorkspace(cube: Cube, resourcePool: ByteBufferResourcePool):AbstractComputingWorkspace<DynamicCalcResourceContainer>(cube, resourcePool) {
    override fun createThreadResource(): DynamicCalcResourceContainer {
        return DynamicCalcResourceContainer(tempCubeStorage)
    }
}
