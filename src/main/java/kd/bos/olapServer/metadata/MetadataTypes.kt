/*
 * Lists the kinds of metadata a command can target.
 */
package kd.bos.olapServer.metadata

enum class MetadataTypes {
    Unknown, Cube, Dimension, Hierarchy, Level, Measure, Member, Enums, EnumMember, Partition, AggFactor, AggShieldRule, ValidDataRule
}
