/*
 * Per-computation settings shared by batch tasks: the cube workspace, an optional main dimension
 * and the main measure. It also holds a replaceable comparer for target keys, which defaults to
 * the default comparer.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeWorkspace

class ComputingContext(val cubeWorkspace: CubeWorkspace, val mainDimension: Dimension?, val mainMeasure: Measure) {
    /**
     * Read from the workspace metadata on every access.
     */
    val cube:Cube get() { return this.cubeWorkspace.metadata }

    var targetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer.getDefault()

    /**
     * Atomic so concurrent tasks can update the count without extra locking.
     */
    val factorCount :AtomicLong = AtomicLong()

}
