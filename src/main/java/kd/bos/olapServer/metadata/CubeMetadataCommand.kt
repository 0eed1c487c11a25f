/*
 * Runs an alter, drop or repair action against one cube. execute checks that the command targets a
 * cube, validates the given name and dispatches on the action. Alter saves the new properties in
 * the cube's own metadata storage, then copies the cube's whole property set into the
 * workspace-wide metadata and reloads it. Drop removes the cube from the workspace metadata, then
 * deletes its folder. Repair rebuilds the cube's storage, clearing either all data or only dynamic
 * data.
 */
package kd.bos.olapServer.metadata

import java.io.File

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class CubeMetadataCommand {
    constructor(metadataCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace, commandContext: CommandContext) {
        this.metadataCmdInfo = metadataCmdInfo
        this.olapWorkspace = olapWorkspace
        this.cubeWorkspace = cubeWorkspace
        this.commandContext = commandContext
    }

    private val metadataCmdInfo: MetadataCommandInfo
    private val cubeWorkspace: CubeWorkspace
    private val olapWorkspace: OlapWorkspace
    private val commandContext: CommandContext

    fun execute(): CellSet?{
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)

        StringValidator.validate(metadataCmdInfo.name)

        // The cube name comes from the cube workspace's metadata, not from metadataCmdInfo.name,
        // which is only validated here.
        val cubeName = cubeWorkspace.metadata.name

        when (metadataCmdInfo.action) {
            CommandTypes.alter -> {
                alterCube(cubeName)
            }
            CommandTypes.drop -> {
                dropCube(cubeName)
            }
            CommandTypes.repair -> {
                repairCube(cubeName)
            }
            else -> {
                throw Res.getRuntimeException(Res.CommonException_7, metadataCmdInfo.action)
            }
        }
        // No supported action produces a cell set, so the result is always null.
        return null
    }

    private fun alterCube(cubeName: String) {

        val newPropertyMap = HashMap<String, String>()

        // use closes the writer context even when save throws.
        cubeWorkspace.metadataStorage.createWriterContext().use{
            it.cubeBuilder.properties.let { propertyCollection->
                for (prop in metadataCmdInfo.properties.entries)
                {
                    propertyCollection.set(prop.key, prop.value)
                }
                it.save()
                // Runs after save and copies every property the cube holds, including ones this
                // command did not set, so the workspace metadata receives the full set.
                for(property in propertyCollection)
                {
                    newPropertyMap[property.name] = property.value
                }
            }
        }

        // Read, update and save all happen under the write lock, so no other writer can change the
        // file between the read and the save.
        olapWorkspace.lockManager.enterWrite {
            var builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.updateProperties(cubeName, newPropertyMap)
            builder.save()
        }

        olapWorkspace.updateMetadata(CommandTypes.alter, cubeName)
        olapWorkspace.reloadOlapMetadata()
    }

    private fun dropCube(cubeName: String) {
        var metadata = cubeWorkspace.metadata
        var realCubeName = metadata.name

        // The comparison ignores case, so "Sales" matches "sales".
        require(cubeName.equals(realCubeName, true))

        // When this flag is set, a cube with any rows throws before the metadata or the folder is
        // touched.
        if (metadataCmdInfo.preventDropCubeWhenRowExists) {
            if (cubeWorkspace.rowCount > 0L) {
                throw Res.getRuntimeException(Res.CubeMetadataCommandException_1, realCubeName)
            }
        }
        olapWorkspace.lockManager.enterWrite {

            var builder = OlapMetadataBuilder.readFrom(olapWorkspace.rootPath)
            builder.remove(realCubeName)
            builder.save()
            olapWorkspace.updateMetadata(metadataCmdInfo.action, realCubeName)
        }

        // The folder is deleted only after the workspace metadata no longer lists the cube.
        val cubeFolder = Paths.get(olapWorkspace.rootPath, realCubeName)

        File(cubeFolder.toString()).let {
            FileTools.deleteDir(it)
        }
    }

    private fun repairCube(cubeName: String) {

        // An empty cube returns here, before the name check.
        if (cubeWorkspace.rowCount == 0L) {
            return
        }

        val metadata = cubeWorkspace.metadata
        val realCubeName = metadata.name

        require(cubeName.equals(realCubeName, true))

        val clearAll = metadataCmdInfo.properties["ClearAll"]

        // Only the exact string "true" selects a full clear. "True" or a missing key falls through
        // to the dynamic-data rebuild, which receives every command property.
        if (clearAll == "true") {

            DeleteAllDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace).use {
                it.rebuild()
            }
        } else {
            DeleteDynamicDataCubeWorkspaceRebuilder(olapWorkspace, cubeWorkspace, metadataCmdInfo.properties).use {
                it.rebuild()
            }
        }
    }
}
