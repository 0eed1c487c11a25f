package kd.bos.olapServer.metadata

/**
 * @Description 有效数据规则
 */
abstract class ValidDataRule(xId: Int, override val name: String) : AbstractMetadata(xId), IMetadataItem {
}
