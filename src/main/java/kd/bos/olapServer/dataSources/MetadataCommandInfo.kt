/*
 * Describes one metadata command: an action, a metadata type, a name and owner, a list of metadata
 * items, and a string property map. The map sits in a nullable field serialized as properties.
 * Every typed accessor below, such as data type, the flags, storage type, new name and alias,
 * reads and writes it through the lazily built PropertyBag. addMembers and addValidDataRule append
 * items in call order.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.PropertyBag
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.metadata.OlapDataTypes

/**
 * 元数据命令
 */
class MetadataCommandInfo : CommandInfo() {

    /**
     * 动作
     */
    @JsonProperty("action")
    var action: CommandTypes = CommandTypes.create

    /**
     * 元数据类型
     */
    @JsonProperty("metadataType")
    var metadataType: MetadataTypes = MetadataTypes.Unknown

    /**
     * 名称
     */
    @JsonProperty("name")
    var name: String = ""

    /**
     * 拥有者唯一名称
     */
    @JsonProperty("ownerUniqueName")
    var ownerUniqueName: String = ""

    /** 元数据项 */
    @JsonProperty("items")
    val items: MutableList<MetadataItem> = java.util.ArrayList()

    /**
     * 属性字典对象
     */
    @JsonProperty("properties")
    private var _properties: HashMap<String, String>? = null

    /**
     * 属性信息
     */
    @get:JsonIgnore
    val properties: PropertyBag by lazy {
        // With no map from JSON, a new map is created and also stored in _properties, so the
        // serialized field and the bag's map start as the same object; the bag is built once and
        // keeps whatever map _properties held at first access.
        if (_properties == null)
            PropertyBag(HashMap<String, String>().apply { _properties = this })
        else
            PropertyBag(_properties!!)
    }

    /**
     * 添加普通成员
     * @param items 成员名称集合
     */
    fun addMembers(vararg items: String) {
        // Each name becomes a new MemberMetadataItem, appended in argument order; duplicate names
        // are not checked.
        items.forEach { n ->
            this.items.add(MemberMetadataItem(n))
        }
    }

    /**
     * 默认有效集合数据规则
     * @param name 名称
     */
    fun addValidDataRule(name: String, vararg items: ValidSet) {
        // Builds one DefaultValidDataRuleMetadataItem, fills it with the ValidSet entries through
        // addItems and appends the value addItems returns.
        this.items.add(DefaultValidDataRuleMetadataItem(name).addItems(*items))
    }

    /**
     * 获取或者设置 默认当前成员
     */
    var defaultMemberName: String
        @JsonIgnore get() {
            return properties["defaultMemberName"]
        }
        set(value) {
            properties["defaultMemberName"] = value
        }

    /**
     * 获取或者设置 数据类型，未设置时为object
     */
    var dataType: OlapDataTypes
        @JsonIgnore get() {
            var value = properties["dataType"]
            // An empty stored value means object; otherwise the text must be an OlapDataTypes
            // constant name, as the setter writes, or valueOf throws IllegalArgumentException.
            if (value.isEmpty()) {
                return OlapDataTypes.`object`
            }
            return OlapDataTypes.valueOf(value)
        }
        set(value) {
            properties["dataType"] = value.name
        }

    /**
     * 获取或者设置 是否允许空值，object类型的度量总是允许
     */
    var allowNull: Boolean
        @JsonIgnore get() {
            // A Measure whose data type is object reports true whatever is stored; the setter
            // still writes the flag.
            return if (metadataType == MetadataTypes.Measure && dataType == OlapDataTypes.`object`) true else convertToBoolean(properties["allowNull"])
        }
        set(value) {
            properties["allowNull"] = if (value) "true" else "false"
        }

    /**
     * 获取或者设置 维度数据是否连续
     */
    var dimensionContinuousData: Boolean
        @JsonIgnore get() {
            return convertToBoolean(properties["dimensionContinuousData"])
        }
        set(value) {
            properties["dimensionContinuousData"] = if (value) "true" else "false"
        }

    /**
     * 存在数据行时 是否禁止删除cube
     */
    var preventDropCubeWhenRowExists: Boolean
        @JsonIgnore get() {
            return convertToBoolean(properties["preventDropCubeWhenRowExists"])
        }
        set(value) {
            properties["preventDropCubeWhenRowExists"] = if (value) "true" else "false"
        }

    /**
     * 成员被数据行引用时 是否允许删除维度成员
     */
    var allowDropMemberWhenRowReferenced: Boolean
        @JsonIgnore get() {
            return convertToBoolean(properties["allowDropMemberWhenRowReferenced"])
        }
        set(value) {
            properties["allowDropMemberWhenRowReferenced"] = if (value) "true" else "false"
        }

    /**
     * 成员关联数据为空时 是否允许删除维度成员
     */
    var allowDropMemberWithNullData: Boolean
        @JsonIgnore get() {
            return convertToBoolean(properties["allowDropMemberWithNullData"])
        }
        set(value) {
            properties["allowDropMemberWithNullData"] = if (value) "true" else "false"
        }

    /**
     * 成员聚合屏蔽规则
     */
    var memberAggShieldRule: String
        @JsonIgnore get() {
            return properties["aggShieldRule"]
        }
        @JsonIgnore set(value) {
            properties["aggShieldRule"] = value
        }

    /**
     * 成员存储类型
     */
    var storageType: MemberStorageTypes
        @JsonIgnore get() {
            val value: String = properties["storageType"]
            return MemberStorageTypes.Companion.codeToStorageType(value)
        }
        @JsonIgnore set(value) {
            // As in MemberMetadataItem, Stored is written as an empty string and other values as
            // their code.
            if (value == MemberStorageTypes.Stored)
                properties["storageType"] = ""
            else
                properties["storageType"] = value.code!!
        }

    /**
     * 修改名称用的新名称
     */
    var newName: String
        @JsonIgnore get() {
            return properties["newName"]
        }
        @JsonIgnore set(value) {
            properties["newName"] = value
        }

    /**
     * 别名
     */
    var alias: String
        @JsonIgnore get() {
            return properties["alias"]
        }
        @JsonIgnore set(value) {
            properties["alias"] = value
        }

    /**
     * Accepts true, t, 1 and -1 exactly, then true or t in any letter case; for example TRUE and T
     * give true, while 0, yes or an empty value give false.
     */
    private fun convertToBoolean(value: String): Boolean {
        val rightTrueValues = arrayOf("true", "t", "1", "-1")
        if (rightTrueValues.contains(value))
            return true
        val rightBooleanValues = arrayOf("true", "t")
        if (rightBooleanValues.contains(value.toLowerCase()))
            return true
        return false
    }
}
