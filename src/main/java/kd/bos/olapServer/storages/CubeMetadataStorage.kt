/*
 * Attaches disk work for metadata changes to the events that carry them, for the cube directory at
 * path. invokeEvent first lets CommonCubeMetadataStorage bind the event, then calls bind and
 * invokes the event. bind registers handlers by event type, then passes the event to the data
 * storage with a new SelectorContext. The handlers only register closures on the event's before,
 * core or after phase, and their work happens when the event is invoked.
 */
package kd.bos.olapServer.storages

import java.io.File

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.CreateDimensionEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.storages.selectors.SelectorContext
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res

class CubeMetadataStorage(
        private val resourcePool: CubeResourcePool,
        val path: String,
        private val dataStorage: CubeDataStorage) {

    fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        bind(event).invoke()
    }

    private fun bindCreateDimension(event: CreateDimensionEvent) {
        val cube = dataStorage.cube
        val dimBuilder = event.dimBuilder
        val rowCount = event.rowCount

        // Runs before the change and resolves the default member that existing rows of the new
        // dimension will use.
        event.before {
            val dimName = dimBuilder.name
            // An empty default name becomes Member.Null when the dimension allows nulls; otherwise
            // it stays empty.
            val defaultMemberName =
                    if (dimBuilder.defaultMemberName.isEmpty()) {
                        if (dimBuilder.allowNull) Member.Null else ""
                    } else {
                        dimBuilder.defaultMemberName
                    }

            // A cube that already has rows (for example rowCount 5) cannot gain a dimension with
            // no default member, so the event is rejected.
            if (defaultMemberName.isEmpty() && rowCount > 0) {
                throw Res.getRuntimeException(Res.CubeStorageBasicException_2, cube.name, rowCount, dimName)
            }

            // The default member builder is stored on the event, or null when there is no default.
            event.defaultMemberBuilder =
                    if (defaultMemberName.isNotEmpty())
                        dimBuilder.members[defaultMemberName]
                    else
                        null
        }
    }

    fun bind(event: MetadataEvent): MetadataEvent {
        when (event) {
            is CreateDimensionEvent -> this.bindCreateDimension(event)
            is DropDimensionEvent -> this.bindDropDimension(event)
            is DropMemberEvent -> this.bindDropMember(event)
            is AlterMeasureEvent -> this.bindAlterMeasure(event)
        }

        // The data storage binds after the type-specific handlers above, so its handlers are
        // registered later on the same event.
        dataStorage.bind(event, SelectorContext(resourcePool))
        return event
    }

    private fun bindDropMember(event: DropMemberEvent) {
        // Only partition dimensions have storage directories to clean up, so drops from any other
        // dimension add no handler.
        if (!event.isPartitionDimension) {
            return
        }

        event.before {
            val partitionDir = File(path)
            if (!partitionDir.exists()) {
                return@before
            }

            // A partition with no rows is queued for deletion, whichever members are being
            // dropped.
            if (resourcePool.rowCount == 0) {
                event.addDeleteDir(partitionDir)
                return@before
            }

            // The directory name joins partition member names with &, so A&B gives A and B. Any
            // one of them being dropped marks the directory.
            val partitionMembers = partitionDir.name.split("&")
            val allMembers = event.dimension.members
            for (memberName in partitionMembers) {
                val member = allMembers.tryGet(memberName)
                if (member != null && event.dropMembers.contains(member)) {
                    // Dropping a member whose partition still holds rows is refused unless the
                    // event allows it. When it is allowed, the directory is queued for deletion
                    // and the reference is recorded.
                    if (!event.allowDropMemberWhenRowReferenced) {
                        throw Res.getRuntimeException(Res.MemberMetadataCommandException_3, event.dimension.name, member.name)
                    }

                    event.addDeleteDir(partitionDir)
                    event.markHasReference()
                }
            }
        }
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        for (measure in event.measures) {
            // Only a decimal measure changed to object has its flags.dat and main.dat removed from
            // the measure's directory, and only after the change completes.
            if (measure.dataType === OlapDataTypes.decimal) {
                if (event.newDataType === OlapDataTypes.`object`) {
                    event.after {
                        val flagPath = Paths.get(path, "${measure.name}/flags.dat").toString()
                        val mainPath = Paths.get(path, "${measure.name}/main.dat").toString()

                        // If either delete returns false, an exception is thrown. Because of the
                        // short-circuit, main.dat is not tried when flags.dat fails.
                        if (!File(flagPath).delete() || !File(mainPath).delete()) {
                            throw Res.getRuntimeException(Res.MeasureMetadataCommandException_3, measure.name, event.cubeName)
                        }
                    }
                }
            }
        }
    }

    private fun bindDropDimension(event: DropDimensionEvent) {
        event.core {
            // A rebuild keeps the dimension directory; otherwise the directory is deleted
            // recursively in the core phase if it exists.
            if (!event.isRebuild) {
                val dimensionName = event.dimension.name
                val dimDirectionPath = Paths.get(path, dimensionName).toString()

                val file = File(dimDirectionPath)
                if (file.exists()) {
                    FileTools.deleteDir(file)
                }
            }
        }
    }
}
