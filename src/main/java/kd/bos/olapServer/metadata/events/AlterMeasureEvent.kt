/*
 * Metadata event carrying the workspaces, cube name, affected measures and target data type for a
 * change of measure type.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class AlterMeasureEvent(
        val olapWorkspace: OlapWorkspace,
        val cubeWorkspace: CubeWorkspace,
        val cubeName: String,
        val measures: Array<Measure>, val newDataType:OlapDataTypes) : MetadataEvent()
