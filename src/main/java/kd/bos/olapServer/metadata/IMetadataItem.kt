/*
 * Anything in the metadata that has a name.
 */
package kd.bos.olapServer.metadata

interface IMetadataItem {
    val name: String
}
