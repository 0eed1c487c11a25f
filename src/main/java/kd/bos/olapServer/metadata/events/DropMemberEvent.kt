/*
 * Metadata event for dropping members of a dimension under a cube path; handlers can record that
 * rows still reference the members and collect directories to delete.
 */
package kd.bos.olapServer.metadata.events

import java.io.File
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

class DropMemberEvent(
        val cubePath: String,
        val dimension: Dimension,
        val isPartitionDimension: Boolean,
        val dropMembers: Array<Member>,
        val allowDropMemberWhenRowReferenced:Boolean = false) : MetadataEvent() {
    /**
     * Only ever set to true, through markHasReference; nothing resets it.
     */
    var hasReference: Boolean = false
        private set

    /**
     * Stays null until the first directory is added, so deleteDirs returns null rather than an
     * empty list when none were recorded.
     */
    private var _deleteDirs: MutableList<File>? = null

    fun markHasReference() {
        hasReference = true
    }

    fun addDeleteDir(deleteDir: File) {
        val dirs = _deleteDirs

        if (dirs == null) {
            _deleteDirs = mutableListOf(deleteDir)
        }
        else {
            dirs.add(deleteDir)
        }
    }

    val deleteDirs: MutableList<File>? get() = _deleteDirs
}
