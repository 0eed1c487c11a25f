package kd.bos.olapServer.metadata

/**
 * 元数据基类
 */
public abstract class AbstractMetadata(public val xId: Int)
