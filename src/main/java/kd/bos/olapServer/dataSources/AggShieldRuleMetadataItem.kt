/*
 * Base type for shield rule metadata items, read by Jackson according to the "type" property.
 * "aggShieldRuleBlackList.v1" selects the black-list item and "aggShieldRuleDataPartition.v1" the
 * data-partition item. Each subtype implements createBuilder to check itself against a cube and
 * return a builder.
 */
package kd.bos.olapServer.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer.metadata.builds.CubeBuilder

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = AggShieldRuleBlackListMetadataItem::class, name = "aggShieldRuleBlackList.v1"),
        JsonSubTypes.Type(value = AggShieldRuleDataPartitionMetadataItem::class, name = "aggShieldRuleDataPartition.v1"))
abstract class AggShieldRuleMetadataItem(name: String) : MetadataItem(name) {

    internal abstract fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder
}
