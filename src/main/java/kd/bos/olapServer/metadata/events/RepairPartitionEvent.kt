/*
 * Metadata event carrying the dimension partition builder to repair.
 */
package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionPartitionBuilder

class RepairPartitionEvent(val dimPartitionBuilder: DimensionPartitionBuilder) : MetadataEvent()
