/*
 * Metadata event for altering members of one dimension builder; each triple holds a member
 * builder, a property bag and a nullable list of aggregation factor items.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.common.ImmutablePropertyBag
import kd.bos.olapServer.dataSources.AggFactorMetadataItem
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

class AlterMemberEvent(
        val dimBuilder: DimensionBuilder,
        val alterMembers: List<Triple<MemberBuilder, ImmutablePropertyBag, List<AggFactorMetadataItem>?>>) : MetadataEvent()
