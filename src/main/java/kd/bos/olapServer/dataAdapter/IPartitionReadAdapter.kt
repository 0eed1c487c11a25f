package kd.bos.olapServer.dataAdapter

/**
 * Read access to the dimension keys and measure values of one partition.
 */
interface IPartitionReadAdapter {
    val partitionKey: String

    fun createDimensionKeysReader(): IDimensionKeysReader

    fun createMeasureDataReaders(): Iterator<IMeasureDataReader>
}
