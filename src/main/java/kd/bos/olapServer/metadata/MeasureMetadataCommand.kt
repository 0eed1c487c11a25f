/*
 * Applies a create, alter or drop command to one measure of a cube. execute checks that the
 * command targets measures, resolves the owning cube name and dispatches on the action. Create and
 * drop edit the cube definition through a writer context from the metadata storage, save it and
 * then call updateMetadata with an alter action. Alter instead hands an AlterMeasureEvent to the
 * metadata storage. Create and drop are refused once the cube holds rows, and drop also deletes
 * the measure's data directories under the workspace root.
 */
package kd.bos.olapServer.metadata

import java.io.File
import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.MeasureBuilder
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class MeasureMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace
) {
    fun execute(): CellSet? {
        require(metadataCmdInfo.metadataType === MetadataTypes.Measure)
        // The validator returns an array, and only its first element, the cube name, is used.
        val cubeName = StringValidator.validateOwnerUniqueName(
            cubeWorkspace.metadata,
            metadataCmdInfo.ownerUniqueName, MetadataTypes.Measure
        )[0]
        when (metadataCmdInfo.action) {
            CommandTypes.create -> createMeasure(cubeName)
            CommandTypes.alter -> alterMeasure(cubeName)
            CommandTypes.drop -> dropMeasure(cubeName)
            else -> throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
        }
        // Every handled action returns null; unknown actions have already thrown above.
        return null
    }

    private fun alterMeasure(uniqueName: String) {
        val measures = cubeWorkspace.metadata.measures
        val event: MetadataEvent = AlterMeasureEvent(
            olapWorkspace, cubeWorkspace,
            uniqueName,
            Array(measures.count) { measures[it] },
            metadataCmdInfo.dataType
        )
        cubeWorkspace.metadataStorage.invokeEvent(event)
    }

    private fun createMeasure(cubeName: String) {
        val measureName = metadataCmdInfo.name
        StringValidator.validate(measureName)
        // use closes the writer context even when a check below throws, and save is reached only
        // after all three checks pass.
        cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
            val cubeBuilder = writerContext.cubeBuilder
            // A new measure may not share its name with a dimension or an existing measure of the
            // same cube.
            if (cubeBuilder.dimensions.contains(measureName)) {
                throw Res.getRuntimeException(
                    Res.dimensionMetadataCommandException_1,
                    measureName, cubeName
                )
            }
            if (cubeBuilder.measures.contains(measureName)) {
                throw Res.getRuntimeException(
                    Res.measureMetadataCommandException_1,
                    measureName, cubeName
                )
            }
            val currentCount = cubeWorkspace.rowCount
            // Adding a measure is refused while the cube holds any row, so a rowCount of 1 already
            // fails here.
            if (currentCount > 0L) {
                throw Res.getNotSupportedException(
                    Res.measureMetadataCommandException_4,
                    cubeName, measureName
                )
            }
            val measureBuilder: MeasureBuilder = cubeBuilder.measures.add(measureName)
            measureBuilder.dataType = metadataCmdInfo.dataType
            measureBuilder.allowNull = metadataCmdInfo.allowNull
            writerContext.save()
        }
        // Reached only when the use block returns normally, after save; any failed check skips it.
        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
    }

    private fun dropMeasure(cubeName: String) {
        // Indexing by name throws for an unknown measure, and the name read back from the stored
        // measure is used both for the builder removal and for the directory paths.
        val measureName: String = cubeWorkspace.metadata.measures[metadataCmdInfo.name].name
        if (cubeWorkspace.rowCount == 0L) {
            cubeWorkspace.metadataStorage.createWriterContext().use { writerContext ->
                writerContext.cubeBuilder.measures.remove(measureName)
                writerContext.save()
            }
            olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
            val cube = cubeWorkspace.metadata
            // With partitioning, each partition has its own folder per measure, such as
            // rootPath/cube/p1/measure for a partition keyed p1; otherwise the single folder is
            // rootPath/cube/measure.
            if (cube.enabledPartition) {
                val partitions = cube.partition.allPartitionItems
                for (partition in partitions) {
                    FileTools.deleteDir(
                        File(
                            Paths.get(
                                olapWorkspace.rootPath, cubeName,
                                partition.key, measureName
                            ).toString()
                        )
                    )
                }
            } else {
                FileTools.deleteDir(
                    File(
                        Paths.get(
                            olapWorkspace.rootPath,
                            cubeName, measureName
                        ).toString()
                    )
                )
            }
        } else {
            throw Res.getRuntimeException(
                Res.measureMetadataCommandException_2,
                cubeName, measureName
            )
        }
    }
}
