package kd.bos.olapServer.dataAdapter

/**
 * Read access to one cube: its metadata and its non-empty partitions.
 */
interface ICubeReadAdapter : AutoCloseable {
    val metadataReader: IMetadataReader

    val partitionReadAdapters: Iterator<IPartitionReadAdapter>
}
