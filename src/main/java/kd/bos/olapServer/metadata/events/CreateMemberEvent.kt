/*
 * Metadata event for adding one or more member builders to a dimension builder, with a row count
 * and a flag marking default members.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

class CreateMemberEvent(
        val dimBuilder: DimensionBuilder,
        val memberBuilders: Array<MemberBuilder>,
        val rowCount: Long,
        val isDefault: Boolean = false
) : MetadataEvent() {

    /**
     * Single-member form that wraps the builder in a one-element array; isDefault is false unless
     * given.
     */
    constructor(dimBuilder: DimensionBuilder,
                memberBuilder: MemberBuilder,
                rowCount: Long,
                isDefault: Boolean = false) : this(dimBuilder, arrayOf(memberBuilder), rowCount, isDefault)
}
