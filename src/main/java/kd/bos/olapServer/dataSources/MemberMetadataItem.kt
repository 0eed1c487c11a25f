/*
 * Extends the base metadata item with a list of aggregation factors and two typed views over the
 * inherited string property bag. The factors are held in a nullable field that Jackson reads and
 * writes as factors. The factors property creates an empty list on first read, while
 * getFactorsResult and repairFactors read or replace that field directly.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.metadata.MemberStorageTypes

class MemberMetadataItem : MetadataItem {
    /**
     * 默认构造函数，序列化时候使用
     */
    constructor() : this("") {}

    /**
     * 主构造函数
     */
    constructor(name: String)
        : super(name) {
    }

    /**
     * 聚合因子集合
     */
    @JsonProperty("factors")
    private var _factors: MutableList<AggFactorMetadataItem>? = null

    /**
     * 返回用以序列化写入的聚合因子集合
     */
    @JsonIgnore
    fun getFactorsResult(): MutableList<AggFactorMetadataItem>? {
        return _factors
    }

    /**
     * 设置/获取聚合因子集合
     */
    var factors: MutableList<AggFactorMetadataItem>
        @JsonIgnore
        get() {
            // Creating the list here means callers of factors never get null, and the new list is
            // the one later serialized.
            if (_factors == null)
                _factors = mutableListOf()

            return _factors!!

        }
        @JsonIgnore
        set(value: MutableList<AggFactorMetadataItem>) {
            _factors = value
        }

    /**
     * 仅仅用于补偿，外部尽量不要进行调用，如果非调用不可，线程安全由外部保证
     * @param newFactors 基础集合
     */
    fun repairFactors(newFactors: MutableList<AggFactorMetadataItem>) {
        _factors = newFactors
    }

    /**
     * 设置\获取成员存储类型
     */
    var storageType: MemberStorageTypes
        @JsonIgnore
        get() {
            val value = properties[storageTypeKey]
            return MemberStorageTypes.Companion.codeToStorageType(value)
        }
        @JsonIgnore
        set(value) {
            // Stored is written as an empty string rather than its code; any other value writes
            // its code, and code!! throws if that code is null.
            if (value == MemberStorageTypes.Stored)
                properties[storageTypeKey] = ""
            else
                properties[storageTypeKey] = value.code!!
        }

    /**
     * 成员聚合屏蔽规则
     */
    var memberAggShieldRule: String
        @JsonIgnore
        get() {
            return properties["aggShieldRule"]
        }
        @JsonIgnore
        set(rule) {
            properties["aggShieldRule"] = rule
        }

    companion object {

        const val storageTypeKey = "storageType"
    }
}
