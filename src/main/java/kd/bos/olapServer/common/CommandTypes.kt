package kd.bos.olapServer.common

/**
 * 命令分类
 */
enum class CommandTypes {
    /**
     * 创建资源
     */
    create,
    /**
     * 修改资源
     */
    alter,
    /**
     * 删除资源
     */
    drop,
    /**
     * 修复损坏的资源
     */
    repair
}
