package kd.bos.olapServer.replication

/**
 * Replication role or state of this node.
 */
enum class ReplicationStatus {
    /**
     * 未运行,非集群模式
     */
    None,
    /**
     * 主结点
     */
    Master,
    /**
     * 从结点
     */
    Slave,
    /**
     * 正在传输主备文件
     */
    Transfering,
    /**
     * 正在抽取备份
     */
    Backup,
    /**
     * 正在恢复
     */
    Recover,
    /**
     * 不可用
     */
    Unavailable
}
