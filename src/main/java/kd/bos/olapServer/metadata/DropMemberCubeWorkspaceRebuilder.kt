/*
 * Rebuilds a cube's metadata with some members of one dimension dropped. The base rebuilder
 * supplies the cube builder, and this override edits only the builder of the dimension whose name
 * matches. It first removes each named member, then passes the same name set to
 * MemberMetadataCommand.deleteFactorInExp.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

class DropMemberCubeWorkspaceRebuilder(olapWorkspace: OlapWorkspace,
                                       source: CubeWorkspace,
                                       private val dimension: Dimension,
                                       private val dropMemberNames: HashSet<String>
) : CubeWorkspaceRebuilder(olapWorkspace, source) {

    override fun reBuildMetadata(builder: CubeBuilder) {
        // The dimension is looked up by name in the new builder, so changes go to the rebuilt
        // metadata and not to the source workspace.
        val dimBuilder: DimensionBuilder = builder.dimensions[dimension.name]
        for (dm in dropMemberNames) {
            dimBuilder.members.remove(dm)
        }
        // Runs after the removals, with the same set of dropped names.
        MemberMetadataCommand.deleteFactorInExp(dimBuilder, dropMemberNames)

    }
}
