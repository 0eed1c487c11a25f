package kd.bos.olapServer.metadata

/**
 * 默认的合法数据规则，即使用[XValidSetCollection] 来确定合法数据行。
 *
 */
class DefaultValidDataRule(xId: Int, name: String, val validSets: XValidSetCollection) : ValidDataRule(xId, name)
