/*
 * Extends the metadata database with a method that accepts metadata events.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.events.MetadataEvent

interface ICubeMetadataStorage : IMetadataDatabase {
    fun invokeEvent(event: MetadataEvent)
}
