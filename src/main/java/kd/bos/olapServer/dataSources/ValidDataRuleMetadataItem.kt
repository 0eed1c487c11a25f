package kd.bos.olapServer.dataSources

/**
 * Base of the valid data rule items of a metadata command; the "type" property of MetadataItem
 * picks the subclass, e.g. "validRule.v1" for DefaultValidDataRuleMetadataItem.
 */
abstract class ValidDataRuleMetadataItem(name: String) : MetadataItem(name)
