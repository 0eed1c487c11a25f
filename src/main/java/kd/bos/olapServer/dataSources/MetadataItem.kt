/*
 * Serves as the base class for named metadata items whose extra settings live in a
 * string-to-string property map. Jackson writes a type field holding a name such as member.v1, and
 * on read that name picks one of the subclasses listed below. The map is kept in a nullable field
 * serialized as properties and is exposed through a PropertyBag built on first access.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import kd.bos.olapServer.common.PropertyBag

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME
        , include = JsonTypeInfo.As.PROPERTY
        , property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = MemberMetadataItem::class, name = "member.v1")
        , JsonSubTypes.Type(value = PartitionMetadataItem::class, name = "partition.v1")
        , JsonSubTypes.Type(value = AggFactorMetadataItem::class, name = "aggFactor.v1")
        , JsonSubTypes.Type(value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1")
        , JsonSubTypes.Type(value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1")
        , JsonSubTypes.Type(value = DefaultValidDataRuleMetadataItem::class, name = "validRule.v1")
)
open class MetadataItem {
    /**
     * 默认构造函数，序列化时候使用
     */
    constructor() : this("") {}

    /**
     * 主构造函数
     * @param name 名称
     */
    constructor(@JsonProperty("name") name: String) {
        this.name = name
    }

    /**
     * 名称
     */
    var name: String

    /**
     * 属性集合
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * 属性字典存储
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy {
        // When no map came from JSON, the new map is stored back into _properties, so the
        // serialized field and the bag's map start as the same object.
        if (_properties == null)
            PropertyBag(HashMap<String, String>().apply { _properties = this })
        else
            PropertyBag(_properties!!)
    }

}
