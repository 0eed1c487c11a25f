/*
 * Metadata event for a new dimension; rowCount and defaultMemberBuilder are var, so they can
 * change after construction.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

class CreateDimensionEvent(
        val dimBuilder: DimensionBuilder,
        var rowCount: Long,
        var defaultMemberBuilder: MemberBuilder? = null
) : MetadataEvent()
