/*
 * Adds nothing to MetadataItem; the no-argument constructor gives an empty name.
 */
package kd.bos.olapServer.dataSources

class PartitionMetadataItem : MetadataItem {
    /**
     * 默认构造函数，序列化时候使用
     */
    constructor() : this("")

    /**
     * 主构造函数
     */
    constructor(name: String) : super(name) {
    }
}
